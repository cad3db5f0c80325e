/*
 * Models a quotation item whose JSON packs URL, title and text into one content string. The
 * constructor unpacks that string and getJson packs it again. The URL serves as the details, share
 * and byline link.
 */
package zame.thebrowser.models;

import android.os.Bundle;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringEscapeUtils;

import zame.thebrowser.Common;

public class TbQuotation extends TbItem implements IDetailsUrl, IShareUrl, IByLineUrl {
	protected String date;
	protected String url = "";

	public TbQuotation(int sectionId, Object json) {
		super(sectionId, json);

		date = Common.asString(json, "date");

		// content is "url | title | text"
		String[] list = Common.asString(json, "content").split("\\|", 3);

		// A limit of 3 keeps any further bars inside the text, e.g. "u | A &amp; B | x | y" gives
		// url u, title A & B and text x | y. split returns at least one element, so url is always
		// taken, and a missing title keeps the #id placeholder.
		if (list.length > 0) {
			url = list[0].trim();

			if (list.length > 1) {
				title = StringEscapeUtils.unescapeHtml4(list[1].trim());

				if (list.length > 2) {
					listContent = StringEscapeUtils.unescapeHtml4(list[2].trim());
				}
			}
		}
	}

	public TbQuotation(Bundle bundle) {
		super(bundle);

		date = Common.defaultize(bundle.getString("date"), "");
		url = Common.defaultize(bundle.getString("url"), "");
	}

	@Override
	public JSONObject getJson() {
		JSONObject json = super.getJson();
		json.put("date", date);
		// The spaces around each bar are trimmed away again when the constructor parses this
		// string.
		json.put("content", String.format("%s | %s | %s", url, title, listContent));
		return json;
	}

	@Override
	public void saveToBundle(Bundle bundle) {
		super.saveToBundle(bundle);

		bundle.putString("date", date);
		bundle.putString("url", url);
	}

	@Override
	public String getItemType() {
		return "quotation";
	}

	public String getDate() {
		return date;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String getDetailsUrl() {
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
