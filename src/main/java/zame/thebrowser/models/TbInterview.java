/*
 * Models an interview item that adds byline, author and short URL, and uses the short URL for
 * details, sharing and byline links. When it is built from JSON, the teaser becomes the list
 * content and any full content goes to CachingManager. If there is no teaser, the full content is
 * shown itself. getJson and saveToBundle write the fields back under the keys the matching
 * constructors read.
 */
package zame.thebrowser.models;

import android.os.Bundle;

import net.minidev.json.JSONObject;

import zame.thebrowser.Common;
import zame.thebrowser.cache.CachingManager;

public class TbInterview extends TbItem implements IDetailsUrl, IShareUrl, IByLineUrl {
	protected String byLine;
	protected String author;
	protected String shortUrl;

	public TbInterview(int sectionId, Object json) {
		super(sectionId, json);

		title = Common.asString(json, "title");
		byLine = Common.asString(json, "byline");
		author = Common.asString(json, "author");
		listContent = Common.asString(json, "teaser");
		shortUrl = Common.asString(json, "shorturl");

		// The explicit null default lets a missing content key be told apart from an empty one.
		String fullContent = Common.asString(json, "content", null);
		// Full content is cached under this section id and item id only when a teaser exists; with
		// an empty teaser nothing is cached.
		if (listContent.length() != 0 && fullContent != null) {
			CachingManager.saveCachedContent(sectionId, id, fullContent); // cache full content
		}

		// Without a teaser, the full content doubles as list content, or empty text when that is
		// absent too.
		if (listContent.length() == 0) {
			if (fullContent == null) {
				fullContent = "";
			}
			listContent = fullContent;
		}

		// Falls back to the url key because every URL getter here returns shortUrl.
		if (shortUrl.length() == 0) {
			shortUrl = Common.asString(json, "url");
		}
	}

	public TbInterview(Bundle bundle) {
		super(bundle);

		byLine = Common.defaultize(bundle.getString("byLine"), "");
		author = Common.defaultize(bundle.getString("author"), "");
		shortUrl = Common.defaultize(bundle.getString("shortUrl"), "");
	}

	@Override
	public JSONObject getJson() {
		// Writes list content as teaser and omits full content and url, so parsing this output
		// again caches nothing and relies on the stored shorturl.
		JSONObject json = super.getJson();
		json.put("title", title);
		json.put("teaser", listContent);
		json.put("byline", byLine);
		json.put("author", author);
		json.put("shorturl", shortUrl);
		return json;
	}

	@Override
	public void saveToBundle(Bundle bundle) {
		super.saveToBundle(bundle);

		bundle.putString("byLine", byLine);
		bundle.putString("author", author);
		bundle.putString("shortUrl", shortUrl);
	}

	@Override
	public String getItemType() {
		return "interview";
	}

	public String getByLine() {
		return byLine;
	}

	public String getAuthor() {
		return author;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	@Override
	public String getDetailsUrl() {
		return shortUrl;
	}

	@Override
	public String getShareUrl() {
		return shortUrl;
	}

	@Override
	public String getByLineUrl() {
		return shortUrl;
	}

}
