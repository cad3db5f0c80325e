/*
 * Shows one item's web page in two WebView wrappers: a normal browser that loads the live URL and
 * a parsed browser that shows text-only content fetched through TbApi and ContentLoader, with the
 * item's own page cached per section and item id. setUrl is the central step: it records the
 * current URL, updates both headers, picks and loads a browser, then calls updateParsedContent,
 * whose result setParsedContent wraps in HTML with title and byline. The fields isBackPressed,
 * isInitialPageLoaded and requestedUrlToSave carry state between navigation calls and asynchronous
 * loads. Saving and deleting bookmarks go through ItemsProvider behind a login check, showing a
 * progress dialog that onCreate shows again if the application still holds a pending task.
 */
package zame.thebrowser.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zame.thebrowser.Common;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.cache.ContentLoader;
import zame.thebrowser.details.Browser;
import zame.thebrowser.details.GestureListener;
import zame.thebrowser.details.HeaderEmbed;
import zame.thebrowser.details.HeaderOver;
import zame.thebrowser.models.IByLineUrl;
import zame.thebrowser.models.IDetailsUrl;
import zame.thebrowser.models.TbArticle;
import zame.thebrowser.models.TbItem;
import zame.thebrowser.models.TbItemFactory;
import zame.thebrowser.models.TbSection;
import zame.thebrowser.providers.IntentProvider;
import zame.thebrowser.providers.ItemsProvider;
import zame.thebrowser.providers.TbApi;

public class DetailsActivity extends Activity {

	/**
	 * Intent extras: EXTRA_ITEM holds a bundle that TbItemFactory turns into the item, and
	 * EXTRA_TYPE holds one of the TYPE_ constants, defaulting to TYPE_SHOW_NORMAL when absent.
	 */
	public static final String EXTRA_ITEM = "item";
	public static final String EXTRA_TYPE = "type";

	/**
	 * Show web page
	 */
	public static final int TYPE_SHOW_NORMAL = 1;

	/**
	 * Show parsed web page
	 */
	public static final int TYPE_SHOW_PARSED = 2;

	/**
	 * Show only parsed web page
	 */
	public static final int TYPE_PARSED_ONLY = 3;


	/**
	 * Request codes passed to Common.ensureLogged; onActivityResult maps each one back to the
	 * action that asked for login.
	 */
	private static final int REQUEST_CODE_SAVE = 1;
	private static final int REQUEST_CODE_DELETE = 2;
	private static final int REQUEST_CODE_SHOW_PARSED = 3;

	private static final String KEY_BROWSER_NORMAL = "browserNormal";
	private static final String KEY_BROWSER_PARSED = "browserParsed";
	private static final String KEY_LARGER_TEXT = "largerText";


	/**
	 * Result for this activity
	 */
	public static final int RESULT_CODE_HOME = 1;


	/**
	 * Static handle to the live instance, set at the end of onCreate and cleared in onDestroy only
	 * if it still points here, so an older instance being destroyed cannot clear a newer one.
	 */
	public static volatile DetailsActivity self;


	public TbItem item;
	public String initialUrl;
	public String currentUrl;
	/**
	 * The parsed URL last requested; updateParsedContent compares against it to skip reloading the
	 * same parsed page.
	 */
	public String currentParsedUrl;
	public String currentParsedContent;
	/**
	 * URL whose save was requested before its parsed content arrived; setParsedContent performs
	 * the save once content for that URL is set.
	 */
	public String requestedUrlToSave;
	private int viewType;

	private GestureDetector gestureDetector;
	private ProgressDialog progressDialog;
	public InputMethodManager imm;

	private boolean isLargerTextSize;
	/**
	 * While true, isInitialPage treats every URL as the item's own page, whatever URL it is given.
	 */
	public boolean isInitialPageLoaded = false;

	public Browser normalBrowser;
	public Browser parsedBrowser;
	public Browser currentBrowser;

