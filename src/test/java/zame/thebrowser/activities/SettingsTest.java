/*
 * Covers the settings screen and the screens it opens: the YouTube player option, reordering
 * sections by long-press drag, the how-to slides and the about page. `data()` adds extra sections
 * to the fixture so the reorder list can scroll. Activities are built with Robolectric, and the
 * main looper is idled or advanced so that layout and posted messages run before rows are read or
 * touched.
 */
package zame.thebrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import zame.thebrowser.AppTestCase;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.ui.DragNDropListView;

public class SettingsTest extends AppTestCase {

	/**
	 * Idles the main looper first so the preference rows are laid out before `getChildAt` is
	 * called. Returns the activity the click started, if any.
	 */
	protected Intent clickPreference(TbPreferenceActivity settings, int position) {
		ListView list = settings.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		return shadowOf(settings).getNextStartedActivity();
	}

	/**
	 * Clicks the settings menu item and builds the preference screen from the very intent it
	 * started.
	 */
	protected TbPreferenceActivity openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TbPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TbPreferenceActivity.class, intent).setup().get();
	}

	/**
	 * Row 0 turns on the internal YouTube player; the settings are refreshed before the check so
	 * the stored change is read. Rows 1 to 3 open reordering, the how-to and about screens in that
	 * order.
	 */
	@Test
	public void settingsHoldTheYouTubeOptionAndOpenTheOtherScreens() {
		MainActivity main = startMain();
		TbPreferenceActivity settings = openSettings(main);
		assertEquals(false, TbApplication.self.settings.isInternalYoutubePlayer());
		clickPreference(settings, 0);
		TbApplication.self.settings.refresh();
		assertEquals(true, TbApplication.self.settings.isInternalYoutubePlayer());

		assertEquals(ReorderSectionsActivity.class.getName(), clickPreference(settings, 1).getComponent().getClassName());
		assertEquals(HowToUseActivity.class.getName(), clickPreference(settings, 2).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), clickPreference(settings, 3).getComponent().getClassName());
	}

	/** twelve sections, more than the reorder list shows at once */
	@Override
	protected String data() {
		// Each id from 11 to 20 appends text such as ,{"id":11,"name":"Section 11"}, which extends
		// the sections array right after the Science entry. The match is on exact text, so other
		// formatting would add nothing.
		StringBuilder more = new StringBuilder();
		for (int id = 11; id <= 20; id++) {
			more.append(",{\"id\":").append(id).append(",\"name\":\"Section ").append(id).append("\"}");
		}
		return super.data().replace("\"name\":\"Science\"}", "\"name\":\"Science\"}" + more);
	}

	/**
	 * Sends one event at x 10 and the given y, then advances the main looper 20 ms so handlers the
	 * list posted can run.
	 */
	protected static void touch(ListView list, int action, int y) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	@Test
	public void draggingASectionAfterALongPressKeepsTheNewOrderAndAScrollKeepsIt() {
		// The main activity fetches the sections, then is stopped and restarted at the end to show
		// the order the reorder screen stored.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> TbApplication.self.updateSectionsTask == null);
		controller.pause().stop();

		ReorderSectionsActivity reorder = Robolectric.buildActivity(ReorderSectionsActivity.class).setup().get();
		DragNDropListView list = (DragNDropListView)reorder.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("POLITICS", ((TextView)list.getChildAt(0)).getText().toString());
		// Pressing 5 pixels into row 0 and holding for the long-press plus tap timeouts starts a
		// drag. Dropping on row 1 swaps POLITICS and SCIENCE.
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0).getTop() + 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout()));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1).getTop() + 5);
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(1).getTop() + 5);
		assertEquals("SCIENCE", ((TextView)list.getChildAt(0)).getText().toString());

		// A press near the bottom, then moves up 40 pixels at a time to a release at y 5, scrolls
		// the list. With a 400-pixel list the moves fall at 355, 315 and so on down to 35.
		touch(list, MotionEvent.ACTION_DOWN, list.getHeight() - 5);
		for (int y = list.getHeight() - 45; y > 0; y -= 40) {
			touch(list, MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 5);
		assertTrue(list.getFirstVisiblePosition() > 0);

		// After the restart, sections 2 to 5 show the swapped pair, and the added sections are
		// listed in capitals.
		controller.restart().resume();
		assertEquals(Arrays.asList("HIGHLIGHTS", "SCIENCE", "POLITICS", "SECTION 11"), shownSections(controller.get()).subList(2, 6));
	}

	@Test
	public void howToUseMovesBetweenSlides() {
		HowToUseActivity howTo = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
		ViewFlipper flipper = howTo.findViewById(R.id.viewFlipper);
		TextView info = howTo.findViewById(R.id.info);
		assertEquals("1 of 3", info.getText().toString());
		assertEquals(View.INVISIBLE, howTo.findViewById(R.id.prev).getVisibility());
		howTo.findViewById(R.id.next).performClick();
		howTo.findViewById(R.id.next).performClick();
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("3 of 3", info.getText().toString());
		assertEquals(View.INVISIBLE, howTo.findViewById(R.id.next).getVisibility());
		howTo.findViewById(R.id.prev).performClick();
		assertEquals("2 of 3", info.getText().toString());

		long now = SystemClock.uptimeMillis();
		howTo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 200, 0));
		howTo.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
		howTo.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, 200, 0));
		assertEquals("1 of 3", info.getText().toString());

		howTo.findViewById(R.id.close).performClick();
		assertTrue(howTo.isFinishing());
	}

	@Test
	public void aboutShowsItsPageAndCloses() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("file:///android_asset/web/about.html", shadowOf((android.webkit.WebView)about.findViewById(R.id.webView)).getLastLoadedUrl());
		about.findViewById(R.id.back).performClick();
		assertTrue(about.isFinishing());
	}
}
