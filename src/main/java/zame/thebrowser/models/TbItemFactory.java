/*
 * Chooses the TbItem subclass for a type string, both when parsing JSON and when restoring a
 * Bundle. Unknown types fall back to a plain TbItem. saveToBundle stores the item's getItemType
 * value under itemType next to its fields, and create(Bundle) reads it back, so the two must be
 * used as a pair.
 */
package zame.thebrowser.models;

import android.os.Bundle;

import zame.thebrowser.Common;
import zame.thebrowser.providers.IntentProvider;

public class TbItemFactory {
	/**
	 * The type is read from the item_type key of the same JSON.
	 */
	public static TbItem create(int sectionId, Object json) {
		return create(sectionId, Common.asString(json, "item_type"), json);
	}

	public static TbItem create(int sectionId, String type, Object json) {
		// Bookmark has no class of its own and never appears in a saved Bundle, since the item
		// made here reports article or video.
		if (type.equals("bookmark")) {
			// bookmarks pointing to a recognized video link become videos
			if (IntentProvider.getVideoParams(Common.asString(json, "url")).type != 0) {
				return new TbVideo(sectionId, json);
			} else {
				return new TbArticle(sectionId, json);
			}
		} else if (type.equals("article")) {
			return new TbArticle(sectionId, json);
		} else if (type.equals("video")) {
			return new TbVideo(sectionId, json);
		} else if (type.equals("quotation")) {
			return new TbQuotation(sectionId, json);
		} else if (type.equals("interview")) {
			return new TbInterview(sectionId, json);
		} else {
			// Unknown or empty types keep only the base fields.
			return new TbItem(sectionId, json);
		}
	}

	public static Bundle saveToBundle(TbItem item) {
		Bundle bundle = new Bundle();
		bundle.putString("itemType", item.getItemType());
		item.saveToBundle(bundle);
		return bundle;
	}

	public static TbItem create(Bundle bundle) {
		String itemType = Common.defaultize(bundle.getString("itemType"), "");

		if (itemType.equals("article")) {
			return new TbArticle(bundle);
		} else if (itemType.equals("video")) {
			return new TbVideo(bundle);
		} else if (itemType.equals("quotation")) {
			return new TbQuotation(bundle);
		} else if (itemType.equals("interview")) {
			return new TbInterview(bundle);
		} else {
			return new TbItem(bundle);
		}
	}

}
