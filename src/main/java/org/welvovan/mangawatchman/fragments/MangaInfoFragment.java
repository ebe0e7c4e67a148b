/*
 * Builds the manga page from its arguments in onCreateView, fills the chapter rows through
 * loadChapters, and reloads them whenever a DOWNLOAD_FINISH broadcast names this manga. An id of
 * Long.MAX_VALUE marks a manga outside the library: for it, the database reload, download checks,
 * stored read state, downloads and the character loader are all skipped. The receiver is
 * registered in onCreateView and unregistered in onDestroyView, and both happen only when a manga
 * was found, so they stay paired.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.mangawatchman.activity.CharInfoActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.ChaptersAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.MangaProvider;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.items.helper.ItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

/**
 * The manga page: cover, information and chapters. A library manga is given by KEY_MANGA_ID and
 * its chapters come from the database; a catalogue manga is given whole by KEY_MANGA. A chapter
 * is read from its row, downloaded or deleted by its buttons, and marked read or unread by a long
 * press. A library manga's characters are listed too, fetched from the content site when it has none
 * yet; a tap on one opens its page.
 */
public class MangaInfoFragment extends Fragment {
	public static boolean PrefAllowDisqus = false;
	public static final String KEY_MANGA_ID = "manga_id";
	public static final String KEY_MANGA = "manga";
	public static final String KEY_COVER = "cover";

