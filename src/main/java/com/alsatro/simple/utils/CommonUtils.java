/*
 * Static Android helpers for a reading app. They parse server date strings and build relative date
 * labels, download text over HTTP, and check connectivity. They pick topic card colours from
 * resources, an in-memory map or the category database, and load bitmaps at a sample size chosen
 * from free heap and target width. They also read version data, hash strings and clear caches.
 * setCardColors fills the shared colour map that getCardColor and getCardGradient read before they
 * fall back to the database. The two bitmap loaders share one sequence: decode bounds only, choose
 * a sample size, rewind or reopen the stream, then decode.
 */
package com.alsatro.simple.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.alsatro.simple.InAppBrowserActivity;
import com.alsatro.simple.PreferenceHelper;
import com.alsatro.simple.R;
import com.alsatro.simple.cache.ArticleCategoryDataSource;
import com.alsatro.simple.lazylist.FileCache;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat")
public class CommonUtils {

    private static final String TAG = "Common";

    /**
     * Connect timeout used by the one-argument downloadString; the overload takes its own value.
     */
    public static final int TIMEOUT_MILLIS = 30000;
    public static final long TIMEOUT_LOCATION_MILLIS = 10000;

    /**
     * The Z letter in both patterns expects a numeric offset such as +0000, which is why
     * internalParse rewrites a trailing Z and -04:00 before parsing.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private final static String DATE_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Shared cache from topic name to colour Integer; created lazily by setCardColors and read by
     * getCardColor, which goes to the database when a topic is absent.
     */
    private static WeakHashMap sColors;

    /**
     * 11:59:59PM Of The Input Dates Day
     */
    public static Date getEndOfDay(Date date) {
        // The calendar works in the EST zone, so the 23:59:59.999 boundary is the end of the day
        // as seen in EST, whatever the device zone is.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("EST"));
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTime();
    }

