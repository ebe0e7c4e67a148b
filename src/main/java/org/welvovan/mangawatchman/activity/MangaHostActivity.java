/*
 * Opens the info page of one stored manga in a single fragment, taking the manga id and title from
 * the extras that openManga sets or, when the intent carries a URI, from that URI instead.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import org.welvovan.mangawatchman.fragments.MangaInfoFragment;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.sys.UriHelper;

/**
 * The page of a library manga, opened from the library or by the app's show-manga URI.
 */
public class MangaHostActivity extends ActionBarActivity {
	public static final String KEY_TITLE = "title";

	/**
	 * The id goes under the fragment's own key, so onCreate can pass the same value straight into
	 * the fragment's arguments.
	 */
	public static void openManga(Activity activity, long mangaId, String title, View view) {
		activity.startActivity(new Intent(activity, MangaHostActivity.class)
				.putExtra(MangaInfoFragment.KEY_MANGA_ID, mangaId).putExtra(KEY_TITLE, title));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// Long.MAX_VALUE is used when the extra is absent; elsewhere in the app this value marks
		// an id with no stored record.
		long mangaId = intent.getLongExtra(MangaInfoFragment.KEY_MANGA_ID, Long.MAX_VALUE);
		String title = intent.getStringExtra(KEY_TITLE);
		Uri uri = intent.getData();
		if (uri != null) {
			// A URI overrides both extras, and its title comes from the "title" query parameter,
			// so a URI without one leaves the title null.
			mangaId = UriHelper.getMangaId(uri);
			title = uri.getQueryParameter(KEY_TITLE);
		}
		setTitle(title);
		// The fragment is added only on first creation; after a recreation the fragment manager
		// restores it, and adding it again would stack a second one in main_frame.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putLong(MangaInfoFragment.KEY_MANGA_ID, mangaId);
			getSupportFragmentManager().beginTransaction().add(R.id.main_frame, MangaInfoFragment.newInstance(args)).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the page instead of starting a parent, which returns to whatever opened it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
