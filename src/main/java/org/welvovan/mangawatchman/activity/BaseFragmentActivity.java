package org.welvovan.mangawatchman.activity;

import android.app.Dialog;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;

/**
 * Base of screens whose fragments open custom context dialogs: each dialog is built by its
 * creator under a dialog id of this activity, so its menu can dismiss it by that id.
 */
public class BaseFragmentActivity extends ActionBarActivity {
	public interface IContextMenuCreate {
		Dialog onCreateContextDialog(int id);
	}

	private final SparseArray<IContextMenuCreate> contextMenuCreators = new SparseArray<IContextMenuCreate>();

	public int getContextDialogId(int menuId) {
		return menuId;
	}

	/**
	 * Builds the dialog anew on every call, since its items change with what was long-pressed.
	 */
	@SuppressWarnings("deprecation")
	public void createCustomContexMenu(int menuId, IContextMenuCreate creator) {
		int id = getContextDialogId(menuId);
		contextMenuCreators.put(id, creator);
		removeDialog(id);
		showDialog(id);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		IContextMenuCreate creator = contextMenuCreators.get(id);
		return (creator != null) ? creator.onCreateContextDialog(id) : super.onCreateDialog(id);
	}
}
