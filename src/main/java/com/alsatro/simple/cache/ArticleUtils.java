/*
 * Background service that refreshes the local article cache from a web service and reports the
 * outcome through a ResultReceiver passed in the intent extras. A STARTUP request downloads the
 * card summary, replaces the stored categories and articles, and fetches full stories for up to
 * ten cards whose details need updating. DETAILS and NEXT_DETAILS requests fetch stories for up to
 * ten given article ids. Fetched stories are saved in a fixed order: details first, then related
 * articles and authors for each story, then the related-article links, which need the related rows
 * to exist.
 */
package com.alsatro.simple.cache;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.alsatro.simple.MainActivity;
import com.alsatro.simple.PreferenceHelper;
import com.alsatro.simple.R;
import com.alsatro.simple.jsonV2.SimpleCategory;
import com.alsatro.simple.jsonV2.SimpleStory;
import com.alsatro.simple.jsonV2.SimpleStoryListingDeserializer;
import com.alsatro.simple.jsonV2.SimpleSummary;
import com.alsatro.simple.jsonV2.SimpleSummaryData;
import com.alsatro.simple.jsonV2.SimpleSummaryListingDeserializer;
import com.alsatro.simple.utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ArticleUtils extends IntentService { 

	private static final String TAG = "ArticleUtils";

	public static final String PARAM_STATE = "PARAM_STATE";

	public static final String PARAM_RECEIVER_TAG = "PARAM_RECEIVER_TAG";

	public static final String PARAM_ARTICLE_ID = "PARAM_ARTICLE_ID";

	public static final String STARTUP = "STARTUP";
	public static final String DETAILS = "DETAILS";

	public  static final String NEXT_DETAILS = "NEXT_DETAILS";

	/**
	 * Result codes sent to the receiver; STARTUP_RESULT_FAILED is sent for any exception other
	 * than UnknownHostException, whatever the request state.
	 */
	public static final int STARTUP_RESULT_FAILED = -2;
	public static final int STARTUP_RESULT_OK = 2;
	public static final int STARTUP_RESULT_OFFLINE = 3;
	public static final int DETAILS_RESULT_OK = 4;
	public static final int NEXT_DETAILS_RESULT_OK = 5;

	public ArticleUtils() {
		super("ArticleUtils");

	}

	/**
	 * Online, each known state runs its work and sends its OK code with the original extras, and
	 * an unknown state sends nothing. Offline, or after a failed host lookup, DETAILS still runs
	 * getArticleDetails and reports DETAILS_RESULT_OK, while every other state gets
	 * STARTUP_RESULT_OFFLINE with an empty bundle.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			Bundle data = intent.getExtras();
			if (data != null){

				// The receiver may be absent. The main branches call it without a check, so that
				// case ends in the generic catch, which then sends nothing.
				final ResultReceiver receiver = data.getParcelable(PARAM_RECEIVER_TAG);
				String state = data.getString(PARAM_STATE); 

				int developmentServer = PreferenceHelper.getPreferenceDevelopmentServer(getApplicationContext());


				try {
					if(CommonUtils.isOnline(getApplicationContext())){

						// A null state throws here and lands in the generic catch, which reports
						// STARTUP_RESULT_FAILED.
						if (state.equals(STARTUP)){
							handleInitState();
							handleUpdateState(developmentServer);


							/*
							 * Send result to receiver
							 */
							receiver.send(STARTUP_RESULT_OK, data);

						}else if(state.equals(DETAILS)){
							String[] articleIds = data.getStringArray(PARAM_ARTICLE_ID);
							getArticleDetails(articleIds, developmentServer);

							/*
							 * Send result to receiver
							 */
							receiver.send(DETAILS_RESULT_OK, data);

						}else if(state.equals(NEXT_DETAILS)){
							String[] articleIds = data.getStringArray(PARAM_ARTICLE_ID);
							getArticleDetails(articleIds, developmentServer);

							/*
							 * Send result to receiver
							 */
							receiver.send(NEXT_DETAILS_RESULT_OK, data);
						}

					}else{

						/*
						 * Try get details on offline mode
						 */
						if(state.equals(DETAILS)){
							String[] articleIds = data.getStringArray(PARAM_ARTICLE_ID);
							getArticleDetails(articleIds, developmentServer);

							/*
							 * Send result to receiver
							 */
							receiver.send(DETAILS_RESULT_OK, data);

						}else{

							receiver.send(STARTUP_RESULT_OFFLINE, Bundle.EMPTY);

						}
					}


				}catch(UnknownHostException host){
					host.printStackTrace();

					if(receiver !=null){
						if(state.equals(DETAILS)){
							String[] articleIds = data.getStringArray(PARAM_ARTICLE_ID);
							getArticleDetails(articleIds, developmentServer);

							/*
							 * Send result to receiver
							 */
							receiver.send(DETAILS_RESULT_OK, data);

						}else{
							receiver.send(STARTUP_RESULT_OFFLINE, Bundle.EMPTY);

						}
					}

				}catch (Exception e) {
					e.printStackTrace();


					/*
					 * Send result to receiver
					 */
					if (receiver != null) {
						receiver.send(STARTUP_RESULT_FAILED, Bundle.EMPTY);
					}

				}

			}
		}


	}

	/**
	 * Does nothing; STARTUP calls it before handleUpdateState.
	 */
	public void handleInitState(){

	}

	public void handleUpdateState(int developmentServer) throws Exception {
		getSummaries(developmentServer);


	}

	public ArrayList<Category> getCategories(){

		ArrayList<Category> categories = new ArrayList<Category>();

		ArticleCategoryDataSource dataSource = new ArticleCategoryDataSource(getApplicationContext());

		categories = dataSource.getAllCategories();

		return categories;
	}

	/**
	 * Throws on any network or parse failure, including a failed getStory. One bad story therefore
	 * aborts the refresh after the category and article tables have already been replaced.
	 */
	public void getSummaries(int developmentServer) throws Exception {
		String app_version = CommonUtils.getVersionName(getApplicationContext());
		if (app_version == null){app_version = "1.4";}

		URL url = new URL(getServerUrl(developmentServer) + "/cards?&app_version=" + app_version + "&device_type=android");

		URLConnection conn = url.openConnection();

		conn.setUseCaches(false);
		conn.addRequestProperty("Cache-Control", "no-cache");

		Log.i(TAG, "getSummaries url accessed:" + url);

		InputStream inputStream = conn.getInputStream();

		// readLines drops line terminators, so the lines are joined into one string without them.
		List<String> articleNet = IOUtils.readLines(inputStream);
		inputStream.close();

		String returnString = "";

		for (String str:articleNet){
			returnString += str;
		}

		GsonBuilder gsonBuilder = new GsonBuilder();

		Type type = new TypeToken<ArrayList<SimpleSummaryData>>(){}.getType();

		Gson gson = gsonBuilder.registerTypeAdapter(type, new SimpleSummaryListingDeserializer()).create();

		SimpleSummary summary = gson.fromJson(returnString, SimpleSummary.class);

		// Category ids run on from 1 across topics, trending and extra topics: 3 topics, 2
		// trending and 1 extra get ids 1-3, 4-5 and 6. Topics and trending are iterated without a
		// null check, while extra topics may be absent.
		int totalCount = 1;
		ArrayList<Category> categories = new ArrayList<Category>();

		for(SimpleCategory topic :summary.getTopics()){

			Category category = topic.getCategory();
			category.setId(totalCount);
			totalCount++;

			categories.add(category);

		}

		for(SimpleCategory trend :summary.getTrending()){

			Category category = trend.getTrending();
			category.setId(totalCount);
			totalCount++;

			categories.add(category);

		}

		if(summary.getExtraTopics() != null){
			for(SimpleCategory topic :summary.getExtraTopics()){

				Category category = topic.getExtraCategory();
				category.setId(totalCount);
				totalCount++;

				categories.add(category);

			}
		}

		// Categories are replaced wholesale: the table is emptied before the new list is stored.
		ArticleCategoryDataSource dataSourceCategory = new ArticleCategoryDataSource(getApplicationContext());
		dataSourceCategory.deleteAll();

		dataSourceCategory.addUpdateTransaction(categories);

		categories.clear();


		ArrayList<ArticleV2> articles = new ArrayList<ArticleV2>();

		ArticleBaseDataSource dataSourceArticles = new ArticleBaseDataSource(getApplicationContext());
		dataSourceArticles.deleteAll();

		dataSourceArticles.open();

		// The first ten cards, or all of them when there are fewer.
		for(int i = 0; i < Math.min(10, summary.getCards().size()); i++){
			articles.add(summary.getCards().get(i).getArticle());
		}


		dataSourceArticles.close();



		// addUpdateTransaction stores every card, not just the first ten; only those ten are
		// checked for details below.
		dataSourceArticles.openArticleReadHistoryDB();

		dataSourceArticles.addUpdateTransaction(summary.getCards());


		ArrayList<StoryData> storiesToDetails = new ArrayList<StoryData>();

		for(int i = 0; i < articles.size(); i++){

			if(dataSourceArticles.needToUpdateDetails(articles.get(i).getArticleId())){

				// Each story is a separate request, made only when needToUpdateDetails says so.
				storiesToDetails.add(getStory(articles.get(i).getArticleId(), developmentServer).getStory());

			}
		}

		articles.clear();

		if(storiesToDetails.size() > 0){
			// Order matters: related articles must be stored before addRelatedDetails, which looks
			// up their row ids by url.
			ArticleDetailsDataSource dataSourceDetails = new ArticleDetailsDataSource(getApplicationContext());
			dataSourceDetails.addUpdateTransaction(storiesToDetails);

			ArticleRelatedDataSource dataSourceRelated = new ArticleRelatedDataSource(getApplicationContext());

			ArticleAuthorsDataSource dataSourceAuthors = new ArticleAuthorsDataSource(getApplicationContext());
			for(StoryData data: storiesToDetails){
				dataSourceRelated.addUpdateTransaction(data.getRelated());
				dataSourceAuthors.replaceAuthors(data.getId(), data.getAuthor());

			}

			dataSourceRelated.addRelatedDetails(storiesToDetails);


			storiesToDetails.clear();
		}

	}

	/**
	 * Handles at most the first ten ids: 14 ids gives 10, and 3 ids gives 3. A failed check or
	 * fetch for one id is printed and skipped, so the other ids still go through. The save steps
	 * then run in the same order as in getSummaries.
	 */
	public void getArticleDetails(final String[] articleIds,int developmentServer) {

		ArrayList<StoryData> storiesToDetails = new ArrayList<StoryData>();

		ArticleBaseDataSource db = new ArticleBaseDataSource(getApplicationContext());

		int count = Math.min(10, articleIds.length);

		for(int i = 0; i <count ; i++){

			try {

				if(db.needToUpdateDetails(articleIds[i])){

					storiesToDetails.add(getStory(articleIds[i], developmentServer).getStory());

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(storiesToDetails.size() > 0){
			ArticleDetailsDataSource dataSourceDetails = new ArticleDetailsDataSource(getApplicationContext());
			dataSourceDetails.addUpdateTransaction(storiesToDetails);


			ArticleRelatedDataSource dataSourceRelated = new ArticleRelatedDataSource(getApplicationContext());

			ArticleAuthorsDataSource dataSourceAuthors = new ArticleAuthorsDataSource(getApplicationContext());


			for(StoryData data: storiesToDetails){
				dataSourceRelated.addUpdateTransaction(data.getRelated());
				dataSourceAuthors.replaceAuthors(data.getId(), data.getAuthor());
			}

			dataSourceRelated.addRelatedDetails(storiesToDetails);

			storiesToDetails.clear();
		}
	}


	/**
	 * The id goes into the query string as given, without encoding. The adapter is registered for
	 * the generic superclass type of SimpleStory before the body is parsed as SimpleStory. Network
	 * and parse errors propagate to the caller.
	 */
	public SimpleStory getStory(String id,int developmentServer) throws Exception {

		String app_version = CommonUtils.getVersionName(getApplicationContext());
		if (app_version == null){app_version = "1.4";}

		URL url = new URL(getServerUrl(developmentServer) + "/story" + "?id=" + id + "&app_version=" + app_version + "&device_type=android");

		URLConnection conn = url.openConnection();

		conn.setUseCaches(false);
		conn.addRequestProperty("Cache-Control", "no-cache");

		Log.i(TAG, "getStory url accessed:" + url);

		InputStream inputStream = conn.getInputStream();

		List<String> articleNet = IOUtils.readLines(inputStream);
		inputStream.close();

		String returnString = "";

		for (String str:articleNet){
			returnString += str;
		}

		GsonBuilder gsonBuilder = new GsonBuilder();

		Type type = SimpleStory.class.getGenericSuperclass();

		Gson gson = gsonBuilder.registerTypeAdapter(type, new SimpleStoryListingDeserializer()).create();

		return gson.fromJson(returnString, SimpleStory.class);
	}


	/**
	 * DEV_ON_STAGING selects the staging url, DEV_ON_DEMO the demo url, and any other value the base url.
	 */
	private String getServerUrl(int developmentServer){
		String serviceUrl;

		if(developmentServer == MainActivity.DEV_ON_STAGING){
			serviceUrl = getString(R.string.staging_url_v2);
		}else if(developmentServer == MainActivity.DEV_ON_DEMO){
			serviceUrl = getString(R.string.demo_url_v2);
		}else{
			serviceUrl = getString(R.string.base_url_v2);
		}

		return serviceUrl;
	}

}
