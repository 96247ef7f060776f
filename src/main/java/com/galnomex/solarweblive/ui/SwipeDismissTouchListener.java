package com.galnomex.solarweblive.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener for a ListView: a horizontal swipe of a row further than a third of the list's
 * width dismisses that row and reports its position to the callbacks. Swipes are ignored while
 * the list scrolls (see getScrollListener).
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		/**
		 * Positions come highest first. This listener always passes exactly one.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	/**
	 * The slop is in pixels for this display. Movement below it does not start a swipe.
	 */
	private final int slop;
	private boolean paused;
	private boolean swiping;
	private float downX, downY;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;

	public SwipeDismissTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/**
	 * Returns a scroll listener for the list that pauses swipe detection while the list scrolls.
	 */
	public AbsListView.OnScrollListener getScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swipes. Flinging or idle clears the pause.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				swiping = false;
				downX = event.getX();
				downY = event.getY();
				// A down during a scroll gets no position, so the whole gesture is ignored until
				// the next down.
				downPosition = paused ? ListView.INVALID_POSITION : listView.pointToPosition((int) downX, (int) downY);
				// getChildAt counts only visible children, hence the offset by the first visible
				// position.
				downView = downPosition == ListView.INVALID_POSITION || !callbacks.canDismiss(downPosition)
						? null : listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
				// Returning false leaves the down to the list, so it can still scroll or click.
				return false;
			case MotionEvent.ACTION_MOVE:
				if (downView == null || paused) {
					return false;
				}
				float dx = event.getX() - downX;
				// A swipe starts only when the horizontal move passes the slop and exceeds the
				// vertical move. Otherwise the list keeps the gesture.
				if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
					swiping = true;
					// the list stops handling this gesture as a scroll or a click
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (swiping) {
					downView.setTranslationX(dx);
					// Once swiping, every move is consumed so the list does not scroll.
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only an UP dismisses; a CANCEL just snaps the row back. For example, on a 1080
				// px list the swipe must pass 360 px.
				boolean dismiss = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.abs(event.getX() - downX) > listView.getWidth() / 3f;
				if (downView != null) {
					// The row returns to place even when dismissed. Removing it is left to the
					// callbacks.
					downView.setTranslationX(0);
				}
				boolean wasSwiping = swiping;
				swiping = false;
				downView = null;
				if (dismiss) {
					callbacks.onDismiss(listView, new int[] { downPosition });
				}
				// Consuming the UP of a swipe keeps the list from treating it as a click.
				return wasSwiping;
			default:
				return false;
		}
	}
}
