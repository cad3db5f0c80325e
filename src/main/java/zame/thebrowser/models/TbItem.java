/*
 * Base model for a feed item: section id, item id, timestamp, the ids of its sections, a title and
 * list content. It is built from JSON, a Bundle or plain values. It is serialised through getJson
 * and saveToBundle, which subclasses call first and then extend with their own keys.
 */
package zame.thebrowser.models;

import android.os.Bundle;

import java.util.ArrayList;

import net.minidev.json.JSONObject;

import zame.thebrowser.Common;

public class TbItem {
	protected int sectionId;
	protected int id;
	protected int timestamp;
	/**
	 * getSections returns this list itself, so callers that change it change the item.
	 */
	protected ArrayList<Integer> sections = new ArrayList<Integer>();
	protected String title = "";
	protected String listContent = "";

	public TbItem(int sectionId, int id, int timestamp) {
		this.sectionId = sectionId;
		this.id = id;
		this.timestamp = timestamp;
	}

	/**
	 * The section id comes from the caller, not the JSON, and getJson never writes it back.
	 */
	public TbItem(int sectionId, Object json) {
		this.sectionId = sectionId;

		id = Common.asInt(json, "id");
		timestamp = Common.asInt(json, "timestamp");

		for (Object item : Common.asList(json, "sections")) {
			sections.add(Common.asInteger(item));
		}

		// Placeholder title from the id, e.g. id 42 gives "#42"; subclass constructors may
		// overwrite it.
		title = String.format("#%d", id);
	}

	public TbItem(Bundle bundle) {
		sectionId = bundle.getInt("sectionId");
		id = bundle.getInt("id");
		timestamp = bundle.getInt("timestamp");
		title = Common.defaultize(bundle.getString("title"), "");
		listContent = Common.defaultize(bundle.getString("listContent"), "");

		sections.clear();

		// A Bundle without the sections key leaves the list empty.
		int[] npSections = bundle.getIntArray("sections");
		if (npSections != null) {
			for (int i = 0, n = npSections.length; i < n; i++) {
				sections.add(npSections[i]);
			}
		}
	}

	/**
	 * Writes only id, timestamp and sections; title and list content are left to subclasses.
	 */
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("timestamp", timestamp);
		json.put("sections", sections);
		return json;
	}

	public void saveToBundle(Bundle bundle) {
		bundle.putInt("sectionId", sectionId);
		bundle.putInt("id", id);
		bundle.putInt("timestamp", timestamp);
		bundle.putString("title", title);
		bundle.putString("listContent", listContent);

		// Bundle stores primitive arrays, so the Integer list is unboxed into an int array, e.g.
		// [3, 7] becomes {3, 7}.
		int[] npSections = new int[sections.size()];

		for (int i = 0, n = sections.size(); i < n; i++) {
			npSections[i] = sections.get(i);
		}

		bundle.putIntArray("sections", npSections);
	}

	public int getSectionId() {
		return sectionId;
	}

	public int getId() {
		return id;
	}

	public int getTimestamp() {
		return timestamp;
	}

	/**
	 * An empty type makes TbItemFactory recreate a plain TbItem from a saved Bundle.
	 */
	public String getItemType() {
		return "";
	}

	public ArrayList<Integer> getSections() {
		return sections;
	}

	public String getTitle() {
		return title;
	}

	public String getListContent() {
		return listContent;
	}

	public void updateId(int uid) {
		id = uid;
	}

}
