/*
 * Builds an AlertDialog of entries, each an icon beside its title; tapping one passes that entry's
 * action id and the current itemTag to the listener. Entries are added or removed before
 * createMenu, which copies the list, so later changes only show in a dialog built afterwards. A
 * pick or a cancel removes the dialog from the activity under dialogId, so the next showing
 * creates it afresh.
 */
package org.welvovan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A context menu shown as a dialog, each entry an icon with its title. itemTag travels with
 * the menu to the click listener.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId, Object itemTag);
	}

	/**
	 * toString supplies the title, which the adapter's stock row layout shows as its text.
	 */
	private static class MenuItem {
		final String title;
		final Drawable icon;
		final int actionId;

		MenuItem(String title, Drawable icon, int actionId) {
			this.title = title;
			this.icon = icon;
			this.actionId = actionId;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	private final Activity parentActivity;
	private final int dialogId;
	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private IconContextMenuOnClickListener clickHandler;
	/**
	 * Read when an entry is tapped, not when the dialog is built, so a caller can set it before
	 * each showing.
	 */
	public Object itemTag;

	public IconContextMenu(Activity parent, int id) {
		parentActivity = parent;
		dialogId = id;
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public void addItem(Resources res, String title, int imageResourceId, int actionId) {
		items.add(new MenuItem(title, res.getDrawable(imageResourceId), actionId));
	}

	/** Removes the entry with this action id, if there is one. */
	public void delItem(int actionId) {
		// Walks backwards so removing an entry doesn't shift the ones still to be checked; every
		// entry with that id goes.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).actionId == actionId)
				items.remove(i);
		}
	}

	public Dialog createMenu(String menuTitle) {
		final ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(parentActivity,
				android.R.layout.simple_list_item_1, new ArrayList<MenuItem>(items)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The stock row is a TextView, and the entry's icon is set to the left of the
				// title with 16 pixels between them.
				TextView view = (TextView) super.getView(position, convertView, parent);
				Drawable icon = getItem(position).icon;
				view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				view.setCompoundDrawablePadding(16);
				return view;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuTitle);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (clickHandler != null)
					clickHandler.onClick(adapter.getItem(which).actionId, itemTag);
				cleanup();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cleanup();
			}
		});
		return builder.create();
	}

	/** The dialog is built anew for the next item, so the activity forgets this one. */
	@SuppressWarnings("deprecation")
	private void cleanup() {
		parentActivity.removeDialog(dialogId);
	}
}