    /**
     * Beginning Of The Input Dates Day
     */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("EST"));
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * The context must be an Activity, because it is cast before use; the dialog has one button
     * that only dismisses it.
     */
    public static void errorDialog(final Context context, String message) {

        // A dialog is not shown for an activity that is already finishing, since its window is
        // going away.
        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setNegativeButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns the body as one string, or null on a malformed URL, a connection error, a non-200
     * status or a read failure, after logging the cause.
     */
    public static String downloadString(String urlString) {

        URL url = null;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e1) {
            String stackTrace = Log.getStackTraceString(e1);
            Log.e(TAG, stackTrace);

            return null;
        }

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT_MILLIS);
            // Local caching is off and a no-cache header is sent, so each call asks the server for
            // a fresh copy.
            urlConnection.setUseCaches(false);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
        } catch (SocketTimeoutException e) {
            String stackTrace = android.util.Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);

            return null;
        } catch (IOException e) {
            String stackTrace = android.util.Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);

            return null;
        }

        try {
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200, redirects included, is only logged and control falls
            // through to the final return null.
            if (responseCode != 200) {
                Log.e(TAG, "responseCode:" + responseCode);
            } else {
                InputStream inputStream = urlConnection.getInputStream();
                return getStringFromInputStream(inputStream);
            }

        } catch (IOException e) {
            String stackTrace = android.util.Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);

            return null;
        } finally {
            // Runs on every path, including after the successful return, so the connection is
            // always released.
            urlConnection.disconnect();
        }

        return null;
    }

    /**
     * Same flow as the one-argument version, except that the caller chooses the connect timeout.
     */
    public static String downloadString(String urlString, int timeoutMillis) {

        URL url = null;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e1) {
            String stackTrace = Log.getStackTraceString(e1);
            Log.e(TAG, stackTrace);

            return null;
        }

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setUseCaches(false);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
        } catch (SocketTimeoutException e) {
            String stackTrace = android.util.Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);

            return null;
        } catch (IOException e) {
            String stackTrace = android.util.Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);

            return null;
        }

        try {
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                Log.e(TAG, "responseCode:" + responseCode);
            } else {
                InputStream inputStream = urlConnection.getInputStream();
                return getStringFromInputStream(inputStream);
            }

        } catch (IOException e) {
            String stackTrace = android.util.Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);

            return null;
        } finally {
            urlConnection.disconnect();
        }

        return null;
    }

    /**
     * Line breaks are dropped while joining, so the input "a\nb" becomes "ab". This suits JSON but
     * not text where line breaks matter.
     */
    public static String getStringFromInputStream(InputStream inputStream)
            throws IOException {

        BufferedReader br = new BufferedReader(new InputStreamReader(
                inputStream));
        String line;
        StringBuilder total = new StringBuilder();

        while ((line = br.readLine()) != null) {
            total.append(line);
        }

        // The stream is closed here, so callers must not read it again.
        inputStream.close();

        return total.toString();
    }

    public static boolean isDebugging(Context context) {
        // Tests the debuggable bit of the application flags, not whether a debugger is attached.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Connecting also counts as online; no active network gives false.
        return (ni != null) ? ni.isConnectedOrConnecting() : false;
    }

    public static boolean isOnlineWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // True only when the active network is Wi-Fi; connection state is not checked here.
        return (ni != null) ? (ni.getType() == ConnectivityManager.TYPE_WIFI) : false;
    }

    public static Date parseISODate(String date) {
        // Both public parsers delegate to internalParse and differ only in whether the pattern
        // includes milliseconds.
        return internalParse(date, DATE_FORMAT_ISO);
    }

    public static Date parseDate(String date) {
        return internalParse(date, DATE_FORMAT);
    }

    /**
     * Parses minute-precision text such as "2014-10-02T08:15Z". The Z is a quoted literal, so the
     * text is read in the device default zone. The date is then formatted and re-parsed with the
     * ISO pattern in that same zone. Returns null when the first parse fails.
     */
    public static Date toDate(String postDate) {
        Date utcDate = null;

        try {
            String postDateFormat = "yyyy-MM-dd'T'HH:mm'Z'";
            SimpleDateFormat utcSimpleDateFormat = new SimpleDateFormat(postDateFormat);

            Date postD = utcSimpleDateFormat.parse(postDate);

            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_ISO);
            String localDate = localSimpleDateFormat.format(postD);

            utcDate = localSimpleDateFormat.parse(localDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return utcDate;
    }

    /**
     * Formats the date in UTC at minute precision and parses it back in UTC, so the result is the
     * same instant with seconds and milliseconds dropped.
     */
    private static Date toUTCDate(Date postDate) {
        Date utcDate = null;

        try {
            String postDateFormat = "yyyy-MM-dd'T'HH:mm'Z'";
            SimpleDateFormat utcSimpleDateFormat = new SimpleDateFormat(postDateFormat);
            utcSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String date = utcSimpleDateFormat.format(postDate);
            utcDate = utcSimpleDateFormat.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return utcDate;
    }

    private static Date internalParse(String date, String pattern) {

        // The Z pattern letter reads offsets such as +0000, not a literal Z or -04:00, so a
        // trailing Z and a -04:00 offset are rewritten first; the zero milliseconds before -04:00
        // are kept only for the ISO pattern. The date must not be null. On a parse failure this
        // returns null.
        date = date.replaceAll("Z$", "+0000");
        // With the ISO pattern, "2014-10-02T08:00:00.000-04:00" becomes
        // "2014-10-02T08:00:00.000-0400". With DATE_FORMAT it becomes "2014-10-02T08:00:00-0400",
        // because that pattern has no milliseconds.
        date = date.replaceAll(".000-04:00", DATE_FORMAT_ISO.equals(pattern) ? ".000-0400" : "-0400");

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsedDate = null;

        try {
            parsedDate = sdf.parse(date);
        } catch (ParseException e) {
            String stackTrace = Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);
        }

        return parsedDate;
    }

    /**
     * Looks up a colour resource by its name at run time; getIdentifier returns 0 when no such
     * name exists, and the default is used then.
     */
    private static int getColorByKey(Context context, String key, int defaultColor) {

        Resources resources = context.getResources();
        int id = resources.getIdentifier(key, "color", context.getPackageName());

        int color = defaultColor;

        if (id != 0) {
            color = resources.getColor(id);
        }

        return color;
    }

    /**
     * Builds a relative label from the absolute gap between the date and now truncated to the
     * minute, so a future date is labelled like a past one at the same distance. Fewer than 60
     * minutes gives "N minutes ago". Fewer than 24 hours gives "N hours ago" only when year, month
     * and weekday match in EST, and "Yesterday, h:mma" otherwise. One whole day also gives
     * "Yesterday". Longer gaps give "Mon d, h:mma".
     */
    public static CharSequence getHumanDate(Context context, Date date) {

        Date nowDate = getToday(context);

        Date utcDate = toUTCDate(nowDate);

        // Example: a gap of 150 minutes gives 150 minutes, 2 hours and 0 days, so the hour branch
        // is taken.
        long diffInMs = Math.abs(date.getTime() - utcDate.getTime());
        long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
        long diffInHrs = TimeUnit.MILLISECONDS.toHours(diffInMs);
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMs);

        Calendar calNow = Calendar.getInstance(TimeZone.getTimeZone("EST"));
        calNow.setTime(utcDate);

        // using update date create calendar
        Calendar calDate = Calendar.getInstance(TimeZone.getTimeZone("EST"));
        calDate.setTime(date);

        String dateString = "";

        if (diffInMinutes < 60L) {
            dateString = diffInMinutes + " minutes ago";
        } else if (diffInHrs < 24L) {
            // The calendar fields are read in EST, while the labels below are formatted with
            // SimpleDateFormat in the device default zone.
            if(((calNow.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)) &&
               (calNow.get(Calendar.DAY_OF_WEEK) == calDate.get(Calendar.DAY_OF_WEEK)) &&
               (calNow.get(Calendar.MONTH) == calDate.get(Calendar.MONTH)))) {
                dateString = diffInHrs + " hours ago";
            } else {
                SimpleDateFormat df = new SimpleDateFormat("h:mma");
                dateString = "Yesterday, " + df.format(date);
            }
        } else if (diffInDays == 1L) {
            SimpleDateFormat df = new SimpleDateFormat("h:mma");
            dateString = "Yesterday, " + df.format(date);
        } else if (diffInDays > 1L) {
            // LLL is the stand-alone month name, so a date 3 days back reads like "Oct 2, 8:15AM".
            SimpleDateFormat df = new SimpleDateFormat("LLL d, h:mma");
            dateString = df.format(date);
        }

        return dateString;
    }

    /**
     * Reads the whole asset in one read sized by available(), decodes it with the platform default
     * charset, and returns null on an I/O error.
     */
    public static String stringFromAssest(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer);

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Resolves each topic through getCardColor and stores the result, so later lookups for these
     * topics skip the database; a null list only creates the map.
     */
    public static void setCardColors(final Context context, List<String> topics) {
        if (sColors == null) {
            sColors = new WeakHashMap();
        }

        if (topics != null) {
            for (String topic : topics) {
                int color = getCardColor(context, topic);
                sColors.put(topic, color);
            }
        }
    }

    /**
     * Without a topic, both stops come from the perma_from_break and perma_to_break resources.
     * With a topic, the first stop is the card colour and the second is the gradient colour from
     * the database.
     */
    public static GradientDrawable getCardGradient(Context context, String permaTopic) {
        int topColor = getColorByKey(context, "perma_from_break", Color.BLACK);
        int bottomColor = getColorByKey(context, "perma_to_break", Color.BLACK);

        // The literal string "null" is treated the same as a missing topic.
        if (permaTopic != null && !("null".equals(permaTopic))) {
            topColor = getCardColor(context, permaTopic);
            bottomColor = getGradientColorFromDb(context, permaTopic);
        }

        return new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                new int[]{topColor, bottomColor});
    }

    /**
     * Starts from the trending_topic resource colour. A cached entry wins when present; otherwise
     * the database supplies the colour, except for "TOP NEWS", which uses the top_news resource.
     */
    public static int getCardColor(Context context, String title) {
        int color = getColorByKey(context, "trending_topic", Color.BLACK);

        // A title that is in the map with a null value keeps the trending_topic colour and does
        // not reach the database.
        if (sColors != null && !sColors.isEmpty() && title != null && !title.isEmpty()
                && sColors.containsKey(title)) {
            Object clr = sColors.get(title);
            if (clr != null) {
                color = (Integer) clr;
            }

        } else {
            // A null title reaches this branch but skips both lookups, so it keeps the
            // trending_topic colour.
            ArticleCategoryDataSource db = new ArticleCategoryDataSource(context);
            if (title != null) {
                if (!title.equals("TOP NEWS")) {
                    color = db.getCategoryColor(title);
                } else {
                    color = getColorByKey(context, "top_news", Color.BLACK);
                }
            }
        }

        return color;
    }

    /**
     * Gradient colours are never cached; each call queries the database and falls back to black
     * for null or "TOP NEWS".
     */
    private static int getGradientColorFromDb(Context context, String title) {
        int color = Color.BLACK;

        ArticleCategoryDataSource db = new ArticleCategoryDataSource(context);

        if (title == null || title.equals("TOP NEWS")) {
            // Default
        } else {
            color = db.getCategoryGradient(title);
        }

        return color;
    }

    public static int getElectionColor(Context context, String name) {

        int color;

        if (name != null) {
            // Example: the name "Senate" maps to the resource perma_election_senate; an unknown
            // name falls back to black.
            String colorKey = "perma_election_" + name.toLowerCase();
            color = getColorByKey(context, colorKey, Color.BLACK);
        } else {
            color = getColorByKey(context, "perma_default", Color.BLACK);
        }

        return color;
    }

    /**
     * Returns the current instant; getHumanDate truncates it to the minute before comparing.
     */
    public static Date getToday(Context context){

        SimpleDateFormat local = new SimpleDateFormat(DATE_FORMAT_ISO);

        return  new Date();
    }

    /**
     * Stores the URL in a Crashlytics key so a crash inside the browser screen reports which page
     * was open.
     */
    public static void openInAppBrowser(Context context, String url, String articleTitle, String topic, String screen) {
        // set last url indexed for crash report
        Crashlytics.getInstance().core.setString("Last url in AppBrowser: ", url);

        // Open InAppBrowser
        Intent intent = new Intent(context, InAppBrowserActivity.class);
        // These extra keys must match the names InAppBrowserActivity reads.
        intent.putExtra("PARAM_URL", url);
        intent.putExtra("PARAM_TITLE", articleTitle);
        intent.putExtra("PARAM_CATEGORY", topic);
        intent.putExtra("PARAM_SCREEN", screen);
        context.startActivity(intent);
    }

    /**
     * Returns null for a null context or a package that cannot be found.
     */
    public static String getVersionName(Context context) {

        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                String stackTrace = Log.getStackTraceString(e);
                Log.e(TAG, stackTrace);
            }
        }

        return null;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {

        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            String stackTrace = Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);
        }

        return versionCode;
    }

    /**
     * Maps playback progress to a milestone bucket. A zero position or duration gives 0, and under
     * 25% gives 1. The other buckets are 25, 50 and 75, and anything at or past the end gives 100.
     * Example: position 30 and duration 100 give 30, which is bucket 25. Position 5 gives 5, which
     * is bucket 1.
     */
    public static Long getPercValueOf(int position, int duration) {

        Long perc = 0L;

        if (position != 0 && duration != 0) {
            // Integer division happens before the widening, so 1 of 200 gives 0 and takes the zero
            // branch.
            perc = (long) (position * 100 / duration);

            if (perc == 0) {
                // to get not less than 0
                perc = 0L;
            } else if (perc <24.9) {
                perc = 1L;
            } else if (perc >= 25 && perc < 50) {
                perc = 25L;
            } else if (perc >= 50 && perc < 75) {
                perc = 50L;
            } else if (perc >= 75 && perc < 100) {
                perc = 75L;
            } else {
                perc = 100L;
            }
        }

        return perc;
    }

    /**
     * Doubles the sample size, capped at 4, while both dimensions stay above the requested size.
     * It then steps back one level if either dimension dropped below the request. Example: a
     * 2000x1500 image with a 400x400 request reaches 4. 1500/4 is 375, which is below 400, so the
     * result is 2.
     */
    private static int getWidthSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        int oldInSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            while ((height / inSampleSize) > reqHeight &&
                    (width / inSampleSize) > reqWidth &&
                    inSampleSize < 4) {
                oldInSampleSize = inSampleSize;
                inSampleSize *= 2;
            }

            // This backstep keeps the decoded image at least as large as requested in both
            // dimensions, unless the source is already smaller.
            if ((reqHeight > (height / inSampleSize)) ||
                    (reqWidth > (width / inSampleSize))) {
                inSampleSize = oldInSampleSize;
            }
        }
        return inSampleSize;
    }

    /**
     * Estimates decoded size in KB at 4 bytes per pixel and allows one fifth of free memory. The
     * sample size is doubled up to 4, and each step quarters the estimate. Example: 2000x1500
     * gives 11718 KB. With 30000 KB free the budget is 6000, so one doubling brings it to 2929 KB
     * and the result is 2.
     */
    private static int getMemorySampleSize(BitmapFactory.Options options) {
        int maxSampleSize = 4;
        int calculatedSampleSize = 1;
        int calculatedBitmapSize = options.outHeight * options.outWidth * 4 / 1024;
        int maxUsageOfFreeMemory = getFreeMemory() / 5;

        if (maxUsageOfFreeMemory > 0) {
            while (calculatedBitmapSize > maxUsageOfFreeMemory && calculatedSampleSize < maxSampleSize) {
                calculatedSampleSize *= 2;
                calculatedBitmapSize /= (4);
            }
        } else {
            // Zero tells both bitmap loaders to skip decoding, because free memory is already
            // exhausted.
            calculatedSampleSize = 0;
        }
        return calculatedSampleSize;
    }

    /**
     * Checks if there could be enough memory to use with the bitmap of defined width and height.
     * Doesn't take sampleSize into calculation.
     *
     * @param refView - to check size
     * @return true if is enough, false otherwise
     */
    private static boolean isEnoughMemory(View refView) {
        boolean isEnough = false;

        if (refView != null && refView.getWidth() > 0 && refView.getHeight() > 0) {
            int calculatedBitmapSize = (refView.getWidth() * refView.getHeight()) * 4 / 1024;
            // One quarter of free memory is allowed here, against one fifth in
            // getMemorySampleSize; a view not yet laid out, with width or height 0, gives false.
            int maxUsageOfFreeMemory = getFreeMemory() / 4;

            if (maxUsageOfFreeMemory > 0 && calculatedBitmapSize < maxUsageOfFreeMemory) {
                isEnough = true;
            }
        }

        return isEnough;
    }

    /**
     * @return free memory in kiloBytes
     */
    public static int getFreeMemory() {
        // Free space is the maximum Java heap minus used heap minus allocated native heap, in KB;
        // the result can be negative.
        double maxMemory = Runtime.getRuntime().maxMemory();
        double heapTotal = Runtime.getRuntime().totalMemory();
        double heapFree = Runtime.getRuntime().freeMemory();
        double nativeHeapSize = Debug.getNativeHeapAllocatedSize();
        return (int) ((maxMemory - (heapTotal - heapFree) - nativeHeapSize) / 1024);
    }

    /**
     * Downloads and decodes an image, returning null for an empty URL, a network or decode error,
     * or too little memory. Out-of-memory marks the cache to be cleared and is rethrown to the
     * caller.
     */
    public static Bitmap getBitmap(Context context, String url, int width) {

        if (url == null || url.isEmpty()) {
            return null;
        }

        Bitmap bm = null;
        BufferedInputStream bis = null;

        try {
            HttpResponseCache.getInstalled();
            URLConnection urlConnection = new URL(url).openConnection();
            // Allows the response cache installed through HttpResponseCache to serve repeated
            // image requests.
            urlConnection.setUseCaches(true);

            Log.d(TAG, "bitmap image url: " + url);

            urlConnection.connect();

            bis = new BufferedInputStream(urlConnection.getInputStream());

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The mark covers only the bytes buffered so far, so the reset below can fail for
            // large images. That case is handled by opening the URL again.
            bis.mark(bis.available());
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, opts); // Just Decode Bounds

            // The memory estimate comes first, so a zero result skips the full decode entirely.
            int calculatedSampleSize = getMemorySampleSize(opts);

            if (calculatedSampleSize > 0) {
                int sampleSizeWidth = getWidthSampleSize(opts, width, width);
                // The larger sample size wins, so both the memory limit and the width request are
                // respected.
                opts.inSampleSize = Math.max(calculatedSampleSize, sampleSizeWidth);

                // On Kindle and tablet devices the width-based size is ignored, and the sample is
                // at least 2.
                if (isKindleDevice(context) || PreferenceHelper.isTabletDevice(context)) {
                    opts.inSampleSize = Math.max(calculatedSampleSize, 2);
                }
                opts.inJustDecodeBounds = false;

                // Purgeable and input-shareable options are set only below Lollipop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    opts.inInputShareable = true;
                    opts.inPurgeable = true;
                }

                // The bounds pass consumed the stream, so it must be rewound, or reopened when the
                // mark is no longer valid.
                try {
                    bis.reset();
                } catch (IOException e) {
                    bis.close();
                    urlConnection = new URL(url).openConnection();
                    urlConnection.connect();
                    bis = new BufferedInputStream(urlConnection.getInputStream());
                }

                bm = BitmapFactory.decodeStream(bis, null, opts);

            }
        } catch (Exception e) {
            // Any other exception is only logged, and null is returned.
            Log.d(TAG, "Error getting image: ", e);

        } catch (OutOfMemoryError ome) {
            Log.d(TAG, "Not enough memory to use image: ", ome);
            PreferenceHelper.setCacheToBeCleared(context, true);
            // A new error without the original cause is thrown after the cleanup flag is set, and
            // the stream is not closed on this path.
            throw new OutOfMemoryError();
        }

        // Reached on success and after a logged exception, so the stream is closed in both cases.
        if (bis != null) {
            try {
                bis.close();
            } catch (Exception e) {
                Log.d(TAG, "Error closing BIS: ", e);
            }
        }

        return bm;
    }

    /**
     * Loads the bundled tile image for a section from assets, using the same sampling as
     * getBitmap. It returns null when the section is empty or not in the known list, and here
     * out-of-memory is swallowed, not rethrown.
     */
    public static Bitmap getTopicDefaultImage(Context context, String section, int width) {
        Bitmap bm = null;

        if (section == null || section.isEmpty()) {
            return bm;
        }

        // Example: "Human Rights." becomes "human rights" after lowercasing and dot removal, and
        // is then mapped to "human_rights".
        String topicName = section.toLowerCase(Locale.US).replace(".", "");

        // to match tile image with the title
        if (topicName.contains("election")) {
            topicName = "election_2014";
        } else if (topicName.contains("human rights")) {
            topicName = "human_rights";
        } else if (topicName.contains("special")) {
            topicName = "special";
        }

        // if title is found in the pre-defined titles, then get drawables
        boolean titleFound = isTitleFound(topicName);

        // Known names map to the asset images/mobile_tile_<name>.jpg.
        if (titleFound) {
            topicName = "mobile_tile_" + topicName;
        } else {
            return bm;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        AssetManager assetManager = context.getResources().getAssets();
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(assetManager.open("images/" + topicName + ".jpg"));
            bis.mark(bis.available());
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, opts); //just decode bounds
            int calculatedSampleSize = getMemorySampleSize(opts);

            if (calculatedSampleSize > 0) {
                int sampleSizeWidth = getWidthSampleSize(opts, width, width);
                opts.inSampleSize = Math.max(calculatedSampleSize, sampleSizeWidth);

                // Uses the application context for the device checks, while the OOM flag below
                // uses the given context.
                if (isKindleDevice(context.getApplicationContext()) || PreferenceHelper.isTabletDevice(context.getApplicationContext())) {
                    opts.inSampleSize = Math.max(calculatedSampleSize, 2);
                }
                opts.inJustDecodeBounds = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    opts.inInputShareable = true;
                    opts.inPurgeable = true;
                }

                try {
                    bis.reset();
                } catch (IOException e) {
                    bis.close();
                    bis = new BufferedInputStream(assetManager.open("images/" + topicName + ".jpg"));
                }

                bm = BitmapFactory.decodeStream(bis, null, opts);

            }

        } catch (IOException ioe) {
            Log.d(TAG, "Error getting default image: ", ioe);

        } catch (OutOfMemoryError ome) {
            Log.d(TAG, "Not enough memory to use default image: ", ome);
            // Unlike getBitmap, the error is not rethrown; the caller gets null.
            PreferenceHelper.setCacheToBeCleared(context, true);
        }

        if (bis != null) {
            try {
                bis.close();
            } catch (Exception e) {
                Log.d(TAG, "Error closing BIS getTopicDefaultImage: ", e);
            }
        }

        return bm;
    }

    /**
     * Loads images/tutorial/<name>.png as a Drawable. It returns null for an empty name, a missing
     * asset or out-of-memory, and out-of-memory also flags the cache for clearing.
     */
    public static Drawable getTutorialImage(Context context, String topicName) {
        Drawable drawable = null;

        if (topicName == null || topicName.isEmpty()) {
            return drawable;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // No sampling here; only the pre-Lollipop purgeable options are applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            opts.inInputShareable = true;
            opts.inPurgeable = true;
        }

        AssetManager assetManager = context.getResources().getAssets();
        InputStream is = null;

        try {
            is = new BufferedInputStream(assetManager.open("images/tutorial/" + topicName + ".png"));
            // No source name is passed, so the drawable does not get density information from a
            // resource folder.
            drawable = Drawable.createFromResourceStream(context.getResources(), null, is, null, opts);

        } catch (IOException ioe) {
            Log.d(TAG, "Error getting tutorial image: ", ioe);

        } catch (OutOfMemoryError ome) {
            Log.d(TAG, "Not enough memory to use tutorial image: ", ome);
            PreferenceHelper.setCacheToBeCleared(context, true);
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.d(TAG, "Error closing IS: ", e);
            }
        }

        return drawable;
    }

    /**
     * Exact, case-sensitive match against the 13 tile names that have asset images; callers must
     * lowercase first.
     */
    private static boolean isTitleFound(String topicName) {
        boolean correct = false;
        String[] topicNames = new String[]{"culture", "ebola", "economy", "election_2014",
                "environment", "human_rights", "international", "isis", "science",
                "sports", "technology", "us", "special"};

        int length = topicNames.length;
        for (int i = 0; i < length; i++) {
            if (topicName.equals(topicNames[i])) {
                correct = true;
                break;
            }
        }

        return correct;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always
     * 32 characters. An empty string is returned if MD5 is unavailable.
     */
    public final static String md5(final String s) {
        final String MD5 = "MD5";
        String hash = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // The mask makes negative bytes positive, and the loop pads to two digits; byte
                // 0x0a gives "a", which becomes "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return hash;
    }

    /**
     * Compares the build manufacturer, exactly and case-sensitively, with a value kept in string
     * resources.
     */
    public static boolean isKindleDevice(Context context) {
        String deviceMan = android.os.Build.MANUFACTURER;
        String amazonMan = context.getString(R.string.amazon_device_detection);
        return deviceMan.equals(amazonMan);
    }

    /**
     * Deletes the internal cache directory and its contents; failures are only logged.
     */
    public static void clearCache(Context context) {
        try {
            File cache = context.getCacheDir();
            if (cache != null && cache.isDirectory()) {
                if (deleteDir(cache)) {
                    Log.v(TAG, "Cache cleared successfully");
                } else {
                    Log.v(TAG, "Cache clearing, problem in deleting directory");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot clearCache: " + e);
        }
    }

    /**
     * Deletes children first so the directory is empty before delete(). It returns false as soon
     * as one child reports failure, and the remaining entries are left in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
            // The directory is now empty so delete it
            return dir.delete();
        }
        return false;
    }

    /**
     * Deletes the whole tree, the directory itself included, and ignores each delete result.
     */
    private static void deleteDirRecursive(File dir) {
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                deleteDirRecursive(file);
            }
        }
        // Runs for files and directories alike, so each node is removed after its children.
        dir.delete();
    }

    /**
     * Clears the external lazy-list cache, the image loader's disc and memory caches, and the
     * internal cache directory. All of this runs only when the external cache directory can be
     * listed.
     */
    public static void clearAllCaches(Context context) {
        File cacheDir = new File(Environment.getExternalStorageDirectory(), FileCache.CACHE_DIR);
        // listFiles returns null when the directory is missing or unreadable, which skips every
        // step below.
        File[] files = cacheDir.listFiles();

        if (files != null) {
            for (File f : files) {
                // Only direct entries are deleted here; a subdirectory that still has contents is
                // not removed by delete().
                f.delete();
            }
            // Both image loader caches are cleared so stale bitmaps are not served from disc or
            // memory.
            ImageLoader.getInstance().clearDiscCache();
            ImageLoader.getInstance().clearMemoryCache();

            if (context != null && context.getCacheDir() != null) {
                // The internal cache directory is removed together with its contents, including
                // the directory itself.
                deleteDirRecursive(context.getCacheDir());
            }
        }
    }
}
