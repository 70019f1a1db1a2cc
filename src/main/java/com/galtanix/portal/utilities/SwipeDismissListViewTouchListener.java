package com.galtanix.portal.utilities;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

// Swiping a row sideways past a third of the list's width dismisses it
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	ListView listView;
	OnDismissCallback callback;
	boolean paused;
	float downX;
	int downPosition = ListView.INVALID_POSITION;
	View downView;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		this.listView = listView;
		this.callback = callback;
	}

	// No swiping while the list scrolls
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				paused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downPosition = paused ? ListView.INVALID_POSITION : listView.pointToPosition((int) event.getX(), (int) event.getY());
			downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
			downX = event.getX();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downView != null) {
				downView.setTranslationX(event.getX() - downX);
				// a swipe, not a tap: the list lets go of its press, so the release does not click the row
				if (Math.abs(event.getX() - downX) > ViewConfiguration.get(listView.getContext()).getScaledTouchSlop()) {
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (downView == null)
				return false;
			downView.setTranslationX(0);
			downView = null;
			if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > listView.getWidth() / 3) {
				callback.onDismiss(listView, new int[] { downPosition });
				return true;
			}
			return false;
		}
		return false;
	}
}
