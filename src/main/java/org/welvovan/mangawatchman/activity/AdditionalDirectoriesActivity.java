/*
 * Edits the list of extra manga storage directories held in ApplicationEx.AdditionalDirs. The list
 * view shows ApplicationEx.AppDir first, followed by each additional directory. The add button
 * opens OpenFileActivity in folder mode, and the chosen folder comes back through
 * onActivityResult. A long press on any row but the first opens a one-item context menu that
 * removes that directory. After each add or remove, the directory preferences are saved through
 * prefStore and the list is rebuilt with refreshMangaDir.
 */
package org.welvovan.mangawatchman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;

import yuku.iconcontextmenu.IconContextMenu;

public class AdditionalDirectoriesActivity extends ActionBarActivity
{
	/**
	 * Request code used to recognise the folder picker's result in onActivityResult.
	 */
	private static final int OPEN_FOLDER_CODE = 8193;
	private static final int MENU_ITEM_REMOVE = 1;
	
	private IconContextMenu contextMenu;
	/**
	 * List position of the last long-pressed row, read later by the context menu's remove action.
	 */
	private int itemPosition = 0;
	
	private ArrayAdapter<String> adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		// set the custom layout
		setContentView(R.layout.additional_dir);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.cap_additional_dirs));

		ListView listDirs = (ListView) findViewById(R.id.additional_dirs_lv_dirs);
		Button buttonAdd = (Button) findViewById(R.id.additional_dirs_btn_add_dir);
		Button buttonClose = (Button) findViewById(R.id.additional_dirs_btn_close);


		adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dir_item, R.id.dir_item_text);
		listDirs.setAdapter(adapter);
		
		refreshMangaDir();
		
		buttonAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Asks the picker for a directory rather than an archive, starting at the main app
				// directory.
				Intent i = new Intent().setClass(getApplicationContext(), OpenFileActivity.class)
						.putExtra("open_dir", true)
						.putExtra("start_dir", ApplicationEx.AppDir)
						.putExtra("open_archive", false);

				startActivityForResult(i, OPEN_FOLDER_CODE);
				
			}

		});
		
		buttonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finish();
			}

		});
		
		listDirs.setOnItemLongClickListener(itemLongClickHandler);
		
		initContextMenu();

	}
	
	private AdapterView.OnItemLongClickListener itemLongClickHandler = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The first entry is the main app directory and cannot be removed
			if(position == 0)
				return false;
			
			// Stored before the menu is shown because the menu callback does not receive the
			// position.
			itemPosition = position;
			
			contextMenu.show();
			
			return true;
		}
	};	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// See which child activity is calling us back.		
		if (resultCode == RESULT_OK && requestCode == OPEN_FOLDER_CODE)
		{
			String dir = data.getStringExtra("store_dir");
			// A directory already in the list is skipped, so picking it twice adds nothing and
			// saves nothing.
			if(ApplicationEx.AdditionalDirs.indexOf(dir) < 0)
			{
				ApplicationEx.AdditionalDirs.add(dir);
				ApplicationEx app = (ApplicationEx) getApplication();
				app.prefStore.saveMangaStoreDirectories();
				refreshMangaDir();
			}
		}
	}
	
	/**
	 * Rebuilds the adapter from scratch so row positions stay in step with the leading main
	 * directory followed by AdditionalDirs.
	 */
	void refreshMangaDir()
	{
		adapter.clear();
		adapter.add(ApplicationEx.AppDir);
		for (String dir : ApplicationEx.AdditionalDirs)
		{
			adapter.add(dir);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
    	switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to an existing MainActivity in the task instead of stacking a new
			// one.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ret = true;
			break;

		}
		return ret;
	}
	
	void initContextMenu(){
		contextMenu = new IconContextMenu(this, R.menu.empty);
		
		contextMenu.getMenu().add(0, MENU_ITEM_REMOVE, 0, getString(R.string.menu_del_dir));
		
		contextMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
			@Override
			public void onIconContextItemSelected(MenuItem item, Object info) {
				switch (item.getItemId()) {
				
					// For example, a long press on row 2 removes index 1 of AdditionalDirs, the
					// second added directory; row 0 never reaches here.
					case MENU_ITEM_REMOVE: {
						// list position is shifted by one because of the main app directory
						ApplicationEx.AdditionalDirs.remove(itemPosition - 1);
						((ApplicationEx) getApplication()).prefStore.saveMangaStoreDirectories();
						refreshMangaDir();
						break;
					}
					
				}
			}
		});
		
		refreshMangaDir();
	}
	
}
