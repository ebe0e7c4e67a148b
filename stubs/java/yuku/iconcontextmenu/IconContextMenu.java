// Stand-in for yuku's IconContextMenu (yuku.iconcontextmenu), which no registry serves: a context menu
// built from a menu resource and shown as a dialog list of the menu's visible items with their icons.
// Only the members the app calls.
package yuku.iconcontextmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu {
	public interface IconContextItemSelectedListener {
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	private final Context context;
	private final Menu menu;
	private Object info;
	private IconContextItemSelectedListener listener;

	public IconContextMenu(Context context, int menuId) {
		this.context = context;
		this.menu = new MenuBuilder(context);
		new MenuInflater(context).inflate(menuId, menu);
	}

	public Menu getMenu() {
		return menu;
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setInfo(Object info) {
		this.info = info;
	}

	public Object getInfo() {
		return info;
	}

	public void show() {
		final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible())
				items.add(menu.getItem(i));
		}
		ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = (TextView) super.getView(position, convertView, parent);
				MenuItem item = getItem(position);
				text.setText(item.getTitle());
				text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				text.setCompoundDrawablePadding(8);
				return text;
			}
		};
		new AlertDialog.Builder(context).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onIconContextItemSelected(items.get(which), info);
			}
		}).show();
	}
}
