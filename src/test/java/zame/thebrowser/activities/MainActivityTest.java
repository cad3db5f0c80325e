/*
 * Drives the main screen through Robolectric against the fixture data of the shared test base,
 * checking the section list, a section's items, paging, pulling to refresh, the menu's special
 * sections and how rows are drawn. Each test starts the activity, acts through clicks, keys,
 * touches or menu items, and waits until the application's running task field goes back to null
 * before it asserts. `data()` also starts a local HTTP server for thumbnail images, and
 * `stopImages` shuts it down after each test.
 */
package zame.thebrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import zame.thebrowser.AppTestCase;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.TbSettings;
import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.providers.SectionsProvider;

/**
 * Each test reads the shared fields on `TbApplication.self` (tasks and settings) to know when
 * background work is over or what it left behind.
 */
public class MainActivityTest extends AppTestCase {

	/**
	 * On a first start the sections are fetched and listed in this order, and the progress wrap is
	 * hidden once the list is shown.
	 */
	@Test
	public void firstStartFetchesAndListsSections() {
		MainActivity activity = startMain();
		List<String> expected = new ArrayList<String>();
		expected.add("BEST OF THE MOMENT");
		expected.add("FIVEBOOKS INTERVIEWS");
		expected.add("HIGHLIGHTS");
		expected.add("POLITICS");
		expected.add("SCIENCE");
		assertEquals(expected, shownSections(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.sectionsProgressWrap).getVisibility());
	}

	/**
	 * A second activity built after clearing section 3's dirty flag starts no section fetch, yet
	 * it marks section 3 dirty again; a stored last-update time of 1 then makes a later start
	 * update, after which the settings no longer report that an update is due.
	 */
	@Test
	public void laterStartMarksSectionsDirtyUntilItIsTimeToUpdate() {
		startMain();
		SectionsProvider.clearDirty(3);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(TbApplication.self.updateSectionsTask);
		assertTrue(SectionsProvider.isDirty(3));

		PreferenceManager.getDefaultSharedPreferences(TbApplication.self).edit().putLong(TbSettings.KEY_LAST_UPDATE_SECTIONS_TIME, 1).commit();
		startMain();
		assertFalse(TbApplication.self.settings.isTimeToUpdateSections());
	}

