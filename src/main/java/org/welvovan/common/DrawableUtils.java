package org.welvovan.common;

/**
 * Colours shared by list rows.
 */
public class DrawableUtils {

	private static final int[] LIST_COLORS = { 0xFFFFFFFF, 0xFFE8EEF4 };

	/** Alternating row background: even rows white, odd rows light blue-grey. */
	public static int getListColor(int position) {
		return LIST_COLORS[Math.abs(position) % LIST_COLORS.length];
	}
}
