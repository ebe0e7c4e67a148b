/*
 * Shows manga pages for reading and records how far the user got. Callers either set the static
 * Manga and Chapter fields or pass a read URI, and onCreate resolves these, reloads a stored
 * manga's chapters from the database, then either hands them to a seamless reader fragment or
 * builds the simple reader in reader_frame. In the simple reader, openSimpleChapter starts a
 * ChapterLoaderTask whose callbacks (loadPages, announcePageLoaded, somePageWasDownloaded,
 * endReadChapterAfterCancel) drive showPage and displayPage, and a PageLoaderTask fetches the
 * pages that loader does not. Tap, fling, key and arrow input goes through turnPage or goForward,
 * which map a screen side to reading order. Leaving a chapter or the simple reader saves its page
 * and read state through endReadChapter.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.wrap.WrapActionBars;
import org.welvovan.mangawatchman.adapters.PageAdapter;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment.ChangeChapterRule;
import org.welvovan.mangawatchman.fragments.HorizontalSeamlessReaderFragment;
import org.welvovan.mangawatchman.fragments.VerticalSeamlessReaderFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.helpers.PageLoaderTask;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.sys.UriHelper;

/**
 * The reader. It opens the manga and chapter handed over in Manga and Chapter (or named by a mw-full://read
 * URI) in the reader PrefReaderKind names: the seamless pager ("pagination"), the seamless vertical strip
 * ("pagination_vert"), or the simple reader ("simple"; also for a manga outside the library), one page at a
 * time with a grid of the chapter's pages.
 */
public class WatchActivity extends FragmentActivity implements ChapterLoaderTask.OnChapterLoadingListener, ImageDownloader.OnHttpHeaderSet {
	// Reader preferences; PrefsStoreHelper loads them under the keys ApplicationEx.SavePreferenceInBackUp names.
	public static boolean PrefUseTapping = true;
	/**
	 * Checked only in onFling, which acts for the simple reader alone.
	 */
	public static boolean PrefUseFlipping = true;
	public static boolean PrefUseVolumeButtons = true;
	/**
	 * Lets the four D-pad keys turn pages in onKeyDown.
	 */
	public static boolean PrefUseTrackPad = false;
	public static boolean PrefUseArrowsButtons = false;
	public static boolean PrefShowStatusBar = false;
	/**
	 * Swaps which screen side turns to which page.
	 */
	public static boolean PrefToggleTapMode = false;
	/**
	 * When true the orientation is left to the system and PrefLandscapeOrientation is ignored.
	 */
	public static boolean PrefAutoRotate = true;
	public static boolean PrefLandscapeOrientation = false;
	public static boolean PrefZoomCtrls = false;
	public static boolean PrefShowPageNum = true;
	/**
	 * Read through getFitPage, where any unknown value means fit width.
	 */
	public static String PrefScaleMode = "fit_width";
	/**
	 * "simple" and "pagination_vert" pick those readers; any other value gives the horizontal
	 * seamless pager.
	 */
	public static String PrefReaderKind = "pagination";
	public static String PrefBackgroundColor = "#000000";
	/**
	 * Used only when no seamless fragment runs; otherwise the fragment decides the direction.
	 */
	public static String PrefReadingDir = "left_to_right";
	/**
	 * Only "on" keeps the screen lit; any other value leaves it to the system.
	 */
	public static String PrefLockScreenMode = "system";

	/** The manga and chapter to read, set by the screen that starts the reader. */
	public static MangaItem Manga;
	/**
	 * onCreate reads these only when the intent has no URI; because they are static, they keep the
	 * last values set.
	 */
	public static ChapterItem Chapter;

	private ApplicationEx app;
	private MangaItem manga;
	private ChapterItem chapter;
	private ParserClass parser;
	private WrapActionBars actionBar;
	/**
	 * setShowHideActionBar returns the resulting state, which is stored back here after each
	 * middle tap.
	 */
	private boolean actionBarShown = true;
	/**
	 * Non-null only while a seamless fragment runs; null means the simple reader, and navigation
	 * and cleanup branch on that.
	 */
	private BaseReaderFragment reader;
	private GestureDetector gestures;

