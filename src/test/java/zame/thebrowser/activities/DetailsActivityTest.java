package zame.thebrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.keyes.youtube.OpenYouTubePlayerActivity;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import zame.thebrowser.AppTestCase;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.providers.TbApi;

/**
 * Tests how items tapped in MainActivity open: DetailsActivity with its normal web view, text-only
 * view and menus, GeneralWebActivity for PDFs and web sharing, and the YouTube and video
 * activities. openDetails opens a section, taps a row and builds DetailsActivity from the intent
 * that the tap started, keeping the intent and the controller so a test can later return a result
 * to MainActivity or recreate the activity. Web views are checked through Robolectric's shadow,
 * which records the last URL loaded and the last data loaded with a base URL rather than rendering
 * anything.
 */
public class DetailsActivityTest extends AppTestCase {

	/**
	 * The intent that started the last DetailsActivity, kept so a result can be handed back to
	 * MainActivity for it.
	 */
	protected Intent detailsIntent;
	/**
	 * Kept so a test can recreate the activity as a rotation would.
	 */
	protected ActivityController<DetailsActivity> detailsController;

	protected DetailsActivity openDetails(MainActivity main, String section, int position) {
		openSection(main, section);
		Intent intent = detailsIntent = tapItem(main, position);
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		return (detailsController = Robolectric.buildActivity(DetailsActivity.class, intent).setup()).get();
	}

	protected static WebView web(Activity activity, int id) {
		return (WebView)activity.findViewById(id);
	}

