/*
 * Holds a bookmark record: its own id, the related item id, a hash string, and deleted and sync
 * flags, all fixed at construction and read through getters.
 */
package zame.thebrowser.models;

public class TbBookmark {
	protected int id;
	protected int itemId;
	protected String hash;
	protected boolean deleted;
	protected boolean sync;

	public TbBookmark(int id, int itemId, String hash, boolean deleted, boolean sync) {
		this.id = id;
		this.itemId = itemId;
		this.hash = hash;
		this.deleted = deleted;
		this.sync = sync;
	}

	public int getId() {
		return id;
	}

	public int getItemId() {
		return itemId;
	}

	public String getHash() {
		return hash;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public boolean getSync() {
		return sync;
	}

}
