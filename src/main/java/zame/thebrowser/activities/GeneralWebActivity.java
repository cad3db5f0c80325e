/*
 * Configures a web view with JavaScript and zoom controls, routes its navigation through
 * GeneralWebViewClient, then loads the URL from the intent.
 */
package zame.thebrowser.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import zame.thebrowser.R;
import zame.thebrowser.details.GeneralWebViewClient;

/**
 * Shows the page at the extra "url": PDFs through the document viewer, and the web share pages
 */
public class GeneralWebActivity extends Activity {
	public static final String EXTRA_URL = "url";

	protected WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web);

		webView = (WebView)findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new GeneralWebViewClient());
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onBackPressed() {
		// Loading is stopped so the page stops fetching once the screen is left.
		webView.stopLoading();
		super.onBackPressed();
	}
}
