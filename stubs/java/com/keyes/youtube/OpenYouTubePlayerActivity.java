// Stand-in for OpenYouTubePlayerActivity of the keyes YouTube player library, which is not served: it takes
// the video as ytv://VIDEO_ID and plays it in YouTube's embedded web player instead of a native stream.
package com.keyes.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class OpenYouTubePlayerActivity extends Activity {

	protected WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getData().getHost() + "?autoplay=1");
	}
}
