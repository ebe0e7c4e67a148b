/*
 * Lists received chapter updates from the database, grouped into sections by date, for the manga
 * set through loadManga or, when none is set, resolving each chapter's manga from the stored list.
 * updateRefresh rebuilds the whole sectioned adapter from a cursor. It runs on a DOWNLOAD_FINISH
 * broadcast, in onResume when the static counters in ParserClass or DBAdapter have moved, after a
 * context-menu choice or confirmed delete, and from loadManga. Checkboxes feed a set of selected
 * chapters held by the adapter, and that set drives a bar action mode for bulk download, delete
 * and read marking. Chapters open by handing the manga and chapter to WatchActivity through its
 * static fields.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.common.AppUtils;
import org.welvovan.common.DebugUtils;
import org.welvovan.common.IconContextMenu;
import org.welvovan.common.ShareUtils;
import org.welvovan.common.view.ActionItem;
import org.welvovan.common.view.MangaActionBar;
import org.welvovan.common.wrap.WrapActionBars;
import org.welvovan.mangawatchman.activity.BaseFragmentActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.ChaptersAdapter;
import org.welvovan.mangawatchman.adapters.DownloadHistoryCategoryAdapter;
import org.welvovan.mangawatchman.adapters.RecieveCategoryAdapter;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.items.helper.ItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemsHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

public class RecieveUpdateFragment extends ListFragment {
	/**
	 * Key for the chapter context dialog: initContextMenu passes it to getContextDialogId, and
	 * each long click passes it to createCustomContexMenu.
	 */
	private static final int CONTEXT_MENU_ID = 785;
	private static final String TAG = "RecieveUpdateActivity";
	private BaseFragmentActivity mActivity;
	private ApplicationEx mApp;
	private View mContentView;
	
	private IconContextMenu iconContextMenu = null;
	private RecieveCategoryAdapter adapterUpdate = null;
	private DBAdapter dbAdapter = null;
	private ListView listUpdate = null;
	/**
	 * Set by loadManga; when null, updateRefresh and readChapter load each chapter's manga from
	 * the database instead.
	 */
	private MangaItem Manga = null; 
	/**
	 * Mangas loaded in onActivityCreated and reloaded by updateRefresh when a chapter's manga is
	 * missing; downloads and deletes look up a chapter's parserId through it.
	 */
	private MangaItems mItems = null;
	/**
	 * Snapshots of static counters taken at construction; onResume compares them with the current
	 * values to decide whether to rebuild the list.
	 */
	private long lastGetMangaComplete = ParserClass.LastGetMangaComplete; 
	private long lastChapterInsert = DBAdapter.LastChapterInsert; 
	private WrapActionBars actionBar = null;
	
	AdapterView.OnItemClickListener UpdateItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Section header positions are ignored, so only chapter rows reach the cast below.
			if (adapterUpdate.getItemViewType(position) == DownloadHistoryCategoryAdapter.TYPE_SECTION_HEADER ) return;

			ChapterItem chItem = (ChapterItem)adapterUpdate.getItem(position);
			// A plain row tap opens only chapters already on the device; other chapters are read
			// through the row buttons or the context menu.
			if (chItem.isDownloaded) {
				readChapter(chItem);
			}
			
		}	
	};

	ActionMode actionMode = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mActivity = (BaseFragmentActivity) getActivity();
		mApp = (ApplicationEx) mActivity.getApplication();
		
		mContentView = inflater.inflate(R.layout.recieve_update_fragm, null);	
		mContentView.setDrawingCacheEnabled(false);
		
		return mContentView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mApp = (ApplicationEx) mActivity.getApplication();
		
		// The bar is looked up in the activity's layout, which holds this fragment's view only now.
		// Manga is given by loadManga (null: updates of every manga), so the parent activity alone
		// decides tab mode.
		Activity parent = mActivity.getParent();
		boolean isTab = parent != null && Manga == null;
		actionBar = new WrapActionBars(isTab ? parent : mActivity, !isTab);
		mItems = new MangaItems();
		MangaItemsHelper.LoadItemsDB(mItems, mApp.DBAdapter, false);
		// Registered here and unregistered in onDestroyView, so each view lifetime pairs one
		// register with one unregister.
		reciever = new TaskReciever();
		mActivity.registerReceiver(reciever, new IntentFilter("DOWNLOAD_FINISH"));
		// getListView needs the fragment's view to exist, which is only true after onCreateView
		// has returned, so the list is set up here.
		initUpdate();
		// chapterLongClick edits iconContextMenu, so the menu must exist before any row can be
		// long-clicked.
		initContextMenu();
	}
	
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroy");
		// Clears the hand-off fields that readChapter sets for WatchActivity.
		if (WatchActivity.Manga != null) WatchActivity.Manga = null;
		if (WatchActivity.Chapter != null) WatchActivity.Chapter = null;
		mActivity.unregisterReceiver(reciever);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If a parse finished since the last check, LastGetMangaComplete differs from the
		// snapshot, so it is copied and the list rebuilt once; when both counters changed, only
		// this branch runs.
		if (lastGetMangaComplete != ParserClass.LastGetMangaComplete) {
			lastGetMangaComplete = ParserClass.LastGetMangaComplete;
			updateRefresh();
		}
		else if (lastChapterInsert != DBAdapter.LastChapterInsert) {
			lastChapterInsert = DBAdapter.LastChapterInsert;
			updateRefresh();
		}
		
	}

	/** Shows the received chapters of this manga, or of every manga when it is null. */
	public void loadManga(MangaItem manga) {
		Manga = manga;
		// Before onActivityCreated there is no list yet; the stored manga is then used by the
		// first updateRefresh in initUpdate.
		if (listUpdate != null)
			updateRefresh();
	}

	private void initUpdate(){
		listUpdate = getListView();
		listUpdate.setOnItemClickListener(UpdateItemClick);
		// dbAdapter must be set before updateRefresh, which queries it.
		dbAdapter = mApp.DBAdapter;
		updateRefresh();
	}
	
	/**
	 * Rebuilds the list whenever a DOWNLOAD_FINISH broadcast arrives, so finished downloads show
	 * their new state.
	 */
	public class TaskReciever extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugUtils.Logging(2, TAG, "reciver_download_finish");
			updateRefresh();
		}	
	}	
	private TaskReciever reciever;
	

	
	/**
	 * Keeps the bar action mode in step with the number of selected chapters: a nonzero count
	 * starts the mode if it is not running, zero stops it, and the title is set either way; for
	 * example, three selected rows give "Selected: 3".
	 */
	void refreshGroupStat() {
		if (adapterUpdate.getCountGroupItems() > 0) {
			if (!actionBar.getIsMode()) actionBar.startMode(new MangaActionBar.IActionModeListener() {	
				
				@Override
				public void onActionClickListener(int item_id) {
				
					// Each selected chapter gets the chosen action and is then written back with
					// insertChapter, so its changed flags are stored whatever the action.
					for(ChapterItem chItem : adapterUpdate.generateGroupItems()){
						switch (item_id) {
						case 4:
							downloadChapter(chItem); break;
							
						case 5:
							// The chapter's files are removed using the parser id of its manga,
							// looked up in mItems.
							chItem.remove(mItems.getMangaById(chItem.mangaId).parserId); break;
							
						case 7:
						case 8:
							chItem.setRead(item_id == 7);
							// the library holds its own copy of the chapter
							mApp.globalData.setChapter(chItem, ChapterItem.KEY_SET_READ);
							break;
						}
						
						mApp.DBAdapter.insertChapter(chItem, chItem.mangaId);
					}
					
					// Emptying the selection after applying it keeps the same chapters from being
					// acted on twice.
					adapterUpdate.clearGroupItems();
					adapterUpdate.notifyDataSetChanged();
				}
				
				@Override
				public void onEndMode() {
					// Leaving the mode from the bar drops the selection as well, so the count
					// starts from zero next time.
					adapterUpdate.clearGroupItems();
					adapterUpdate.notifyDataSetChanged();
				}
				
				@Override
				public void onBeginMode(ArrayList<ActionItem> menu) {
					// SDK 11 and later get the newer icons, older versions the bar variants; the
					// ids 4, 5, 7 and 8 added below are the ones onActionClickListener switches
					// on.
					boolean icons_is_new = AppUtils.getVersionSDK()>=11;
					
					menu.add(new ActionItem(4, icons_is_new ?R.drawable.ic_download : R.drawable.ic_bar_download));
					menu.add(new ActionItem(5, icons_is_new ? R.drawable.ic_delete : R.drawable.ic_bar_delete));
					menu.add(new ActionItem(7, icons_is_new ? R.drawable.ic_read : R.drawable.ic_bar_read));
					menu.add(new ActionItem(8, icons_is_new ? R.drawable.ic_unread: R.drawable.ic_bar_unread));
				}
			});
		}else if(adapterUpdate.getCountGroupItems()  == 0 ){
			actionBar.stopMode();
		}
		
		String s = String.format("Selected: %d", adapterUpdate.getCountGroupItems());
		actionBar.setModeTitle(s);
		adapterUpdate.notifyDataSetChanged();
	}
	
	void addItemInGroup(ChapterItem value) {
		// The contains check keeps a chapter from being added twice; refreshGroupStat runs either
		// way so the bar matches the count.
		if (!adapterUpdate.containsInGroupItems(value)) {
			adapterUpdate.addInGroupItems(value);
		}
		refreshGroupStat();
	}
	
	void removeFromGroup(ChapterItem value) {
		if (adapterUpdate.containsInGroupItems(value)) {
			adapterUpdate.removeInGroupItems(value);
		}
		refreshGroupStat();
	}
	
	View.OnClickListener chapterClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Row views carry a ChaptersAdapter.ViewHolder as tag, and its chItem is the chapter
			// shown.
			ChapterItem ch_item = ((ChaptersAdapter.ViewHolder)v.getTag()).chItem;
			readChapter(ch_item);
			
		}
	};
	
	View.OnLongClickListener chapterLongClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			Resources res = getResources();
			ChapterItem chItem = ((ChaptersAdapter.ViewHolder)v.getTag()).chItem;
			
			// Rebuild the context menu entries for this chapter's state
			iconContextMenu.delItem(4);
			iconContextMenu.delItem(1);
			iconContextMenu.delItem(2);
			iconContextMenu.delItem(5);
			iconContextMenu.delItem(3);
			iconContextMenu.delItem(6);
			iconContextMenu.delItem(7);
			iconContextMenu.delItem(8);
			iconContextMenu.delItem(11);
						
			if (chItem.isDownloaded) {
				iconContextMenu.addItem(res, getString(R.string.menu_chapter_watch_local), R.drawable.ic_read_local, 1);
				iconContextMenu.addItem(res, getString(R.string.menu_chapter_delete), R.drawable.ic_delete, 5);
			}
			else
			{
				// The download entry is left out while DownloadService already has this chapter in
				// progress.
				if (!DownloadService.isChapterDownloading(chItem.id))
					iconContextMenu.addItem(res, getString(R.string.menu_chapter_download), R.drawable.ic_download, 4);
				iconContextMenu.addItem(res, getString(R.string.menu_chapter_watch_online), R.drawable.ic_read_online, 2);
			}
			
			if (chItem.isRead)
				iconContextMenu.addItem(res, getString(R.string.menu_chapter_set_unread), R.drawable.ic_unread, 8);
				else
				iconContextMenu.addItem(res, getString(R.string.menu_chapter_set_read), R.drawable.ic_read, 7);
			
			iconContextMenu.addItem(res, getString(R.string.menu_browse_manga), R.drawable.ic_browse, 3);
			iconContextMenu.addItem(res, getString(R.string.menu_share_message), R.drawable.ic_share, 6);
			
			// The chapter is attached as itemTag, which the menu's click listener receives back to
			// know which chapter was chosen.
			iconContextMenu.itemTag = chItem;
			mActivity.createCustomContexMenu(CONTEXT_MENU_ID, new BaseFragmentActivity.IContextMenuCreate() {
	            @Override
				public Dialog onCreateContextDialog(int id) {
	            	return iconContextMenu.createMenu( getString(R.string.manga_context_title) );
	            }
	        });
	        return true;
		}
	};
	
	/**
	 * Menu ids: 1 and 2 read, 3 opens the chapter's linkDir in a browser, 4 downloads, 5 asks to
	 * delete, 6 shares the title with the link, 7 and 8 mark read or unread and store it.
	 */
	void initContextMenu() {
		iconContextMenu = new IconContextMenu(mActivity, mActivity.getContextDialogId(CONTEXT_MENU_ID));
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
        	@Override
			public void onClick(int menuId, Object itemTag) {
	        	ChapterItem chItem = (ChapterItem)itemTag;
	        	// A null tag means no chapter was attached, and the click is ignored.
	        	if(chItem != null) {
	        		switch (menuId) {
	        		case 1:
	        		case 2:
	        			readChapter(chItem);
	        			break;
	        			
	        		case 4:
	        			downloadChapter(chItem);
	        			break;
	        			
	        		case 3:
	        			AppUtils.BrowseUrl(mActivity, chItem.linkDir);
					    break;
					    
	        		case 5:
	        			deleteChapter(chItem);
					    break;
					    
	        		case 6:
	        			ShareUtils.ShareMessage(mActivity,getString(R.string.title_share),"",chItem.title+" "+chItem.linkDir, PrefsStoreHelper.PrefSocialTag);
		            break;
		            
      				case 7:
      				case 8:
      					chItem.setRead(menuId == 7);
      					mApp.DBAdapter.insertChapter(chItem, chItem.mangaId);
      					mApp.globalData.setChapter(chItem, ChapterItem.KEY_SET_READ);
      					updateRefresh();
      					break;	        			
	        		}
				    
	        		// Every handled click ends with a list rebuild, so row states such as
	        		// downloading or read show at once.
	        		updateRefresh();
	        	}
			}
        });
	}
	
	View.OnClickListener onButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Row buttons carry the chapter itself as tag, unlike row views, which carry a
			// ViewHolder.
			ChapterItem chItem = (ChapterItem) v.getTag();
			
			switch (v.getId()) {
			case R.id.bt_chapter_stream:
			case R.id.bt_chapter_watch:
				readChapter(chItem);
				break;
			
			case R.id.bt_chapter_download:
				downloadChapter(chItem);
				break;
			
			case R.id.bt_chapter_delete:
				deleteChapter(chItem);
				break;
			}
		}
	};

	private RecieveCategoryAdapter getNewAdapter() {
		return new RecieveCategoryAdapter(){
			
			
			@Override
			protected View getHeaderView(String caption, int index, View convertView,
					ViewGroup parent) {
				// A recycled header view is reused; a new TextView is inflated only when none is
				// given.
				TextView result=(TextView)convertView;
				
				if (convertView==null) {
					result =(TextView)mActivity.getLayoutInflater().inflate(R.layout.download_history_cat, null);
				}
				
				result.setText(caption);
				
				return result;
			}
		};
	}
	
	View.OnClickListener onCheckChapterListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The checkbox tag holds the chapter, and its checked state after the click decides
			// whether the chapter joins or leaves the selection.
			boolean value = ((CheckBox)v).isChecked();
			ChapterItem item  = (ChapterItem) v.getTag();
			if(value) addItemInGroup(item);
			else  removeFromGroup(item);
			
		}
	};
	 
	/**
	 * Rebuilds from scratch: a fresh adapter is filled from the cursor, so the selection held by
	 * the old adapter does not carry over.
	 */
	private void updateRefresh() {
		DebugUtils.Logging(2, TAG, "updateRefresh");
		String   sect="";
		ArrayList<ChapterItem> sItems = null;
		adapterUpdate = getNewAdapter();

		listUpdate.removeAllViewsInLayout();

		// Long.MAX_VALUE is passed in place of a manga id when Manga is null.
		Cursor cursor = dbAdapter.getChaptersRecieveUpdate(Manga == null?Long.MAX_VALUE : Manga.id);

		if(cursor.moveToFirst())
			do {
				ChapterItem chItem;
				MangaItem mItem;
					
				if(Manga == null){
					// Without a set manga, each row becomes a new ChapterItem, and its manga is
					// found in mItems.
					chItem = ItemHelper.CreateChapterItemFromDb(cursor, true);
					mItem = mItems.getMangaById(chItem.mangaId);
					
					// A missing manga means mItems is out of date: it is reloaded from the
					// database, a MANGA_DATA_CHANGE broadcast is sent, and a row whose manga still
					// cannot be found is skipped.
					if(mItem == null){
						MangaItemsHelper.LoadItemsDB(mItems, dbAdapter, true);
						mItem = mItems.getMangaById(chItem.mangaId);
						
						mActivity.sendBroadcast(new Intent("MANGA_DATA_CHANGE"));
						if(mItem == null) continue;
					}
				}
				else {	
					mItem = Manga;
					// With a set manga, column 0 holds the chapter id, and the chapter object
					// already held by Manga is used.
					chItem = Manga.getChapterById(cursor.getLong(0));
				}
				
				chItem.mangaTitle = mItem.Title;
				chItem.checkDownload(mItem.parserId);
				String string;
				// Section label: the today string for chapters dated today, otherwise the
				// formatted date.
				if(DateUtils.isToday(chItem.date))
					string = getString(R.string.const_today);
				else
					string = DateUtils.formatDateTime(mActivity, chItem.date, DateUtils.FORMAT_SHOW_DATE);
				// A new label closes the running section. For example, rows dated today, today,
				// then an earlier day give a today section of two chapters and then one of one
				// chapter, which is added after the loop; only adjacent rows with the same label
				// share a section.
				if (!string.equals(sect))
				{
					if (sItems != null) 
					{
						ChaptersAdapter chAdapter = new ChaptersAdapter(mActivity,
								R.layout.chapter_row, sItems);
						chAdapter.DoChapterClick = chapterClick;
						chAdapter.DoChapterLongClick = chapterLongClick;
						chAdapter.DoCheckClickChapterListener = onCheckChapterListener;
						chAdapter.DoClick = onButtonClick;
						chAdapter.ShowMangaTitle = true;
						adapterUpdate.addSection(sect, chAdapter);
					}
					sItems = new ArrayList<ChapterItem>();
					sect = string;
				}
				sItems.add(chItem);
				
			}while(cursor.moveToNext());		
		DBAdapter.closeCursor(cursor);
		
		// sItems stays null when no row was kept, leaving the adapter with no sections.
		if (sItems != null) 
		{
			ChaptersAdapter ch_adapter = new ChaptersAdapter(mActivity,
					R.layout.chapter_row, sItems);
			ch_adapter.DoChapterClick = chapterClick;
			ch_adapter.DoChapterLongClick = chapterLongClick;
			ch_adapter.DoCheckClickChapterListener = onCheckChapterListener;
			ch_adapter.DoClick = onButtonClick;
			ch_adapter.ShowMangaTitle = true;
			adapterUpdate.addSection(sect, ch_adapter);
		}
		
		listUpdate.setAdapter(adapterUpdate);
	}
	
	void readChapter(ChapterItem chItem){
		DebugUtils.Logging(2, TAG, "click read "
				+ chItem.storeDir + chItem.getPages());
		
		MangaItem mItem = Manga;
		
		// Without a set manga, the chapter's manga is read from the database together with its
		// chapters, so WatchActivity gets the whole manga.
		if (mItem == null) {
			mItem = MangaItem.CreateMangaItem();
			mItem.id = chItem.mangaId;
			Cursor c = dbAdapter.getMangaCursor(mItem.id);
			c.moveToFirst();
			mItem.loadDb(c, true);
			DBAdapter.closeCursor(c);
			MangaItemHelper.loadChaptersDB(mItem, dbAdapter, false);
		}

		// WatchActivity reads these static fields; onDestroyView clears them again.
		WatchActivity.Manga = mItem;
		WatchActivity.Chapter = chItem;
		startActivity(new Intent(mApp, WatchActivity.class));
	}
	
	void downloadChapter(ChapterItem ch_item){
		// The task pairs the chapter with its manga from mItems, and the notify redraws rows so
		// the started download can show.
		DownloadService.startDownloading(mApp, new ServiceTask(mItems.getMangaById(ch_item.mangaId), ch_item));
		adapterUpdate.notifyDataSetChanged();
	}
	
	void deleteChapter(final ChapterItem ch_item){
		// Nothing is deleted until Yes is pressed; then the files are removed by the manga's
		// parserId, the chapter is stored again, and the list is rebuilt.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    builder.setMessage(R.string.msg_delete_chapter)
	    	   .setCancelable(true)
	           .setPositiveButton(getString(R.string.const_Yes), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   ch_item.remove(mItems.getMangaById(ch_item.mangaId).parserId);
	            	   mApp.DBAdapter.insertChapter(ch_item, ch_item.mangaId);
	            	   updateRefresh();
	               }
	           })
	           .setNegativeButton(getString(R.string.const_No), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog dialog_yesno = builder.create();
	    dialog_yesno.show();
	}
}
