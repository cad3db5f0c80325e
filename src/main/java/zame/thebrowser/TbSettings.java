/*
 * Keeps user and sync settings in the default shared preferences and mirrors each one in a field,
 * so reads are plain field access and writes set the field and then commit the preference. The
 * constructor loads every field through refresh, which also picks up values written elsewhere,
 * such as the YouTube player option from the settings screen. Writers are synchronized with
 * refresh but getters are not, so a reader on another thread may see a value from before the
 * latest write.
 */
package zame.thebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TbSettings {
	/**
	 * The address of The Browser's API; the stand-in server of stubs/ listens here unless told otherwise
	 */
	public static final String DEFAULT_API_URL = "http://127.0.0.1:8088/api/";

	public static final String KEY_API_URL = "apiUrl";
	public static final String KEY_AUTH_TOKEN = "authToken";
	public static final String KEY_UID = "uid";
	public static final String KEY_SUBSCRIPTION_TYPE = "subscriptionType";
	public static final String KEY_SUBSCRIPTION_DAYS_TO_SERVER = "subscriptionDaysToServer";
	public static final String KEY_LAST_UPDATE_SECTIONS_TIME = "lastUpdateSectionsTime";
	public static final String KEY_LAST_SYNC_TIMESTAMP = "lastSyncTimestamp";
	public static final String KEY_INTERNAL_YOUTUBE_PLAYER = "internalYoutubePlayer";

	/**
	 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000; the L suffix keeps the product in long
	 * arithmetic.
	 */
	protected static final long UPDATE_SECTIONS_INTERVAL = 60L * 60L * 1000L;

	protected SharedPreferences prefs;

	protected String apiUrl;
	protected String authToken;
	protected int uid;
	protected int subscriptionType;
	protected int subscriptionDaysToServer;
	protected long lastUpdateSectionsTime;
	protected int lastSyncTimestamp;
	protected boolean internalYoutubePlayer;

	public TbSettings(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		refresh();
	}

	public synchronized void refresh() {
		apiUrl = prefs.getString(KEY_API_URL, DEFAULT_API_URL);
		// A null token means logged out; Common.ensureLogged and checkLogged test for exactly
		// that.
		authToken = prefs.getString(KEY_AUTH_TOKEN, null);
		uid = prefs.getInt(KEY_UID, 0);
		subscriptionType = prefs.getInt(KEY_SUBSCRIPTION_TYPE, 0);
		subscriptionDaysToServer = prefs.getInt(KEY_SUBSCRIPTION_DAYS_TO_SERVER, 0);
		// A zero default makes isTimeToUpdateSections true on the first run, because the current
		// time is far more than an hour past the epoch.
		lastUpdateSectionsTime = prefs.getLong(KEY_LAST_UPDATE_SECTIONS_TIME, 0);
		lastSyncTimestamp = prefs.getInt(KEY_LAST_SYNC_TIMESTAMP, 0);
		internalYoutubePlayer = prefs.getBoolean(KEY_INTERNAL_YOUTUBE_PLAYER, false);
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public String getAuthToken() {
		return authToken;
	}

	public int getUid() {
		return uid;
	}

	public int getSubscriptionType() {
		return subscriptionType;
	}

	public synchronized void setAuth(String authToken, int uid, int subscriptionType) {
		this.authToken = authToken;
		this.uid = uid;
		this.subscriptionType = subscriptionType;
		// commit writes synchronously and blocks the caller, so the stored login is on disk before
		// this returns.
		prefs.edit().putString(KEY_AUTH_TOKEN, authToken).putInt(KEY_UID, uid).putInt(KEY_SUBSCRIPTION_TYPE, subscriptionType).commit();
	}

	public synchronized void setSubscriptionType(int subscriptionType) {
		this.subscriptionType = subscriptionType;
		prefs.edit().putInt(KEY_SUBSCRIPTION_TYPE, subscriptionType).commit();
	}

	public int getSubscriptionDaysToServer() {
		return subscriptionDaysToServer;
	}

	/**
	 * A bought subscription: the user is subscribed from now on, and its days wait to be reported to the server
	 */
	public synchronized void addSubscriptionDaysToServer(int days, int subscriptionType) {
		// Days add up across purchases until resetSubscriptionDaysToServer clears them; for
		// example, 30 pending plus 30 bought gives 60.
		subscriptionDaysToServer += days;
		this.subscriptionType = subscriptionType;
		prefs.edit().putInt(KEY_SUBSCRIPTION_DAYS_TO_SERVER, subscriptionDaysToServer).putInt(KEY_SUBSCRIPTION_TYPE, subscriptionType).commit();
	}

	public synchronized void resetSubscriptionDaysToServer() {
		subscriptionDaysToServer = 0;
		prefs.edit().putInt(KEY_SUBSCRIPTION_DAYS_TO_SERVER, 0).commit();
	}

	public boolean isTimeToUpdateSections() {
		// The comparison is strictly greater, so exactly one hour after the last update does not
		// yet count as time to update.
		return System.currentTimeMillis() - lastUpdateSectionsTime > UPDATE_SECTIONS_INTERVAL;
	}

	public synchronized void updateLastUpdateSectionsTime() {
		lastUpdateSectionsTime = System.currentTimeMillis();
		prefs.edit().putLong(KEY_LAST_UPDATE_SECTIONS_TIME, lastUpdateSectionsTime).commit();
	}

	public int getLastSyncTimestamp() {
		return lastSyncTimestamp;
	}

	public synchronized void updateLastSyncTimestamp(int timestamp) {
		lastSyncTimestamp = timestamp;
		prefs.edit().putInt(KEY_LAST_SYNC_TIMESTAMP, timestamp).commit();
	}

	public boolean isInternalYoutubePlayer() {
		return internalYoutubePlayer;
	}
}