	// the simple reader
	private ImageZoomView zoomView;
	private TextView pageNum;
	private GridView pagesGrid;
	private PageAdapter pageAdapter;
	/**
	 * Loads the open chapter's page list and pages, and is cancelled and replaced each time the
	 * simple reader opens a chapter.
	 */
	private ChapterLoaderTask loaderTask;
	/**
	 * At most one single-page fetch is kept: a new request cancels the previous one.
	 */
	private PageLoaderTask pageTask;
	/**
	 * Decodes page bitmaps, and each bitmap it hands out is given back to it through free or
	 * freeAll.
	 */
	private final BitmapHackFactory bitmapFactory = new BitmapHackFactory(true);
	/**
	 * Stays -1 until loadPages shows a page, and goForward ignores input while it is -1.
	 */
	private int pageIndex = -1;
	/**
	 * Set by the loader's callback; when the chapter is left it decides whether DownloadService is
	 * told the chapter has downloaded pages.
	 */
	private boolean somePageWasDownloaded = false;

	/** The fit mode of ImageZoomView that PrefScaleMode names: 0 whole page, 1 width, 2 height. */
	public static int getFitPage() {
		// For example, "fit_height" gives 2, and "fit_width" or any unrecognised value gives 1.
		return "fit_page".equals(PrefScaleMode) ? 0 : "fit_height".equals(PrefScaleMode) ? 2 : 1;
	}

	/** Continues reading a library manga: its first unread chapter, or its last one. */
	public static void readThisManga(Activity activity, MangaItem manga) {
		ApplicationEx app = (ApplicationEx) activity.getApplication();
		MangaItemHelper.loadChaptersDB(manga, app.DBAdapter, false);
		// getNextUnread(null) gives the first unread chapter; when every chapter is read the last
		// one in the list is used, and a manga with no chapters opens nothing.
		BaseChapterItem chapter = manga.getNextUnread(null);
		if (chapter == null && manga.Chapters.size() > 0)
			chapter = manga.Chapters.get(manga.Chapters.size() - 1);
		if (chapter == null)
			return;
		// The chapter reaches the reader through the static fields, not through intent extras.
		Manga = manga;
		Chapter = (ChapterItem) chapter;
		activity.startActivity(new Intent(activity, WatchActivity.class));
	}

	/** Stores a library chapter's page and read state, and gives them to the library's copy of it. */
	public static void endReadChapter(ApplicationEx app, MangaItem manga, ChapterItem chapter) {
		// An id of Long.MAX_VALUE means the manga or chapter has no stored record, so nothing is
		// written for it.
		if (chapter == null || manga.id == Long.MAX_VALUE || chapter.id == Long.MAX_VALUE)
			return;
		// The chapter's state is written before the files may be removed, so it is kept either
		// way.
		app.DBAdapter.insertChapter(chapter, manga.id);
		// a read chapter's files go when the setting (or the manga's own) says so; an SD-card folder is the user's own
		if (chapter.isRead && chapter.isDownloaded && ApplicationEx.getPrefDeleteAfterReadChapter(manga)
				&& (ApplicationEx.PrefDeleteAddFromSD || manga.parserId != ParserSDCard.ID))
			chapter.remove(manga.parserId);
		app.globalData.setChapter(chapter, ChapterItem.KEY_SET_READ);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ApplicationEx) getApplication();
		// Without the status-bar preference, the reader runs full screen.
		if (!PrefShowStatusBar)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if ("on".equals(PrefLockScreenMode))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// For example, PrefAutoRotate false with PrefLandscapeOrientation true locks landscape,
		// and false with false locks portrait.
		setRequestedOrientation(PrefAutoRotate ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: PrefLandscapeOrientation ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.watch);
		actionBar = new WrapActionBars(this, true);

		Uri uri = getIntent().getData();
		// A URI names the manga by id, looked up in the loaded library data, and the static fields
		// are then ignored.
		manga = uri != null ? app.globalData.getMangaById(UriHelper.getMangaId(uri)) : Manga;
		chapter = uri != null ? null : Chapter;
		// For example, with a URI the chapter id comes from it, and without one from the static
		// chapter; with neither, Long.MAX_VALUE skips the database reload below.
		long chapterId = uri != null ? UriHelper.getChapterId(uri) : chapter != null ? chapter.id : Long.MAX_VALUE;
		// a library chapter is read with the page list stored for it by a download or an earlier reading
		if (manga != null && manga.id != Long.MAX_VALUE && chapterId != Long.MAX_VALUE) {
			MangaItemHelper.loadChaptersDB(manga, app.DBAdapter, true);
			chapter = manga.getChapterById(chapterId);
		}
		// An unknown manga or chapter in the URI, or unset static fields, close the reader at
		// once.
		if (manga == null || chapter == null) {
			finish();
			return;
		}
		parser = app.Parsers.getParserByLocalId(manga.parserId);
		// This line is not reached when the reader closes above, and dispatchTouchEvent checks for
		// the null detector.
		gestures = new GestureDetector(this, gestureListener);

