package zame.thebrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows are dragged to another place after a long press; the drop listener is told where from and where to.
 * Touches that did not start a drag go to the list, so it scrolls
 */
public class DragNDropListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	protected DropListener dropListener;
	protected int dragFromPosition = INVALID_POSITION;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragFromPosition = position;
				return true;
			}
		});
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int position = pointToPosition((int)ev.getX(), (int)ev.getY());

		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (dragFromPosition != INVALID_POSITION) {
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (dragFromPosition != INVALID_POSITION && position != INVALID_POSITION && position != dragFromPosition && dropListener != null) {
					dropListener.drop(dragFromPosition, position);
				}
				dragFromPosition = INVALID_POSITION;
				break;

			case MotionEvent.ACTION_CANCEL:
				dragFromPosition = INVALID_POSITION;
				break;
		}

		return super.onTouchEvent(ev);
	}
}