	public HeaderEmbed headerEmbed;
	public HeaderOver headerOver;
	/**
	 * Last back/forward state pushed to the headers, so toggleButtons runs only when it changes.
	 */
	private boolean currentCanGoBack;
	private boolean currentCanGoForward;
	/**
	 * Marks that the next setUrl call comes from history navigation rather than a new link.
	 */
	private boolean isBackPressed;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.details);

		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		normalBrowser = new Browser(this, R.id.normal, false);
		parsedBrowser = new Browser(this, R.id.parsed, true);

		headerEmbed = new HeaderEmbed(this, R.layout.details_header_embed);
		headerOver = new HeaderOver(this, R.id.header);

		Bundle intentExtras = getIntent().getExtras();
		item = TbItemFactory.create(intentExtras.getBundle(EXTRA_ITEM));
		viewType = intentExtras.getInt(EXTRA_TYPE, TYPE_SHOW_NORMAL);

		// Offline fallback: a normal-view request is downgraded to the parsed view when there is
		// no connection.
		if (viewType == TYPE_SHOW_NORMAL && !Common.isConnected(this))
			viewType = TYPE_SHOW_PARSED;

		gestureDetector = new GestureDetector(this, new GestureListener(this));

		initialize();

		self = this;

		// If a bookmark task is still running in the application, the progress dialog is shown
		// again for this new instance.
		if (TbApplication.self.saveToBookmarksTask != null) {
			showBookmarkProgressDialog(false);
		} else if (TbApplication.self.deleteFromBookmarksTask != null) {
			showBookmarkProgressDialog(true);
		}

	}

	/**
	 * Marks the initial page and loads it with settings-aware routing, so viewType decides which
	 * browser is shown.
	 */
	protected void initialize() {

		isInitialPageLoaded = true;
		initialUrl = ((IDetailsUrl) item).getDetailsUrl();
		setUrl(initialUrl, false, true, true);

	}

	/**
	 * History navigation always uses the normal browser, switching to it first; isBackPressed lets
	 * the following setUrl recompute isInitialPageLoaded from the remaining back history instead
	 * of clearing it.
	 */
	public void goBack() {

		if (currentBrowser != normalBrowser)
			setCurrentBrowser(normalBrowser);

		isBackPressed = true;
		normalBrowser.reallyGoBack();

		updateButtons();

	}

	public void goForward() {

		if (currentBrowser != normalBrowser)
			setCurrentBrowser(normalBrowser);

		isBackPressed = true;
		normalBrowser.reallyGoForward();

		updateButtons();

	}

	/**
	 * Reads back/forward availability from the normal browser only, since the parsed browser's
	 * history is cleared after every load.
	 */
	public void updateButtons() {

		boolean canGoBack = normalBrowser.webView.canGoBack();
		boolean canGoForward = normalBrowser.webView.canGoForward();

		if (currentCanGoBack != canGoBack || currentCanGoForward != canGoForward) {
			currentCanGoBack = canGoBack;
			currentCanGoForward = canGoForward;

			headerEmbed.toggleButtons(canGoBack, canGoForward);
			headerOver.toggleButtons(canGoBack, canGoForward);
		}

	}

	/**
	 * The gesture detector sees every touch before normal dispatch; any exception is logged and
	 * the event counted as consumed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		boolean result = false;

		try {
			gestureDetector.onTouchEvent(event);
			result = super.dispatchTouchEvent(event);
		} catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);
			result = true;
		}

		return result;

	}

	/**
	 * Throws if url is null; the url test only matters when isInitialPageLoaded is false.
	 */
	public boolean isInitialPage(String url) {
		return (url.equals(initialUrl) || isInitialPageLoaded);
	}

	public void setUrl(final String url, boolean isJustSetUrlText, boolean forceLoadIntoNormalBrowser) {
		setUrl(url, isJustSetUrlText, forceLoadIntoNormalBrowser, false);
	}

	/**
	 * A repeated URL only resets isBackPressed; otherwise headers and page tracking update first,
	 * and when isJustSetUrlText is set without a pending back press, only the buttons refresh and
	 * nothing is loaded.
	 */
	public void setUrl(final String url, boolean isJustSetUrlText, boolean forceLoadIntoNormalBrowser, boolean isForceLoadParsedAwareOfSettings) {

		if (url.equals(currentUrl)) {
			isBackPressed = false;
			return;
		}

		currentUrl = url;

		headerEmbed.setUrl(currentUrl);
		headerOver.setUrl(currentUrl);
		TbApplication.trackPageView(url);

		if (isJustSetUrlText && !isBackPressed) {
			updateButtons();
			return;
		}

		// After back or forward, the page is initial again exactly when the normal browser has no
		// back history left.
		if (isBackPressed) {
			isBackPressed = false;
			isInitialPageLoaded = !normalBrowser.webView.canGoBack();
		} else {
			// A non-forced load means the user left the item's page.
			if (!forceLoadIntoNormalBrowser)
				isInitialPageLoaded = false;
		}

		// In TYPE_PARSED_ONLY the item's own URL is never loaded into the normal browser.
		if (url.equals(initialUrl) && viewType == TYPE_PARSED_ONLY) {
			setCurrentBrowser(parsedBrowser);
		} else {
			// With TYPE_SHOW_PARSED the parsed browser is shown and the normal page loads only
			// when connected; other types show the normal browser and always load.
			if (isForceLoadParsedAwareOfSettings) {
				setCurrentBrowser((viewType == TYPE_SHOW_PARSED) ? parsedBrowser : normalBrowser);
				if (viewType != TYPE_SHOW_PARSED || Common.isConnected(this))
					normalBrowser.webView.loadUrl(url);
			} else if (currentBrowser == parsedBrowser || forceLoadIntoNormalBrowser) {
				setCurrentBrowser(normalBrowser);
				normalBrowser.webView.loadUrl(url);
			}
		}

		// Parsed content is refreshed on every URL change, even when only the normal browser is
		// visible.
		updateParsedContent(url);

		updateButtons();

	}

	/**
	 * Example: on the initial page with cached content present, setParsedContent runs immediately;
	 * otherwise the parsed browser shows progress 10 and the content loads asynchronously, with
	 * the result cached only for the initial page.
	 */
	protected void updateParsedContent(final String url) {

		final String parsedUrl = TbApi.getParsedUrl(url);

		if (parsedUrl.equals(currentParsedUrl))
			return;

		currentParsedUrl = parsedUrl;
		currentParsedContent = null;

		String cachedContent = null;
		if (isInitialPage(url))
			cachedContent = CachingManager.getCachedContent(item.getSectionId(), item.getId());

		if (cachedContent != null) {
			setParsedContent(cachedContent, parsedUrl);
		} else {
			parsedBrowser.setProgress(10);
			ContentLoader.loadContent(parsedUrl, new ContentLoader.IContentLoaded() {
				@Override
				public void contentLoaded(String content) {
					// A null result shows the bundled offline page; an empty result is not cached
					// but still reaches setParsedContent, which shows the not-available message.
					if (content != null) {
						if (isInitialPage(url) && content.length() != 0)
							CachingManager.saveCachedContent(item.getSectionId(), item.getId(), content);
						setParsedContent(content, parsedUrl);
					} else {
						parsedBrowser.webView.stopLoading();
						parsedBrowser.webView.loadUrl("file:///android_asset/web/error_offline.html");
						parsedBrowser.webView.clearHistory();
					}

				}
			});
		}

	}

	/**
	 * The pending-save check uses currentUrl, so a save is skipped if the user navigated away
	 * before content arrived; requestedUrlToSave is cleared either way.
	 */
	protected void setParsedContent(String content, String url) {

		currentParsedContent = content;

		if (requestedUrlToSave != null && currentUrl.equals(requestedUrlToSave))
			saveParsedToBookmarks();

		requestedUrlToSave = null;

		// Caps every image at the viewport width.
		content = content.replace("<img ", "<img style=\"max-width:100%;\" ");

		StringBuilder sb = new StringBuilder("<html><head>");
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/web/details.css\" />");
		sb.append("</head><body>");
		sb.append("<div id=\"main-area\">");

		// Title and byline are escaped with htmlEncode and shown only on the item's own page; the
		// parsed content itself is inserted as raw HTML.
		if (isInitialPage(currentUrl)) {

			if (item.getTitle().length() > 0) {
				sb.append("<h1>");
				sb.append(TextUtils.htmlEncode(item.getTitle()));
				sb.append("</h1>");
			}

			if (item instanceof TbArticle && ((TbArticle) item).getByLine().length() != 0) {
				sb.append("<h2>");
				sb.append(TextUtils.htmlEncode(((TbArticle) item).getByLine()));
				sb.append("</h2>");
			} else if (item.getSectionId() == TbSection.FIXED_SAVED && item instanceof IByLineUrl && ((IByLineUrl) item).getByLineUrl().length() != 0) {
				sb.append("<h2>");
				sb.append(TextUtils.htmlEncode(((IByLineUrl) item).getByLineUrl()));
				sb.append("</h2>");
			}

		}

		if (content.length() != 0) {
			sb.append(content);
		} else {
			sb.append("<br /><br /><br />Sorry, text-only view of this page is not available at the moment. Please let us know about this problem via email – we are constantly working to improve the parsing algorithm and your help would be appreciated.");
		}

		sb.append("</div>");
		sb.append("</body></html>");

		parsedBrowser.webView.stopLoading();
		// History is cleared after each load so the parsed browser never offers back navigation.
		parsedBrowser.webView.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "UTF-8", null);
		parsedBrowser.webView.clearHistory();

	}

	/**
	 * Moves the embedded title bar to the new browser, toggles visibility of both, and reapplies
	 * the new browser's last progress value.
	 */
	public void setCurrentBrowser(Browser browser) {

		if (browser == currentBrowser) {
			return;
		}

		if (currentBrowser != null) {
			currentBrowser.removeEmbeddedTitleBar();
		}

		browser.setEmbeddedTitleBar(headerEmbed);
		headerOver.setBrowser(browser);

		normalBrowser.toggle(browser == normalBrowser);
		parsedBrowser.toggle(browser == parsedBrowser);

		currentBrowser = browser;
		browser.setProgress(browser.currentProgress);

		updateButtons();

	}

	protected void saveParsedToBookmarks() {

		Pattern p = Pattern.compile("^[^/]+//([^/]+)/");
		Matcher mt = p.matcher(currentUrl);

		String title = null;
		if (mt.find())
			title = mt.group(1);
		else
			title = currentUrl;

		String desc = currentParsedContent.replaceAll("<[^>]*>", "");
		if (desc.length() > 255)
			desc = desc.substring(0, 255);

		ItemsProvider.saveToBookmarks(null, currentUrl, title, desc);

	}

	/**
	 * Only one dialog exists at a time; cancelling it also finishes the activity.
	 */
	protected void showBookmarkProgressDialog(boolean deleting) {

		if (progressDialog != null) {
			return;
		}

		progressDialog = ProgressDialog.show(
			this,
			"",
			getString(deleting ? R.string.deleting_from_saved : R.string.adding_to_saved),
			true, true,
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					progressDialog = null;
					finish();
				}
			});

	}

	public void hideBookmarkProgressDialog() {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.details, menu);
		return true;
	}

	/**
	 * Text-size items apply only to the parsed browser; view switches, save and delete appear only
	 * on the item's own page, with the saved state checked against the item's details URL there
	 * and against currentUrl elsewhere.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean isInitial = isInitialPage(currentUrl);
		boolean allowShowNormal = (viewType != TYPE_PARSED_ONLY || !isInitial);
		boolean savedToBookmarks = ItemsProvider.savedToBookmarks(isInitial ? ((IDetailsUrl) item).getDetailsUrl() : currentUrl);

		menu.findItem(R.id.textLarger).setVisible(currentBrowser == parsedBrowser && !isLargerTextSize);
		menu.findItem(R.id.textSmaller).setVisible(currentBrowser == parsedBrowser && isLargerTextSize);

		menu.findItem(R.id.showNormal).setVisible(isInitial && allowShowNormal && currentBrowser != normalBrowser);
		menu.findItem(R.id.showParsed).setVisible(isInitial && allowShowNormal && currentBrowser != parsedBrowser);

		menu.findItem(R.id.save).setVisible(isInitial && !savedToBookmarks);
		menu.findItem(R.id.delete).setVisible(isInitial && savedToBookmarks);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Stops both loads and returns RESULT_CODE_HOME to the caller.
			case R.id.home:
				normalBrowser.webView.stopLoading();
				parsedBrowser.webView.stopLoading();
				setResult(RESULT_CODE_HOME);
				finish();
				return true;

			case R.id.share_email:
				IntentProvider.openShareEmailIntent(this, this.item);
				return true;

			case R.id.share_twitter:
				IntentProvider.openShareTwitterIntent(this, this.item);
				return true;

			case R.id.share_facebook:
				IntentProvider.openShareFacebookIntent(this, this.item);
				return true;

			case R.id.textLarger:
				isLargerTextSize = true;
				parsedBrowser.webSettings.setTextSize(WebSettings.TextSize.LARGER);
				return true;

			case R.id.textSmaller:
				isLargerTextSize = false;
				parsedBrowser.webSettings.setTextSize(WebSettings.TextSize.NORMAL);
				return true;

			case R.id.showNormal:
				// Switching to the normal view needs a connection; otherwise a toast is shown and
				// the view stays.
				if (Common.isConnected(this)) {
					TbApplication.trackEvent("TheBrowser", "WebPage", "", 0);
					setCurrentBrowser(normalBrowser);
				} else {
					Toast.makeText(TbApplication.self, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.showParsed:
				// When ensureLogged returns false, the action is retried from onActivityResult
				// with the matching request code.
				if (Common.ensureLogged(this, 2, REQUEST_CODE_SHOW_PARSED)) {
					processShowParsedRequest();
				}
				return true;

			case R.id.save:
				if (Common.ensureLogged(this, 2, REQUEST_CODE_SAVE)) {
					processSaveRequest();
				}
				return true;

			case R.id.delete:
				if (Common.ensureLogged(this, 2, REQUEST_CODE_DELETE)) {
					processDeleteRequest();
				}
				return true;

		}

		return false;
	}

	/**
	 * On the item's own page the item itself is saved; on other pages parsed content is saved now,
	 * or the save is deferred until setParsedContent receives it.
	 */
	protected void processSaveRequest() {

		if (!Common.checkLogged(2))
			return;

		TbApplication.trackEvent("TheBrowser", "SaveItem", "", 0);

		showBookmarkProgressDialog(false);

		if (isInitialPage(currentUrl)) {
			ItemsProvider.saveToBookmarks(item, ((IDetailsUrl) item).getDetailsUrl(), item.getTitle(), item.getListContent());
		} else {
			if (currentParsedContent != null) {
				saveParsedToBookmarks();
			} else {
				// save once the parsed content has been loaded
				requestedUrlToSave = currentUrl;
			}
		}

	}

	/**
	 * Deletes by the item's details URL on its own page, otherwise by currentUrl.
	 */
	protected void processDeleteRequest() {

		if (!Common.checkLogged(2))
			return;

		showBookmarkProgressDialog(true);
		ItemsProvider.deleteFromBookmarks(isInitialPage(currentUrl) ? ((IDetailsUrl) item).getDetailsUrl() : currentUrl);

	}

	protected void processShowParsedRequest() {

		if (!Common.checkLogged(2))
			return;

		TbApplication.trackEvent("TheBrowser", "PlainText", "", 0);
		setCurrentBrowser(parsedBrowser);
	}

	/**
	 * resultCode is ignored; each process method checks login again and does nothing if it failed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SAVE) {
			processSaveRequest();
		} else if (requestCode == REQUEST_CODE_DELETE) {
			processDeleteRequest();
		} else if (requestCode == REQUEST_CODE_SHOW_PARSED) {
			processShowParsedRequest();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Only the text-size flag is restored; the WebSettings text size itself is not reapplied
		// here.
		isLargerTextSize = state.getBoolean(KEY_LARGER_TEXT);
		normalBrowser.restoreState(state, KEY_BROWSER_NORMAL);
		parsedBrowser.restoreState(state, KEY_BROWSER_PARSED);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean(KEY_LARGER_TEXT, isLargerTextSize);
		normalBrowser.saveState(state, KEY_BROWSER_NORMAL);
		parsedBrowser.saveState(state, KEY_BROWSER_PARSED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are refreshed on every resume, and both WebViews are resumed and paused with
		// the activity.
		TbApplication.self.settings.refresh();
		normalBrowser.onResume();
		parsedBrowser.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		normalBrowser.onPause();
		parsedBrowser.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here keeps it from outliving the activity window.
		hideBookmarkProgressDialog();
		if (self == this) {
			self = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Both loads are stopped before the activity leaves.
		normalBrowser.webView.stopLoading();
		parsedBrowser.webView.stopLoading();
		super.onBackPressed();
	}


}