	/**
	 * Opening a section flips to the second child. The adapter holds one row more than the items,
	 * the load-more row, hence the minus one. Items run newest first: ten rows from Article 25
	 * down to Article 16. The back button, a back key press (down then up) and the home menu item
	 * each return to the section list without finishing the activity.
	 */
	@Test
	public void sectionListsItsItemsNewestFirstAndReturns() {
		MainActivity activity = startMain();
		openSection(activity, "POLITICS");
		assertEquals("POLITICS", ((TextView)activity.findViewById(R.id.sectionName)).getText().toString());
		assertEquals(1, ((ViewFlipper)activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertEquals(10, itemsList(activity).getAdapter().getCount() - 1);
		assertEquals("Article 25", itemAt(activity, 0).getTitle());
		assertEquals("Article 16", itemAt(activity, 9).getTitle());
		// the section's own bar stands below the action bar, not under it
		int[] backAt = new int[2];
		activity.findViewById(R.id.backToSections).getLocationInWindow(backAt);
		assertTrue(backAt[1] >= activity.getActionBar().getHeight());

		activity.findViewById(R.id.backToSections).performClick();
		assertEquals(0, ((ViewFlipper)activity.findViewById(R.id.viewFlipper)).getDisplayedChild());

		openSection(activity, "FIVEBOOKS INTERVIEWS");
		assertEquals("Books on the sea", itemAt(activity, 0).getTitle());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(0, ((ViewFlipper)activity.findViewById(R.id.viewFlipper)).getDisplayedChild());

		openSection(activity, "BEST OF THE MOMENT");
		assertEquals("Article 1", itemAt(activity, 0).getTitle());
		shadowOf(activity).clickMenuItem(R.id.home);
		assertEquals(0, ((ViewFlipper)activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pullingTheListDownRefreshesIt() {
		MainActivity activity = startMain();
		openSection(activity, "POLITICS");
		PullToRefreshListView pull = activity.findViewById(R.id.itemsPullList);
		// A press at y 5, a move to y 200 and a release make a 195-pixel downward drag, enough to
		// start a refresh whose task must exist at once and be gone before the list stops
		// refreshing.
		long now = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 200, 0));
		assertTrue(pull.isRefreshing());
		assertNotNull(TbApplication.self.updateItemsTask);
		waitFor(() -> TbApplication.self.updateItemsTask == null);
		assertFalse(pull.isRefreshing());
		assertEquals(10, itemsList(activity).getAdapter().getCount() - 1);
	}

	/**
	 * The videos and quotations menu items each load their own section. A quotation row's title is
	 * its author and its list content is its text.
	 */
	@Test
	public void videosAndQuotationsFromTheMenu() {
		MainActivity activity = startMain();
		shadowOf(activity).clickMenuItem(R.id.videos);
		waitFor(() -> TbApplication.self.updateItemsTask == null);
		assertEquals("VIDEOS", ((TextView)activity.findViewById(R.id.sectionName)).getText().toString());
		assertEquals("A lecture", itemAt(activity, 0).getTitle());

		shadowOf(activity).clickMenuItem(R.id.quotations);
		waitFor(() -> TbApplication.self.updateItemsTask == null);
		assertEquals("QUOTATIONS", ((TextView)activity.findViewById(R.id.sectionName)).getText().toString());
		assertEquals("Anonymous", itemAt(activity, 0).getTitle());
		assertEquals("Handy thing", itemAt(activity, 0).getListContent());
	}

	/**
	 * Load more without a login opens `AuthActivity` for result with request code 3. Once a
	 * subscribed login is in place and that result comes back, the next page follows: 20 rows,
	 * from Article 25 down to Article 6.
	 */
	@Test
	public void loadMoreIsPaidAndAsksTheNextPage() {
		MainActivity activity = startMain();
		openSection(activity, "POLITICS");
		View loadMore = activity.findViewById(R.id.loadMore);
		loadMore.performClick();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AuthActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(3, login.requestCode);

		logInSubscribed();
		shadowOf(activity).receiveResult(login.intent, 0, null);
		waitFor(() -> TbApplication.self.updateItemsTask == null);
		assertEquals(20, itemsList(activity).getAdapter().getCount() - 1);
		assertEquals("Article 6", itemAt(activity, 19).getTitle());

		for (int page = 3; page <= 6; page++) {
			activity.findViewById(R.id.loadMore).performClick();
			waitFor(() -> TbApplication.self.updateItemsTask == null);
		}
		// With every item loaded the load-more row is gone, so the count needs no minus one.
		assertEquals(25, itemsList(activity).getAdapter().getCount());
		assertNull(activity.findViewById(R.id.loadMore));
	}

	/**
	 * Local HTTP server that answers every path under "/" with the same PNG; started in `data()`
	 * and stopped after each test.
	 */
	protected HttpServer images;

	/**
	 * Serves a blank 200 by 150 PNG and points the fixture's thumb.png address at it. Port 0 lets
	 * the system pick a free port, read back from the server's address.
	 */
	@Override
	protected String data() {
		Bitmap thumb = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
		try {
			images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		images.createContext("/", exchange -> {
			// The content length is the PNG's byte count, so the body written next must be exactly
			// those bytes.
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		return super.data().replace(page("thumb.png"), "http://127.0.0.1:" + images.getAddress().getPort() + "/thumb.png");
	}

	@After
	public void stopImages() {
		images.stop(0);
	}

	/**
	 * Article rows show byline and teaser without an image, and quotation rows show their date in
	 * the byline. Video rows show content and a thumbnail that is first cached for item 701 of
	 * section -102, then shown at the application's video thumbnail size.
	 */
	@Test
	public void rowsShowTheFieldsOfTheirTypeAndVideoThumbnails() {
		MainActivity activity = startMain();
		openSection(activity, "POLITICS");
		assertEquals("Author 25", rowText(activity, 0, R.id.byline));
		assertEquals("Teaser 25", rowText(activity, 0, R.id.content));
		assertEquals(View.GONE, itemsList(activity).getChildAt(0).findViewById(R.id.image).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.quotations);
		waitFor(() -> TbApplication.self.updateItemsTask == null);
		assertEquals("10 December", rowText(activity, 0, R.id.byline));

		shadowOf(activity).clickMenuItem(R.id.videos);
		waitFor(() -> TbApplication.self.updateItemsTask == null);
		assertEquals("On time", rowText(activity, 0, R.id.content));
		waitFor(() -> CachingManager.hasCachedImage(-102, 701));
		waitFor(() -> ((ImageView)itemsList(activity).getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
		Bitmap shown = ((BitmapDrawable)((ImageView)itemsList(activity).getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(TbApplication.self.videoThumbWidth, shown.getWidth());
		assertEquals(TbApplication.self.videoThumbHeight, shown.getHeight());
	}

}
