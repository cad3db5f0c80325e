/*
 * Tests the database helpers directly against the application's `SQLiteDatabase`: merging server
 * sections into the user's order, trimming a section's items, and the sync rules for bookmarks.
 * Each test drives `SectionsHelper` or `ItemsHelper`, then reads tables through `query` and cached
 * text through `CachingManager`.
 */
package zame.thebrowser.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.minidev.json.JSONValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zame.thebrowser.Common;
import zame.thebrowser.TbApplication;
import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.models.TbArticle;
import zame.thebrowser.models.TbBookmark;
import zame.thebrowser.models.TbItem;
import zame.thebrowser.models.TbSection;
import zame.thebrowser.providers.ItemsProvider;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/**
	 * Taken from the application when the test object is built, so every test uses the same
	 * database the app opened.
	 */
	protected SQLiteDatabase db = TbApplication.self.db;

	/**
	 * Flattens a result into one string: columns joined by ":" and rows by ",". An empty result
	 * gives "", and a NULL column reads as "null", because appending a null String writes that
	 * text.
	 */
	protected String query(String sql) {
		StringBuilder sb = new StringBuilder();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				sb.append(i == 0 ? "" : ":").append(c.getString(i));
			}
			sb.append(c.isLast() ? "" : ",");
		}
		c.close();
		return sb.toString();
	}

	/**
	 * Parses a JSON array and builds one `TbSection` from each element, in order.
	 */
	protected static ArrayList<TbSection> sections(String json) {
		ArrayList<TbSection> list = new ArrayList<TbSection>();
		for (Object node : Common.asList(JSONValue.parse(json))) {
			list.add(new TbSection(node));
		}
		return list;
	}

	@Test
	public void sectionsAreRenamedRemovedAndAddedInServerOrderKeepingTheUsersOrder() {
		// Positions 1 to 3 become 3, 2, 1 through 4-position, so the user's order puts Art first.
		// Section 3 gets an item with cached text, and every section is marked clean.
		SectionsHelper.updateSections(db, sections("[{\"id\":3,\"name\":\"Politics\"},{\"id\":5,\"name\":\"Science\"},{\"id\":7,\"name\":\"Art\"}]"));
		db.execSQL("UPDATE sections SET position=4-position WHERE _id>0");
		db.execSQL("INSERT INTO items (_id,sectionId,timestamp,itemType,data) VALUES (1,3,1,'article','{}')");
		CachingManager.saveCachedContent(3, 1, "text");
		db.execSQL("UPDATE sections SET dirty=0");

		// In the next update section 3 is gone, 5 is renamed and 9 is new. The user's order is
		// kept for 7 and 5, and 9 goes last. The removed section's items and cached text are
		// deleted, and every section except -103 is marked dirty.
		SectionsHelper.updateSections(db, sections("[{\"id\":5,\"name\":\"Sciences\"},{\"id\":7,\"name\":\"Art\"},{\"id\":9,\"name\":\"New\"}]"));
		assertEquals("7:Art:1,5:Sciences:2,9:New:3", query("SELECT _id,name,position FROM sections WHERE _id>0 ORDER BY position"));
		assertEquals("", query("SELECT _id FROM items WHERE sectionId=3"));
		assertNull(CachingManager.getCachedContent(3, 1));
		assertEquals("-103:0", query("SELECT _id,dirty FROM sections WHERE dirty=0"));
	}

	@Test
	public void sectionKeepsItsNewest60ItemsAndSinceIsTheNewestTimestamp() {
		ArrayList<TbItem> items = new ArrayList<TbItem>();
		for (int i = 1; i <= 70; i++) {
			items.add(new TbArticle(3, i, 1000 + i, "A" + i, "http://a/" + i, ""));
			CachingManager.saveCachedContent(3, i, "text");
		}
		ItemsHelper.updateItems(db, 3, items);
		ItemsHelper.updateItems(db, 3, items);
		assertEquals(60, ItemsProvider.getItemsCount(3));
		assertEquals("11", query("SELECT MIN(_id) FROM items WHERE sectionId=3"));
		assertFalse(CachingManager.hasCachedContent(3, 10));
		assertTrue(CachingManager.hasCachedContent(3, 11));
		assertEquals(1070, ItemsHelper.getSince(db, 3));
		assertEquals(0, ItemsHelper.getSince(db, 5));
	}

	/**
	 * Creates a bookmark keyed by the url's MD5 hex and stores its article in section -103 under
	 * the bookmark's item id.
	 */
	protected TbBookmark newBookmark(String url) {
		TbBookmark bookmark = ItemsHelper.generateNewBookmark(db, Common.md5AsHex(url));
		ItemsHelper.saveItem(db, "-103", new TbArticle(-103, bookmark.getItemId(), 1, "T", url, ""));
		return bookmark;
	}

	@Test
	public void bookmarkSyncRules() {
		// an add that the server confirms takes the server's id
		TbBookmark added = newBookmark("http://a/1");
		CachingManager.saveCachedContent(-103, added.getItemId(), "text");
		assertEquals(1, ItemsHelper.getBookmarksToAddList(db).size());
		// A status that maps the hash to 7 gives both the bookmark and its item id 7 and marks the
		// bookmark synced. The item and its cached text move to 7, so nothing is left to add.
		ItemsHelper.syncBookmarks(db, JSONValue.parse("{\"status\":{\"added\":{\"" + Common.md5AsHex("http://a/1") + "\":7}}}"));
		assertEquals("7:7:0:1", query("SELECT _id,itemId,deleted,sync FROM bookmarks"));
		assertEquals("7", query("SELECT _id FROM items WHERE sectionId=-103"));
		assertEquals("text", CachingManager.getCachedContent(-103, 7));
		assertEquals(0, ItemsHelper.getBookmarksToAddList(db).size());

		// a bookmark deleted locally is sent, and one that the server says again is added is undeleted
		ItemsHelper.markBookmarkAsDeleted(db, Common.md5AsHex("http://a/1"));
		// A local delete queues id 7 for the server. An add of the same id from the server clears
		// the deleted flag.
		assertEquals("[7]", ItemsHelper.getBookmarksToDeleteList(db).toString());
		ItemsHelper.syncBookmarks(db, JSONValue.parse("{\"sync\":{\"add\":[{\"bookmark_id\":7,\"item_type\":\"bookmark\",\"url\":\"http://a/1\"}]}}"));
		assertEquals("7:0", query("SELECT _id,deleted FROM bookmarks"));

		// a delete from the server removes the bookmark and its item
		ItemsHelper.syncBookmarks(db, JSONValue.parse("{\"sync\":{\"delete\":[7]}}"));
		assertEquals("", query("SELECT _id FROM bookmarks"));
		assertEquals("", query("SELECT _id FROM items WHERE sectionId=-103"));
		assertFalse(CachingManager.hasCachedContent(-103, 7));

		// a new bookmark from the server is added with its item
		ItemsHelper.syncBookmarks(db, JSONValue.parse("{\"sync\":{\"add\":[{\"bookmark_id\":8,\"item_type\":\"bookmark\",\"url\":\"http://a/8\",\"title\":\"Eight\"}]}}"));
		assertEquals("8:8:0:1", query("SELECT _id,itemId,deleted,sync FROM bookmarks"));
		assertEquals("Eight", ItemsProvider.getItemById(-103, 8).getTitle());

		// one deleted before it was synced is dropped with its item, and never sent
		TbBookmark unsynced = newBookmark("http://a/2");
		ItemsHelper.markBookmarkAsDeleted(db, Common.md5AsHex("http://a/2"));
		assertEquals(0, ItemsHelper.getBookmarksToAddList(db).size());
		assertEquals(0, ItemsHelper.getBookmarksToDeleteList(db).size());
		ItemsHelper.cleanupDeletedBookmarks(db);
		assertNull(ItemsHelper.getBookmarkForHash(db, Common.md5AsHex("http://a/2")));
		assertNull(ItemsProvider.getItemById(-103, unsynced.getItemId()));
	}
}
