/*
 * Sets up a web view with JavaScript and plugins on, a chrome client that owns the video container
 * and progress bar, and a view client, then loads the URL from the intent.
 */
package zame.thebrowser.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import zame.thebrowser.R;
import zame.thebrowser.details.VideoWebChromeClient;
import zame.thebrowser.details.VideoWebViewClient;

/**
 * Plays the video at the extra "url" in a web view; a full-screen player shows in the video container
 */
public class VideoActivity extends Activity {
	public static final String EXTRA_URL = "url";

	protected WebView webView;
	protected VideoWebChromeClient webChromeClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web);

		webView = (WebView)findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// With plugins on, pages that embed their player through a plugin can run it.
		webSettings.setPluginState(WebSettings.PluginState.ON);

		webChromeClient = new VideoWebChromeClient(this, webView, (FrameLayout)findViewById(R.id.videoContainer), (ProgressBar)findViewById(R.id.progress));
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(new VideoWebViewClient());
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onBackPressed() {
		// While the chrome client holds a custom view, Back passes it to onHideCustomView instead
		// of closing the activity.
		if (webChromeClient.customView != null) {
			webChromeClient.onHideCustomView();
		} else {
			webView.stopLoading();
			super.onBackPressed();
		}
	}
}
