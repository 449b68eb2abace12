/*
 * Static accessors that read and write single values in one private SharedPreferences file,
 * covering first-launch flags, provider and channel choice, text size, stream address, last query
 * date and page, and device and layout measurements. Each getter opens the file through
 * getSharedPreferences and supplies its own default for a missing key. Each setter goes through
 * getEditor, puts one value and calls commit, so the write finishes synchronously before the
 * method returns. The class holds no state itself: every call passes a Context, and the values
 * live only in the preference file.
 */
package com.alsatro.simple;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.alsatro.simple.utils.CommonUtils;

import java.util.Date;

/**
 * A central location for storing shared preferences.
 */
public class PreferenceHelper {
	/**
	 * Name of the preference file. Every accessor reads or writes this one file, so renaming it
	 * would leave existing stored values behind in the old file.
	 */
	private final static String PREFERENCE_AJAM = "com.alsatro.simple";

	// Settings
	private final static String PREFERENCE_FTU = "PREFERENCE_FTU";
	private final static String PREFERENCE_TEXTSIZE = "PREFERENCE_TEXTSIZE";
	// Zip code entered
	private final static String PREFERENCE_ZIPCODE = "PREFERENCE_ZIPCODE";
	private final static String PREFERENCE_AUDIOMODE_ENABLED = "PREFERENCE_AUDIOMODE_ENABLED";
	// Has the user selected their provider
	private final static String PREFERENCE_HAS_SELECTED_PROVIDER = "PREFERENCE_HAS_SELECTED_PROVIDER";
	// Channel
	private final static String PREFERENCE_CHANNEL_NUMBER = "PREFERENCE_CHANNEL_NUMBER";
	private final static String PREFERENCE_HD_CHANNEL_NUMBER = "PREFERENCE_HD_CHANNEL_NUMBER";
	private final static String PREFERENCE_PROVIDER_NAME = "PREFERENCE_PROVIDER_NAME";
	// Topic Type
	private final static String PREFERENCE_TOPIC_TYPE = "PREFERENCE_TOPIC_TYPE";
	// Development Server
	private final static String PREFERENCE_DEVELOPMENT_SERVER = "PREFERENCE_DEVELOPMENT_SERVER";

	private final static String PREFERENCE_LASTQUERIED = "PREFERENCE_LASTQUERIED";
	private final static String PREFERENCE_LASTQUERIED_PAGE = "PREFERENCE_LASTQUERIED_PAGE";

	private final static String PREFERENCE_HASPLAYED_JINGLE = "PREFERENCE_HASPLAYED_JINGLE";

	private final static String PREFERENCE_FTWIDGETINSTALL = "PREFERENCE_FTWIDGETINSTALL";
	private final static String PREFERENCE_FTWIDGETUPDATE = "PREFERENCE_FTWIDGETUPDATE";
	private final static String PREFERENCE_CLEARCACHE = "PREFERENCE_CLEARCACHE";
	private final static String PREFERENCE_STREAMURL = "PREFERENCE_STREAMURL";
	private final static String PREFERENCE_UUID = "PREFERENCE_UUID";
	private final static String PREFERENCE_JSONHASH = "PREFERENCE_JSONHASH";
	private final static String PREFERENCE_TABLET = "PREFERENCE_TABLET";

	private final static String PREFERENCE_SLEEP_STATE = "PREFERENCE_SLEEP_STATE";
	private final static String PREFERENCE_API_VERSION = "PREFERENCE_API_VERSION";

	private final static String PREFERENCE_CARDVIEW_SELECTED = "PREFERENCE_CARDVIEW_SELECTED";
	private final static String PREFERENCE_DENSITY_DPI = "PREFERENCE_DENSITY_DPI";
	private final static String PREFERENCE_TOPIC_MENU_WIDTH = "PREFERENCE_TOPIC_MENU_WIDTH";