	private ApplicationEx app;
	private MangaItem manga;
	private ImageFetcher imageFetcher;
	private ChaptersAdapter chaptersAdapter;
	private LinearLayout characters;
	/**
	 * Backing list handed to chaptersAdapter once; loadChapters clears and refills it in place so
	 * the adapter keeps seeing the same list.
	 */
	private final ArrayList<ChapterItem> chapters = new ArrayList<ChapterItem>();

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to 0, so a broadcast without manga_id reloads only a manga whose
			// id is 0; manga is non-null here because the receiver is registered only after that
			// check.
			if (intent.getLongExtra("manga_id", 0) == manga.id)
				loadChapters();
		}
	};

	public static MangaInfoFragment newInstance(Bundle args) {
		MangaInfoFragment fragment = new MangaInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public MangaItem getManga() {
		return manga;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (ApplicationEx) getActivity().getApplication();
		Bundle args = getArguments();
		// KEY_MANGA wins when both keys are present; a library lookup that finds nothing leaves
		// manga null.
		manga = args.containsKey(KEY_MANGA) ? (MangaItem) args.getParcelable(KEY_MANGA)
				: app.globalData.getMangaById(args.getLong(KEY_MANGA_ID));
		View view = inflater.inflate(R.layout.manga_info, container, false);
		// With no manga, none of the setup below runs, the receiver included, and onDestroyView
		// checks the same condition before unregistering.
		if (manga == null)
			return view;

		getActivity().setTitle(manga.Title);
		((TextView) view.findViewById(R.id.manga_info_title)).setText(manga.Title);
		((TextView) view.findViewById(R.id.manga_info_author)).setText(manga.Author);
		((TextView) view.findViewById(R.id.manga_info_site)).setText(manga.ParserTitle);
		ArrayList<String> genres = new ArrayList<String>();
		for (BaseMangaItem.MangaGenre genre : manga.GenreList)
			genres.add(genre.name());
		((TextView) view.findViewById(R.id.manga_info_genres)).setText(TextUtils.join(", ", genres));
		((TextView) view.findViewById(R.id.manga_info_description)).setText(manga.Description);

		imageFetcher = app.getImageFetcher(getActivity());
		String cover = args.getString(KEY_COVER);
		imageFetcher.loadImage(cover != null ? cover : "file://" + manga.getImageFile(),
				(ImageView) view.findViewById(R.id.manga_info_cover));

		chaptersAdapter = new ChaptersAdapter(getActivity(), R.layout.chapter_row, chapters);
		// Row tap reads the chapter, long press toggles its read state, and the row buttons are
		// dispatched by view id in onButtonClick.
		chaptersAdapter.DoChapterClick = onChapterClick;
		chaptersAdapter.DoChapterLongClick = onChapterLongClick;
		chaptersAdapter.DoClick = onButtonClick;
		((ListView) view.findViewById(R.id.manga_info_chapters)).setAdapter(chaptersAdapter);
		// Runs after the adapter exists, since loadChapters ends with notifyDataSetChanged on it.
		loadChapters();
		characters = (LinearLayout) view.findViewById(R.id.manga_info_characters);
		// Loader id 0 is the only loader this fragment starts; a catalogue manga gets no
		// characters section filled.
		if (manga.id != Long.MAX_VALUE)
			getLoaderManager().initLoader(0, null, charactersLoader);

		getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadService.DOWNLOAD_FINISH));
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (manga != null) {
			getActivity().unregisterReceiver(downloadReceiver);
			// Closes the cache of the fetcher obtained in onCreateView, under the same non-null
			// manga condition.
			imageFetcher.closeCache();
		}
	}

	/**
	 * A library manga's chapters are read again from the database, with their downloaded state.
	 */
	void loadChapters() {
		// A catalogue manga keeps the Chapters it arrived with; only a library manga is refreshed
		// from the database first.
		if (manga.id != Long.MAX_VALUE)
			MangaItemHelper.loadChaptersDB(manga, app.DBAdapter, false);
		chapters.clear();
		for (BaseChapterItem chapter : manga.Chapters) {
			if (manga.id != Long.MAX_VALUE)
				chapter.checkDownload(manga.parserId);
			// Every entry of Chapters must be a ChapterItem, or this cast throws.
			chapters.add((ChapterItem) chapter);
		}
		chaptersAdapter.notifyDataSetChanged();
	}

	void readChapter(ChapterItem chapter) {
		WatchActivity.Manga = manga;
		WatchActivity.Chapter = chapter;
		startActivity(new Intent(app, WatchActivity.class));
	}

	/**
	 * The read state is stored, handed to the library, and sent to the cloud when read chapters are
	 * synced.
	 */
	void setRead(ChapterItem chapter, boolean isRead) {
		chapter.setRead(isRead);
		if (manga.id != Long.MAX_VALUE) {
			// Written back to the database and the shared library data; a catalogue manga only
			// changes in memory.
			app.DBAdapter.insertChapter(chapter, manga.id);
			app.globalData.setChapter(chapter, ChapterItem.KEY_SET_READ);
			app.mw7sync.makeReadedQuick(chapter, manga.getMangaLink());
		}
		chaptersAdapter.notifyDataSetChanged();
	}

	/**
	 * Lists the stored characters after the label; with none yet they are fetched once in the
	 * background, and the provider's change notice loads them again.
	 */
	private final LoaderManager.LoaderCallbacks<Cursor> charactersLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
		private boolean fetched;

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(getActivity(), MangaProvider.getCharactersUri(manga.id), null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// Child 0 is the label, so removal starts at 1; with just the label, the count is 0
			// and nothing is removed.
			characters.removeViews(1, characters.getChildCount() - 1);
			// Rewinding to -1 makes the loop start at the first row even when the cursor's
			// position was moved earlier.
			for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
				CharacterItem character = new CharacterItem();
				ItemHelper.loadCharacterDb(character, cursor, false);
				TextView name = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.character_item, characters, false);
				name.setText(character.name);
				// onCharacterClick reads this tag back as a Long to open the character.
				name.setTag(character.id);
				name.setOnClickListener(onCharacterClick);
				characters.addView(name);
			}
			characters.setVisibility(characters.getChildCount() > 1 ? View.VISIBLE : View.GONE);
			// fetched belongs to this callbacks object, so the background fetch runs at most once
			// per fragment, even if the list is still empty after a reload.
			if (characters.getChildCount() == 1 && !fetched) {
				fetched = true;
				new AsyncTaskEx<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						return app.ParserContent.loadCharacters(app.DBAdapter, manga);
					}

					@Override
					protected void onPostExecute(Integer count) {
						// A count of 0 or less sends no notice, and the section stays hidden.
						if (count > 0)
							app.getContentResolver().notifyChange(MangaProvider.getCharactersUri(manga.id), null);
					}
				}.execute();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	private final View.OnClickListener onCharacterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(app, CharInfoActivity.class).putExtra(CharInfoActivity.KEY_CHAR_ID, (Long) v.getTag())
					.putExtra(CharInfoActivity.KEY_MANGA_TITLE, manga.Title));
		}
	};

	private final View.OnClickListener onChapterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Row views carry a ViewHolder as their tag, while the row buttons carry the chapter
			// itself.
			readChapter(((ChaptersAdapter.ViewHolder) v.getTag()).chItem);
		}
	};

	private final View.OnLongClickListener onChapterLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			ChapterItem chapter = ((ChaptersAdapter.ViewHolder) v.getTag()).chItem;
			// Toggles: a read chapter becomes unread and the reverse; returning true consumes the
			// press so no click follows.
			setRead(chapter, !chapter.isRead);
			return true;
		}
	};

	private final View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ChapterItem chapter = (ChapterItem) v.getTag();
			switch (v.getId()) {
				case R.id.bt_chapter_watch:
				// Watching and streaming open the same reader.
				case R.id.bt_chapter_stream:
					readChapter(chapter);
					break;
				case R.id.bt_chapter_download:
					// Only a library manga's chapters are downloaded.
					if (manga.id != Long.MAX_VALUE) {
						DownloadService.startDownloading(app, new ServiceTask(manga, chapter));
						// Redraws the rows so the started download shows.
						chaptersAdapter.notifyDataSetChanged();
					}
					break;
				case R.id.bt_chapter_delete:
					// Removes the chapter's files, stores the row, then reloads so checkDownload
					// shows the chapter as no longer downloaded.
					chapter.remove(manga.parserId);
					app.DBAdapter.insertChapter(chapter, manga.id);
					loadChapters();
					break;
			}
		}
	};
}
