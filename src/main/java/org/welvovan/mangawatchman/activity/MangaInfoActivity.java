package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.fragments.MangaInfoFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.MangaItem;

/**
 * The page of a catalogue manga, loaded whole by OpenMangaAsyncTask. Adding it to the library
 * stores it with its cover and returns RESULT_OK with the stored manga as the "manga" extra.
 */
public class MangaInfoActivity extends ActionBarActivity {
	public static final String KEY_MANGA = "manga";
	private MangaInfoFragment fragment;

	public static void startInfoActivity(Activity activity, MangaItem manga, String cover, int requestCode) {
		activity.startActivityForResult(new Intent(activity, MangaInfoActivity.class)
				.putExtra(MangaInfoFragment.KEY_MANGA, manga).putExtra(MangaInfoFragment.KEY_COVER, cover), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			fragment = MangaInfoFragment.newInstance(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.main_frame, fragment).commit();
		} else {
			fragment = (MangaInfoFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manga_info_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.mi_info_add:
				new AddMangaTask().execute(fragment.getManga());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class AddMangaTask extends AsyncTaskEx<MangaItem, Void, MangaItem> {
		final ApplicationEx app = (ApplicationEx) getApplication();

		@Override
		protected MangaItem doInBackground(MangaItem... params) {
			MangaItem manga = params[0];
			if (app.DBAdapter.hasManga(manga.getMangaLink()))
				return null;
			app.DBAdapter.insertManga(manga);
			new File(manga.Directory).mkdirs();
			ImageDownloader.downloadAndSaveFile(manga.ImageLink, manga.getImageFile(), null);
			return manga;
		}

		@Override
		protected void onPostExecute(MangaItem manga) {
			if (manga != null) {
				app.globalData.setManga(manga, '\u0001');
				setResult(RESULT_OK, new Intent().putExtra(KEY_MANGA, manga));
			}
			finish();
		}
	}
}
