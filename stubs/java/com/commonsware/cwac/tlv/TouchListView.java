// Stand-in for CommonsWare's TouchListView (com.commonsware.cwac.tlv), which no registry serves: a ListView
// whose rows are dragged by their grabber view to a new place (DropListener) or, in a remove mode, slid
// sideways by more than half the list's width to be removed (RemoveListener). Only the members the app calls;
// its attributes (grabber, remove_mode) are declared in the app's res/values/attrs_main.xml.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.welvovan.mangawatchman.full.R;

public class TouchListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private static final int REMOVE_NONE = -1;
	private final int grabberId;
	private final int removeMode;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private int dragFrom = INVALID_POSITION;
	private float startX;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
		removeMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
		a.recycle();
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			View row = (pos == INVALID_POSITION) ? null : getChildAt(pos - getFirstVisiblePosition());
			View grabber = (row == null) ? null : row.findViewById(grabberId);
			if (grabber != null && grabber.getVisibility() == View.VISIBLE) {
				Rect r = new Rect();
				grabber.getHitRect(r);
				r.offset(row.getLeft(), row.getTop());
				if (r.contains(x, y)) {
					dragFrom = pos;
					startX = ev.getX();
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
				int from = dragFrom;
				dragFrom = INVALID_POSITION;
				if (removeMode != REMOVE_NONE && removeListener != null && Math.abs(ev.getX() - startX) > getWidth() / 2) {
					removeListener.remove(from);
				} else if (dropListener != null) {
					int to = pointToPosition((int) ev.getX(), (int) ev.getY());
					if (to == INVALID_POSITION)
						to = (ev.getY() < 0) ? 0 : getCount() - 1;
					dropListener.drop(from, to);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				dragFrom = INVALID_POSITION;
				break;
		}
		return true;
	}
}
