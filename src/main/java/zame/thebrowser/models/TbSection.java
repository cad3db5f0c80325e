/*
 * Models a section parsed from JSON as an id and a name. The constants name fixed section ids, all
 * zero or negative.
 */
package zame.thebrowser.models;

import zame.thebrowser.Common;

public class TbSection {
	public final static int FIXED_SEPARATOR = 0;
	public final static int FIXED_INTERVIEWS = -1;
	public final static int FIXED_BOTM = -2;
	public final static int FIXED_SPECIAL = -100;
	public final static int FIXED_QUOTATION = -101;
	public final static int FIXED_VIDEO = -102;
	public final static int FIXED_SAVED = -103;

	protected int id;
	protected String name;

	public TbSection(Object json) {
		id = Common.asInt(json, "id");
		name = Common.asString(json, "name");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
