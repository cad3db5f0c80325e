/*
 * Draws the header shadow only when no WebView is set or the WebView is scrolled past the shadow's
 * own height.
 */
package zame.thebrowser.details;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class HeaderShadow extends View {

	private WebView webView;
	
	public HeaderShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	public void draw(Canvas canvas) {
		if ((webView == null) || (webView.getScrollY() > getHeight())) {
			super.draw(canvas);
		}
		// Schedules the next draw so visibility tracks scrolling.
		invalidate();
	}

}
