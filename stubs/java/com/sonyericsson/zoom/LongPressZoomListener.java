/*
 * Stand-in for com.sonyericsson.zoom.LongPressZoomListener (Sony Ericsson zoom tutorial), which no registry
 * serves: the touch handler of an ImageZoomView. A drag pans a zoomed page, two fingers pinch-zoom, and with
 * ImageZoomView.PrefAllowOneFingerZoom a long press followed by a vertical drag zooms.
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressZoomListener implements View.OnTouchListener {
	private ImageZoomView.ZoomControl zoomControl;
	private final int touchSlop;
	private final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
	private float x, y, downX, downY, spacing;
	private long downTime;
	private boolean zoomMode, moved;

	public LongPressZoomListener(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setZoomControl(ImageZoomView.ZoomControl control) {
		zoomControl = control;
	}

	private static float spacing(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (zoomControl == null || v.getWidth() == 0) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = x = event.getX();
				downY = y = event.getY();
				downTime = event.getEventTime();
				zoomMode = moved = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				spacing = spacing(event);
				zoomMode = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!moved && Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > touchSlop) {
					moved = true;
					if (ImageZoomView.PrefAllowOneFingerZoom && event.getEventTime() - downTime >= longPressTimeout)
						zoomMode = true;
				}
				if (zoomMode && event.getPointerCount() > 1) {
					float s = spacing(event);
					zoomControl.zoom(s / spacing, 0.5f, 0.5f);
					spacing = s;
				} else if (zoomMode) {
					zoomControl.zoom((float) Math.pow(20, (y - event.getY()) / v.getHeight()), downX / v.getWidth(), downY / v.getHeight());
				} else if (moved && zoomControl.getZoomState().getZoom() > 1f) {
					zoomControl.pan((event.getX() - x) / v.getWidth(), (event.getY() - y) / v.getHeight());
				}
				x = event.getX();
				y = event.getY();
				break;
		}
		// a zoomed page keeps its drags from the pager or list that holds it
		if (v.getParent() != null)
			v.getParent().requestDisallowInterceptTouchEvent(zoomMode || zoomControl.getZoomState().getZoom() > 1f);
		return true;
	}
}
