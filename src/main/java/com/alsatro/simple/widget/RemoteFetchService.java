/*
 * Runs as a started service that refreshes the widget's article list off the main thread and then
 * tells widgets the data is ready. onStartCommand records the widget IDs from the intent and
 * starts a PopulateListItem task. In the background, that task first tries to download articles
 * from the backend into WidgetArticlesDataSource. It then always reads the latest rows back from
 * the database and turns each row into a ListItem with a color and a bitmap. The built list is
 * published in the static listItemList, onPostExecute broadcasts DATA_FETCHED for each widget ID,
 * and the service stops itself.
 */
package com.alsatro.simple.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.alsatro.simple.MainActivity;
import com.alsatro.simple.PreferenceHelper;
import com.alsatro.simple.R;
import com.alsatro.simple.utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * service that fetches data in background and populates listItemList
 */
public class RemoteFetchService extends Service {
    /**
     * Static so that other widget components can read the result. It is replaced only when the
     * database returns at least one article and every item is built; otherwise the previous list
     * is kept.
     */
    public static ArrayList<ListItem> listItemList;

    private static final String TAG = "RemoteFetchService";
    private static final int ARTICLE_COUNT = 15;
    private static final float FONT_SIZE = 14;
    /**
     * Defaults to a one-element array holding INVALID_APPWIDGET_ID, so a first start without the
     * extra still sends one broadcast, carrying that invalid ID.
     */
    private int[] mAppWidgetIds = {AppWidgetManager.INVALID_APPWIDGET_ID};


