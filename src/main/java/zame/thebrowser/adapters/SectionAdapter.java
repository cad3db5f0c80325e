/*
 * Shows the app's sections in a list, backed by a database cursor that the constructor opens once.
 * bindView picks one of three text views for each row by the sign of its id. Tapping a header or
 * section row calls the activity's flipToItemsView with that row's id and upper-cased name.
 * Separator rows get no click listener and are reported as disabled through isEnabled.
 */
package zame.thebrowser.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.activities.MainActivity;
import zame.thebrowser.models.TbSection;

/**
 * Each row inflates one layout that holds all three views, and only one of them is made visible
 * per binding.
 */
public class SectionAdapter extends CursorAdapter {

	private LayoutInflater li;
	private MainActivity activity;

	public SectionAdapter(MainActivity activity) {
		super(activity, null);
		
		this.activity = activity;
		
		li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The query runs synchronously on the constructing thread and keeps only rows whose id is
		// above TbSection.FIXED_SPECIAL, ordered by position. CursorAdapter needs the column named
		// _id, and bindView and isEnabled read _id at index 0 and name at index 1.
		changeCursor(TbApplication.self.db.rawQuery(
				"SELECT _id,name FROM sections WHERE _id>? ORDER BY position",
				new String[] { String.valueOf(TbSection.FIXED_SPECIAL) }
		));
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The holder is stored as the tag, so a recycled row reuses its three views without
		// calling findViewById again.
		ViewGroup viewGroup = (ViewGroup)li.inflate(R.layout.list_section, null);
		SectionViewHolder holder = new SectionViewHolder(viewGroup);
		viewGroup.setTag(holder);

		return viewGroup;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		SectionViewHolder holder = (SectionViewHolder)view.getTag();

		final int sectionId = cursor.getInt(0);
		// The upper-cased name is both displayed and passed to flipToItemsView, so the items view
		// receives the upper-cased form.
		final String sectionName = cursor.getString(1).toUpperCase();

		// negative ids are headers, zero is a separator, positive ids are real sections
		TextView visibleTextView;
		// Each branch hides the other two views because a recycled row may still show the view
		// from its previous binding.
		if (sectionId < 0) {
			visibleTextView = holder.headerView;
			holder.separatorView.setVisibility(View.GONE);
			holder.sectionView.setVisibility(View.GONE);
		} else if (sectionId == 0) {
			holder.headerView.setVisibility(View.GONE);
			visibleTextView = holder.separatorView;
			holder.sectionView.setVisibility(View.GONE);
		} else {
			holder.headerView.setVisibility(View.GONE);
			holder.separatorView.setVisibility(View.GONE);
			visibleTextView = holder.sectionView;
		}
		
        visibleTextView.setVisibility(View.VISIBLE);
        visibleTextView.setText(sectionName);
        
        // Only id 0 ever shows the separator view, so that view never gets a listener.
        if (sectionId != 0) {
	        // sectionId and sectionName are final locals, so each listener keeps the values of the
	        // row it was bound for.
	        visibleTextView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
	        	activity.flipToItemsView(sectionId, sectionName);
			}});
        }
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		Cursor cursor = getCursor();
		if (cursor != null) {
			// A missing cursor or an out-of-range position falls through to false, so such rows
			// are not clickable.
			if (cursor.moveToPosition(position)) {
				int sectionId = cursor.getInt(0);
				return (sectionId != 0);
			}
		}
		return false;
	}
	
	public static class SectionViewHolder {
		public TextView headerView;
		public TextView separatorView;
		public TextView sectionView;
		
		public SectionViewHolder(ViewGroup viewGroup) {
			headerView = (TextView)viewGroup.findViewById(R.id.header);
			separatorView = (TextView)viewGroup.findViewById(R.id.separator);
			sectionView = (TextView)viewGroup.findViewById(R.id.section);
		}
	}
}