	/**
	 * Returns null when no topic type has been stored.
	 */
	public static String getTopicType(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_TOPIC_TYPE, null);
	}
	public static void setTopicType(Context context, String topicType) {
		getEditor(context).putString(PREFERENCE_TOPIC_TYPE, topicType).commit();
	}

	/**
	 * Falls back to MainActivity.DEV_OFF when nothing has been stored, so a fresh install starts
	 * with that setting.
	 */
	public static int getPreferenceDevelopmentServer(Context context) {
		return getSharedPreferences(context).getInt(PREFERENCE_DEVELOPMENT_SERVER, MainActivity.DEV_OFF);
	}
	public static void setPreferenceDevelopmentServer(Context context, int index) {
		getEditor(context).putInt(PREFERENCE_DEVELOPMENT_SERVER, index).commit();
	}

	public static void setHasplayedJingle(Context context, boolean yesno) {
		getEditor(context).putBoolean(PREFERENCE_HASPLAYED_JINGLE, yesno).commit();
	}
	public static boolean getHasplayedJingle(Context context) {
		return getSharedPreferences(context).getBoolean(PREFERENCE_HASPLAYED_JINGLE, false);
	}

	/**
	 * Reads the same key that setHasChannelInfo writes. It returns true only after
	 * setHasChannelInfo(context, true) has been called, and false on a fresh install.
	 */
	public static boolean hasSelectedProvider(Context context) {
		return getSharedPreferences(context).getBoolean(PREFERENCE_HAS_SELECTED_PROVIDER, false);
	}
	public static void setProviderName(Context context, String providerName) {
		getEditor(context).putString(PREFERENCE_PROVIDER_NAME, providerName).commit();
	}

	public static void setChannelNumber(Context context, String channelNumber) {
		getEditor(context).putString(PREFERENCE_CHANNEL_NUMBER, channelNumber).commit();
	}
	public static String getChannelNumber(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_CHANNEL_NUMBER, null);
	}
	public static void setHDChannelNumber(Context context, String hdchannel) {
		getEditor(context).putString(PREFERENCE_HD_CHANNEL_NUMBER, hdchannel).commit();
	}
	public static String getHDChannelNumber(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_HD_CHANNEL_NUMBER, null);
	}

	/**
	 * The Boolean is unboxed for putBoolean, so passing null throws a NullPointerException before
	 * anything is written.
	 */
	public static void setHasChannelInfo(Context context, Boolean has) {
		getEditor(context).putBoolean(PREFERENCE_HAS_SELECTED_PROVIDER, has).commit();
	}

	/**
	 * Creates a fresh editor on each call, so each setter's change is committed on its own rather
	 * than batched with others.
	 */
	private static SharedPreferences.Editor getEditor(Context context) {
		return getSharedPreferences(context).edit();
	}

	/**
	 * MODE_PRIVATE keeps the file readable only by this app. The same file name is used on every
	 * call, so all accessors see the same values.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_AJAM, Context.MODE_PRIVATE);
	}

	public static String getProviderName(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_PROVIDER_NAME, null);
	}

	// Store the zip code
	public static void setZipCode(Context context, String zipcode) {
		getEditor(context).putString(PREFERENCE_ZIPCODE, zipcode).commit();
	}

	public static String getZipcode(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_ZIPCODE, null);
	}

	/**
	 * Builds a Date from the stored epoch milliseconds. A missing or zero value gives new Date(0),
	 * the epoch, so a never-set value is older than any real time.
	 */
	public static java.util.Date getlastQueriedDate(Context context) {
		// Default to 0 (Jan 1, 1970)
		Long lastQueriedDate = getSharedPreferences(context).getLong(PREFERENCE_LASTQUERIED, 0);

		Date returnDate;

		// Zero is also the default for a missing key, so this branch covers the never-queried case
		// as well as an explicitly stored zero.
		if (lastQueriedDate == 0) {
			returnDate = new Date(0);
		} else {
			// The Date from CommonUtils.getToday only supplies the object. setTime on the next
			// line replaces its whole instant with the stored milliseconds.
			returnDate = CommonUtils.getToday(context);
			returnDate.setTime(lastQueriedDate);
		}

		return returnDate;
	}
	/**
	 * Stores date.getTime(), milliseconds since the epoch. A null date throws before anything is
	 * written.
	 */
	public static void setLastQueriedDate(Context context, java.util.Date date) {
		getEditor(context).putLong(PREFERENCE_LASTQUERIED, date.getTime()).commit();
	}

	/**
	 * Defaults to 0 when no page has been stored.
	 */
	public static int getlastQueriedPage(Context context) {
		return getSharedPreferences(context).getInt(PREFERENCE_LASTQUERIED_PAGE, 0);
	}
	public static void setLastQueriedPage(Context context, int lastQueriedPage) {
		getEditor(context).putInt(PREFERENCE_LASTQUERIED_PAGE, lastQueriedPage).commit();
	}

	// Get/Set Preference Accessors
	public static void setTextSize(Context context, String size) {
		getEditor(context).putString(PREFERENCE_TEXTSIZE, size).commit();
	}

	/**
	 * Returns "medium" when setTextSize has never been called.
	 */
	public static String getPreferenceTextsize(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_TEXTSIZE, "medium");
	}

	public static boolean getAudioModeEnabled(Context context) {
		return getSharedPreferences(context).getBoolean(PREFERENCE_AUDIOMODE_ENABLED, false);
	}
	public static void setAudioModeEnabled(Context context, boolean enabled) {
		getEditor(context).putBoolean(PREFERENCE_AUDIOMODE_ENABLED, enabled).commit();
	}

	// Launching FTU
	public static boolean isFTU(Context context) {
		//
		// First time launch will default to true
		//
		return getSharedPreferences(context).getBoolean(PREFERENCE_FTU, true);
	}
	/**
	 * Pairs with isFTU, which treats a missing value as true. Writing false here is what makes
	 * later reads return false.
	 */
	public static void setFTU(Context context, Boolean value) {
		getEditor(context).putBoolean(PREFERENCE_FTU, value).commit();
	}

	//
	// First widget install
	//
	public static boolean isFTWidgetInstall(Context context) {
		//
		// First time launch will default to true
		//
		return getSharedPreferences(context).getBoolean(PREFERENCE_FTWIDGETINSTALL, true);
	}
	/**
	 * Pairs with isFTWidgetInstall, which reads true until this stores false.
	 */
	public static void setFTWidgetInstall(Context context, Boolean value) {
		getEditor(context).putBoolean(PREFERENCE_FTWIDGETINSTALL, value).commit();
	}

	//
	// First widget update
	//
	public static boolean isFTWidgetUpdate(Context context) {
		//
		// First time launch will default to true
		//
		return getSharedPreferences(context).getBoolean(PREFERENCE_FTWIDGETUPDATE, true);
	}
	/**
	 * Pairs with isFTWidgetUpdate, which reads true until this stores false.
	 */
	public static void setFTWidgetUpdate(Context context, Boolean value) {
		getEditor(context).putBoolean(PREFERENCE_FTWIDGETUPDATE, value).commit();
	}

	public static void setStreamURL(Context context, String streamServerURL) {
		getEditor(context).putString(PREFERENCE_STREAMURL, streamServerURL).commit();
	}

	/**
	 * Missing values come back as the empty string rather than null, as they also do for
	 * getPreferenceUuid and getJsonHash. Callers must therefore test for emptiness, not null.
	 */
	public static String getStreamURL(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_STREAMURL, "");
	}

	/**
	 * Package-private, so only classes in com.alsatro.simple can read or replace the stored
	 * identifier.
	 */
	static String getPreferenceUuid(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_UUID, "");
	}
	static void setPreferenceUuid(Context context, String value) {
		getEditor(context).putString(PREFERENCE_UUID, value).commit();
	}

	public static void setJsonHash(Context context, String data) {
		getEditor(context).putString(PREFERENCE_JSONHASH, data).commit();
	}

	public static String getJsonHash(Context context) {
		return getSharedPreferences(context).getString(PREFERENCE_JSONHASH, "");
	}

	/**
	 * Returns false until setTabletDevice stores true.
	 */
	public static boolean isTabletDevice(Context context) {
		return getSharedPreferences(context).getBoolean(PREFERENCE_TABLET, false);
	}
	public static void setTabletDevice(Context context, Boolean value) {
		getEditor(context).putBoolean(PREFERENCE_TABLET, value).commit();
	}

	/**
	 * Returns false until setCacheToBeCleared stores true. The flag stays set until it is written
	 * false again.
	 */
	public static boolean isCacheToBeCleared(Context context) {
		return getSharedPreferences(context).getBoolean(PREFERENCE_CLEARCACHE, false);
	}
	public static void setCacheToBeCleared(Context context, Boolean value) {
		getEditor(context).putBoolean(PREFERENCE_CLEARCACHE, value).commit();
	}

	/**
	 * Returns 0 when no start has been recorded. Otherwise it returns the stored long unchanged.
	 */
	public static long getSleepStateStarted(Context context) {
		return getSharedPreferences(context).getLong(PREFERENCE_SLEEP_STATE, 0);
	}
	public static void setSleepStateStarted(Context context, long value) {
		getEditor(context).putLong(PREFERENCE_SLEEP_STATE, value).commit();
	}

	/**
	 * Returns 0 until a value is stored.
	 */
	public static int getApiVersion(Context context) {
		return getSharedPreferences(context).getInt(PREFERENCE_API_VERSION, 0);
	}
	public static void setApiVersion(Context context, int value) {
		getEditor(context).putInt(PREFERENCE_API_VERSION, value).commit();
	}

	/**
	 * Falls back to DisplayMetrics.DENSITY_HIGH when no density has been saved.
	 */
	public static int getDensityDpi(Context context) {
		return getSharedPreferences(context).getInt(PREFERENCE_DENSITY_DPI, DisplayMetrics.DENSITY_HIGH);
	}
	public static void setDensityDpi(Context context, int value) {
		getEditor(context).putInt(PREFERENCE_DENSITY_DPI, value).commit();
	}

	/**
	 * Returns 0 until setTopicMenuWidth has stored a width.
	 */
	public static int getTopicMenuWidth(Context context) {
		return getSharedPreferences(context).getInt(PREFERENCE_TOPIC_MENU_WIDTH, 0);
	}
	public static void setTopicMenuWidth(Context context, int value) {
		getEditor(context).putInt(PREFERENCE_TOPIC_MENU_WIDTH, value).commit();
	}

}