    public static final int getArticleCount() {
        return ARTICLE_COUNT;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // getIntArrayExtra yields null when the extra holds a single int rather than an int array.
        // In that case the task's ID array is null, and onPostExecute sends a single broadcast
        // with no widget ID.
        if ((intent != null) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            mAppWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
        new PopulateListItem().execute();
        return super.onStartCommand(intent, flags, startId);
    }

    private class PopulateListItem extends AsyncTask<Void, Void, List<WidgetArticle>> {
        // The widget IDs of the start that launched this task; a later start does not change them.
        private final int[] mTaskWidgetIds = mAppWidgetIds;

        @Override
        protected List<WidgetArticle> doInBackground(Void... params) {
            Log.d(TAG, "doInBackground");
            // Set when the backend step fails. The task then shows whatever the database already
            // holds, and if the list length is unchanged it reuses the previous bitmaps.
            boolean hasError = false;
            // Snapshot of the previous list. It is used to reuse bitmaps by URL, and after a
            // failed fetch to reuse them by position.
            ArrayList<ListItem> oldItems = listItemList;
            WidgetArticlesDataSource db = new WidgetArticlesDataSource(RemoteFetchService.this
                    .getApplicationContext());
            try {
                int devServer = PreferenceHelper.getPreferenceDevelopmentServer(getApplicationContext());
                // Any failure here, whether network, parsing or database, is only logged. The rows
                // stored by the last good fetch are then used.
                getTodayArticlesFromBackend(db, devServer);

            } catch (Exception e) {
                hasError = true;
                Log.e(TAG, "Cannot get new articles from the backend! Using latest from database.");
            }

            List<WidgetArticle> storyList = null;

            // populate widget articles in base of latest
            try {
                // The widget list is always built from getLatestArticles, whether or not the
                // backend step succeeded. A null or empty result leaves listItemList unchanged.
                storyList = db.getLatestArticles();
                if (storyList != null && storyList.size() > 0) {
                    ArrayList<ListItem> items = new ArrayList<>();

                    for (WidgetArticle widgetArticle : storyList) {
                        String topic = widgetArticle.getTopic();
                        String tag = widgetArticle.getTag();
                        String article_title = widgetArticle.getTitle();
                        if (topic != null) {
                            topic = topic.toUpperCase();
                        }
                        if (tag != null) {
                            tag = tag.toUpperCase();
                        }
                        if (article_title != null) {
                            article_title = article_title.toUpperCase();
                        }

                        //set the default color to white
                        int color = Color.WHITE;
                        // Color.parseColor throws IllegalArgumentException on text it cannot
                        // parse. That exception falls to the outer catch, so the whole run is
                        // abandoned, storyList becomes null and listItemList keeps its old value.
                        // A null or empty color, or "#000000" (which parses to Color.BLACK), ends
                        // up white.
                        if (widgetArticle.getColor() != null && !widgetArticle.getColor().isEmpty()) {
                            color = Color.parseColor(widgetArticle.getColor());
                        }
                        // if picked color is black reset to the default white
                        if (color == Color.BLACK) {
                            color = Color.WHITE;
                        }
                        ListItem li = new ListItem();
                        li.topic = topic;
                        li.tag = tag;
                        li.title = article_title;
                        li.color = color;

                        String picUrl = widgetArticle.getLandscapeImgUrl();
                        if (picUrl == null || picUrl.isEmpty()) {
                            picUrl = widgetArticle.getImageUrl();
                        }

                        // if there is no valid image url set up a solid color bitmap
                        Bitmap thumbnail;
                        if (picUrl != null && picUrl.length() > 0) {
                            thumbnail = getImageBitmap(picUrl, oldItems);
                            if (thumbnail != null) {
                                li.image = thumbnail;
                                // imgUrl is recorded only for real images, so later runs reuse
                                // downloaded bitmaps by URL but never reuse a solid fallback.
                                li.imgUrl = picUrl;
                            } else {
                                li.image = getSolidBitmap(color);
                            }
                        } else {
                            // create 60x60 solid color image
                            li.image = getSolidBitmap(color);
                        }

                        li.id = widgetArticle.getArticleId();
                        items.add(li);
                    }
                    // Readers see either the previous list or a complete new one. addOldImages may
                    // still swap bitmaps in this list afterwards.
                    listItemList = items;
                    if (hasError) {
                        // Bitmaps are carried over by position only when the lengths match. For
                        // example, if three old and three new items share IDs at the same indexes,
                        // each new item takes its old bitmap, replacing the one just built.
                        if (oldItems != null && oldItems.size() == listItemList.size()) {
                            addOldImages(oldItems);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // onPostExecute ignores the returned list, so widgets are notified even when this
                // step failed.
                storyList = null;
            }
            return storyList;
        }

        protected void onPostExecute(List<WidgetArticle> stories) {
            // call the widget receiver to update its content
            Log.d(TAG, "onPostExecute: " + mTaskWidgetIds);
            // One DATA_FETCHED broadcast goes out per widget ID, each carrying its ID as
            // EXTRA_APPWIDGET_ID. The intent names no component or package, so any receiver
            // registered for the action gets it.
            if (mTaskWidgetIds != null) {
                for (int appWidgetId : mTaskWidgetIds) {
                    Intent intent = new Intent();
                    intent.setAction("com.alsatro.simple.DATA_FETCHED");
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    sendBroadcast(intent);
                }

            } else {
                Intent intent = new Intent();
                intent.setAction("com.alsatro.simple.DATA_FETCHED");
                sendBroadcast(intent);
            }

            // stop the service
            stopSelf();
        }

        // fetch latest articles from backend and save on the database
        private void getTodayArticlesFromBackend(WidgetArticlesDataSource db, int devServer) throws Exception {
            String versionNumber = CommonUtils.getVersionName(getApplicationContext());
            if (versionNumber == null) {
                versionNumber = "1.4";
            }
            // Sends limit=4, the app version and the device type. The base URL depends on the
            // development-server preference.
            URL todayUrl = new URL(
                    getServerUrl(devServer) +
                            "/today?limit=4&app_version=" + versionNumber + "&device_type=android");
            URLConnection urlConnection = todayUrl.openConnection();
            // With caching off and a no-cache header, this request does not use the response cache
            // that getImageBitmap installs.
            urlConnection.setUseCaches(false);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            Log.i(TAG, "getTodayArticlesFromBackend url accessed:" + todayUrl);
            String returnString = "";
            InputStream inputStream = urlConnection.getInputStream();
            // Lines are joined without separators. JSON treats line breaks between tokens as
            // whitespace and does not allow raw line breaks inside strings, so the parse is
            // unaffected.
            for (String line : IOUtils.readLines(inputStream)) {
                returnString += line;
            }
            inputStream.close();
            GsonBuilder builder = new GsonBuilder();
            Type type = new TypeToken<ArrayList<SimpleWidget>>() {
            }.getType();
            Gson gson = builder.create();
            // Expects a JSON array of SimpleWidget objects. Malformed JSON throws, and the
            // exception reaches the catch in doInBackground.
            List<SimpleWidget> simpleWidgetArticles = gson.fromJson(returnString, type);
            // Stored rows are replaced only when the response has at least one article. An empty
            // array, or a null parse result for an empty body, keeps the previous rows.
            if (simpleWidgetArticles != null && simpleWidgetArticles.size() > 0) {
                db.deleteAll();
                db.openDatabase();
                for (SimpleWidget simpleWidget : simpleWidgetArticles) {
                    db.addTransaction(simpleWidget.getWidgetArticle());
                }
                db.closeDatabase();
            }
        }

        /**
         * Matches old and new items by index and article ID, without searching. An item whose ID
         * moved to a different index keeps its freshly built bitmap.
         */
        private void addOldImages(ArrayList<ListItem> oldItems) {
            for (int i = 0; i < listItemList.size(); i++) {
                if (oldItems.size() > 0 && oldItems.size() > i && oldItems.get(i).id.equals(listItemList.get(i).id)) {
                    listItemList.get(i).image = oldItems.get(i).image;
                }
            }
        }

        /**
         * Linear search for an earlier item downloaded from exactly the same URL. Returns null
         * when none matches or when oldItems is null.
         */
        private Bitmap getOldImage(String imgUrl, ArrayList<ListItem> oldItems) {
            // check old items first
            if (oldItems != null) {
                for (int i = 0; i < oldItems.size(); i++) {
                    if (oldItems.get(i).imgUrl != null && oldItems.get(i).imgUrl.equals(imgUrl)) {
                        return oldItems.get(i).image;

                    }
                }
            }

            return null;
        }

        /**
         * Returns a bitmap reused from oldItems by URL, otherwise a downloaded and downsampled
         * one. It returns null if the URL is empty or if any step of the download or decode fails.
         */
        private Bitmap getImageBitmap(String imageUrl, ArrayList<ListItem> oldItems) {
            Bitmap bm = null;
            if (imageUrl != null && !imageUrl.isEmpty()) {
                bm = getOldImage(imageUrl, oldItems);
                if (bm == null) {
                    Log.d(TAG, "Old image not found, download new from server.");
                    BufferedInputStream imgStream = null;
                    try {
                        // cache
                        File httpCache = new File(getApplicationContext().getCacheDir(), "widget");
                        long httpCacheSize = 20 * 1024 * 1024; // 20 MiB
                        // Installs a 20 MiB response cache in the widget folder of the app cache
                        // as the default for URL connections, so setUseCaches(true) below can
                        // answer repeat downloads from disk.
                        HttpResponseCache.install(httpCache, httpCacheSize);

                        URL aURL = new URL(imageUrl);
                        URLConnection conn = aURL.openConnection();
                        conn.setUseCaches(true);
                        conn.connect();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        imgStream = new BufferedInputStream(conn.getInputStream());
                        // mark so the stream can be read again after decoding the bounds
                        imgStream.mark(imgStream.available());
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(imgStream, null, options);
                        // inSampleSize 2 halves each side and keeps a quarter of the pixels; 4
                        // quarters each side and keeps a sixteenth. For a 2000x1500 image these
                        // give 1000x750 and 500x375.
                        options.inSampleSize = 2;

                        if (!isImageSizeOk(options)) {
                            options.inSampleSize = 4;
                        }

                        // decode adapt.320.low images without downsampling
                        if (imageUrl.contains("adapt.320.low")) {
                            options.inSampleSize = 1;
                        }

                        options.inJustDecodeBounds = false;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            // These options apply only before Lollipop, where they let the decoded
                            // bitmap's pixel memory be purged and reloaded. Later releases ignore
                            // them.
                            options.inInputShareable = true;
                            options.inPurgeable = true;
                        }
                        try {
                            imgStream.reset();
                        } catch (IOException e) {
                            // just close the stream, and recreate it
                            imgStream.close();
                            aURL = new URL(imageUrl);
                            conn = aURL.openConnection();
                            conn.connect();
                            imgStream = new BufferedInputStream(conn.getInputStream());
                        }

                        // Any exception in this block leaves bm null, so the caller falls back to
                        // a solid bitmap.
                        bm = BitmapFactory.decodeStream(imgStream, null, options);
                    } catch (Exception e) {
                        Log.v(TAG, "Error getting bitmap: ", e);

                    }

                    if (imgStream != null) {
                        try {
                            imgStream.close();
                        } catch (Exception e) {
                            Log.v(TAG, "Error closing BIS getImageBitmap: ", e);

                        }
                    }
                }
            }

            return bm;
        }

        private Bitmap getSolidBitmap(int color) {
            // 60x60 in RGB_565 uses two bytes per pixel, so each placeholder takes 7,200 bytes.
            int width = 60;
            int height = 60;
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);

            bitmap.eraseColor(color);
            return bitmap;
        }

        private String getServerUrl(int developmentServer) {
            // Any value other than DEV_ON_STAGING or DEV_ON_DEMO selects base_url_v2.
            if (developmentServer == MainActivity.DEV_ON_STAGING) {
                return getString(R.string.staging_url_v2);
            } else if (developmentServer == MainActivity.DEV_ON_DEMO) {
                return getString(R.string.demo_url_v2);
            } else {
                return getString(R.string.base_url_v2);
            }
        }

        /**
         * Returns true when the image's pixel count is below the display's width times height
         * times six. For a 1080x1920 display the limit is 12,441,600. A 4000x3000 image
         * (12,000,000) passes and keeps sample size 2, while a 4000x4000 image (16,000,000) gets
         * 4. If the display size cannot be found, it returns false.
         */
        private boolean isImageSizeOk(BitmapFactory.Options options) {
            // determine display size
            int displayWidth = 0;
            int displayHeight = 0;
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            try {
                // From API 17, getRealMetrics gives the full display size including system bars.
                // Older releases try the raw size methods by reflection, and any failure leaves
                // both sizes at zero.
                if (dm != null && Build.VERSION.SDK_INT >= 17) {
                    display.getRealMetrics(dm);
                    displayWidth = dm.widthPixels;
                    displayHeight = dm.heightPixels;
                } else {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");

                    try {
                        displayWidth = (Integer) mGetRawW.invoke(display);
                        displayHeight = (Integer) mGetRawH.invoke(display);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.v(TAG, "Cannot determine screen dimension: " + e);

            }

            if (displayWidth > 0 && displayHeight > 0) {
                // establish the image size range that can be downloaded due to memory available
                float maxImageSize = displayWidth * displayHeight * 4 * 1.5f;

                int imageSize = options.outWidth * options.outHeight;
                // check if the image size is accepted
                if (imageSize < maxImageSize) {
                    return true;
                }
            }


            return false;
        }
    }

}
