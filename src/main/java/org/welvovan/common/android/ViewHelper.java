/*
 * Hides one view and shows another, both found by id; an id with no view is skipped, and a hidden
 * view takes no layout space.
 */
package org.welvovan.common.android;

import android.app.Activity;
import android.view.View;

/**
 * Swaps a screen's content for its loading view while something loads, and back.
 */
public class ViewHelper {

	public static void beginSetEmptyView(Activity activity, int containerId, int loadingId) {
		// The container hides before the loading view appears, and the end call reverses both
		// steps.
		setVisible(activity, containerId, false);
		setVisible(activity, loadingId, true);
	}

	public static void endSetEmptyView(Activity activity, int containerId, int loadingId) {
		setVisible(activity, loadingId, false);
		setVisible(activity, containerId, true);
	}

	private static void setVisible(Activity activity, int id, boolean visible) {
		View v = activity.findViewById(id);
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
