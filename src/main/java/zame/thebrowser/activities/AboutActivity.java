/*
 * Shows a bundled HTML page in a WebView, with a back button that stops loading and closes the
 * screen. onCreate configures the view and loads the page. The lifecycle methods carry the
 * WebView's history through a Bundle kept in webViewState, which is restored from saved state and
 * reapplied in onResume. They also pause or resume the WebView's work along with the activity.
 */
package zame.thebrowser.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;

import zame.thebrowser.R;

public class AboutActivity extends Activity {
	/**
	 * Key under which the WebView's own state bundle is nested inside the activity state.
	 */
	protected static final String KEY_WEBVIEW = "web";

	protected WebView webView;
	protected Bundle webViewState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		webView = (WebView)findViewById(R.id.webView);
		findViewById(R.id.back).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					webView.stopLoading();
					finish();
				}
			});

		initWebView();
		webView.loadUrl("file:///android_asset/web/about.html");

	}

	protected void initWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// The plugin setting changed API at Froyo: older releases only have the boolean setter,
		// and newer ones have the three-state PluginState.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			webSettings.setPluginsEnabled(true);
		} else {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
	}

	/*
	Saving/restoring state
	 */

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		webViewState = state.getBundle(KEY_WEBVIEW);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		webView.saveState(webViewState);
		state.putBundle(KEY_WEBVIEW, webViewState);
	}

	/*
	onResume/onPause
	 */

	@Override
	protected void onResume() {
		super.onResume();
		if (webViewState != null) {
			webView.restoreState(webViewState);
		}
		try {
			// Looked up by reflection rather than called directly, so where the method is absent
			// the lookup throws and is only logged instead of stopping the resume.
			Method onResumeMethod = WebView.class.getMethod("onResume");
			onResumeMethod.invoke(webView);
		} catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			Method onPauseMethod = WebView.class.getMethod("onPause");
			onPauseMethod.invoke(webView);
		} catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);
		}
	}

	/*
	onBackPressed
	 */

	@Override
	public void onBackPressed() {
		webView.stopLoading();
		super.onBackPressed();
	}

}
