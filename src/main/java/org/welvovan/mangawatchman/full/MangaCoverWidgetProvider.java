/*
 * Renders home-screen cover widgets, each showing the title and cover image of the manga bound to
 * its widget id, or an empty view when none is bound. A tap on the tile sends a broadcast back to
 * this provider whose action string is a show-manga URI, and onReceive turns that action into an
 * ACTION_VIEW activity launch, so updateCoverWidget and onReceive must agree on that URI format.
 */
package org.welvovan.mangawatchman.full;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.welvovan.mangawatchman.activity.CoverWidgetConfigActivity;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.sys.UriHelper;

public class MangaCoverWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "MangaCoverWidgetProvider";
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		String action = intent.getAction();
		// Only actions starting with "mw-full" are read as URIs; standard widget broadcasts such
		// as updates are already handled by super and skip this block.
		if(action != null && action.startsWith("mw-full")) {
			Uri uri = Uri.parse(action);
			// This reference URI is built only for its scheme and authority, so a URI from
			// makeShowMangaUri matches whatever manga id and title it carries.
			Uri showUri = UriHelper.makeShowMangaUri(0, "");
			if(TextUtils.equals(uri.getScheme(), showUri.getScheme())
					&& TextUtils.equals(uri.getAuthority(), showUri.getAuthority())) {
				Intent clickIntent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK is required because the activity is started from a receiver context,
				// not from an activity.
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(clickIntent);
			}
		}
	}	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {		
		ApplicationEx app = (ApplicationEx)context.getApplicationContext();
		for(int i = 0; i < appWidgetIds.length; i ++) {
			updateCoverWidget(app, appWidgetManager, appWidgetIds[i]);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);		
	}

	
	public static void updateCoverWidget(ApplicationEx app,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		MangaItem manga = CoverWidgetConfigActivity.loadMangaByWidgetId(app, appWidgetId);
		RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.widget_cover);
		// A null manga means no manga is bound to this widget id, so only the empty view is shown.
		if(manga == null) {
			rv.setViewVisibility(R.id.empty_view, View.VISIBLE);
			rv.setViewVisibility(R.id.tile_layout, View.INVISIBLE);
		
		} else {
			Log.d(TAG, "Cover widget: " + manga.Title + ", id: " + manga.id);
			rv.setViewVisibility(R.id.empty_view, View.INVISIBLE);
			rv.setViewVisibility(R.id.tile_layout, View.VISIBLE);
			rv.setTextViewText(R.id.tile_title, manga.Title);
			rv.setImageViewUri(R.id.tile_image, FilesProvider.getContentUri(manga.getImageFile()));
			Uri uri = UriHelper.makeShowMangaUri(manga.id, manga.Title);
			Intent configIntent = new Intent(
					app.getApplicationContext(),
					MangaCoverWidgetProvider.class);
			// PendingIntents are matched by action but not extras, so each manga's URI action
			// gives it a separate PendingIntent even with request code 0; two widgets showing the
			// same manga share one, and FLAG_UPDATE_CURRENT keeps the latest extras.
			configIntent.setAction(uri.toString());
			configIntent.putExtra("manga_id", manga.id);
			configIntent.putExtra("title", manga.Title);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);		
			PendingIntent configPendingIntent = PendingIntent.getBroadcast(
					app.getApplicationContext(), 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			rv.setOnClickPendingIntent(R.id.tile_layout, configPendingIntent);
		}
		appWidgetManager.updateAppWidget(appWidgetId, rv);
	}
}
