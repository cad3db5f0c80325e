/*
 * Wraps one WebView of a DetailsActivity: it sets up the view's settings and clients, attaches a
 * HeaderEmbed title bar, keeps the view's state in a Bundle, and passes page progress and URLs
 * back to the activity. Progress reaches the activity's overlay header only while this instance is
 * the activity's currentBrowser. saveState fills webViewState, while restoreState only stores the
 * bundle, and the WebView is rebuilt from it in onResume. setEmbeddedTitleBar, onResume and
 * onPause are called through reflection, and each failure is logged instead of thrown.
 */
package zame.thebrowser.details;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.lang.reflect.Method;

import zame.thebrowser.activities.DetailsActivity;

public class Browser {
	public DetailsActivity activity;

	public WebView webView;
	public WebSettings webSettings;
	public TbWebChromeClient webChromeClient;
	public TbWebViewClient webViewClient;

	public Bundle webViewState;
	public HeaderEmbed header;
	/**
	 * Stays -1 until setProgress first stores a value.
	 */
	public int currentProgress = -1;
	/**
	 * When true, the constructor turns off overview mode and zoom, and setProgress does not ask
	 * the activity to update its buttons.
	 */
	public boolean isParsedBrowser;

	public Browser(DetailsActivity activity, int viewId, boolean isParsedBrowser) {
		this.activity = activity;

		webView = (WebView) activity.findViewById(viewId);
		this.isParsedBrowser = isParsedBrowser;

		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(!isParsedBrowser);
		webSettings.setSupportZoom(!isParsedBrowser);
		webSettings.setBuiltInZoomControls(!isParsedBrowser);

		// Uses a cached copy even if it has expired, and goes to the network only when no cached
		// copy exists.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Before Froyo (API 8) only the boolean setPluginsEnabled exists, so the PluginState form
		// is used from API 8 on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			webSettings.setPluginsEnabled(true);
		} else {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);

		webChromeClient = new TbWebChromeClient(this);
		webView.setWebChromeClient(webChromeClient);

		webViewClient = new TbWebViewClient(this);
		webView.setWebViewClient(webViewClient);
	}

	public void setEmbeddedTitleBar(HeaderEmbed header) {
		try {
			// Looked up at runtime, so a WebView without setEmbeddedTitleBar(View) throws here and
			// the catch places the header at 0,0 as a child with full width.
			Method setEmbeddedTitleBarMethod = WebView.class.getMethod("setEmbeddedTitleBar", new Class[] { View.class });
			setEmbeddedTitleBarMethod.invoke(webView, new Object[] { header.viewGroup });
		}
		catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);
			// setEmbeddedTitleBar not available, add the header as a child view instead
			webView.addView(header.viewGroup, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
		}

		// Set after either path, so removeEmbeddedTitleBar and getEmbedHeaderHeight work whichever
		// way the header was attached.
		this.header = header;
	}

	public void removeEmbeddedTitleBar() {
		// Does nothing when no header is set; afterwards header is null, so getEmbedHeaderHeight
		// returns 0.
		if (header != null) {
			try {
				Method setEmbeddedTitleBarMethod = WebView.class.getMethod("setEmbeddedTitleBar", new Class[] { View.class });
				setEmbeddedTitleBarMethod.invoke(webView, new Object[] { null });
			}
			catch (Exception ex) {
				Log.e("TheBrowser", "Exception", ex);
				// setEmbeddedTitleBar not available, the header was added as a child view
				webView.removeView(header.viewGroup);
			}
			header = null;
		}
	}

	// -----------------------------------------------------------------------------

	public void scrollToTop() {
		// Keeps the horizontal offset and resets only the vertical one, so the embedded header is
		// fully shown again.
		webView.scrollTo(webView.getScrollX(), 0);
	}

	public void toggle(boolean visible) {
		webView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// -----------------------------------------------------------------------------

	public void restoreState(Bundle state, String key) {
		// Only keeps the bundle, which is null if the key is absent; the WebView itself is
		// restored later in onResume.
		webViewState = state.getBundle(key);
	}

	public void saveState(Bundle state, String key) {
		// Reuses the existing bundle, so a restored state is overwritten in place.
		if (webViewState == null) {
			webViewState = new Bundle();
		}
		webView.saveState(webViewState);
		state.putBundle(key, webViewState);
	}

	// -----------------------------------------------------------------------------

	public void onResume() {
		// webViewState is also set by saveState, so after any save every later onResume restores
		// from that bundle.
		if (webViewState != null) {
			webView.restoreState(webViewState);
		}
		try {
			Method onResumeMethod = WebView.class.getMethod("onResume");
			onResumeMethod.invoke(webView);
		}
		catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);
		}
	}

	public void onPause() {
		try {
			Method onPauseMethod = WebView.class.getMethod("onPause");
			onPauseMethod.invoke(webView);
		}
		catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);
		}
	}

	// -----------------------------------------------------------------------------

	public void setProgress(int progress) {
		// Progress is stored for every browser, but it goes to the overlay header only for the
		// activity's current browser.
		currentProgress = progress;
		if (activity.currentBrowser == this) {
			activity.headerOver.setProgress(progress);
		}

		if (!isParsedBrowser) {
			activity.updateButtons();
		}
	}

	// -----------------------------------------------------------------------------

	public void setUrl(String url, boolean justSetUrlText) {
		activity.setUrl(url, justSetUrlText, false);
	}

	// -----------------------------------------------------------------------------

	public int getEmbedHeaderHeight() {
		// The visible part of the embedded header is its height minus the vertical scroll, clamped
		// at 0. A 60px header at scrollY 25 gives 35, and at scrollY 80 gives 0.
		return header != null ? Math.max(header.viewGroup.getHeight() - webView.getScrollY(), 0) : 0;
	}

	public int getActualHeaderHeight() {
		// While the overlay header is shown its full height counts; otherwise only the visible
		// part of the embedded header counts.
		return activity.headerOver.getVisible() ? activity.headerOver.viewGroup.getHeight() : getEmbedHeaderHeight();
	}

	// -----------------------------------------------------------------------------

	public void reallyGoBack() {
		// Steps back past a run of entries whose URL repeats. With entries A,B,B,C and current
		// index 3, idx starts at 2 (B) and moves to 1 because entry 1 is also B. It stops because
		// entry 0 is A, giving goBackOrForward(1-3 = -2). The current index must be at least 1.
		WebBackForwardList list = webView.copyBackForwardList();
		int idx = list.getCurrentIndex() - 1;
		String url = list.getItemAtIndex(idx).getUrl();

		while ((idx > 0) && url.equals(list.getItemAtIndex(idx - 1).getUrl())) {
			idx--;
		}

		webView.goBackOrForward(idx - list.getCurrentIndex());
	}
	
	public void reallyGoForward() {
		// Moves forward exactly one entry, with no skipping of repeated URLs.
		webView.goBackOrForward(+1);
	}

	// -----------------------------------------------------------------------------

	public String getPageTitle() {
		return webChromeClient.getTitle();
	}

}
