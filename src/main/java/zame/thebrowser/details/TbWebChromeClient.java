/*
 * Forwards page load progress to the owning Browser and keeps the latest received page title,
 * which starts empty, for getTitle.
 */
package zame.thebrowser.details;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class TbWebChromeClient extends WebChromeClient {
	private String title = "";
	private Browser browser;

	public TbWebChromeClient(Browser browser) {
		this.browser = browser;
	}
	
	public String getTitle() {
		return title;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		browser.setProgress(progress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		this.title = title;
	}
}
