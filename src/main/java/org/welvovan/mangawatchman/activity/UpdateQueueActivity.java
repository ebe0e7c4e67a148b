/*
 * Lists the pending update tasks from the static UpdaterAsyncTask.UpdateTasks by copying them into
 * a local list that backs an ArrayAdapter. The copy is rebuilt in onCreate, on every resume, and
 * whenever a MANGA_DATA_CHANGE broadcast arrives while the activity is resumed. The receiver is
 * registered in onResume and unregistered in onPause, so those two calls must stay paired. Rows
 * are recycled through a ViewHolder stored in each view's tag.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.UpdateTaskItem;
import org.welvovan.mangawatchman.service.UpdaterAsyncTask;

public class UpdateQueueActivity extends Activity {
	
	public static final String TAG = "UpdateQueueActivity";	
	/**
	 * This is the list the adapter was built on, so it is cleared and refilled in place. Assigning
	 * a new list object would leave the adapter showing the old one.
	 */
	private ArrayList<UpdateTaskItem> updateList;
	private UpdateQueueAdapter adapter;	
	private UpdateDataChangeReciever dataChangeReciever = null;
	
	public UpdateQueueActivity() {
		super();
		updateList = new ArrayList<UpdateTaskItem>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.update_queue);
		adapter = new UpdateQueueAdapter(this, R.layout.update_queue_row, updateList);
		ListView list = (ListView) findViewById(R.id.list_update_tasks);
		list.setAdapter(adapter);
		
		refreshUpdateList();
	}
	
	private void refreshUpdateList() {
		updateList.clear();
		// Copies references from the shared static collection, so each row shows the task object's
		// current title and text when it is bound.
		for (UpdateTaskItem item : UpdaterAsyncTask.UpdateTasks) {
			updateList.add(item);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();		
		// A new receiver is created on each resume, and onPause unregisters it, because
		// unregistering a receiver that is not registered throws.
		dataChangeReciever = new UpdateDataChangeReciever();
		registerReceiver(dataChangeReciever, new IntentFilter("MANGA_DATA_CHANGE"));		
		refreshUpdateList();
	}


	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(dataChangeReciever);
		dataChangeReciever = null;
	}
	
	/**
	 * BroadcastReciever, for process changing of data library
	 */
	public class UpdateDataChangeReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugUtils.Logging(2,TAG,
					"reciver_refresh_manga_list");
			// reread and refresh shown data library
			UpdateQueueActivity.this.refreshUpdateList();
		}		
	}
	

	class UpdateQueueAdapter extends ArrayAdapter<UpdateTaskItem> {
		private LayoutInflater mInflater;
		private int ViewResourceId = 0;
		
		
		public UpdateQueueAdapter(Context context, int resource, ArrayList<UpdateTaskItem> objects) {
			super(context, resource, objects);
			ViewResourceId = resource;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UpdateTaskItem updateTask = getItem(position);
			ViewHolder holder;
			
			// A null convertView means there is no recycled row. In that case the row layout is
			// inflated and its two TextViews are cached in a ViewHolder tag, so recycled rows skip
			// findViewById.
			if(convertView == null) {
				convertView = mInflater.inflate(ViewResourceId, null);
				holder = new ViewHolder();
				holder.textTitle = (TextView)convertView.findViewById(R.id.text_update_task_title);
				holder.textUpdate = (TextView)convertView.findViewById(R.id.text_update_task_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}			
			
			// Binds on every call, whether the row is new or recycled, so a reused view never
			// keeps the previous task's text.
			holder.textTitle.setText(updateTask.title);
			holder.textUpdate.setText(updateTask.text);
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView textTitle;
			TextView textUpdate;
		}		
	}
	
}
