/*
 * Models a video item with a page URL and an optional image URL; the page URL serves for sharing
 * and byline links, and the class offers no details URL. The title is HTML-unescaped on parse.
 * getJson and saveToBundle write the fields back under the keys the constructors read.
 */
package zame.thebrowser.models;

import android.os.Bundle;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringEscapeUtils;

import zame.thebrowser.Common;

public class TbVideo extends TbItem implements IShareUrl, IByLineUrl {
	protected String imageUrl;
	protected String url;

	public TbVideo(int sectionId, Object json) {
		super(sectionId, json);

		title = StringEscapeUtils.unescapeHtml4(Common.asString(json, "title"));
		listContent = Common.asString(json, "content");
		imageUrl = Common.asString(json, "image");
		url = Common.asString(json, "url");

		// Empty or "a" image values are stored as null.
		if (imageUrl.length() == 0 || imageUrl.equals("a")) {
			imageUrl = null;
		}
	}

	public TbVideo(Bundle bundle) {
		super(bundle);

		// Not defaulted, so a null imageUrl stays null across the Bundle round trip.
		imageUrl = bundle.getString("imageUrl");
		url = Common.defaultize(bundle.getString("url"), "");
	}

	@Override
	public JSONObject getJson() {
		JSONObject json = super.getJson();
		json.put("title", title);
		json.put("content", listContent);
		// Null is written as an empty string, which the JSON constructor turns back into null.
		json.put("image", imageUrl == null ? "" : imageUrl);
		json.put("url", url);
		return json;
	}

	@Override
	public void saveToBundle(Bundle bundle) {
		super.saveToBundle(bundle);

		bundle.putString("imageUrl", imageUrl);
		bundle.putString("url", url);
	}

	@Override
	public String getItemType() {
		return "video";
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String getShareUrl() {
		return url;
	}

	@Override
	public String getByLineUrl() {
		return url;
	}

}
