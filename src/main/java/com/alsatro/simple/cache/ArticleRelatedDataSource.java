/*
 * Caches related articles in SQLite. One table holds each related article, matched by its url, and
 * a link table maps an article-details id to related_article_id values. addUpdateTransaction
 * inserts or updates a batch inside one transaction through the WithTransaction helpers, which
 * expect the database to be open already. addRelatedDetails then rebuilds each story's link rows
 * by looking up the stored row id for each url, so it has to follow the upsert. get joins the two
 * tables to return one story's related articles.
 */
package com.alsatro.simple.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alsatro.simple.jsonV2.SimpleAuthorV2;

import java.util.ArrayList;
import java.util.List;

public class ArticleRelatedDataSource extends BaseDataSourceV2<RelatedArticleV2>{

	public static final String TABLE_NAME = "RelatedArticles";

	private static final String COLUMN_RELATED_ID = "related_article_id";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_URL = "url";
	private static final String COLUMN_TOPIC = "topic";
	private static final String COLUMN_AUTHOR = "author";

	private static final String COLUMN_PUBLISHED_DATE = "publishedDate";
	private static final String COLUMN_IMAGE_URL = "imageUrl";

	private static final String COLUMN_DETAILS_ID = "article_details_id";

	public static final String TABLE_NAME_RELATED_DETAILS= "RelatedDetailsArticles";

	public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
			+ COLUMN_RELATED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_TITLE + " TEXT,"
			+ COLUMN_URL + " TEXT,"
			+ COLUMN_TOPIC + " TEXT,"
			+ COLUMN_AUTHOR + " TEXT,"
			+ COLUMN_PUBLISHED_DATE + " DATETIME,"
			+ COLUMN_IMAGE_URL + " TEXT)";

	/**
	 * Link table with one row per pair of details id and related id; nothing makes the pair
	 * unique, which is why addRelatedDetails deletes a story's rows before reinserting them.
	 */
	public static final String TABLE_CREATE_RELATED_DETAILS = "CREATE TABLE " + TABLE_NAME_RELATED_DETAILS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_DETAILS_ID + " INTEGER,"
			+ COLUMN_RELATED_ID + " INTEGER)";


	/**
	 * Projection for getWithTransaction; it leaves out related_article_id, so objects built from
	 * it carry no row id.
	 */
	private final String[] mAllColumns = {COLUMN_TITLE, COLUMN_URL, COLUMN_TOPIC, COLUMN_AUTHOR, COLUMN_PUBLISHED_DATE, COLUMN_IMAGE_URL};



	private static final String TAG = "ArticleRelatedDS";

	public ArticleRelatedDataSource(Context context) {
		super(context);
		Log.d(TAG, "ArticleRelatedDataSource");
	}

