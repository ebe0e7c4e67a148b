package org.welvovan.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.GridView;

/**
 * The library's classic look: the covers stand on wooden shelves, one plank under each row.
 */
public class MangaShelves extends GridView {

	private static final int WALL_COLOR = 0xFFE6D2B5;
	private static final int SHELF_COLOR = 0xFF7A4A22;
	private final Paint shelfPaint = new Paint();

	public MangaShelves(Context context) {
		super(context);
		setBackgroundColor(WALL_COLOR);
		shelfPaint.setColor(SHELF_COLOR);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int plank = Math.max(4, (int) (8 * getResources().getDisplayMetrics().density));
		int rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() + getVerticalSpacing() : 0;
		if (rowHeight > 0) {
			// planks under the visible rows, and under the empty rows below them
			for (int y = getChildAt(0).getBottom(); y < getHeight() + rowHeight; y += rowHeight)
				canvas.drawRect(0, y, getWidth(), y + plank, shelfPaint);
		}
		super.dispatchDraw(canvas);
	}
}
