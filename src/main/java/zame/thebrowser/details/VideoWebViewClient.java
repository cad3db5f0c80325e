/*
 * Logs WebView load errors with the failing URL, description and code, and otherwise leaves error
 * handling to the default behaviour.
 */
package zame.thebrowser.details;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VideoWebViewClient extends WebViewClient {
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.e("TheBrowser", String.format("%s: %s (%d)", failingUrl, description, errorCode));
	}

}
