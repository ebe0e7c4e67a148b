package org.welvovan.mangawatchman.full;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.helpers.SortHelper;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String SENDER_ID = "917632459380";

	public GCMIntentService() {
		super(SENDER_ID);
	}

	public static final String MES_ADD_MANGA = "add.users_mangas";
	public static final String MES_REMOVE_MANGA = "remove.users_mangas";
	public static final String MES_ARRAY_READED = "array.users_readed";
	public static final String MES_ARRAY_CATEGORIES = "add.categories";
	public static final String MES_ADD_CATEGORY = "add.category";
	public static final String MES_REMOVE_CATEGORY = "remove.category";
	public static final String MES_ARRAY_LINKS = "array.links";
	public static final String MES_ADD_LINKS = "add.links";
	public static final String MES_REMOVE_LINKS = "remove.links";
	public static final String MES_DOWNLOAD_CHAPTERS = "download.users_readed";

	public static final String JSON_TITLE = "title";

	public static final String JSON_HASH = "hash";
	public static final String JSON_ID = "id";
	public static final String JSON_OBJECT = "object";

	public static final String KEY_DATE_LONG = "date_long";
	public static final String KEY_IS_READ = "is_read";
	
	public static final String JSON_CHAPTERS = "chapters";
	
	public static final String JSON_MANGA_HASH = "manga_hash";
	public static final String JSON_CATALOG = "catalog";
	public static final String JSON_MANGA_SYNC = "manga_sync";
	public static final String JSON_CATEGORY_SYNC = "category_sync";
	
	@Override
	protected void onError(Context context, String s) {
		Log.e(TAG, "onError=" + s);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (intent.hasExtra("message")) {
			processMessages((ApplicationEx) context.getApplicationContext(), intent);
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(TAG, "onRegistered=" + regId);
		ApplicationEx app = (ApplicationEx) context.getApplicationContext();
		assert app != null;
		app.mw7sync.client.regId = regId;		
		app.mw7sync.client.registrationDevice(Build.MODEL, true);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "onUnregistered=" + regId);
		ApplicationEx app = (ApplicationEx) context.getApplicationContext();
		assert app != null;
		app.mw7sync.client.regId = "";
	}
	
	boolean processMessages(ApplicationEx app, Intent intent) {
		boolean handled = false;
		String mes = intent.getStringExtra("message");
		if (mes != null) {
			try {
				if (mes.equals(MES_ADD_MANGA)) {
					processAddManga(app, intent);
				} else if (mes.equals(MES_REMOVE_MANGA)) {
					processRemoveManga(app, intent);
				} else if (mes.equals(MES_ARRAY_READED)) {
					processArrayReaded(app, intent);
				} else if (mes.equals(MES_ARRAY_CATEGORIES)) {
					processArrayCategories(app, intent);
				} else if (mes.equals(MES_ADD_CATEGORY)) {
					processAddCategory(app, intent);
				} else if (mes.equals(MES_REMOVE_CATEGORY)) {
					processRemoveCategory(app, intent);
				} else if (mes.equals(MES_ARRAY_LINKS)) {
					processArrayLinks(app, intent);
				} else if (mes.equals(MES_ADD_LINKS)) {
					processAddLinks(app, intent);
				} else if (mes.equals(MES_REMOVE_LINKS)) {
					processRemoveLinks(app, intent);
				} else if (mes.equals(MES_DOWNLOAD_CHAPTERS)) {
					processLaunchDownloadChapters(app, intent);
				} else {
					// Unknown message
					return handled;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handled = true;

		}
		return handled;
	}

	private boolean processLaunchDownloadChapters(ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		JSONObject obj = new JSONObject(intent.getStringExtra(JSON_OBJECT));
		MangaItem manga = app.globalData.getMangaByHash(obj.getString(JSON_MANGA_HASH));
		if(manga == null) {
			handled = true;
		} else {
			ArrayList<String> hashs = new ArrayList<String>();
			JSONArray chapters = obj.getJSONArray(JSON_CHAPTERS);
			for(int j = 0; j < chapters.length(); j ++) {					
				hashs.add(chapters.getJSONObject(j).getString(JSON_HASH));
			}
			Collections.sort(hashs); // <-- Обязательно, а иначе binary search там работать не будет!
			Cursor cur = app.DBAdapter.getAllChaptersCursor(manga.id);
			
			if(cur.moveToFirst()) {
				ChapterItem chapter = new ChapterItem(manga.hash);
				do {
					chapter.loadDb(cur, false);
					int idx = Collections.binarySearch(hashs, chapter.chapterHash);
					if(idx >= 0) {
						hashs.remove(idx);
						if(!chapter.checkDownload(manga.parserId)) { 
							ServiceTask task = new ServiceTask(manga, (ChapterItem) chapter.getClone(manga));
							DownloadService.startDownloading(app, task);						
						}
						
						if(hashs.size() == 0) break;
					}
				} while(cur.moveToNext());
			}
			cur.close();
			handled = false;
		}
		return handled;
	}

	private boolean processRemoveLinks(ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		if(!MangaWatcherSync.PrefAllowCategoriesSync) {
			handled = true;
		} else {
			boolean changed = false;
			JSONObject obj = new JSONObject(intent.getStringExtra(JSON_OBJECT));
			LinkCategory link = LinkCategory.getBySync(obj.getString(JSON_MANGA_SYNC), obj.getInt(JSON_CATEGORY_SYNC), app.globalData.linksToCategories);
			if(link != null)  {
				changed = true;
				app.DBAdapter.removeLinkToCategories(link.id, Long.MAX_VALUE, Long.MAX_VALUE, true);
			}
			
			if(changed) {
				app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
			}
			handled = !changed;
		}
		return handled;
	}

	private boolean processAddLinks(ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		if(!MangaWatcherSync.PrefAllowCategoriesSync) {
			handled = true;
		} else {
			boolean changed = false;
			JSONObject obj = new JSONObject(intent.getStringExtra(JSON_OBJECT));
			changed = MangaWatcherSync.syncLinkMangaWithCategory(obj, app, app.globalData.linksToCategories, app.globalData.mangas, app.globalData.categories, null, null);
			if(changed) {
				app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
			}
			handled = false;
		}
		return handled;
	}

	private boolean processArrayLinks(ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		if(!MangaWatcherSync.PrefAllowCategoriesSync) {
			handled = true;
		} else {
			boolean changed = false;
			JSONArray items = new JSONArray(intent.getStringExtra(JSON_OBJECT));
			for(int j = 0; j < items.length(); j ++) {
				JSONObject obj = items.getJSONObject(j);
				if(MangaWatcherSync.syncLinkMangaWithCategory(obj, app, app.globalData.linksToCategories, app.globalData.mangas, app.globalData.categories, null, null) || changed) 
					changed = true;
			}
			if(changed) {
				app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
			}			
			handled = false;
		}
		return handled;
	}

	private boolean processRemoveCategory(ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		if(!MangaWatcherSync.PrefAllowCategoriesSync) {
			handled = true;
		} else {
			boolean changed = false;
			JSONObject categ = new JSONObject(intent.getStringExtra(JSON_OBJECT));
			ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
			categories.addAll(app.globalData.categories);
			
			// Find category by title and server id
			CategoryItem category = CategoryItem.getBy(categ.getString(JSON_TITLE), categ.getInt(JSON_ID), categories);
			if(category != null) {
				changed = true;
				app.DBAdapter.removeCategory(category.id);
			}
			
			if(changed) {
				app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
			}
			handled = false;
		}
		return handled;
	}

	private boolean processAddCategory(ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		if(!MangaWatcherSync.PrefAllowCategoriesSync) {
			handled = true;
		} else {
			boolean changed = false;
			JSONObject categ = new JSONObject(intent.getStringExtra(JSON_OBJECT));
			ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
			categories.addAll(app.globalData.categories);
			changed = MangaWatcherSync.mergeCategoryAndJSONObject(app, categ, categories);
			if(changed) {
				app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
			}
			handled = false;
		}
		return handled;
	}

	private boolean processArrayCategories(ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		if(!MangaWatcherSync.PrefAllowCategoriesSync) {
			handled = false;
		} else {
			boolean changed = false;
			JSONArray items = new JSONArray(intent.getStringExtra(JSON_OBJECT));
			ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
			categories.addAll(app.globalData.categories);
			changed = MangaWatcherSync.syncCategoriesAndJSONArray(app, categories, items, null);
			if(changed) {
				app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
			}
			
			handled = true;
		}
		return handled;
	}

	private boolean processArrayReaded(final ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		if(!MangaWatcherSync.PrefAllowReadedSync) {
			handled = false;
		} else {
			final JSONArray items = new JSONArray(intent.getStringExtra(JSON_OBJECT));
			app.DBAdapter.updateReadedChapters(items);
			ApplicationEx.handler.post(new Runnable(){
				public void run() {
					ChapterItem chapter;
					JSONObject item;		
					boolean anyChanged = false;
					try {
						for (int i = 0; i < items.length(); i++) {
							item = items.getJSONObject(i);
							chapter = app.globalData.getRecentChapterByHash(item.getString(JSON_HASH));
							if (chapter != null) {
								anyChanged = true;
								chapter.dateLong = GlobalTypeUtils.getLongDef(item.getString(KEY_DATE_LONG), chapter.dateLong);
								chapter.isRead = GlobalTypeUtils.getBoolDef(item.getString(KEY_IS_READ), chapter.isRead);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(anyChanged) {
						app.globalData.recentDataSetObservable.notifyChanged();
						app.sendBroadcast(new Intent("DOWNLOAD_FINISH"));
					}
				}
			});
			
			
			handled = true;
		}
		return handled;
	}

	private boolean processRemoveManga(final ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		JSONObject obj = new JSONObject(intent.getStringExtra(JSON_OBJECT));
		Log.i(TAG, "onMessage=" + obj);
		List<MangaItem> mangas = SortHelper.cloneListAndSort(app.globalData.mangas, SortHelper.comparatorByLink);
		MangaItem tmpManga = MangaItem.CreateMangaItem();
		tmpManga.setMangaLink(obj.getString(JSON_CATALOG));
		final MangaItem manga = SortHelper.findItemFromSortList(tmpManga, mangas, SortHelper.comparatorByLink);
		if(manga != null) {
			if(MangaWatcherSync.PrefAllowMangasSync) {
				app.DBAdapter.removeManga(manga.id);
				ApplicationEx.handler.post(new Runnable(){
					public void run() {
						app.globalData.removeManga(manga);
					}
				});
			} else {
				manga.setDateLong(0);
				app.DBAdapter.insertManga(manga);
				ApplicationEx.handler.post(new Runnable(){
					public void run() {
						app.globalData.setManga(manga, '\u0001');
					}
				});
			}
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	private boolean processAddManga(final ApplicationEx app, Intent intent) throws JSONException {
		boolean handled;
		if(!MangaWatcherSync.PrefAllowMangasSync) {
			handled = false;
		} else {
			JSONObject obj = new JSONObject(intent.getStringExtra(JSON_OBJECT));
			Log.i(TAG, "onMessage=" + obj);
			try {
				if(app.DBAdapter.hasManga(obj.getString(JSON_CATALOG))) {
					return false;
				}
				final MangaItem manga = new MangaItem(obj, app);
				
				if(manga.parserId == 0 || manga.parserId == Long.MAX_VALUE) return false;
				
				MangaWatcherSync.prepareMangaItem(manga, app);
				
				app.DBAdapter.insertManga(manga);
				ApplicationEx.handler.post(new Runnable(){
					@Override
					public void run() {
						app.globalData.setManga(manga, '\u0001');
					}					
				});
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			handled = true;
		}
		return handled;
	}

}
