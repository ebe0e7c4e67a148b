/*
 * Hosts the library fragment and an options menu whose entries open the other screens, start the
 * update service or show a dialog of sources. Most screens are opened through openScreen, which
 * sets the target class on a prepared intent. SyncLibraryTask runs the cloud sync in the
 * background, then reloads the library and shows a toast.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.fragments.LibraryFragment;
import org.welvovan.mangawatchman.fragments.SettingsFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.service.UpdateService;

/**
 * The launcher: the library, and an options menu that reaches the sources and the other screens.
 */
public class MainActivity extends ActionBarActivity {
	private ApplicationEx app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (ApplicationEx) getApplication();
		// Only on a fresh start: after recreation the fragment manager restores the library
		// itself, and the changelog isn't shown again.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.main_frame, new LibraryFragment()).commit();
			// The changelog shows on the first start after an update, unless it was turned off.
			if (app.AppLoadAfterUpdateCount == 0 && !HistoryLogActivity.PrefTurnOffHistoryChangeLog)
				startActivity(new Intent(this, HistoryLogActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled id returns true to mark the item consumed; other ids go to the superclass.
		switch (item.getItemId()) {
			case R.id.mi_main_sources:
				showSources();
				return true;
			case R.id.mi_main_catalogs:
				openScreen(CatalogsActivity.class, new Intent());
				return true;
			case R.id.mi_main_search:
				openScreen(SearchActivity.class, new Intent());
				return true;
			case R.id.mi_main_advanced_search:
				openScreen(AdvancedSearchActivity.class, new Intent());
				return true;
			case R.id.mi_main_recieve_update:
				openScreen(RecieveUpdateActivity.class, new Intent());
				return true;
			case R.id.mi_main_categories:
				startActivity(new Intent(this, CategoryEditActivity.class));
				return true;
			case R.id.mi_main_update_now:
				// Starts an update at once as a service, apart from this screen's life.
				startService(new Intent(this, UpdateService.class));
				return true;
			case R.id.mi_main_update_queue:
				openScreen(UpdateQueueActivity.class, new Intent());
				return true;
			case R.id.mi_main_download_report:
				openScreen(ReportLogActivity.class, new Intent());
				return true;
			case R.id.mi_main_update_report:
				// The update report reuses the log screen, which the "fn" extra tells which report
				// file to show.
				openScreen(ReportLogActivity.class, new Intent().putExtra("fn", UpdateService.REPORT_FILE));
				return true;
			case R.id.mi_main_directories:
				openScreen(AdditionalDirectoriesActivity.class, new Intent());
				return true;
			case R.id.mi_main_history:
				startActivity(new Intent(this, HistoryLogActivity.class));
				return true;
			case R.id.mi_main_help:
				openScreen(HelpActivity.class, new Intent());
				return true;
			case R.id.mi_main_settings:
				// The library is hidden, not replaced: its view keeps the categories' change callback
				// that CategoryEditActivity calls, still reachable from this menu.
				getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentById(R.id.main_frame))
						.add(R.id.main_frame, new SettingsFragment())
						.addToBackStack(null).commit();
				// The transaction is on the back stack, so Back pops it, removing the settings and
				// showing the library again.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the target class on the given intent, keeping any extras already put on it.
	 */
	void openScreen(Class<?> screen, Intent intent) {
		startActivity(intent.setClass(this, screen));
	}

	/**
	 * The sources in the chosen languages, adult ones only when shown; a pick opens its catalogue.
	 */
	void showSources() {
		final ArrayList<ParserClass> parsers = new ArrayList<ParserClass>();
		for (ParserClass p : app.Parsers) {
			// A source is listed when it is not adult or adult content is on, and when no
			// languages are chosen or its language occurs in the languages text.
			if ((!p.isAdultContent || PrefsStoreHelper.PrefShowAdultContent)
					&& (GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages) || PrefsStoreHelper.PrefUsingLanguages.contains(p.getLanguage())))
				parsers.add(p);
		}
		// Rows show the source's title with its icon on the left, not the adapter's toString text.
		ArrayAdapter<ParserClass> adapter = new ArrayAdapter<ParserClass>(this, android.R.layout.simple_list_item_1, parsers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = (TextView) super.getView(position, convertView, parent);
				ParserClass p = getItem(position);
				text.setText(p.title);
				text.setCompoundDrawablesWithIntrinsicBounds(p.imageId, 0, 0, 0);
				text.setCompoundDrawablePadding(8);
				return text;
			}
		};
		new AlertDialog.Builder(this).setTitle(R.string.main_sources).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The final parsers list maps the tapped row back to its source, whose id the
				// loader screen gets as "parser_id".
				openScreen(LoaderActivity.class, new Intent().putExtra("parser_id", parsers.get(which).parserId));
			}
		}).show();
	}

	/**
	 * Syncs the library with the cloud in the background: execute(syncMangas, syncReaded). The
	 * library is reloaded when it is done.
	 */
	public static class SyncLibraryTask extends AsyncTaskEx<Boolean, Void, Boolean> {
		private final ApplicationEx app;

		/**
		 * Only the application is kept, so the task holds no reference to the activity.
		 */
		public SyncLibraryTask(Activity activity) {
			this.app = (ApplicationEx) activity.getApplication();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean ok = true;
			// At least one argument must be passed. The first turns on the manga sync and the
			// account sync; the result is whether the manga sync returned a list, so the account
			// sync's outcome doesn't count.
			if (params[0]) {
				ArrayList<MangaItem> mangas = app.mw7sync.doSyncMangas(null);
				ok = mangas != null;
				app.mw7sync.doAccountSync();
			}
			// The read-state sync is optional and its result is ignored; with the manga sync off,
			// the task reports success.
			if (params.length > 1 && params[1])
				app.mw7sync.doSyncReaded();
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The library reloads whatever the outcome, and the toast tells success from failure.
			app.globalData.loadItems();
			Toast.makeText(app, result ? R.string.msg_sync_library_done : R.string.msg_sync_library_fail, Toast.LENGTH_SHORT).show();
		}
	}
}