		// the seamless readers find chapters by their stored ids
		if (PrefReaderKind.equals("simple") || manga.id == Long.MAX_VALUE || chapter.id == Long.MAX_VALUE) {
			openSimpleReader();
		} else {
			// The fragment's fields are set before the transaction is committed, so it has them
			// when it is attached.
			reader = PrefReaderKind.equals("pagination_vert") ? new VerticalSeamlessReaderFragment() : new HorizontalSeamlessReaderFragment();
			reader.currentManga = manga;
			reader.currentChapter = chapter;
			reader.parser = parser;
			reader.actionBar = actionBar;
			getSupportFragmentManager().beginTransaction().replace(R.id.reader_frame, reader).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading is tracked only between onResume and onPause, so time spent in the background is
		// not counted.
		app.statListening.startReading(manga);
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.statListening.stopReading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cleanup below belongs to the simple reader; zoomView is null when a seamless
		// fragment runs.
		if (zoomView == null)
			return;
		if (pageTask != null)
			pageTask.cancel(true);
		// A running loader is flagged with endReadAfterFinish and cancelled instead of saving
		// here; otherwise the chapter is saved and every bitmap freed at once.
		if (loaderTask != null && loaderTask.getStatus() == ChapterLoaderTask.Status.RUNNING) {
			loaderTask.endReadAfterFinish = true;
			loaderTask.cancel(true);
		} else {
			endReadChapterAfterCancel(chapter.id);
			bitmapFactory.freeAll();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (reader != null)
			reader.onConfigChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// --- navigation ---

	private boolean isRightToLeft() {
		return reader != null ? reader.isRightToLeft() : "right_to_left".equals(PrefReadingDir);
	}

	/** One page on in reading order, or back; the simple reader goes on into the next or previous chapter. */
	void goForward(boolean forward) {
		if (reader != null) {
			// The argument is flipped for right-to-left reading: going forward in a right-to-left
			// chapter passes false.
			reader.nextPage(forward != reader.isRightToLeft());
		} else if (pageIndex >= 0) {
			int index = pageIndex + (forward ? 1 : -1);
			if (index >= 0 && index < chapter.pages.size())
				showPage(index);
			else
				openChapterAt(manga.Chapters.indexOf(chapter) + (forward ? 1 : -1), forward ? ChangeChapterRule.toFirstPage : ChangeChapterRule.toLastPage);
		}
	}

	/** The page on the right side of the screen, or on the left. */
	void turnPage(boolean right) {
		// For example, with right-to-left reading the right side goes back: turnPage(true) calls
		// goForward(false).
		goForward(right != isRightToLeft());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch goes to the gesture detector first and then on to the views, so the views
		// still receive every touch.
		if (gestures != null)
			gestures.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			View frame = findViewById(R.id.reader_frame);
			int[] at = new int[2];
			frame.getLocationOnScreen(at);
			// A tap above the reader frame, such as one on the action bar, is left unhandled here.
			if (e.getRawY() < at[1])
				return false;
			// taps on the sides turn pages (the other way round with PrefToggleTapMode), in the middle show the bar
			float third = frame.getWidth() / 3f;
			if (PrefUseTapping && e.getX() < third)
				turnPage(PrefToggleTapMode);
			else if (PrefUseTapping && e.getX() > 2 * third)
				turnPage(!PrefToggleTapMode);
			else
				actionBarShown = actionBar.setShowHideActionBar(!actionBarShown);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// the seamless pager flips by itself
			if (!PrefUseFlipping || reader != null || zoomView.zoomControl.getZoomState().getZoom() > 1f
					|| Math.abs(velocityX) < Math.abs(velocityY))
				return false;
			// A leftward fling has a negative velocity and shows the page on the right side.
			turnPage(velocityX < 0);
			return true;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean volume = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
		boolean pad = keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
		if ((volume && PrefUseVolumeButtons) || (pad && PrefUseTrackPad)) {
			// Volume down, D-pad down and D-pad right go forward; volume up, D-pad up and D-pad
			// left go back. Keys that are not enabled fall through to the default handling.
			goForward(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// --- the simple reader ---

	private void openSimpleReader() {
		ViewGroup frame = (ViewGroup) findViewById(R.id.reader_frame);
		View view = getLayoutInflater().inflate(R.layout.reader, frame, false);
		frame.addView(view);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
		// preference must hold a colour it accepts.
		view.setBackgroundColor(Color.parseColor(PrefBackgroundColor));
		zoomView = (ImageZoomView) view.findViewById(R.id.zoomview);
		zoomView.mZoomListener = new LongPressZoomListener(this);
		zoomView.mZoomListener.setZoomControl(zoomView.zoomControl);
		zoomView.zoomControl.setFitPage(getFitPage());
		pageNum = (TextView) view.findViewById(R.id.tv_page_number);
		pageNum.setVisibility(PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);
		ZoomControls zoomCtrls = (ZoomControls) view.findViewById(R.id.zoom_ctrls);
		zoomCtrls.setVisibility(PrefZoomCtrls ? View.VISIBLE : View.GONE);
		zoomCtrls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooming in uses 1.25 and zooming out 0.8, and since 1.25 × 0.8 = 1, one step
				// each way cancels out.
				zoomView.zoomControl.zoom(1.25f, 0.5f, 0.5f);
			}
		});
		zoomCtrls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomView.zoomControl.zoom(0.8f, 0.5f, 0.5f);
			}
		});
		// id is final so each listener knows its arrow: next shows the right-side page, which in
		// right-to-left reading is the previous one.
		for (final int id : new int[] { R.id.bt_page_prev, R.id.bt_page_next }) {
			View arrow = view.findViewById(id);
			arrow.setVisibility(PrefUseArrowsButtons ? View.VISIBLE : View.GONE);
			arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					turnPage(id == R.id.bt_page_next);
				}
			});
		}
		pagesGrid = (GridView) findViewById(R.id.pages_grid);
		pagesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Picking a thumbnail hides the grid and jumps straight to that page.
				pagesGrid.setVisibility(View.GONE);
				showPage(position);
			}
		});
		ImageButton pagesButton = actionBar.addMainActionButton(R.id.pages_grid, R.drawable.ic_pages);
		// The action bar wrapper can return no button, so the grid toggle is wired only when it
		// returns one.
		if (pagesButton != null)
			pagesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pagesGrid.setVisibility(pagesGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
		// byIndex reopens the chapter at its stored page, as loadPages works out.
		openSimpleChapter(chapter, ChangeChapterRule.byIndex);
	}

	private void openChapterAt(int index, ChangeChapterRule rule) {
		// An index outside the list leaves the current chapter open and unsaved.
		if (index < 0 || index >= manga.Chapters.size())
			return;
		// The chapter being left is saved before openSimpleChapter replaces chapter.
		endReadChapterAfterCancel(chapter.id);
		app.statListening.incChapters();
		openSimpleChapter((ChapterItem) manga.Chapters.get(index), rule);
	}

	private void openSimpleChapter(ChapterItem newChapter, ChangeChapterRule rule) {
		// The old loader is cancelled and the old grid items freed before the new chapter's state
		// replaces them.
		if (loaderTask != null)
			loaderTask.cancel(true);
		if (pageAdapter != null)
			pageAdapter.FreeItems();
		chapter = newChapter;
		// Input is ignored until loadPages shows a page of the new chapter.
		pageIndex = -1;
		somePageWasDownloaded = false;
		actionBar.setTitle(chapter.title);
		findViewById(R.id.view_loading).setVisibility(View.VISIBLE);
		loaderTask = new ChapterLoaderTask(app, parser, manga, chapter, bitmapFactory, rule, this, this, false);
		loaderTask.execute((ChapterItem) chapter.getClone(manga));
	}

	/** Shows a page of the chapter and stores it as the place read; the last page marks the chapter read. */
	private void showPage(int index) {
		pageIndex = index;
		// The page is stored in the chapter so that endReadChapter writes it.
		chapter.setPageIndex(index);
		// For example, in a 20-page chapter, showing index 19 marks a stored chapter read; a
		// chapter with no stored record never is.
		if (index == chapter.pages.size() - 1 && manga.id != Long.MAX_VALUE && chapter.id != Long.MAX_VALUE)
			app.globalData.setReadChapterAndSync(manga, chapter, true);
		// For example, index 4 of 20 shows "5/20".
		pageNum.setText(String.format("%d/%d", index + 1, chapter.pages.size()));
		PageItem page = chapter.pages.get(index);
		// A page already on disk at storeDir + PageName is decoded straight away.
		if (GlobalFilesUtils.existBitmap(chapter.storeDir + page.PageName)) {
			displayPage(index);
		} else if (loaderTask.getStatus() != ChapterLoaderTask.Status.RUNNING || loaderTask.isNotLoadingLink(index)) {
			// a page the chapter loader does not fetch (any more) is fetched alone
			if (pageTask != null)
				pageTask.cancel(true);
			// Cancelling the earlier single-page fetch keeps only the page now wanted loading.
			pageTask = new PageLoaderTask(app, parser, chapter, index, this);
			pageTask.execute(page.getClone());
		}
	}

	private void displayPage(final int index) {
		// The chapter shown now is captured, so the callback can tell whether the reader has moved
		// on.
		final ChapterItem ch = chapter;
		PageItem page = ch.pages.get(index);
		bitmapFactory.loadImageAsync(page.getLink(), ch.storeDir + page.PageName, new BitmapHackFactory.OnBitmapDecodeListener() {
			@Override
			public Bitmap getDecodeBitmap(String loadUri, String saveUri) {
				// For a parser that uses two half pages, the second half's file name comes from
				// the link and is passed along with the first; otherwise fn2 is null.
				String fn2 = parser.useTwoHalfePage ? ch.storeDir + ParserClass.getPageName(parser.getPageItemSecondHalf(loadUri)) : null;
				return ChapterLoaderTask.loadBitmapForPage(saveUri, fn2, bitmapFactory);
			}
		}, new ImageDownloader.OnImageLoadedListener() {
			@Override
			public void imageLoaded(String loadUri, String saveUri, Bitmap bmp) {
				// a page left before it was decoded is not shown
				if (ch != chapter || index != pageIndex || isFinishing()) {
					bitmapFactory.free(bmp);
					return;
				}
				// The previous page's bitmap is freed before the new one is set, so the view holds
				// one decoded page.
				bitmapFactory.free(zoomView.getBitmap());
				zoomView.setImage(bmp);
			}
		});
	}

	@Override
	public void loadPages(Long id, ChangeChapterRule rule) {
		// The chapter loader calls this once the page list is known, and the grid gets its own
		// copy of the list.
		findViewById(R.id.view_loading).setVisibility(View.GONE);
		int size = chapter.pages.size();
		pageAdapter = new PageAdapter(this, R.layout.page_item, new ArrayList<PageItem>(chapter.pages));
		pageAdapter.ChapterDir = chapter.storeDir;
		pageAdapter.LoadImages = true;
		pagesGrid.setAdapter(pageAdapter);
		// An empty chapter shows no page and leaves pageIndex at -1, so page-turning input stays
		// ignored.
		if (size == 0)
			return;
		// a chapter left on its last page opens again at its start
		int index = rule == ChangeChapterRule.toLastPage ? size - 1
				: rule == ChangeChapterRule.toFirstPage || chapter.pageIndex >= size - 1 ? 0 : chapter.pageIndex;
		// For example, with 20 pages, toLastPage gives 19 and toFirstPage gives 0, while byIndex
		// with stored page 7 gives 7 and with stored page 19 gives 0.
		showPage(index);
	}

	@Override
	public void announcePageLoaded(boolean sucessfull, int index, String file, int width, int height, long chapterId) {
		// Only the page on screen is decoded, but any finished page refreshes the grid's
		// thumbnails.
		if (sucessfull && index == pageIndex)
			displayPage(index);
		if (pageAdapter != null)
			pageAdapter.notifyDataSetChanged();
	}

	@Override
	public void somePageWasDownloaded(long id) {
		somePageWasDownloaded = true;
	}

	@Override
	public void endReadChapterAfterCancel(long id) {
		// Runs when the chapter is left, when the simple reader is destroyed, and from the
		// loader's callback.
		endReadChapter(app, manga, chapter);
		// Downloaded pages of a stored manga are reported to DownloadService with the manga and
		// chapter ids.
		if (somePageWasDownloaded && manga.id != Long.MAX_VALUE)
			DownloadService.announceDownloadFinish(app, manga.id, chapter.id);
	}

	@Override
	public void setHttpProperty(HttpURLConnection conn) {
		// Page requests carry the parser's cookies and a Referer of the chapter's encoded address.
		parser.setCookieContent(conn);
		conn.setRequestProperty("Referer", GlobalLinksUtils.getEncodeUrl(chapter.linkDir));
	}
}