	protected static String shownText(DetailsActivity details) {
		// Only the last call is recorded; before the text view has loaded any data this has no
		// result to read.
		return shadowOf(web(details, R.id.parsed)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void articleLoadsItsPageAndMovesThroughHistory() {
		MainActivity main = startMain();
		// Position 0 of POLITICS is Article 25, the newest of timestamps 1001 to 1025, so its page
		// a25 loads in the normal view.
		DetailsActivity details = openDetails(main, "POLITICS", 0);
		assertEquals(page("a25"), shadowOf(web(details, R.id.normal)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web(details, R.id.normal).getVisibility());
		assertEquals(View.GONE, web(details, R.id.parsed).getVisibility());
		assertEquals(page("a25"), ((TextView)web(details, R.id.normal).findViewById(R.id.url)).getText().toString());

		EditText address = details.findViewById(R.id.header).findViewById(R.id.url);
		assertEquals(page("a25"), address.getText().toString());
		// the web view's own history, as a real one keeps it
		shadowOf(web(details, R.id.normal)).pushEntryToHistory(page("a25"));
		shadowOf(web(details, R.id.normal)).pushEntryToHistory(page("a24"));
		// The address is typed without a scheme; the go action still loads the full http URL, and
		// going back becomes possible.
		address.setText("127.0.0.1:" + port + "/pages/a24");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(page("a24"), shadowOf(web(details, R.id.normal)).getLastLoadedUrl());
		assertTrue(details.findViewById(R.id.header).findViewById(R.id.prev).isEnabled());

		// The text-only address follows the loaded page, built by TbApi.getParsedUrl.
		assertEquals(TbApi.getParsedUrl(page("a24")), details.currentParsedUrl);

		// Robolectric's web view does not start the page that back or forward brings in: as a real one, tell its client
		WebView normal = web(details, R.id.normal);
		details.findViewById(R.id.header).findViewById(R.id.prev).performClick();
		assertEquals(page("a25"), normal.getUrl());
		normal.getWebViewClient().onPageStarted(normal, normal.getUrl(), null);
		assertEquals(TbApi.getParsedUrl(page("a25")), details.currentParsedUrl);
		assertTrue(details.findViewById(R.id.header).findViewById(R.id.next).isEnabled());
		details.findViewById(R.id.header).findViewById(R.id.next).performClick();
		assertEquals(page("a24"), normal.getUrl());
		normal.getWebViewClient().onPageStarted(normal, normal.getUrl(), null);
		assertEquals(TbApi.getParsedUrl(page("a24")), details.currentParsedUrl);

		// turning the device keeps the page and its history
		DetailsActivity turned = detailsController.recreate().get();
		assertEquals(page("a24"), web(turned, R.id.normal).getUrl());
		assertTrue(web(turned, R.id.normal).canGoBack());
	}

	@Test
	public void textOnlyViewIsPaidAndShowsTheCachedTextOfThePage() {
		MainActivity main = startMain();
		DetailsActivity details = openDetails(main, "BEST OF THE MOMENT", 0);
		// Item 0 of the best-of list is id 201 under section -2, whose page a1 exists, so its text
		// is cached without the style and script.
		waitFor(() -> CachingManager.hasCachedContent(-2, 201));
		assertEquals("<p>Article one text</p>", CachingManager.getCachedContent(-2, 201));
		waitFor(() -> shadowOf(web(details, R.id.parsed)).getLastLoadDataWithBaseURL() != null);
		// The shown text adds the title as h1 and the byline as h2, links details.css and has no
		// script left.
		assertTrue(shownText(details).contains("<h1>Article 1</h1><h2>Author 1</h2><p>Article one text</p>"));
		assertTrue(shownText(details).contains("file:///android_asset/web/details.css"));
		assertFalse(shownText(details).contains("x()"));

		// The text-only view is paid: without login it opens AuthActivity and keeps the text view
		// hidden.
		shadowOf(details).clickMenuItem(R.id.showParsed);
		ShadowActivity.IntentForResult login = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(AuthActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(View.GONE, web(details, R.id.parsed).getVisibility());
		logInSubscribed();
		// A cancelled result still shows the text view, because the account is now subscribed.
		shadowOf(details).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, web(details, R.id.parsed).getVisibility());
		assertEquals(View.GONE, web(details, R.id.normal).getVisibility());

		shadowOf(details).clickMenuItem(R.id.textLarger);
		assertEquals(WebSettings.TextSize.LARGER, web(details, R.id.parsed).getSettings().getTextSize());
		// One step larger and one smaller bring the text size back to NORMAL.
		shadowOf(details).clickMenuItem(R.id.textSmaller);
		assertEquals(WebSettings.TextSize.NORMAL, web(details, R.id.parsed).getSettings().getTextSize());
		shadowOf(details).clickMenuItem(R.id.showNormal);
		assertEquals(View.VISIBLE, web(details, R.id.normal).getVisibility());

		shadowOf(details).clickMenuItem(R.id.home);
		assertTrue(details.isFinishing());
		// Home finishes with RESULT_CODE_HOME, and MainActivity answers it by showing its first
		// view.
		assertEquals(DetailsActivity.RESULT_CODE_HOME, shadowOf(details).getResultCode());
		shadowOf(main).receiveResult(detailsIntent, DetailsActivity.RESULT_CODE_HOME, null);
		assertEquals(0, ((ViewFlipper)main.findViewById(R.id.viewFlipper)).getDisplayedChild());
	}

	@Test
	public void textThatCantBeHadShowsTheOfflinePage() {
		DetailsActivity details = openDetails(startMain(), "POLITICS", 0);
		waitFor(() -> shadowOf(web(details, R.id.parsed)).getLastLoadedUrl() != null);
		// Page a25 has no content on the server, so the text view shows the bundled offline page
		// and nothing is cached for id 325 (3 * 100 + 25).
		assertEquals("file:///android_asset/web/error_offline.html", shadowOf(web(details, R.id.parsed)).getLastLoadedUrl());
		assertFalse(CachingManager.hasCachedContent(3, 325));
	}

	@Test
	public void interviewOpensTextOnlyFromItsCachedContent() {
		MainActivity main = startMain();
		openSection(main, "FIVEBOOKS INTERVIEWS");
		// The server is stopped before the tap, so the text shown can come only from the item's
		// own content.
		server.stop();
		Intent intent = tapItem(main, 0);
		assertEquals(DetailsActivity.TYPE_PARSED_ONLY, intent.getIntExtra(DetailsActivity.EXTRA_TYPE, 0));
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, web(details, R.id.parsed).getVisibility());
		assertTrue(shownText(details).contains("<h1>Books on the sea</h1><p>Full interview</p>"));
		// Images in the interview get a max-width style so they fit the screen.
		assertTrue(shownText(details).contains("<img style=\"max-width:100%;\" src='https://example.com/sea.jpg'"));
	}

	@Test
	public void withoutConnectionAnArticleOpensTextOnly() {
		MainActivity main = startMain();
		openSection(main, "BEST OF THE MOMENT");
		Intent intent = tapItem(main, 0);
		ConnectivityManager connectivity = (ConnectivityManager)main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the article opens text-only and the normal view never loads a
		// URL.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, web(details, R.id.parsed).getVisibility());
		assertNull(shadowOf(web(details, R.id.normal)).getLastLoadedUrl());
	}

	@Test
	public void pdfLinkOpensTheDocumentViewer() throws Exception {
		MainActivity main = startMain();
		openSection(main, "SCIENCE");
		Intent intent = tapItem(main, 0);
		assertEquals(GeneralWebActivity.class.getName(), intent.getComponent().getClassName());
		GeneralWebActivity web = Robolectric.buildActivity(GeneralWebActivity.class, intent).setup().get();
		// The item's URL ends in .pdf, so it opens the online document viewer with that URL
		// encoded as a parameter.
		assertEquals("https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(page("report.pdf"), "UTF-8"),
			shadowOf(web(web, R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void videosOpenTheYouTubePlayerOrAppAndVimeoInVideoActivity() {
		MainActivity main = startMain();
		// The videos menu loads the video list; item 0 is the YouTube link with id abc, item 1 the
		// Vimeo one with id 42.
		shadowOf(main).clickMenuItem(R.id.videos);
		waitFor(() -> TbApplication.self.updateItemsTask == null);

		Intent youtube = tapItem(main, 0);
		assertEquals(OpenYouTubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
		assertEquals("ytv://abc", youtube.getDataString());

		Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://abc"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.android.youtube";
		info.activityInfo.name = "Player";
		// Once an app answers vnd.youtube, the tap goes to it, until the internalYoutubePlayer
		// setting asks for the internal player again.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(app, info);
		assertEquals("vnd.youtube://abc", tapItem(main, 0).getDataString());
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("internalYoutubePlayer", true).commit();
		TbApplication.self.settings.refresh();
		assertEquals("ytv://abc", tapItem(main, 0).getDataString());

		Intent vimeo = tapItem(main, 1);
		assertEquals(VideoActivity.class.getName(), vimeo.getComponent().getClassName());
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, vimeo).setup().get();
		// Vimeo links open VideoActivity, which loads the player address for id 42 with title,
		// byline and portrait turned off.
		assertEquals("http://player.vimeo.com/video/42?title=0&byline=0&portrait=0", shadowOf(web(video, R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void sharingByEmailTwitterAndFacebook() throws Exception {
		MainActivity main = startMain();
		DetailsActivity details = openDetails(main, "POLITICS", 0);
		shadowOf(details).clickMenuItem(R.id.share_email);
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail goes through a chooser; its subject is the title and its text adds the page
		// URL.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Article 25", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I found this on The Browser: Article 25 " + page("a25"), email.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(details).clickMenuItem(R.id.share_twitter);
		// With no Twitter app installed, the tweet opens in GeneralWebActivity with the URL and
		// the via text encoded.
		Intent twitterWeb = shadowOf(details).getNextStartedActivity();
		assertEquals(GeneralWebActivity.class.getName(), twitterWeb.getComponent().getClassName());
		assertEquals("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(page("a25") + " | via @thebrowser", "UTF-8"), twitterWeb.getStringExtra("url"));

		ResolveInfo twitterApp = new ResolveInfo();
		twitterApp.activityInfo = new ActivityInfo();
		twitterApp.activityInfo.packageName = "com.twitter.android";
		twitterApp.activityInfo.name = "Composer";
		// Registers an app for text/plain so the context menu's share can go to the Twitter app
		// directly.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent().setType("text/plain"), twitterApp);

		// from the list's context menu
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		ListView list = itemsList(main);
		// The context menu is built for row 1, which is Article 24, so the shares below carry page
		// a24.
		main.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, list.getAdapter().getItemId(1)));
		main.onContextItemSelected(menu.findItem(R.id.share_twitter));
		Intent twitter = shadowOf(main).getNextStartedActivity();
		assertEquals("com.twitter.android", twitter.getPackage());
		assertEquals(page("a24") + " | via @thebrowser", twitter.getStringExtra(Intent.EXTRA_TEXT));

		main.onContextItemSelected(menu.findItem(R.id.share_facebook));
		Intent facebookWeb = shadowOf(main).getNextStartedActivity();
		assertEquals(GeneralWebActivity.class.getName(), facebookWeb.getComponent().getClassName());
		// Facebook sharing always goes through the web sharer here; the title is form-encoded, so
		// its space becomes "+".
		assertEquals("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(page("a24") + " | via The Browser", "UTF-8") + "&t=Article+24", facebookWeb.getStringExtra("url"));
	}
}