	/**
	 * Reads every column by name, so it works both with the projection in getWithTransaction and
	 * with the table.* rows from get. The stored author text becomes a new SimpleAuthorV2 that
	 * holds only the full name.
	 */
	@Override
	public RelatedArticleV2 fromCursor(Cursor cursor) {
		Log.d(TAG, "fromCursor");
		RelatedArticleV2 relatedArticle = new RelatedArticleV2();

		String author  = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));

		SimpleAuthorV2 simpleAuthor = new SimpleAuthorV2();
		simpleAuthor.setFullName(author);

		relatedArticle.setAuthor(simpleAuthor);

		relatedArticle.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
		relatedArticle.setPermatopic(cursor.getString(cursor.getColumnIndex(COLUMN_TOPIC)));

		relatedArticle.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_URL)));

		relatedArticle.setPublishedDate(cursor.getString(cursor.getColumnIndex(COLUMN_PUBLISHED_DATE)));
		relatedArticle.setImageUrl(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL)));

		return relatedArticle;
	}


	/**
	 * related_article_id is not among these values, so an inserted row gets its key from
	 * AUTOINCREMENT.
	 */
	public ContentValues toContentValues(RelatedArticleV2 article){
		ContentValues newValues = new ContentValues();	

		newValues.put(COLUMN_TITLE, article.getTitle());
		newValues.put(COLUMN_URL, article.getUrl());
		newValues.put(COLUMN_TOPIC, article.getPermatopic());

		// With no author the column is left out: an insert stores NULL there, and an update keeps
		// the author already stored.
		if(article.getAuthor() != null){
			newValues.put(COLUMN_AUTHOR, article.getAuthor().getFullName());	
		}

		newValues.put(COLUMN_PUBLISHED_DATE, article.getPublishedDate());	
		newValues.put(COLUMN_IMAGE_URL, article.getImageUrl());

		return newValues;
	}


	/**
	 * The details id arrives as a String but goes into an INTEGER column, where SQLite type
	 * affinity stores numeric text as an integer.
	 */
	public ContentValues toContentValuesRelatedDetails(String articleDetailId, int relatedId){
		ContentValues newValues = new ContentValues();	

		newValues.put(COLUMN_DETAILS_ID, articleDetailId);
		newValues.put(COLUMN_RELATED_ID, relatedId);

		return newValues;
	}



	/**
	 * Upserts by url: an article whose url already has a row is updated, and any other article is
	 * inserted. The transaction is marked successful only after the whole loop, so an exception is
	 * printed and endTransaction then rolls back every change in the batch. A null list does
	 * nothing.
	 */
	public void addUpdateTransaction(List<RelatedArticleV2> articles){
		Log.d(TAG, "addUpdateTransaction");
		if(articles != null){
			try {
				RelatedArticleV2 foundArticle = null;

				open();

				database.beginTransaction();
				
				for(RelatedArticleV2 article : articles){
					foundArticle = getWithTransaction(article.getUrl());

					if(foundArticle == null){
						// Current row count plus one, for example 4 rows gives 5; the count is
						// taken inside the transaction, so it includes rows inserted earlier in
						// this loop.
						article.setId(getCountWithTransaction() + 1);
						addTransaction(article);

					}else{
						updateWithTransaction(article);
					}

				}		

				database.setTransactionSuccessful();
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(database != null){
					
					database.endTransaction();
					close();
				}
			}
		}
	}



	public void addTransaction(RelatedArticleV2 relatedArticle) {
		Log.d(TAG, "addTransaction");


		database.insert(TABLE_NAME, null, toContentValues(relatedArticle));	
	}


	/**
	 * Must run after addUpdateTransaction has stored the related articles. Otherwise
	 * getRelatedIdTransaction finds no url match, and the link row stores 0 as related_article_id.
	 * Null articles are skipped, but stories itself must not be null. A story's earlier link rows
	 * are replaced by its current ones.
	 */
	public void  addRelatedDetails(ArrayList<StoryData> stories){
		open(); //both on this table and on getRelatedIdTransaction()

		for(StoryData data: stories){
			database.delete(TABLE_NAME_RELATED_DETAILS, COLUMN_DETAILS_ID + "=?", new String[] {String.valueOf(data.getId())});
			if(data.getRelated() != null) {

			
				for(RelatedArticleV2 article: data.getRelated()){

					if(article != null){
						int relatedId = getRelatedIdTransaction(article);

						database.insert(TABLE_NAME_RELATED_DETAILS, null, toContentValuesRelatedDetails(data.getId(), relatedId));
					}
				}

			}
		}

		close();
	}
	

	
	

	/**
	 * Uses the database that is already open and returns the first matching row id the query
	 * yields.
	 */
	private int getRelatedIdTransaction(RelatedArticleV2 article){
		Log.d(TAG, "getRelatedIdTransaction");
		int id = 0;

		Cursor cursor = null;

		String query ="SELECT " + COLUMN_RELATED_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_URL + "=?";

		
		
		// String.valueOf turns a null url into the text null, so the lookup compares against that
		// text instead of failing.
		cursor = database.rawQuery(query, new String[] {String.valueOf(article.getUrl())});


		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {

			id = cursor.getInt(0);


		}


		cursor.close();

		return id;
	}
	

	
	
	/**
	 * Overwrites the columns from toContentValues in every row sharing the article's url.
	 */
	public void updateWithTransaction(RelatedArticleV2 article) {

		database.update(TABLE_NAME, toContentValues(article), COLUMN_URL + "=?",
				new String[] {String.valueOf(article.getUrl())});

	}



	/**
	 * Returns null when no row has this url; addUpdateTransaction uses that null to choose insert
	 * over update.
	 */
	public RelatedArticleV2 getWithTransaction(String url) {
		RelatedArticleV2 article = null;

		Cursor cursor = database.query(TABLE_NAME, mAllColumns, COLUMN_URL + "=?",
				new String[] { url }, null, null, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {

			article = fromCursor(cursor);
		}

		cursor.close();

		return article;
	}



	/**
	 * The join yields one row per link, so a details id linked twice to the same related row
	 * returns that article twice.
	 */
	public List<RelatedArticleV2> get(String articleDetailsId) {

		open();
		String query ="SELECT " + TABLE_NAME + ".* FROM " + TABLE_NAME + " JOIN " + TABLE_NAME_RELATED_DETAILS + " ON "
		+ TABLE_NAME + "." + COLUMN_RELATED_ID + " = " + TABLE_NAME_RELATED_DETAILS + "." + COLUMN_RELATED_ID + 
		" WHERE " + TABLE_NAME_RELATED_DETAILS + "." + COLUMN_DETAILS_ID + "=?";



		Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(articleDetailsId)});

		List<RelatedArticleV2> toReturn = toList(cursor);

		close();

		return toReturn;
	}

	
	/**
	 * Opens its own connection, unlike getCountWithTransaction. Counting the primary key counts
	 * every row.
	 */
	public int getCount() { 
		open();

		Cursor cursor = null;
		String query ="select count(" + COLUMN_RELATED_ID + ") FROM " + TABLE_NAME;
		cursor = database.rawQuery(query, null);
		cursor.moveToFirst(); 

		int count = cursor.getInt(0);  

		close();
		cursor.close(); 

		return count;
	}


	/**
	 * Same count as getCount, but on the caller's open database, so it can run inside the upsert
	 * transaction.
	 */
	public int getCountWithTransaction() { 

		Cursor cursor = null;
		String query ="select count(" + COLUMN_RELATED_ID + ") FROM " + TABLE_NAME;
		cursor = database.rawQuery(query, null);
		cursor.moveToFirst(); 

		int count = cursor.getInt(0);  
		
		cursor.close(); 

		return count;
	}




	/**
	 * Empties only the RelatedArticles table; link rows stay as they are.
	 */
	public void deleteAll() {

		open();
		database.delete(TABLE_NAME, null, null);
		close();

	}


}
