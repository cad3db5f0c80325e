/*
 * Routes navigation for a Browser. Video and PDF links are handed to other activities, other URLs
 * are recorded on the Browser, and load errors swap in the offline error page.
 */
package zame.thebrowser.details;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zame.thebrowser.providers.IntentProvider;

public class TbWebViewClient extends WebViewClient {
	private Browser browser;
	
	public TbWebViewClient(Browser browser) {
		this.browser = browser;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent;
		boolean result = false;

		// The video intent takes precedence; the PDF intent is tried only when no video intent is
		// built.
		intent = IntentProvider.getVideoIntent(browser.activity, url, false);
		if (intent == null) {
			intent = IntentProvider.getPdfIntent(browser.activity, url);
		}

		if (intent != null) {
			try {
				browser.activity.startActivityForResult(intent, 0);
			}
			catch (Exception ex) {
				Log.e("TheBrowser", "Exception", ex);
			}
			// Returning true stops the WebView from loading the URL itself, even if launching the
			// activity failed.
			result = true;
		} else {
			browser.setUrl(url, browser.activity.isInitialPage(url));
			// When isParsedBrowser is true, the WebView does not load the URL itself.
			result = browser.isParsedBrowser;
		}

		return result;
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Don't set new url for data urls
		// Don't update url in parsed browser
		if (!url.startsWith("data:") && !browser.isParsedBrowser) {
			browser.setUrl(url, true);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.e("TheBrowser", String.format("%s: %s (%d)", failingUrl, description, errorCode));
		view.stopLoading();
		view.loadUrl("file:///android_asset/web/error_offline.html");
		view.clearHistory();
	}

}
