/*
 * Interprets gestures on the details screen. A confirmed single tap below the header toggles the
 * header overlay, unless it lands on the WebView's zoom controls or on a hit carrying non-image
 * extra data. A scroll that starts below the header unfocuses the header. Both handlers return
 * false, so the events are not consumed.
 */
package zame.thebrowser.details;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Method;

import zame.thebrowser.activities.DetailsActivity;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	private DetailsActivity activity;

	public GestureListener(DetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (e.getY() >= activity.currentBrowser.getActualHeaderHeight()) {
			int[] zoomCoords = null;

			try {
				// getZoomButtonsController is looked up by reflection; if any step fails,
				// zoomCoords stays null and the tap counts as outside the controls.
				Method getZoomButtonsControllerMethod = WebView.class.getMethod("getZoomButtonsController");
				ZoomButtonsController zbc = (ZoomButtonsController) getZoomButtonsControllerMethod.invoke(activity.currentBrowser.webView);
				View zoomControls = zbc.getZoomControls();

				int[] coords = new int[2];
				zoomControls.getLocationOnScreen(coords);
				// Bounds are stored as left, right, top, bottom.
				zoomCoords = new int[] {
					coords[0],
					coords[0] + zoomControls.getWidth(),
					coords[1],
					coords[1] + zoomControls.getHeight()
				};
			}
			catch (Exception ex) {
				Log.e("TheBrowser", "Exception", ex);
			}

			if ((zoomCoords == null) || (e.getX() < zoomCoords[0]) || (e.getX() > zoomCoords[1]) || (e.getY() < zoomCoords[2]) || (e.getY() > zoomCoords[3])) {
				WebView.HitTestResult hitTestResult = activity.currentBrowser.webView.getHitTestResult();
				// Taps on hits with extra data of other types, such as links, leave the header
				// alone.
				if ((hitTestResult == null) || (hitTestResult.getExtra() == null) || (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
					activity.headerOver.toggle();
				}
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (e1.getY() >= activity.currentBrowser.getActualHeaderHeight()) {
			activity.headerOver.unFocus();
		}
		return false;
	}

}
