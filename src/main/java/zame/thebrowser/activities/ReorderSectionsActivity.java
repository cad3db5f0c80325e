/*
 * Shows sections in a list and lets the user reorder them by drag and drop, passing each drop's
 * positions to the adapter.
 */
package zame.thebrowser.activities;

import android.app.ListActivity;
import android.os.Bundle;

import zame.thebrowser.R;
import zame.thebrowser.adapters.ReorderSectionAdapter;
import zame.thebrowser.ui.DragNDropListView;

public class ReorderSectionsActivity extends ListActivity {
  protected ReorderSectionAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout's list must be a DragNDropListView, because the list view is cast to that type
    // below.
    setContentView(R.layout.reorder);
    adapter = new ReorderSectionAdapter(this);
    setListAdapter(adapter);
    ((DragNDropListView)getListView()).setDropListener(new DragNDropListView.DropListener() {
      @Override
      public void drop(int from, int to) {
        adapter.moveItem(from, to);
      }
    });
  }
}
