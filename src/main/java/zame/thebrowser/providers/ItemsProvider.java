/*
 * Reads the local items table and keeps bookmarks in step with a remote service. Section refreshes
 * and bookmark saves and deletes run as AsyncTasks. Their background work calls ItemsHelper and
 * TbApi. Their completion Runnable then clears the matching task slot on TbApplication.self and
 * notifies whichever activity instance is set. Bookmark changes are first recorded locally and
 * then pushed by syncBookmarks. That method also pulls remote changes since the stored sync
 * timestamp and caches parsed content for the returned items. All methods share the database
 * handle on TbApplication.self.
 */
package zame.thebrowser.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import zame.thebrowser.Common;
import zame.thebrowser.TbApplication;
import zame.thebrowser.activities.DetailsActivity;
import zame.thebrowser.activities.MainActivity;
import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.db.ItemsHelper;
import zame.thebrowser.models.IDetailsUrl;
import zame.thebrowser.models.TbArticle;
import zame.thebrowser.models.TbBookmark;
import zame.thebrowser.models.TbItem;
import zame.thebrowser.models.TbItemFactory;
import zame.thebrowser.models.TbSection;

public class ItemsProvider {

	/**
	 * When there are pending local additions or deletions, they go in a JSON body together with
	 * the last sync timestamp. With nothing pending, only a "since" query parameter is sent, so
	 * the same endpoint simply returns remote changes.
	 */
	protected static void syncBookmarks(SQLiteDatabase db) {

        JSONArray requestSyncAdd = ItemsHelper.getBookmarksToAddList(db);
		JSONArray requestSyncDelete = ItemsHelper.getBookmarksToDeleteList(db);
		Object response;
		if (requestSyncAdd.size() > 0 || requestSyncDelete.size() > 0) {
			JSONObject requestSync = new JSONObject();
			if (requestSyncAdd.size() > 0) {
				requestSync.put("add", requestSyncAdd);
			}
			if (requestSyncDelete.size() > 0) {
				requestSync.put("delete", requestSyncDelete);
			}
			JSONObject request = new JSONObject();
			request.put("timestamp", TbApplication.self.settings.getLastSyncTimestamp());
			request.put("sync", requestSync);
			response = TbApi.sendRequest("bookmarks", request);
        } else {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("since", String.valueOf(TbApplication.self.settings.getLastSyncTimestamp())));
            response = TbApi.sendRequest("bookmarks", params, false);
        }
		List<TbItem> bookmarks = null;
		// An HttpStatusCode response means the request failed. In that case the timestamp is not
		// touched and bookmarks stays null, so the caching loop below does nothing.
		if (response instanceof TbApi.HttpStatusCode) {
			Log.e("TheBrowser", "HTTP Status: " + ((TbApi.HttpStatusCode)response).getStatusCode());
		} else {
			int newTs = Common.asInt(response, "timestamp");
			// Only a positive timestamp replaces the stored one, so the next "since" value is
			// never reset to zero by a reply without one.
			if (newTs > 0) {
                TbApplication.self.settings.updateLastSyncTimestamp(newTs);
			}
			bookmarks = ItemsHelper.syncBookmarks(db, response);
		}
        // This runs whether or not the request succeeded.
        ItemsHelper.cleanupDeletedBookmarks(db);
		//Cache items of added bookmarks
		if (bookmarks != null) {
			for (TbItem item : bookmarks) {
				if (item instanceof IDetailsUrl) {
					// Content is fetched only for items with a details URL and no cached copy. It
					// goes through the parsed-URL form and is stored only when non-empty, so a
					// failed fetch leaves the cache untouched.
					if (!CachingManager.hasCachedContent(item.getSectionId(), item.getId())) {
						String url = ((IDetailsUrl)item).getDetailsUrl();
						url = TbApi.getParsedUrl(url);
						String content = TbApi.getRawParsedContent(url);
						if (content != null && content.length() != 0) {
							CachingManager.saveCachedContent(item.getSectionId(), item.getId(), content);
						}
					}
				}
			}
		}

	}

    /**
     * The row count comes from the cursor size. It is 0 for an empty section or if the query
     * returns no cursor.
     */
    public static int getItemsCount(int sectionId) {
        int ret = 0;
        Cursor c = TbApplication.self.db.rawQuery("SELECT _id FROM items WHERE sectionId=?", new String[] {String.valueOf(sectionId)});
        if (c != null) {
            ret = c.getCount();
            c.close();
        }
        return ret;
    }

	/**
	 * Finds the neighbour of the item in the same section by timestamp, excluding the item itself.
	 * With prev true it takes the smallest greater timestamp; with prev false it takes the largest
	 * smaller one. For timestamps 100, 200 and 300 with the item at 200, prev gives 300 and next
	 * gives 100. Rows with an equal timestamp are never chosen, and null is returned at either
	 * end.
	 */
	public static TbItem getNearbyItem(TbItem item, boolean prev) {
		TbItem ret = null;
		String query = "SELECT itemType,data FROM items WHERE sectionId=? AND _id<>? AND timestamp" + (prev ? ">" : "<") + "? ORDER BY timestamp" + (prev ? "" : " DESC") + " LIMIT 1";
		Cursor c = TbApplication.self.db.rawQuery(query, new String[] {String.valueOf(item.getSectionId()), String.valueOf(item.getId()), String.valueOf(item.getTimestamp())});
		if (c != null) {
			if (c.moveToFirst()) {
				ret = TbItemFactory.create(item.getSectionId(), c.getString(0), JSONValue.parse(c.getString(1)));
			}
			c.close();
		}
		return ret;
	}

	/**
	 * Bookmarks are looked up by the MD5 hex of the URL. A bookmark row marked deleted counts as
	 * not saved.
	 */
	public static boolean savedToBookmarks(String url) {
		url = Common.md5AsHex(url);
        TbBookmark bookmark = ItemsHelper.getBookmarkForHash(TbApplication.self.db, url);
        return (bookmark != null && !bookmark.getDeleted());
	}

	/**
	 * Returns null when no row matches the section and id pair.
	 */
	public static TbItem getItemById(int sectionId, int itemId) {
        TbItem ret = null;
        Cursor c = TbApplication.self.db.rawQuery("SELECT itemType,data FROM items WHERE sectionId=? AND _id=? LIMIT 1", new String[] {String.valueOf(sectionId), String.valueOf(itemId)});
        if (c != null) {
            if (c.moveToFirst()) {
                ret = TbItemFactory.create(sectionId, c.getString(0), JSONValue.parse(c.getString(1)));
            }
            c.close();
        }
        return ret;
    }

	/**
	 * Records the section and page being updated on the application object. No existing task is
	 * checked for, so the stored reference is simply replaced. The completion runnable runs on the
	 * UI thread; it clears that reference, marks the section not dirty and notifies MainActivity
	 * if one exists.
	 */
	public static void updateItems(final int sectionId, int page) {
		TbApplication.self.updateItemsSectionId = sectionId;
		TbApplication.self.updateItemsPage = page;
		TbApplication.self.updateItemsTask = new UpdateItemsTask(sectionId, page, new Runnable() {
            public void run() {
                TbApplication.self.updateItemsTask = null;
                SectionsProvider.clearDirty(sectionId);
                if (MainActivity.self != null) {
                    MainActivity.self.onUpdateItemsComplete();
                }
            }
		});
		TbApplication.self.updateItemsTask.execute();
	}

	public static class UpdateItemsTask extends AsyncTask<Void, Void, Boolean> {

		protected int sectionId;
        protected int page;
		protected Runnable onComplete;

		public UpdateItemsTask(int sectionId, int page, Runnable onComplete) {
			this.sectionId = sectionId;
            this.page = page;
			this.onComplete = onComplete;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The saved section has no item feed of its own; refreshing it means a bookmark sync.
			if (this.sectionId == TbSection.FIXED_SAVED) {
				ItemsProvider.syncBookmarks(TbApplication.self.db);
			} else {
                int since = 0;
                // A page below 1 means "refresh": page 1 is fetched with a since value taken from
                // the stored items. With page 0 the request becomes page 1 with since from
                // getSince, while page 3 stays page 3 with since 0.
                if (this.page < 1) {
                    this.page = 1;
                    since = ItemsHelper.getSince(TbApplication.self.db, this.sectionId);
                }
                ArrayList<TbItem> items;
                // Fixed section ids map to dedicated API calls. Any other id is treated as a
                // regular section.
                if (this.sectionId == TbSection.FIXED_BOTM) {
                    items = TbApi.getBotmArticles(this.page, since);
                } else if (this.sectionId == TbSection.FIXED_INTERVIEWS) {
                    items = TbApi.getInterviews(this.page, since);
                } else if (this.sectionId == TbSection.FIXED_VIDEO) {
                    items = TbApi.getVideos(this.page, since);
                } else if (this.sectionId == TbSection.FIXED_QUOTATION) {
                    items = TbApi.getQuotations(this.page, since);
                } else {
                    items = TbApi.getSectionItems(this.sectionId, this.page, since);
                }
				ItemsHelper.updateItems(TbApplication.self.db, this.sectionId, items);
			}
			// The result is always true and onPostExecute ignores it.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.onComplete.run();
		}

	}

	public static void saveToBookmarks(TbItem fromItem, String url, String title, String description) {
		// While a save task is recorded, further calls are ignored. The slot is cleared only by
		// the completion runnable.
		if (TbApplication.self.saveToBookmarksTask == null) {
			TbApplication.self.saveToBookmarksTask = new SaveToBookmarksTask(fromItem, url, title, description, new Runnable() {
                public void run() {
                    TbApplication.self.saveToBookmarksTask = null;
                    if (MainActivity.self != null) {
                        MainActivity.self.hideBookmarkProgressDialog();
                    }
                    if (DetailsActivity.self != null) {
                        DetailsActivity.self.hideBookmarkProgressDialog();
                    }
                }
            });
			TbApplication.self.saveToBookmarksTask.execute();
		}
	}

	public static class SaveToBookmarksTask extends AsyncTask<Void, Void, Boolean> {

		protected TbItem fromItem;
		protected String url;
		protected String title;
		protected String description;
		protected Runnable onComplete;

		public SaveToBookmarksTask(TbItem fromItem, String url, String title, String description, Runnable onComplete) {
			this.fromItem = fromItem;
			this.url = url;
			this.title = title;
			this.description = description;
			this.onComplete = onComplete;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String urlHash = Common.md5AsHex(this.url);
            TbBookmark bookmark = ItemsHelper.getBookmarkForHash(TbApplication.self.db, urlHash);
			// An existing bookmark is only undeleted. This path saves no item and starts no sync.
			if (bookmark != null) {
				if (bookmark.getDeleted()) {
                    ItemsHelper.unDeleteBookmark(TbApplication.self.db, bookmark);
				}
			} else {
                bookmark = ItemsHelper.generateNewBookmark(TbApplication.self.db, urlHash);
				TbItem item = this.fromItem;
				if (item != null) {
					// Cached content is copied under the saved section before updateId changes the
					// id, because the lookup needs the item's original section and id. The
					// caller's item object itself is renumbered.
					String cachedContent = CachingManager.getCachedContent(item.getSectionId(), item.getId());
					if (cachedContent != null) {
						CachingManager.saveCachedContent(TbSection.FIXED_SAVED, bookmark.getItemId(), cachedContent);
					}
					item.updateId(bookmark.getItemId());
					ItemsHelper.saveItem(TbApplication.self.db, String.valueOf(TbSection.FIXED_SAVED), item);
				} else {
					// Without a source item, a plain article is built from the title, URL and
					// description, stamped with the current Unix time in seconds.
					int timestamp = (int)(System.currentTimeMillis()/1000L);
					item = new TbArticle(TbSection.FIXED_SAVED, bookmark.getItemId(), timestamp, this.title, this.url, this.description);
					ItemsHelper.saveItem(TbApplication.self.db, String.valueOf(TbSection.FIXED_SAVED), item);
				}
				// Pushes the new bookmark to the server right away and caches content for whatever
				// the sync returns.
				syncBookmarks(TbApplication.self.db);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.onComplete.run();
		}

	}

	public static void deleteFromBookmarks(String url) {
		// Same single-task guard as saving: a call made while a delete is running is dropped.
		if (TbApplication.self.deleteFromBookmarksTask == null) {
			TbApplication.self.deleteFromBookmarksTask = new DeleteFromBookmarksTask(url, new Runnable() {
                public void run() {
                    TbApplication.self.deleteFromBookmarksTask = null;
                    if (MainActivity.self != null) {
                        MainActivity.self.hideBookmarkProgressDialog();
                    }
                    if (DetailsActivity.self != null) {
                        DetailsActivity.self.hideBookmarkProgressDialog();
                    }
                }
            });
			TbApplication.self.deleteFromBookmarksTask.execute();
		}
	}

	public static class DeleteFromBookmarksTask extends AsyncTask<Void, Void, Boolean> {

		protected String url;
		protected Runnable onComplete;

		public DeleteFromBookmarksTask(String url, Runnable onComplete) {
			this.url = url;
			this.onComplete = onComplete;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String urlHash = Common.md5AsHex(this.url);
            // The bookmark is only marked deleted here. The sync sends the deletion, and the
            // cleanup call inside syncBookmarks then runs on the local rows.
            ItemsHelper.markBookmarkAsDeleted(TbApplication.self.db, urlHash);
			syncBookmarks(TbApplication.self.db);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.onComplete.run();
		}

	}

}
