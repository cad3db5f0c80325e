package zame.thebrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import zame.thebrowser.AppTestCase;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.ui.DragNDropListView;

public class SettingsTest extends AppTestCase {

	protected Intent clickPreference(TbPreferenceActivity settings, int position) {
		ListView list = settings.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		return shadowOf(settings).getNextStartedActivity();
	}

	protected TbPreferenceActivity openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TbPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TbPreferenceActivity.class, intent).setup().get();
	}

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

	@Test
	public void draggingASectionKeepsTheNewOrder() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> TbApplication.self.updateSectionsTask == null);
		controller.pause().stop();

		ReorderSectionsActivity reorder = Robolectric.buildActivity(ReorderSectionsActivity.class).setup().get();
		DragNDropListView list = (DragNDropListView)reorder.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("POLITICS", ((TextView)list.getChildAt(0)).getText().toString());
		View from = list.getChildAt(0);
		View to = list.getChildAt(1);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, to.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, to.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SCIENCE", ((TextView)list.getChildAt(0)).getText().toString());

		controller.restart().resume();
		assertEquals(Arrays.asList("BEST OF THE MOMENT", "FIVEBOOKS INTERVIEWS", "HIGHLIGHTS", "SCIENCE", "POLITICS"), shownSections(controller.get()));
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
