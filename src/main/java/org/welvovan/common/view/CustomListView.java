package org.welvovan.common.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.WeakHashMap;

/**
 * The vertical reader's list. It tells which row is the current one (the last row whose top is
 * above the item offset, or the last row once the list can scroll no further), which row left the screen, and hands a pinch or a sideways drag to
 * the row under the fingers. Rows can be removed while the current row stays where it is.
 */
public class CustomListView extends ListView {

	public interface OnItemChangeListener {
		void onItemChanged(int position);
		void onItemNonVisible(int position, View view);
	}

	public interface OnChildEventListener {
		/** scale is the change since the last event; center is in the child's coordinates. */
		void onZoomEvent(View child, MotionEvent event, float scale, PointF center);
		void onZoomingEnd(View child, MotionEvent event);
		/** dX and dY are the move as a part of the child's width and height, against the finger. */
		void onDragEvent(View child, MotionEvent event, float dX, float dY);
	}

	private OnItemChangeListener itemChangeListener;
	private OnChildEventListener childEventListener;
	private OnScrollListener userScrollListener;
	private int itemOffset = 0;
	private int currentItem = -1;
	private final WeakHashMap<View, Integer> viewPositions = new WeakHashMap<View, Integer>();
	private ScaleGestureDetector scaleDetector;
	private View zoomChild;
	private float lastX, lastY;
	private int removeCurrent, removeTop, removedBefore;

	public CustomListView(Context context) {
		super(context);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (userScrollListener != null)
					userScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				for (int i = 0; i < getChildCount(); i++)
					viewPositions.put(getChildAt(i), firstVisibleItem + i);
				checkCurrentItem();
				if (userScrollListener != null)
					userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				Integer position = viewPositions.remove(view);
				if (position != null && itemChangeListener != null && position < getCount())
					itemChangeListener.onItemNonVisible(position, view);
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				zoomChild = getChildAtY(detector.getFocusY());
				return zoomChild != null && childEventListener != null;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				childEventListener.onZoomEvent(zoomChild, null, detector.getScaleFactor(),
						new PointF(detector.getFocusX() - zoomChild.getLeft(), detector.getFocusY() - zoomChild.getTop()));
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				childEventListener.onZoomingEnd(zoomChild, null);
				zoomChild = null;
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		userScrollListener = l;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		itemChangeListener = listener;
	}

	public void setOnChildEventListener(OnChildEventListener listener) {
		childEventListener = listener;
	}

	public void setItemOffset(int offset) {
		itemOffset = offset;
	}

	private View getChildAtY(float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (y >= child.getTop() && y < child.getBottom())
				return child;
		}
		return null;
	}

	public int getCurrentItem() {
		// at the end of the list a last row too short to reach the offset is current too
		if (getChildCount() > 0 && !canScrollVertically(1))
			return getLastVisiblePosition();
		int result = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getTop() <= itemOffset)
				result = getFirstVisiblePosition() + i;
		}
		return result;
	}

	private void checkCurrentItem() {
		if (getCount() == 0)
			return;
		int item = getCurrentItem();
		if (item != currentItem) {
			currentItem = item;
			if (itemChangeListener != null)
				itemChangeListener.onItemChanged(item);
		}
	}

	public void setCurrentItem(int position) {
		setCurrentItem(position, 0);
	}

	/** Shows the row at position with its top offset pixels below the list's top. */
	public void setCurrentItem(int position, int offset) {
		setSelectionFromTop(position, offset);
	}

	/** The row view of position, or null when it is not on screen. */
	public View getViewByIndex(int position) {
		return getChildAt(position - getFirstVisiblePosition());
	}

	/** Lays the rows out again and redraws them, each child too when asked. */
	public void redrawLayout(boolean layout, boolean children) {
		if (layout)
			requestLayout();
		if (children) {
			for (int i = 0; i < getChildCount(); i++)
				getChildAt(i).invalidate();
		}
		invalidate();
	}

	/** Starts removing rows: the current row and its place are remembered. */
	public void safeRemoveStart() {
		removeCurrent = getCurrentItem();
		View v = getViewByIndex(removeCurrent);
		removeTop = v == null ? 0 : v.getTop();
		removedBefore = 0;
	}

	/** Notes that the row at position is being removed from the adapter's list. */
	public void safeRemoveItem(int position) {
		if (position < removeCurrent)
			removedBefore++;
	}

	/** Shows the rows that are left, the remembered row where it was. */
	public void safeRemoveEnd() {
		viewPositions.clear();
		if (getAdapter() instanceof android.widget.BaseAdapter)
			((android.widget.BaseAdapter) getAdapter()).notifyDataSetChanged();
		int position = Math.max(0, Math.min(removeCurrent - removedBefore, getCount() - 1));
		setSelectionFromTop(position, removeTop);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (childEventListener != null) {
			scaleDetector.onTouchEvent(ev);
			if (scaleDetector.isInProgress() || ev.getPointerCount() > 1)
				return true;
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				lastX = ev.getX();
				lastY = ev.getY();
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				View child = getChildAtY(ev.getY());
				float dx = ev.getX() - lastX;
				if (child != null && Math.abs(dx) > Math.abs(ev.getY() - lastY))
					childEventListener.onDragEvent(child, ev, -dx / child.getWidth(), 0);
				lastX = ev.getX();
				lastY = ev.getY();
			}
		}
		return super.onTouchEvent(ev);
	}
}
