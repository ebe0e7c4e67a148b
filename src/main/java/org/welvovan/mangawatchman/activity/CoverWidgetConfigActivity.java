/*
 * Lists every library manga by title; picking one stores its id under the widget id in the
 * "cover_widget" preferences, refreshes that widget and returns RESULT_OK. loadMangaByWidgetId
 * reads the stored id back and loads that manga from the database. The mangas list and the
 * adapter's titles are filled in the same order, so a row's position indexes both.
 */
package org.welvovan.mangawatchman.activity;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.MangaCoverWidgetProvider;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

/**
 * The cover widget's configuration: the user picks a library manga for the new widget, which is
 * stored by the widget's id.
 */
public class CoverWidgetConfigActivity extends ListActivity {
	private static final String PREFS_NAME = "cover_widget";
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private final ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving without a pick cancels the widget
		setResult(RESULT_CANCELED);
		// Without a widget id there is nothing to configure, so the screen closes with the
		// cancelled result already set.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		ArrayList<String> titles = new ArrayList<String>();
		Cursor c = ((ApplicationEx) getApplication()).DBAdapter.getAllMangaCursor(false);
		try {
			// Each cursor row becomes a MangaItem, and the cursor is closed even if reading fails.
			if (c.moveToFirst()) {
				do {
					MangaItem manga = MangaItemHelper.CreateMangaItemFromDb(c, true);
					mangas.add(manga);
					titles.add(manga.Title);
				} while (c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ApplicationEx app = (ApplicationEx) getApplication();
		// The key is the widget id as text, and the value is the picked manga's database id.
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(String.valueOf(appWidgetId), mangas.get(position).id).commit();
		MangaCoverWidgetProvider.updateCoverWidget(app, AppWidgetManager.getInstance(this), appWidgetId);
		// The result must carry the widget id for the launcher to accept the new widget.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish();
	}

	/** The manga stored for the widget, or null when none is (or it left the library). */
	public static MangaItem loadMangaByWidgetId(ApplicationEx app, int appWidgetId) {
		SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Long.MAX_VALUE marks a widget with no stored pick; a stored id that matches no row gives
		// null too.
		long mangaId = prefs.getLong(String.valueOf(appWidgetId), Long.MAX_VALUE);
		if (mangaId == Long.MAX_VALUE)
			return null;
		Cursor c = app.DBAdapter.getMangaCursor(mangaId);
		try {
			return c.moveToFirst() ? MangaItemHelper.CreateMangaItemFromDb(c, true) : null;
		} finally {
			DBAdapter.closeCursor(c);
		}
	}
}
