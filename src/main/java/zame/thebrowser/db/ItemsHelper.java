/*
 * Stores the items of each section and the bookmarks of the Saved section, and runs the two-way
 * bookmark sync. A bookmark starts local with sync=0, and its item has a negative id from
 * generateNewBookmark. After the server accepts it, the bookmark carries the server id in both _id
 * and itemId, and sync is 1. getBookmarksToAddList and getBookmarksToDeleteList build the request
 * arrays. syncBookmarks applies the parsed response: it deletes, confirms pending adds through
 * confirmBookmarkAsAdded, and inserts new server bookmarks. Whenever an item row is deleted or
 * renumbered, its cached copy is deleted or moved through CachingManager too.
 */
package zame.thebrowser.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;

import zame.thebrowser.Common;
import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.models.IDetailsUrl;
import zame.thebrowser.models.TbBookmark;
import zame.thebrowser.models.TbItem;
import zame.thebrowser.models.TbItemFactory;
import zame.thebrowser.models.TbSection;
import zame.thebrowser.models.TbVideo;

public class ItemsHelper {

    /**
     * Inserts only the items whose id is not yet stored for this section, then trims the section
     * to its 60 newest rows by timestamp. Trimmed rows lose their cached data as well.
     */
    public static void updateItems(SQLiteDatabase db, int sectionId, ArrayList<TbItem> newItems) {
        String sectionIdStr = String.valueOf(sectionId);

        // The ids are read before the insert loop, so two items with the same id within newItems
        // would both be inserted.
        HashSet<Integer> existingItemIds = new HashSet<Integer>();
        Cursor cursor = db.rawQuery("SELECT _id FROM items WHERE sectionId=?", new String[] { sectionIdStr });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    existingItemIds.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        int actualCount = 0;

        // All inserts share one transaction, so they are committed together.
        db.beginTransaction();

        for (TbItem item : newItems) {
            if (!existingItemIds.contains(item.getId())) {
                saveItem(db, sectionIdStr, item);
                actualCount++;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // keep only 60 items in every section

        cursor = db.rawQuery("SELECT _id FROM items WHERE sectionId=? ORDER BY timestamp DESC", new String[] { sectionIdStr });

        final ArrayList<Integer> removeList = new ArrayList<Integer>();

        if (cursor != null) {
            // Position 60 is the 61st newest row; for example, 75 rows sends rows 60 to 74, 15
            // ids, into removeList.
            if (cursor.getCount() > 60 && cursor.moveToPosition(60)) {
                do {
                    removeList.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (removeList.size() != 0) {
            db.beginTransaction();
            // The ids are Integers, so they are joined straight into the IN list; only the section
            // id is bound.
            DbHelper.exec(db, String.format("DELETE FROM items WHERE sectionId=? AND _id IN (%s)", TextUtils.join(",", removeList)), new String[] { sectionIdStr });
            db.setTransactionSuccessful();
            db.endTransaction();

            for (Integer itemId : removeList) {
                CachingManager.deleteCachedItem(sectionId, itemId);
            }
        }
    }

    /**
     * Inserts without checking for an existing row, so callers must exclude ids already stored for
     * the section. The item JSON is stored in compressed form.
     */
    public static void saveItem(SQLiteDatabase db, String sectionIdStr, TbItem item) {
        DbHelper.exec(
            db,
            "INSERT INTO items (_id,sectionId,timestamp,itemType,data) VALUES (?,?,?,?,?)",
            new String[] {
                String.valueOf(item.getId()),
                sectionIdStr,
                String.valueOf(item.getTimestamp()),
                item.getItemType(),
                item.getJson().toJSONString(JSONStyle.MAX_COMPRESS),
            }
        );
    }

    /**
     * Returns the newest stored timestamp for the section. The result stays 0 only when the cursor
     * is null or has no first row.
     */
    public static int getSince(SQLiteDatabase db, int sectionId) {
        int since = 0;

        Cursor cursor = db.rawQuery("SELECT MAX(timestamp) FROM items WHERE sectionId=?", new String[] { String.valueOf(sectionId) });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                since = cursor.getInt(0);
            }
            cursor.close();
        }

        return since;
    }

    /**
     * Returns the first bookmark with this hash, or null when none exists. The deleted and sync
     * columns become booleans by comparing with 1.
     */
    public static TbBookmark getBookmarkForHash(SQLiteDatabase db, String hash) {
        TbBookmark result = null;

        Cursor cursor = db.rawQuery("SELECT _id,itemId,deleted,sync FROM bookmarks WHERE hash=? LIMIT 1", new String[] { hash });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new TbBookmark(cursor.getInt(0), cursor.getInt(1), hash, cursor.getInt(2) == 1, cursor.getInt(3) == 1);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Matching on sync as well as _id is needed because local ids (from MAX over sync=0) and
     * server ids are separate number ranges that can hold the same value.
     */
    public static void unDeleteBookmark(SQLiteDatabase db, TbBookmark bookmark) {
        DbHelper.exec(db, "UPDATE bookmarks SET deleted=0 WHERE _id=? AND sync=?", new String[] { String.valueOf(bookmark.getId()), bookmark.getSync() ? "1" : "0" });
    }

    /**
     * Flags every row with this hash, whether synced or not. Unsynced rows are later removed by
     * cleanupDeletedBookmarks; synced ones are reported through getBookmarksToDeleteList.
     */
    public static void markBookmarkAsDeleted(SQLiteDatabase db, String hash) {
        DbHelper.exec(db, "UPDATE bookmarks SET deleted=1 WHERE hash=?", new String[] { hash });
    }

    /**
     * Creates an unsynced bookmark and inserts its row. The bookmark id is one above the largest
     * unsynced id, for example 4 gives 5. The item id is one below the smallest unsynced item id,
     * for example -3 gives -4. This keeps local item ids negative, apart from the positive server
     * ids checked in syncBookmarks.
     */
    public static TbBookmark generateNewBookmark(SQLiteDatabase db, String hash) {
        // generate Id
        int bookmarkId = 1;

        Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM bookmarks WHERE sync=0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookmarkId = cursor.getInt(0) + 1;
            }
            cursor.close();
        }

        // generate item Id
        int itemId = -1;

        cursor = db.rawQuery("SELECT MIN(itemId) FROM bookmarks WHERE sync=0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                itemId = cursor.getInt(0) - 1;
            }
            cursor.close();
        }

        // create new bookmark object
        TbBookmark result = new TbBookmark(bookmarkId, itemId, hash, false, false);

        // store new bookmark
        DbHelper.exec(db, "INSERT INTO bookmarks (_id,itemId,hash,deleted,sync) VALUES (?,?,?,0,0)", new String[] { String.valueOf(bookmarkId), String.valueOf(itemId), hash });

        return result;
    }

    /**
     * Builds one JSON object (url, title, content, hash) for each live unsynced bookmark, using
     * its stored item in the Saved section. A bookmark is skipped when its item row is missing or
     * when the item yields no URL.
     */
    public static JSONArray getBookmarksToAddList(SQLiteDatabase db) {
        final String sectionIdStr = String.valueOf(TbSection.FIXED_SAVED);

        final JSONArray requestSyncAdd = new JSONArray();

        Cursor cursor = db.rawQuery("SELECT itemId,hash FROM bookmarks WHERE deleted=0 AND sync=0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // One extra query runs per bookmark, keyed by the bookmark's local item id.
                    Cursor itemCursor = db.rawQuery("SELECT itemType,data FROM items WHERE sectionId=? AND _id=?", new String[] { sectionIdStr, String.valueOf(cursor.getInt(0)) });
                    if (itemCursor != null) {
                        if (itemCursor.moveToFirst()) {
                            TbItem item = TbItemFactory.create(TbSection.FIXED_SAVED, itemCursor.getString(0), JSONValue.parse(itemCursor.getString(1)));

                            String url = null;
                            // Only items with a details URL or videos give a URL; for any other
                            // item type url stays null and the item is left out.
                            if (item instanceof IDetailsUrl) {
                                url = ((IDetailsUrl)item).getDetailsUrl();
                            } else if (item instanceof TbVideo) {
                                url = ((TbVideo)item).getUrl();
                            }

                            if (url != null) {
                                JSONObject itemToAdd = new JSONObject();
                                itemToAdd.put("url", url);
                                itemToAdd.put("title", item.getTitle());
                                itemToAdd.put("content", item.getListContent());
                                itemToAdd.put("hash", cursor.getString(1));
                                requestSyncAdd.add(itemToAdd);
                            }
                        }
                        itemCursor.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return requestSyncAdd;
    }

    /**
     * Collects the server ids of synced bookmarks that were deleted locally, so the server can be
     * asked to remove them.
     */
    public static JSONArray getBookmarksToDeleteList(SQLiteDatabase db) {
        final JSONArray requestSyncDelete = new JSONArray();

        Cursor cursor = db.rawQuery("SELECT _id FROM bookmarks WHERE deleted=1 AND sync=1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    requestSyncDelete.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return requestSyncDelete;
    }

    public static void cleanupDeletedBookmarks(SQLiteDatabase db) {
        // remove bookmarks (and their items) that were deleted before being synced

        final ArrayList<Integer> removeList = new ArrayList<Integer>();

        // Collects item ids, not bookmark ids, because the item rows must be deleted by their own
        // _id.
        Cursor cursor = db.rawQuery("SELECT itemId FROM bookmarks WHERE deleted=1 AND sync=0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    removeList.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (removeList.size() != 0) {
            DbHelper.exec(db, String.format("DELETE FROM items WHERE sectionId=? AND _id IN (%s)", TextUtils.join(",", removeList)), new String[] { String.valueOf(TbSection.FIXED_SAVED) });

            for (Integer itemId : removeList) {
                CachingManager.deleteCachedItem(TbSection.FIXED_SAVED, itemId);
            }

            // The bookmark rows go last, after their items and cached data are removed.
            DbHelper.exec(db, "DELETE FROM bookmarks WHERE deleted=1 AND sync=0", null);
        }
    }

    /**
     * Moves a local bookmark to its server id. The stored item JSON gets "id" set to bookmarkId,
     * and both rows are renumbered. For example, local item -3 confirmed as 120 gives a bookmark
     * with _id=120, itemId=120, sync=1, and item row -3 becomes item 120, with its cache moved to
     * match. Nothing changes if the item row is missing or its JSON is not a map.
     */
    protected static void confirmBookmarkAsAdded(SQLiteDatabase db, String hash, int bookmarkId, int itemId) {
        final String sectionIdStr = String.valueOf(TbSection.FIXED_SAVED);
        final String itemIdStr = String.valueOf(itemId);

        Cursor cursor = db.rawQuery("SELECT itemType,data FROM items WHERE sectionId=? AND _id=?", new String[] { sectionIdStr, itemIdStr });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Object node = JSONValue.parse(cursor.getString(1));
                if (node instanceof HashMap) {
                    ((HashMap)node).put("id", bookmarkId);
                    TbItem item = TbItemFactory.create(TbSection.FIXED_SAVED, cursor.getString(0), node);
                    DbHelper.exec(db, "UPDATE bookmarks SET _id=?,itemId=?,sync=1 WHERE hash=?", new String[] { String.valueOf(bookmarkId), String.valueOf(bookmarkId), hash });
                    DbHelper.exec(db, "UPDATE items SET _id=?,data=? WHERE sectionId=? AND _id=?", new String[] { String.valueOf(bookmarkId), item.getJson().toJSONString(JSONStyle.MAX_COMPRESS), sectionIdStr, itemIdStr });
                    CachingManager.moveCachedItem(TbSection.FIXED_SAVED, itemId, bookmarkId);
                }
            }
            cursor.close();
        }
    }

    /**
     * Applies a server response in three phases inside one transaction: deletions, confirmations
     * of this client's pending adds, and new bookmarks from the server. Returns only the items
     * newly inserted by the last phase.
     */
    public static List<TbItem> syncBookmarks(SQLiteDatabase db, Object result) {
        // prepare prerequisites
        HashMap<Integer, Boolean> syncedBookmarksIds = new HashMap<Integer, Boolean>();

        // Maps each synced bookmark id to its deleted flag; the phases below update this map as
        // they go.
        Cursor cursor = db.rawQuery("SELECT _id,deleted FROM bookmarks WHERE sync=1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    syncedBookmarksIds.put(cursor.getInt(0), cursor.getInt(1) == 1);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        HashMap<String, Integer> nonSyncedBookmarksToAdd = new HashMap<String, Integer>();

        // Maps the hash of each live unsynced bookmark to its local item id.
        cursor = db.rawQuery("SELECT hash,itemId FROM bookmarks WHERE sync=0 AND deleted=0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    nonSyncedBookmarksToAdd.put(cursor.getString(0), cursor.getInt(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // begin synchronization

        db.beginTransaction();

        final String sectionIdStr = String.valueOf(TbSection.FIXED_SAVED);

        HashMap statusMap = Common.asMap(result, "status");
        HashMap syncMap = Common.asMap(result, "sync");

        // server -> client sync: delete

        List deleteList = Common.asList(statusMap, "deleted");
        deleteList.addAll(Common.asList(syncMap, "delete"));

        for (final Object node : deleteList) {
            final Integer bookmarkId = Common.asInteger(node);
            // Ids that are not positive, or not known as synced here, are ignored.
            if (bookmarkId > 0) {
                if (syncedBookmarksIds.containsKey(bookmarkId)) {
                    DbHelper.exec(db, "DELETE FROM bookmarks WHERE _id=? AND sync=1", new String[] { String.valueOf(bookmarkId) });
                    DbHelper.exec(db, "DELETE FROM items WHERE sectionId=? AND _id=?", new String[] { sectionIdStr, String.valueOf(bookmarkId) });
                    CachingManager.deleteCachedItem(TbSection.FIXED_SAVED, bookmarkId);
                    // Dropping the id means a later add of the same id in this response is
                    // inserted as new.
                    syncedBookmarksIds.remove(bookmarkId);
                }
            }
        }

        // server -> client sync: add status

        HashMap statusAddedMap = Common.asMap(statusMap, "added");

        // status.added maps a hash that this client sent to the server id it was given.
        for (Object node : statusAddedMap.keySet()) {
            String hash = String.valueOf(node);
            Integer bookmarkId = Common.asInteger(statusAddedMap.get(hash));
            if (bookmarkId > 0) {
                if (nonSyncedBookmarksToAdd.containsKey(hash)) {
                    confirmBookmarkAsAdded(db, hash, bookmarkId, nonSyncedBookmarksToAdd.get(hash));
                    nonSyncedBookmarksToAdd.remove(hash);
                    // Recorded as synced and not deleted, so the add phase skips this id if it
                    // appears there too.
                    syncedBookmarksIds.put(bookmarkId, false);
                }
            }
        }

        // server -> client sync: add

        final ArrayList<TbItem> addedItems = new ArrayList<TbItem>();

        for (final Object node : Common.asList(syncMap, "add")) {
            if (node instanceof HashMap) {
                int bookmarkId = Common.asInt(node, "bookmark_id");
                if (bookmarkId > 0) {

                    // A known id is never inserted again; if it is known and deleted locally, it
                    // is undeleted instead.
                    if (syncedBookmarksIds.containsKey(bookmarkId)) {
                        if (syncedBookmarksIds.get(bookmarkId)) {
                            // this item is already synced, but server-side says it added again
                            // it's not good, so simply undelete it
                            DbHelper.exec(db, "UPDATE bookmarks SET deleted=0 WHERE _id=? AND sync=1", new String[] { String.valueOf(bookmarkId) });
                        }
                        continue;
                    }

                    ((HashMap)node).put("id", bookmarkId);

                    TbItem item = TbItemFactory.create(TbSection.FIXED_SAVED, node);
                    String hash;
                    // The hash is the MD5 hex of the item's URL; items without a URL are skipped.
                    if (item instanceof IDetailsUrl) {
                        hash = Common.md5AsHex(((IDetailsUrl)item).getDetailsUrl());
                    } else if (item instanceof TbVideo) {
                        hash = Common.md5AsHex(((TbVideo)item).getUrl());
                    } else {
                        continue;
                    }

                    // A server add whose URL hash matches a pending local bookmark confirms that
                    // bookmark rather than creating a duplicate.
                    if (nonSyncedBookmarksToAdd.containsKey(hash)) {
                        confirmBookmarkAsAdded(db, hash, bookmarkId, nonSyncedBookmarksToAdd.get(hash));
                        nonSyncedBookmarksToAdd.remove(hash);
                        syncedBookmarksIds.put(bookmarkId, false);

                    } else {
                        // New server bookmarks use the server id for both _id and itemId, with
                        // sync=1.
                        DbHelper.exec(db, "INSERT INTO bookmarks (_id,itemId,hash,deleted,sync) VALUES (?,?,?,0,1)", new String[] { String.valueOf(bookmarkId), String.valueOf(bookmarkId), hash });
                        saveItem(db, sectionIdStr, item);
                        addedItems.add(item);
                    }
                }
            }
        }

        // finishing

        db.setTransactionSuccessful();
        db.endTransaction();

        return addedItems;
    }

}
