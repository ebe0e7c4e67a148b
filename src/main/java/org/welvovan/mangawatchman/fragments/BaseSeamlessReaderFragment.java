/*
 * Shows a manga as one continuous run of pages that can span several chapters, keeping a
 * prev/current/next chapter window around the page being read. Each loaded chapter's pages are
 * appended as MangaPage entries to the shared pages list, and subclasses supply the adapter and
 * views that show them. Chapter and page loads run as AsyncTasks whose results come back through
 * onChapterLoadingListener: appendPages adds a chapter and moves to its start page, and
 * announcePageLoaded rebinds the affected view. ViewHolder objects attached to recycled views
 * decode page bitmaps asynchronously and restore each page's zoom and pan state.
 */
package org.welvovan.mangawatchman.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.helpers.PageLoaderTask;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public abstract class BaseSeamlessReaderFragment extends BaseReaderFragment {

	/**
	 * Flat list of pages from every loaded chapter in display order; a position in this list is
	 * the view index, while MangaPage.index is the page number inside its own chapter.
	 */
	protected ArrayList<MangaPage> pages = new ArrayList<MangaPage>();
	protected MangaPage currentPage;
	/**
	 * True only while appendPages changes the current item, so onMangaPageChanged ignores the
	 * callback this causes.
	 */
	protected boolean selfAdapterChanged = false;
	protected boolean isVerticalReader = false;
	/**
	 * Set to the current chapter's id when no next chapter was found; after that, openPage looks
	 * for a next chapter again only while that same chapter is current.
	 */
	Long lastChapterId;
	/**
	 * Chapter window: prevChapter is the one scrolled past and nextChapter the one preloaded
	 * ahead; either may be null.
	 */
	protected ChapterItem prevChapter;
	protected ChapterItem nextChapter;
	
	protected View.OnTouchListener onTouchListener;
	
	/**
	 * One displayed page together with its chapter and the zoom and pan state to restore when its
	 * view is rebound.
	 */
	public static class MangaPage {
		public MangaPage(int newIndex, PageItem newPage, ChapterItem newChapter)
		{
			index = newIndex;
			page = newPage;
			chapter = newChapter; 
		}
		View view;
		final int index;
		final PageItem page;
		final ChapterItem chapter;
		int width; 
		int height; 
		float panX = 0.5f; 
		float panY = 0.5f;
		/**
		 * Stays null until loadProps or clearProps sets it; applyProps leaves the zoom unchanged
		 * while it is null.
		 */
		Float zoom;
		Float aspectQuotient; 
		/**
		 * Unlike the initial state, zoom becomes 1.0 rather than null, so a later applyProps
		 * resets the view's zoom to 1.
		 */
		public void clearProps()
		{
			aspectQuotient = null;
			zoom = 1.0f;
			panX = 0.5f; 
			panY = 0.5f;
		}		
		public void pageLoaded(int width, int height)
		{
			this.width = width; 
			this.height = height;
		}		
		public void applyProps(ImageZoomView image)
		{
			// A saved aspect quotient and zoom are applied before update; pan is set after it.
			// clearProps leaves the aspect quotient null so it is not applied.
			if (this.aspectQuotient != null)
			{
		        image.zoomControl.getAspectQuotient().set(this.aspectQuotient);
		        image.zoomControl.postFitPage = -1;
			}
			if (this.zoom != null)
		        image.zoomControl.getZoomState().setZoom(this.zoom);
	        image.zoomControl.update(null, null);
            image.zoomControl.getZoomState().setPanX(this.panX);
            image.zoomControl.getZoomState().setPanY(this.panY);
		}
		/**
		 * Captures the zoom view's current aspect quotient, zoom and pan so that applyProps can
		 * later restore them on whichever view shows this page.
		 */
		public void loadProps(ImageZoomView image)
		{
			aspectQuotient = image.zoomControl.getAspectQuotient().get();
			zoom = image.zoomControl.getZoomState().getZoom();
            panX = image.zoomControl.getZoomState().getPanX();
            panY = image.zoomControl.getZoomState().getPanY();
		}
		
	}


    /**
     * Stored as the tag of each inflated reader view so a recycled view can be rebound without
     * looking up its children again.
     */
    public static class ViewHolder {
        final View view;
        final ImageZoomView zoomView;
        final ImageButton prevPage;
        final ImageButton nextPage;
        final TextView pageNum;
        /**
         * File path of the image last requested for this view; an async decode whose path no
         * longer matches belongs to an older binding and is dropped.
         */
        String pageUri;
        ViewGroup.LayoutParams lp;
        PagePlaced pagePlaced = PagePlaced.empty;
        final BitmapHackFactory bitmapFactory;
        boolean isVerticalReader = false;

        public ViewHolder(View v, BitmapHackFactory bitmapFactory, boolean isVerticalReader) {
            view = v;
            this.bitmapFactory = bitmapFactory;
            this.isVerticalReader = isVerticalReader;
            zoomView = (ImageZoomView) view.findViewById(R.id.zoomview);
            ZoomControls zoomCtrls = (ZoomControls) view.findViewById(R.id.zoom_ctrls);
            prevPage = (ImageButton) view.findViewById(R.id.bt_page_prev);
            nextPage = (ImageButton) view.findViewById(R.id.bt_page_next);
            pageNum = (TextView) view.findViewById(R.id.tv_page_number);

            // The long-press zoom listener is connected to this view's own zoom control; the
            // on-screen zoom controls are then hidden.
            zoomView.mZoomListener = new LongPressZoomListener(view.getContext());
            zoomView.mZoomListener.setZoomControl(zoomView.zoomControl);

            zoomCtrls.setVisibility(View.INVISIBLE);

        }
        /**
         * A page that is still loading counts as placed, so a second decode of the same file is
         * not started while the first runs.
         */
        public boolean getThisPagePlaced(String uri) {
            return pagePlaced != PagePlaced.empty && uri.equals(pageUri);
        }
        /**
         * The bitmap shown before is handed back to the factory before the new one is set; passing
         * null returns the holder to the empty state.
         */
        public void setBitmap(Bitmap bmp) {
            Bitmap toFree = zoomView.getBitmap();
            bitmapFactory.free(toFree);
            zoomView.setImage(bmp);
            pagePlaced = bmp != null ? PagePlaced.placed : PagePlaced.empty;
        }

        /**
         * A vertical reader always uses fit mode 3 whatever the preference; getPageView calls this
         * only when it creates a holder, so a recycled view keeps the settings it was created
         * with.
         */
        public void settingsVisuals() {
            pageNum.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);

            if (isVerticalReader) {
                zoomView.zoomControl.setFitPage(3);
            } else {
                zoomView.zoomControl.setFitPage(WatchActivity.getFitPage());
            }
            view.setBackgroundColor(Color.parseColor(WatchActivity.PrefBackgroundColor));
        }
    }

    /**
     * Saved in onCreateView; getPageView needs it to inflate new page views, so onCreateView must
     * run first.
     */
    protected LayoutInflater inflater;
    public ViewGroup baseViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener val) {
        // Kept so the listener can also be attached to a pager created later; it is applied right
        // away only when baseViewPager already exists.
        onTouchListener = val;
        if (baseViewPager != null) {
            baseViewPager.setOnTouchListener(val);
        }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only the previous chapter is ended here.
        if (prevChapter != null) {
            endReadChapter(prevChapter, true);
        }
    }

    @Override
	public void onResume()
	{
		super.onResume();
		adapterNotifyDataSetChanged();
	}

	protected abstract void adapterNotifyDataSetChanged();

	protected abstract View getCurrentView(int pageIndex);

	@Override
	public void openChapter(ChapterItem newChapter, ChangeChapterRule rule) {
		Log.d("BaseReaderFragment", "openChapter - " + newChapter.title);
		this.currentChapter = newChapter;
		readKind = newChapter.checkDownload(currentManga.parserId) ? 2 : 1;
		actionBar.setTitle(newChapter.title);
		
        // A chapter with id Long.MAX_VALUE skips the loader task and asks the listener to load its
        // pages by index.
        if (newChapter.id.longValue() == Long.MAX_VALUE) {
            showLoadingView(true);
            this.onChapterLoadingListener.loadPages(newChapter.id, ChangeChapterRule.byIndex);			
        } else 
		if ((this.prevChapter == null || !this.prevChapter.id.equals(this.currentChapter.id))  // Check Self Load
        &&
        	(this.nextChapter == null || !this.nextChapter.id.equals(this.currentChapter.id))
        	) {
    		// Reached only when the chapter is neither the prev nor the next chapter, whose pages
    		// are already in the list; in that case nothing is loaded.
    		showLoadingView(true);
			
			// A still-running chapter load is cancelled so that only one chapter loader runs at a
			// time.
			if (loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING) {
				Log.i("BaseReaderFragment", "*** Was running thread for prev Chapter ***");
				loaderChapter.cancel(true);
			}
			loaderChapter = new AppendChapterLoader(this.parser, this.currentManga, newChapter, rule, this.onChapterLoadingListener);
            loaderChapter.execute((ChapterItem) newChapter.getClone(this.currentManga));
        }
	}

	protected boolean isChapterLoading() {
		return loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * Makes page current, records its index in its chapter, marks the chapter read on its last
	 * page, preloads the next chapter when moving forward, and starts a page download if the image
	 * is not on disk.
	 */
	void openPage(MangaPage page)
	{
		final ChapterItem chapter = page.chapter;

		int prevIndex = chapter.pageIndex;
		int nextIdx = page.index;

		currentPage = page;
		chapter.setPageIndex(nextIdx);
		
		// Set Read Chapter
		if (nextIdx >= chapter.pages.size()-1) {
			// For a 20-page chapter, reaching index 19 (size - 1) marks it read and syncs.
			app.globalData.setReadChapterAndSync(currentManga, chapter, true);
		}

		//--- загрузка страницы ---
		if (nextIdx > prevIndex && !isChapterLoading())
			if (this.nextChapter == null)
				if (this.lastChapterId == null || this.lastChapterId.equals(this.currentChapter.id))
				{
					// The next chapter is looked up only when moving forward, with no chapter load
					// running and no next chapter already known.
					this.nextChapter = getNextPrevChapter(this.currentChapter.id, true);
					if (this.nextChapter == null)
					{
						this.lastChapterId = this.currentChapter.id; //чтоб не пробовать след раз т к больше нет глав -- но раз могут добавить
					}
					else
					{
						//--- загрузчик -- чтоб заранее след гл подгруз. ---
						loaderChapter = new AppendChapterLoader(this.parser, this.currentManga, this.nextChapter, ChangeChapterRule.toFirstPage, this.onChapterLoadingListener);				
						// The preloaded chapter is appended with toFirstPage; appendPages only
						// moves the view when that chapter is the current one.
						loaderChapter.execute((ChapterItem) this.nextChapter.getClone(this.currentManga));
					}
				}
		
		//--- postLoading ---
		if (loaderChapter != null && loaderChapter.isNotLoadingLink(nextIdx)) {
	        //#1 if not load image
	        PageItem pageItem = chapter.pages.get(nextIdx);
	        // A download starts when the page has no data, no file name, or no bitmap file in the
	        // chapter's store directory.
	        if (pageItem.IsEmpty() || GlobalStringUtils.isEmpty(pageItem.PageName) || !GlobalFilesUtils.existBitmap(chapter.storeDir + pageItem.PageName)) {
	            startLoadPageInThread(page, nextIdx);
	        }		
		}
	}
	/**
	 * Moves one view index; a target outside the list is ignored, e.g. going back from index 0
	 * gives -1 and nothing happens.
	 */
	@Override
	public void nextPage(boolean next) {
		int pageNum = this.getCurrentItemIndex();
		if (next)
			pageNum++;
		else
			pageNum--;
		if (pageNum >= 0 && pageNum < this.pages.size()) {
			this.setCurrentItemIndex(pageNum);
		}
	}
	void unselectPage(MangaPage page)
	{
		assert page != null;
	}
	/**
	 * Returns false without starting anything when a running page task already reports the same
	 * page index; otherwise any running page task is cancelled first.
	 */
	public boolean startLoadPageInThread(MangaPage pageView, int pageNum) {
        if (loaderPage != null && loaderPage.getStatus() == AsyncTask.Status.RUNNING) {
            if (loaderPage.getPageIndex() == pageNum) return false;
            loaderPage.cancel(true);
        }
		loaderPage = new PageLoaderTask(app, parser, pageView.chapter, pageNum, onChapterLoadingListener);
        loaderPage.execute(pageView.page.getClone());
        return true;
    }

	/**
	 * Prepending shifts the view index of every page already in the list up by one.
	 */
	protected void addPage(MangaPage newPage, boolean addToStart) {
        if (addToStart) {
            pages.add(0, newPage);
        } else {
            pages.add(newPage);
        }
    }

	protected abstract void setCurrentItemIndex(int index);

	protected abstract int getCurrentItemIndex();

	/**
	 * Binds the page at view index pageNum to view, inflating a new view and holder when view is
	 * null and reusing the holder in its tag otherwise.
	 */
	protected View getPageView(int pageNum, View view) {
		// создать страницу
        MangaPage page = this.pages.get(pageNum);
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.reader, null);
            assert view != null;
            holder = new ViewHolder(view, this.bitmapFactory, isVerticalReader);
            restoreMangaPageSize(page, holder);
            view.setTag(holder);
            holder.settingsVisuals();
            final ViewHolder holder1 = holder;
            // For big-page compatibility the zoom view is given the top offset of its holder's
            // view.
            holder.zoomView.setAllowBigPageCompatibility(true, new ImageZoomView.OnGetBigPageOffset() {
                @Override
                public int getBigPageOffset() {
                    return holder1.view.getTop();
                }
            });
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The label is 1-based: page index 4 of a 12-page chapter shows "5/12".
        holder.pageNum.setText(String.format("%d/%d", page.index + 1, page.chapter.pages.size()));

		loadBigPage(page, holder);

		return view;
	}

	/**
	 * Does nothing for an empty page item or when the holder already shows or is loading the same
	 * file.
	 */
	public void loadBigPage(final MangaPage page, final ViewHolder holder){
		PageItem item = page.page;
		Log.i("BaseReaderFragment", "loadBigPage: " + page.index + ", " + item.PageName);
		String uri = page.chapter.storeDir + item.PageName;

		if (!item.IsEmpty()) {
			if (!holder.getThisPagePlaced(uri)) {
				holder.pageUri = uri;
                restoreMangaPageSize(page, holder);

				// Nothing is decoded when the file is not on disk yet: the holder is emptied of the
				// page it showed, and announcePageLoaded redraws the view later.
				if (new File(uri).exists()) {

					Log.i("BaseReaderFragment", "loadImage big:" + item.PageName);
					holder.pagePlaced = PagePlaced.loading;

					bitmapFactory.loadImageAsync(item.getLink(), uri,
							new BitmapHackFactory.OnBitmapDecodeListener() {
								@Override
								public Bitmap getDecodeBitmap(String loadUri, String saveUri) {
									// For parsers that split a page into two halves, the second
									// half's file name is derived from the saved link and both
									// files are passed to the decoder.
									String fn2 = null;
									if (parser.useTwoHalfePage) {
										String link2 = parser.getPageItemSecondHalf(saveUri);
										fn2 = page.chapter.storeDir + ParserClass.getPageName(link2);
									}
									return ChapterLoaderTask.loadBitmapForPage(saveUri, fn2, bitmapFactory);
								}
							},
							new ImageDownloader.OnImageLoadedListener() {
								@Override
								public void imageLoaded(String loadUri, String saveUri, Bitmap loadedBitmap) {
									// The view may have been rebound to another page during the
									// decode; then the result is not placed.
									if (saveUri.equals(holder.pageUri)) {
										holder.setBitmap(loadedBitmap);

										if (loadedBitmap != null) {

                                            page.pageLoaded(loadedBitmap.getWidth(), loadedBitmap.getHeight());
                                            //--- восстановить настройки масштаба ---
                                            page.applyProps(holder.zoomView);
                                            // The horizontal reader moves a newly loaded page to
                                            // its top.
                                            if (!isVerticalReader) {
                                                holder.zoomView.zoomControl.setPageToTop(true);
                                            }
                                            // Only when layout params are set is the view's height
                                            // matched to the zoom view's internal height.
                                            if (holder.lp != null) {
                                                holder.lp.height = holder.zoomView.getInternalHeight();
                                                holder.view.requestLayout();
                                            }
                                            redrawViewPager();
                                        }
									}
								}
							}
					);
				} else
					holder.setBitmap(null);
			}
		}
	}

    /**
     * Empty hook; subclasses may override it and redrawViewPager.
     */
    protected void restoreMangaPageSize(final MangaPage page, final ViewHolder holder) {

    }

    protected void redrawViewPager() {

    }

    protected abstract void removePagesChapter(ChapterItem chapter);

    /**
     * Returns null when the current view index has no view.
     */
    public Bitmap getBitmapPage() {
		final int pageNum  = this.getCurrentItemIndex();
		View currentPageView = this.getCurrentView(pageNum);
		if (currentPageView == null)
			return null;
		else {
			ViewHolder holder = (ViewHolder) currentPageView.getTag();
			return holder.zoomView.getBitmap();
		}
	}
	/**
	 * Rebinds the current view; loadBigPage decodes again only if the file shown there differs.
	 */
	public void refreshPage()
	{
		if (this.currentChapter != null) {
			int pageNum = this.getCurrentItemIndex();
			View v = getCurrentView(pageNum);
			if (v != null)
				getPageView(pageNum, v);
		}
	}


    /**
     * Receives the results of chapter and page loader tasks.
     */
    AppendChapterLoader.OnAppendChapterListener onChapterLoadingListener = new AppendChapterLoader.OnAppendChapterListener() {

    	@Override
		public void endReadChapterAfterCancel(long chapterId) {
            // All bitmaps held by the factory are freed, whatever the chapter; reading is ended
            // and a download finish announced only when the id matches the current chapter.
            bitmapFactory.freeAll();
            if (chapterId == BaseSeamlessReaderFragment.this.currentChapter.id) {
                endReadChapter();
                DownloadService.announceDownloadFinish(activity, 0L, 0L);
            }
		}
    	@Override
		public void somePageWasDownloaded(long chapterId) {
		    // Only downloads for the current chapter set the flag.
		    if (chapterId == currentChapter.id) {
		        mSomePageWasDownloaded = true;
            }
        }
    	@Override
        public void announcePageLoaded(boolean anyWay, final int pageIndex, final String filename, final int w, final int h, final long chapterId) {
	        // Linear search for the first entry with the same chapter id and page index; its size
	        // is stored only when h > 0, and its view is rebound only if getCurrentView returns
	        // one.
	        for (int i=0; i<pages.size(); i++) {
	            MangaPage mangaPage = pages.get(i);
	            if (mangaPage.chapter.id == chapterId && mangaPage.index == pageIndex) {
	                if (h > 0) {
	                    mangaPage.pageLoaded(w,h);
	                }
                    View view = getCurrentView(i);
                    if (view != null) {
                        getPageView(i, view);
                    }
	                break;
                }
            }
        }
        @Override
        public void appendPages(final ChapterItem chapter, BaseReaderFragment.ChangeChapterRule rule) {
            showLoadingView(false);
            showReadingDirPopUpIfNeeded(true);

            //--- append pages to adapter viewPager1 ---
            int curIdx = 0;
            // The chapter's pages go to the end of the list with in-chapter indices counted from
            // 0.
            for (PageItem page:chapter.pages) {
                addPage(new MangaPage(curIdx++, page, chapter), false);
            }

            int nextIndex = 0;
            // toFirstPage sets index 0 and falls into byIndex; byIndex restarts a multi-page
            // chapter saved on its last page, e.g. 15 pages with pageIndex 14 becomes 0, while a
            // single page stays at 0; toLastPage picks the last page.
            switch (rule) {
                case toFirstPage:
                    chapter.pageIndex = 0;
                    // falls through
                case byIndex:
                    int count = chapter.pages.size();
                    if (count > 1 && chapter.pageIndex == count - 1) {
                        chapter.pageIndex = 0;
                    }
                    nextIndex = getPageIndexToViewIndex(chapter.pageIndex);
                    break;
                case toLastPage:
                    nextIndex = getPageIndexToViewIndex(chapter.pages.size()-1);
                    break;
            }

            // The flag is cleared in finally so an exception cannot leave page-change callbacks
            // ignored.
            selfAdapterChanged = true;
            try {
                // Only the current chapter's arrival moves the view; a preloaded next chapter just
                // refreshes the adapter.
                if (BaseSeamlessReaderFragment.this.currentChapter.id.equals(chapter.id)) {
                    setCurrentItemIndex(nextIndex);
                } else {
                    adapterNotifyDataSetChanged();
                }
            } finally {
                selfAdapterChanged = false;
            }
        }
    };

    /**
     * Maps a page index to a view index; here the two are the same.
     */
    protected int getPageIndexToViewIndex(int pageIndex) {
	    return pageIndex;
    }

    /**
     * Called when the shown view index changes; switches chapters or opens the page within the
     * current one.
     */
    public void onMangaPageChanged(int newIdx) {
        if (selfAdapterChanged) return;
        Log.i("BaseReaderFragment", "onItemChanged "+newIdx);

        this.unselectPage(this.currentPage);

        MangaPage newPage = this.pages.get(newIdx);

        // Entering the next chapter shifts the window: the old prev chapter is ended and its pages
        // removed, the current one becomes prev, and nextChapter is cleared so openPage can
        // preload again. Entering any other chapter only changes currentChapter, and in either
        // case openPage is not called for the page just entered.
        if (!newPage.chapter.id.equals(this.currentChapter.id)) {

            app.statListening.incChapters();

            //--- Reset Prev/Next ---
            if (this.nextChapter != null && this.nextChapter.id.equals(newPage.chapter.id)) {
                if (this.prevChapter != null) {
                    endReadChapter(this.prevChapter, false);
                    removePagesChapter(this.prevChapter);
                }
                this.prevChapter = this.currentChapter;
                this.nextChapter = null;
            }

            this.currentChapter = newPage.chapter;
        } else {
            openPage(newPage);
        }

        Log.i("BaseReaderFragment", "openPage: " + (this.prevChapter != null ? this.prevChapter.title :" - "));
        Log.i("BaseReaderFragment", "openPage: " + (this.currentChapter != null ? this.currentChapter.title :" - "));
        Log.i("BaseReaderFragment", "openPage: " + (this.nextChapter != null ? this.nextChapter.title :" - "));
    }

    /**
     * Holder state: empty, loading (decode requested), or placed (bitmap set).
     */
    enum PagePlaced {
	    empty,
        loading,
        placed
    }

}
