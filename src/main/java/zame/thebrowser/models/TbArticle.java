/*
 * Models an article item that adds URL, short URL, byline and type text to the base item fields.
 * It can be read from JSON, restored from a Bundle, or built from explicit values. getJson and
 * saveToBundle write these fields under the keys the matching constructors read, so an article
 * survives both round trips. Its three URL interface methods are all derived from url and
 * shortUrl.
 */
package zame.thebrowser.models;

import android.os.Bundle;

import net.minidev.json.JSONObject;

import zame.thebrowser.Common;

public class TbArticle extends TbItem implements IDetailsUrl, IShareUrl, IByLineUrl {
	protected String url;
	protected String shortUrl;
	protected String byLine;
	protected String sectionType;

	public TbArticle(int sectionId, Object json) {
		super(sectionId, json);

		// Overwrites the placeholder title that the base constructor built from the id.
		title = Common.asString(json, "title");
		url = Common.asString(json, "url");
		shortUrl = Common.asString(json, "shorturl");
		byLine = Common.asString(json, "byline");
		listContent = Common.asString(json, "content");
		sectionType = Common.asString(json, "type");
	}

	public TbArticle(Bundle bundle) {
		super(bundle);

		// Title and list content are restored by the base constructor, so only the article fields
		// are read here.
		url = Common.defaultize(bundle.getString("url"), "");
		shortUrl = Common.defaultize(bundle.getString("shortUrl"), "");
		byLine = Common.defaultize(bundle.getString("byLine"), "");
		sectionType = Common.defaultize(bundle.getString("sectionType"), "");
	}

	/**
	 * Uses the same URL as the short URL, so getShareUrl returns articleUrl, and leaves byline and
	 * section type empty.
	 */
	public TbArticle(int sectionId, int id, int timestamp, String title, String articleUrl, String listContent) {
		super(sectionId, id, timestamp);

		this.title = title;
		url = articleUrl;
		shortUrl = articleUrl;
		byLine = "";
		this.listContent = listContent;
		sectionType = "";
	}

	@Override
	public JSONObject getJson() {
		JSONObject json = super.getJson();
		// These keys must match what the JSON constructor reads, such as shorturl here against the
		// Bundle key shortUrl.
		json.put("title", title);
		json.put("url", url);
		json.put("shorturl", shortUrl);
		json.put("byline", byLine);
		json.put("content", listContent);
		json.put("type", sectionType);
		return json;
	}

	@Override
	public void saveToBundle(Bundle bundle) {
		super.saveToBundle(bundle);

		bundle.putString("url", url);
		bundle.putString("shortUrl", shortUrl);
		bundle.putString("byLine", byLine);
		bundle.putString("sectionType", sectionType);
	}

	@Override
	public String getItemType() {
		return "article";
	}

	public String getUrl() {
		return url;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	public String getByLine() {
		return byLine;
	}

	public String getSectionType() {
		return sectionType;
	}

	@Override
	public String getDetailsUrl() {
		return url;
	}

	@Override
	public String getShareUrl() {
		// Prefers the short URL and falls back to the full one when it is null or empty, e.g.
		// shortUrl "" with url u yields u.
		return shortUrl != null && shortUrl.length() != 0 ? shortUrl : url;
	}

	@Override
	public String getByLineUrl() {
		return url;
	}

}
