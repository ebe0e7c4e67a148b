package org.welvovan.common.view;

/**
 * The menu item MangaActionBar hands to Activity.onOptionsItemSelected for its home button; only its id is
 * read.
 */
public class ActionMenuItem extends android.support.v7.view.menu.ActionMenuItem {
	public ActionMenuItem(int itemId) {
		super(null, 0, itemId, 0, 0, null);
	}
}
