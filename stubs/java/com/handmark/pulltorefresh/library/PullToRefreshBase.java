// Stand-in for the PullToRefreshBase of the pull-to-refresh library (com.handmark.pulltorefresh), whose
// served releases have another listener: a header with a progress bar over the refreshable view; pulling
// the view down from its top tells the listener to refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	protected static final int PULL_DISTANCE = 60;

	protected T refreshableView;
	protected ProgressBar headerProgress;
	protected OnRefreshListener onRefreshListener;
	protected boolean isRefreshing;
	protected float pullStartY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerProgress = new ProgressBar(context);
		headerProgress.setVisibility(GONE);
		addView(headerProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return isRefreshing;
	}

	public void setRefreshing() {
		setRefreshing(true);
	}

	/**
	 * This stub ignores doScroll; in the library, true also scrolls the header into view while
	 * refreshing.
	 */
	public void setRefreshing(boolean doScroll) {
		isRefreshing = true;
		headerProgress.setVisibility(VISIBLE);
	}

	public void onRefreshComplete() {
		isRefreshing = false;
		headerProgress.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			pullStartY = isReadyForPull() && !isRefreshing ? ev.getY() : -1;
		}
		return pullStartY >= 0 && ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - pullStartY > PULL_DISTANCE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pullStartY >= 0 && ev.getAction() == MotionEvent.ACTION_UP) {
			boolean pulled = ev.getY() - pullStartY > PULL_DISTANCE;
			pullStartY = -1;
			if (pulled) {
				setRefreshing();
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
		}
		return true;
	}
}
