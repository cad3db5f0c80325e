/*
 * Checks saving and deleting bookmarks from the item list, from the details screen and in the
 * Saved section, both in local storage and on the server. Every test logs in with a subscription
 * first. Local state is read through `ItemsProvider`, `ItemsHelper` and `CachingManager` under
 * section -103, and server state through `serverBookmarks`.
 */
package zame.thebrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;

import zame.thebrowser.AppTestCase;
import zame.thebrowser.Common;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.db.ItemsHelper;
import zame.thebrowser.models.TbBookmark;
import zame.thebrowser.models.TbItem;
import zame.thebrowser.providers.ItemsProvider;
import zame.thebrowser.providers.TbApi;

/**
 * Saved items land in section -103 under the bookmark's item id, which the tests look up by the
 * MD5 hex of the page address.
 */
public class SavedTest extends AppTestCase {

	/** the urls of the user's bookmarks as the server keeps them */
	protected List<Object> serverBookmarks() {
		// Asking with since 0 gets the whole list. The urls are read from each node of the reply's
		// "sync" then "add" entries.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("since", "0"));
		List<Object> urls = new ArrayList<Object>();
		for (Object node : Common.asList(Common.asMap(TbApi.sendRequest("bookmarks", params, false), "sync"), "add")) {
			urls.add(Common.asString(node, "url"));
		}
		return urls;
	}

	/**
	 * Builds the menu a long press on a row would open, passing that row's view, position and
	 * adapter id. `getChildAt` counts visible rows, so position matches the adapter only while the
	 * list is scrolled to the top.
	 */
	protected ContextMenuBuilder contextMenu(MainActivity main, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		ListView list = itemsList(main);
		main.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getAdapter().getItemId(position)));
		return menu;
	}

	/**
	 * An unsaved row offers save but not delete. After saving, the bookmark is synced and its id
	 * equals its item id, the item is stored in section -103, and the server holds only that
	 * page's url.
	 */
	@Test
	public void saveFromTheListKeepsTheItemAndSyncsIt() {
		logInSubscribed();
		MainActivity main = startMain();
		openSection(main, "POLITICS");
		ContextMenuBuilder menu = contextMenu(main, 0);
		assertTrue(menu.findItem(R.id.save).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());
		main.onContextItemSelected(menu.findItem(R.id.save));
		waitFor(() -> TbApplication.self.saveToBookmarksTask == null);

		assertTrue(ItemsProvider.savedToBookmarks(page("a25")));
		TbBookmark bookmark = ItemsHelper.getBookmarkForHash(TbApplication.self.db, Common.md5AsHex(page("a25")));
		assertTrue(bookmark.getSync());
		assertEquals(bookmark.getId(), bookmark.getItemId());
		assertEquals("Article 25", ItemsProvider.getItemById(-103, bookmark.getItemId()).getTitle());
		assertEquals(1, serverBookmarks().size());
		assertEquals(page("a25"), serverBookmarks().get(0));
	}

	/**
	 * Saving from details keeps the parsed text as the cached content. Following an address typed
	 * into the header saves that page with the host and port as its title and its text cut to 255
	 * characters: thirty copies of an 11-character phrase make 330, of which the first 255 remain.
	 */
	@Test
	public void saveFromDetailsKeepsTheCachedTextOrTheFollowedPage() {
		logInSubscribed();
		MainActivity main = startMain();
		openSection(main, "BEST OF THE MOMENT");
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, tapItem(main, 0)).setup().get();
		waitFor(() -> details.currentParsedContent != null);
		shadowOf(details).clickMenuItem(R.id.save);
		waitFor(() -> TbApplication.self.saveToBookmarksTask == null);
		TbBookmark bookmark = ItemsHelper.getBookmarkForHash(TbApplication.self.db, Common.md5AsHex(page("a1")));
		assertEquals("<p>Article one text</p>", CachingManager.getCachedContent(-103, bookmark.getItemId()));

		EditText address = details.findViewById(R.id.header).findViewById(R.id.url);
		address.setText(page("long"));
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		waitFor(() -> details.currentParsedContent != null);
		shadowOf(details).clickMenuItem(R.id.save);
		waitFor(() -> TbApplication.self.saveToBookmarksTask == null);
		TbItem followed = ItemsProvider.getItemById(-103, ItemsHelper.getBookmarkForHash(TbApplication.self.db, Common.md5AsHex(page("long"))).getItemId());
		assertEquals("127.0.0.1:" + port, followed.getTitle());
		assertEquals("Long text. ".repeat(30).substring(0, 255), followed.getListContent());
		assertEquals(2, serverBookmarks().size());
	}

	/**
	 * A bookmark posted straight to the server, as another device would, shows up in SAVED after a
	 * login. The Saved list has no load-more row, so its count is the item count. There, the
	 * context menu offers delete but not save, and deleting clears it locally, on the server and
	 * in the list.
	 */
	@Test
	public void savedListShowsTheAccountsBookmarksAndDeletesThem() {
		logInSubscribed();
		// saved on another device
		JSONObject add = new JSONObject();
		add.put("url", page("a3"));
		add.put("title", "Elsewhere");
		add.put("content", "Saved elsewhere");
		add.put("hash", Common.md5AsHex(page("a3")));
		JSONArray adds = new JSONArray();
		adds.add(add);
		JSONObject sync = new JSONObject();
		sync.put("add", adds);
		JSONObject request = new JSONObject();
		request.put("timestamp", 0);
		request.put("sync", sync);
		TbApi.sendRequest("bookmarks", request);

		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.saved);
		waitFor(() -> TbApplication.self.updateItemsTask == null);
		assertEquals("SAVED", ((android.widget.TextView)main.findViewById(R.id.sectionName)).getText().toString());
		assertEquals("Elsewhere", itemAt(main, 0).getTitle());
		assertEquals(1, itemsList(main).getAdapter().getCount());

		ContextMenuBuilder menu = contextMenu(main, 0);
		assertFalse(menu.findItem(R.id.save).isVisible());
		assertTrue(menu.findItem(R.id.delete).isVisible());
		main.onContextItemSelected(menu.findItem(R.id.delete));
		waitFor(() -> TbApplication.self.deleteFromBookmarksTask == null);
		assertFalse(ItemsProvider.savedToBookmarks(page("a3")));
		assertEquals(0, serverBookmarks().size());
		assertEquals(0, itemsList(main).getAdapter().getCount());
	}
}
