/*
 * Root frame layout that guesses soft-keyboard visibility from height changes and removes focus
 * from the overlay header's URL field once the keyboard is gone.
 */
package zame.thebrowser.details;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import zame.thebrowser.activities.DetailsActivity;

public class DetailsLayout extends FrameLayout {
	private DetailsActivity activity;
	private boolean isImeActive;

	public DetailsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (DetailsActivity) context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int actualHeight = getHeight();

		// A proposed height below the current one (say 600 against 1000) is taken as the keyboard
		// opening. The next measure that does not shrink clears the flag and calls unFocus once.
		if (actualHeight > proposedHeight) {
			isImeActive = true;
		} else if (isImeActive) {
			isImeActive = false;
			activity.headerOver.unFocus();
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
