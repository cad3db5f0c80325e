/*
 * Application object that builds the process-wide state when the app starts: the preferences
 * wrapper, one writable database, the cache directory path and thumbnail sizes in pixels. Other
 * code reaches this state through the static self, so it is only usable after onCreate has run.
 */
package zame.thebrowser;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import zame.thebrowser.db.DbOpenHelper;
import zame.thebrowser.providers.AuthProvider;
import zame.thebrowser.providers.ItemsProvider;
import zame.thebrowser.providers.SectionsProvider;

public class TbApplication extends Application {
	public static volatile TbApplication self;

	public TbSettings settings;
	public SQLiteDatabase db;
	public String cachePath;
	public int videoThumbWidth;
	public int videoThumbHeight;

	public SectionsProvider.UpdateSectionsTask updateSectionsTask;
	public boolean isInitialSectionsUpdate;
	public ItemsProvider.UpdateItemsTask updateItemsTask;
	public int updateItemsSectionId;
	public int updateItemsPage;
	public ItemsProvider.SaveToBookmarksTask saveToBookmarksTask;
	public ItemsProvider.DeleteFromBookmarksTask deleteFromBookmarksTask;
	public AuthProvider.LoginTask loginTask;
	public AuthProvider.RegistrationTask registrationTask;
	public AuthProvider.UpdateSubscriptionTypeTask updateSubscriptionTypeTask;
	public AuthProvider.SendSubscriptionRequestTask sendSubscriptionRequestTask;

	@Override
	public void onCreate() {
		super.onCreate();
		// self is set first so that code run later in onCreate, such as sendSubscriptionRequest,
		// can already reach the application through it.
		self = this;

		settings = new TbSettings(this);
		db = new DbOpenHelper(this).getWritableDatabase();
		cachePath = getCacheDir().getAbsolutePath();

		float density = getResources().getDisplayMetrics().density;
		// Sizes are given in density-independent units and scaled to pixels; at density 2.0 the
		// thumbnail is 240 by 180.
		videoThumbWidth = (int)(120 * density);
		videoThumbHeight = (int)(90 * density);

		// days of a subscription bought earlier that the server has not taken yet
		if (settings.getAuthToken() != null && settings.getSubscriptionDaysToServer() > 0) {
			AuthProvider.sendSubscriptionRequest();
		}
	}

	/**
	 * No analytics service runs here: page views and events are only logged
	 */
	public static void trackPageView(String page) {
		Log.i("TheBrowser", "Page view: " + page);
	}

	public static void trackEvent(String category, String action, String label, int value) {
		Log.i("TheBrowser", String.format("Event: %s / %s / %s / %d", category, action, label, value));
	}
}
