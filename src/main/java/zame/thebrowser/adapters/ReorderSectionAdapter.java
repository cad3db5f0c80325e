/*
 * Lists sections in their stored order and writes a new order back to the database when a row is
 * moved. Positions of every listed section are renumbered from 1 in one transaction, then the
 * cursor is requeried so the list shows the saved order.
 */
package zame.thebrowser.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.db.DbHelper;

public class ReorderSectionAdapter extends CursorAdapter {

	private LayoutInflater li;

	public ReorderSectionAdapter(Activity activity) {
		super(activity, null);

		li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		changeCursor(query());
	}

	protected Cursor query() {
		// Sections with an _id of 0 or below are left out of the list and so keep their position.
		return TbApplication.self.db.rawQuery("SELECT _id,name FROM sections WHERE _id>0 ORDER BY position", null);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return li.inflate(R.layout.list_reorder, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView)view).setText(cursor.getString(1).toUpperCase());
	}

	/**
	 * Moves the section at position from to position to, and keeps the new order in the database
	 */
	public void moveItem(int from, int to) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0, n = getCount(); i < n; i++) {
			ids.add(getItemId(i));
		}
		// Removing and then inserting shifts the rows in between: ids A,B,C,D moved from 0 to 2
		// give B,C,A,D.
		ids.add(to, ids.remove(from));

		TbApplication.self.db.beginTransaction();
		for (int i = 0, n = ids.size(); i < n; i++) {
			DbHelper.exec(TbApplication.self.db, "UPDATE sections SET position=? WHERE _id=?", new String[] { String.valueOf(i + 1), String.valueOf(ids.get(i)) });
		}
		TbApplication.self.db.setTransactionSuccessful();
		TbApplication.self.db.endTransaction();

		changeCursor(query());
	}
}
