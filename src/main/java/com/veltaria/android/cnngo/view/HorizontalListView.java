/*
 * Shows every adapter item as a child laid side by side and scrolls them horizontally. setAdapter
 * and the data observer set dataChanged; the next onMeasure then drops all children and creates
 * one per item, in adapter order, and onLayout places them left to right and records contentWidth.
 * Drags call scrollBy, flings run the Scroller that computeScroll follows frame by frame, and taps
 * are hit-tested in content coordinates. Every scroll passes through scrollTo, which keeps the
 * offset between 0 and getMaxScroll.
 */
package com.veltaria.android.cnngo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A strip of the adapter's views side by side (a gallery's thumbnails), scrolled and flung
 * sideways. A tap on a view reports it to both the item click and the item selected listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private int selectedPosition = INVALID_POSITION;
	private int contentWidth;
	private boolean dataChanged;
	private Scroller scroller;
	private GestureDetector gestureDetector;

	/**
	 * Both a change and an invalidation only mark the data as stale and request a new layout; the
	 * children are rebuilt lazily in onMeasure.
	 */
	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling, so a finger put down holds the strip; returning true lets
				// the detector see the rest of the gesture.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					// Sideways: keep the page around from scrolling or turning meanwhile.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous x minus the current one, so a finger moving left gives
				// a positive value and shows later items.
				scrollBy((int) distanceX, 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a leftward finger (negative velocity) must raise
				// scrollX; the fling is bounded to 0..getMaxScroll.
				scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScroll(), 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adds the scroll offset to turn the touch into content coordinates: a tap at x 50
				// with scrollX 200 gives 250, which hits a child spanning 200 to 300.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The child index equals the adapter position, because onMeasure adds
						// exactly one child per item in order.
						long id = adapter.getItemId(i);
						selectedPosition = i;
						performItemClick(child, i, id);
						if (getOnItemSelectedListener() != null) {
							getOnItemSelectedListener().onItemSelected(HorizontalListView.this, child, i, id);
						}
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		// Back to the start for the new data.
		scrollTo(0, 0);
		dataSetObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return selectedPosition >= 0 && selectedPosition < getChildCount() ? getChildAt(selectedPosition) : null;
	}

	/**
	 * Marks the item as the selected one, without telling the listeners.
	 */
	@Override
	public void setSelection(int position) {
		selectedPosition = position;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			dataChanged = false;
			// No views are reused: every child is created anew with a null convert view.
			removeAllViewsInLayout();
			int count = adapter == null ? 0 : adapter.getCount();
			for (int i = 0; i < count; i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					// Children without layout params get their own width and the strip's height.
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Children may be at most the strip's height, even when that height is exact; only an
		// unspecified height leaves them unbounded.
		int childHeight = MeasureSpec.makeMeasureSpec(height, heightMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidth = child.getLayoutParams().width;
			// A fixed pixel width is imposed exactly; WRAP_CONTENT and MATCH_PARENT (both
			// negative) leave the child free to choose its width.
			child.measure(childWidth >= 0 ? MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeight);
			tallest = Math.max(tallest, child.getMeasuredHeight());
		}
		// Unless the height is exact, the strip is as tall as its tallest child; the width is
		// always the given size.
		if (heightMode != MeasureSpec.EXACTLY) {
			height = tallest;
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Sum of the child widths: five children of 120 px give 600, and on a 480 px wide strip
		// getMaxScroll is 120.
		contentWidth = x;
		// Clamps the current offset against the new width, e.g. when items were removed.
		scrollTo(getScrollX(), 0);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(Math.max(0, Math.min(x, getMaxScroll())), 0);
	}

	@Override
	public void computeScroll() {
		// While the fling runs, each frame moves to the Scroller's position and requests another
		// frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private int getMaxScroll() {
		// Never negative: content narrower than the view gives 0, so it cannot scroll.
		return Math.max(0, contentWidth - getWidth());
	}
}
