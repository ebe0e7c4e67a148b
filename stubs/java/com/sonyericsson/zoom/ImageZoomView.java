/*
 * Stand-in for com.sonyericsson.zoom.ImageZoomView (the Sony Ericsson zoom tutorial view, in the app's
 * modified form), which no registry serves. Only the members the readers and ApplicationEx use: it draws its
 * bitmap at the zoom and pan its ZoomControl holds, fitted to the view by the fit-page mode
 * (0 whole page, 1 width, 2 height, 3 width with the height following, for the vertical strip).
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View {
	public static boolean PrefAllowOneFingerZoom = true;

	public interface OnGetBigPageOffset {
		int getBigPageOffset();
	}

	public static class AspectQuotient {
		private float value = 1f;
		public void set(Float v) { if (v != null) value = v; }
		public float get() { return value; }
	}

	public static class ZoomState {
		private float zoom = 1f, panX = 0.5f, panY = 0.5f;
		public float getZoom() { return zoom; }
		public void setZoom(float z) { zoom = z; }
		public float getPanX() { return panX; }
		public void setPanX(float p) { panX = p; }
		public float getPanY() { return panY; }
		public void setPanY(float p) { panY = p; }
	}

	/** Holds the zoom state of one view and keeps it inside the page. */
	public class ZoomControl implements Observer {
		public static final float MIN_ZOOM = 1f, MAX_ZOOM = 8f;
		private final ZoomState state = new ZoomState();
		private final AspectQuotient aspectQuotient = new AspectQuotient();
		public int fitPage = 0;
		/** A fit mode waiting to be applied once the view has a page and a size; -1 for none. */
		public int postFitPage = -1;

		public ZoomState getZoomState() { return state; }
		public AspectQuotient getAspectQuotient() { return aspectQuotient; }

		public void setFitPage(int mode) {
			fitPage = mode;
			postFitPage = mode;
			applyPostFit();
		}

		void applyPostFit() {
			if (postFitPage < 0 || bitmap == null || getWidth() == 0 || getHeight() == 0) return;
			postFitPage = -1;
			state.setZoom(1f);
			state.setPanX(0.5f);
			state.setPanY(0.5f);
			update(null, null);
		}

		public void setPageToTop(boolean top) {
			if (bitmap == null) return;
			float half = getHeight() / 2f / (bitmap.getHeight() * getScale());
			state.setPanY(top ? half : 1 - half);
			update(null, null);
		}

		public void zoom(float f, float x, float y) {
			float old = state.getZoom();
			float z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, old * f));
			state.setZoom(z);
			if (bitmap != null && getWidth() > 0) {
				// the page point under (x, y) stays under it
				float s0 = getBaseScale() * old, s1 = getBaseScale() * z;
				state.setPanX(state.getPanX() + (x - 0.5f) * getWidth() * (1 / s0 - 1 / s1) / bitmap.getWidth());
				state.setPanY(state.getPanY() + (y - 0.5f) * getHeight() * (1 / s0 - 1 / s1) / bitmap.getHeight());
			}
			update(null, null);
		}

		public void zoomOnlyForX(float scale, float centerX) {
			zoom(scale, centerX, 0.5f);
		}

		/** dx, dy: the move as a part of the view's size. */
		public void pan(float dx, float dy) {
			if (bitmap == null) return;
			float s = getScale();
			state.setPanX(state.getPanX() - dx * getWidth() / (bitmap.getWidth() * s));
			state.setPanY(state.getPanY() - dy * getHeight() / (bitmap.getHeight() * s));
			update(null, null);
		}

		@Override
		public void update(Observable observable, Object data) {
			if (bitmap != null && getWidth() > 0) {
				aspectQuotient.set(((float) bitmap.getWidth() / bitmap.getHeight()) / ((float) getWidth() / getHeight()));
				state.setPanX(limitPan(state.getPanX(), getWidth(), bitmap.getWidth()));
				state.setPanY(limitPan(state.getPanY(), getHeight(), bitmap.getHeight()));
			}
			invalidate();
		}

		private float limitPan(float pan, int viewSize, int pageSize) {
			float half = viewSize / 2f / (pageSize * getScale());
			return half >= 0.5f ? 0.5f : Math.max(half, Math.min(1 - half, pan));
		}
	}

	public final ZoomControl zoomControl = new ZoomControl();
	public LongPressZoomListener mZoomListener;
	private Bitmap bitmap;
	private boolean allowBigPage = false;
	private OnGetBigPageOffset bigPageOffset;
	private final Rect src = new Rect();
	private final RectF dst = new RectF();

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setImage(Bitmap bmp) {
		bitmap = bmp;
		if (bmp != null) zoomControl.postFitPage = zoomControl.fitPage;
		zoomControl.applyPostFit();
		invalidate();
	}

	public void setAllowBigPageCompatibility(boolean allow, OnGetBigPageOffset offset) {
		allowBigPage = allow;
		bigPageOffset = offset;
	}

	float getBaseScale() {
		if (bitmap == null || getWidth() == 0) return 1f;
		float sw = (float) getWidth() / bitmap.getWidth(), sh = (float) getHeight() / bitmap.getHeight();
		switch (zoomControl.fitPage) {
			case 1: case 3: return sw;
			case 2: return sh;
			default: return Math.min(sw, sh);
		}
	}

	float getScale() {
		return getBaseScale() * zoomControl.getZoomState().getZoom();
	}

	public float getZoomY() {
		return getScale();
	}

	/** The height of the page at the current zoom. */
	public int getInternalHeight() {
		return bitmap == null ? getHeight() : (int) (bitmap.getHeight() * getScale());
	}

	public static int getInternalHeight(Float zoom, int viewWidth, int pageWidth, int pageHeight) {
		return (int) (pageHeight * ((float) viewWidth / pageWidth) * zoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		zoomControl.applyPostFit();
		zoomControl.update(null, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null || bitmap.isRecycled()) return;
		float s = getScale();
		ZoomState st = zoomControl.getZoomState();
		float left = getWidth() / 2f - st.getPanX() * bitmap.getWidth() * s;
		float top = getHeight() / 2f - st.getPanY() * bitmap.getHeight() * s;
		src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		dst.set(left, top, left + bitmap.getWidth() * s, top + bitmap.getHeight() * s);
		if (allowBigPage && bigPageOffset != null && getParent() instanceof View) {
			// a row taller than its list draws only the part the list shows
			int offset = bigPageOffset.getBigPageOffset();
			canvas.clipRect(0, Math.max(0, -offset), getWidth(), ((View) getParent()).getHeight() - offset);
		}
		canvas.drawBitmap(bitmap, src, dst, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mZoomListener != null ? mZoomListener.onTouch(this, event) : super.onTouchEvent(event);
	}
}
