package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.wrap.WrapActionBars;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.PageLoaderTask;
import org.welvovan.mangawatchman.helpers.ReadDirHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * A reader hosted by WatchActivity, which sets the manga, its chapter, the parser and the action bar before
 * the fragment is added; the chapter opens once the fragment's views exist.
 */
public abstract class BaseReaderFragment extends Fragment {

	/** Which page of a chapter opens: the stored one, the first or the last. */
	public enum ChangeChapterRule {
		byIndex, toFirstPage, toLastPage
	}

	public MangaItem currentManga;
	public ChapterItem currentChapter;
	public ParserClass parser;
	public WrapActionBars actionBar;
	/** 1 read from the site, 2 read from the downloaded folder. */
	protected int readKind = 1;
	protected AppendChapterLoader loaderChapter;
	protected PageLoaderTask loaderPage;
	protected ApplicationEx app;
	protected Activity activity;
	protected BitmapHackFactory bitmapFactory = new BitmapHackFactory(true);
	protected View contentView;
	protected boolean mSomePageWasDownloaded = false;
	private boolean readDirShown = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		app = (ApplicationEx) activity.getApplication();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (currentChapter != null && contentView != null)
			openChapter(currentChapter, ChangeChapterRule.byIndex);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// a chapter still loading is ended by its loader once it stops
		boolean loading = loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING;
		if (loading) {
			loaderChapter.endReadAfterFinish = true;
			loaderChapter.cancel(true);
		}
		if (!loading || loaderChapter.readChapter != currentChapter)
			endReadChapter(currentChapter, true);
	}

	public abstract void setOnTouchListener(View.OnTouchListener listener);

	public abstract void openChapter(ChapterItem chapter, ChangeChapterRule rule);

	public abstract void nextPage(boolean next);

	public void onConfigChanged() {
	}

	public boolean isRightToLeft() {
		return "right_to_left".equals(WatchActivity.PrefReadingDir);
	}

	protected void showLoadingView(boolean show) {
		View v = activity.findViewById(R.id.view_loading);
		if (v != null)
			v.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Shows, once a reader, which way its pages go. */
	protected void showReadingDirPopUpIfNeeded(boolean needed) {
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.reader_root);
		if (needed && !readDirShown && root != null) {
			readDirShown = true;
			ReadDirHelper.makeReadDirLayout(root, activity.getLayoutInflater(), isRightToLeft(),
					this instanceof VerticalSeamlessReaderFragment);
		}
	}

	/** The chapter after (or before) the given one in the manga's list, or null. */
	protected ChapterItem getNextPrevChapter(Long id, boolean next) {
		return (ChapterItem) (next ? currentManga.getNextChapter(id) : currentManga.getPrevChapter(id));
	}

	protected void endReadChapter() {
		endReadChapter(currentChapter, false);
	}

	/** Stores the chapter's page and read state; announce tells the lists showing it to refresh. */
	protected void endReadChapter(ChapterItem chapter, boolean announce) {
		WatchActivity.endReadChapter(app, currentManga, chapter);
		if (chapter != null && (announce || mSomePageWasDownloaded))
			DownloadService.announceDownloadFinish(app, currentManga.id, chapter.id);
	}
}
