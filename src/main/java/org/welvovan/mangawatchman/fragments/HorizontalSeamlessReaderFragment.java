/*
 * Shows manga pages side by side in a ViewPager, one page per screen, on top of the seamless
 * reader base class. The shared pages list is filled by addPage, which puts each page at the front
 * or back depending on reading direction. The adapter reads the same list and builds each page's
 * view through the fragment's getPageView, reusing views it took back from destroyed pages. Page
 * selection is reported to onMangaPageChanged, and after a configuration change the current page
 * and its neighbours have their fit mode applied again.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.ChapterItem;

public class HorizontalSeamlessReaderFragment extends BaseSeamlessReaderFragment {
    private PageAdapter adapter;

    private ViewPager viewPager;
    View parent;

    /**
     * Only onPageSelected does any work: it passes the new position to the base class.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            onMangaPageChanged(position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        contentView = inflater.inflate(R.layout.reader_pages, null);
        assert contentView != null;

        viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);

        baseViewPager = viewPager;

        // Keeps one page on each side alive besides the current one, which matches the three
        // positions onConfigChanged refreshes.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(onPageChangeListener);
        // The adapter field is assigned only here, so getCurrentView, updatePage and
        // adapterNotifyDataSetChanged need onCreateView to have run first.
        viewPager.setAdapter(adapter = createAdapter());
        viewPager.setOnTouchListener(onTouchListener);

        return contentView;
    }

    /**
     * Feeds the zoom control its own current fitPage value back so the fit mode is applied again.
     * Positions outside the list, and pages that have no view at the moment, are skipped.
     */
    void updatePage(int index){
        if (index < 0 || index >= adapter.getCount()) return;
        View v = getCurrentView(index);
        if (v != null){
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.zoomView.zoomControl.setFitPage(holder.zoomView.zoomControl.fitPage);
        }
    }

    @Override public void onConfigChanged() {
        super.onConfigChanged();

        final int currentPosition = getCurrentItemIndex();
        // Runs 100 ms later rather than at once. Neighbours out of range, such as -1 on the first
        // page, are dropped by updatePage.
        contentView.postDelayed(new Runnable() {
            @Override public void run() {
                updatePage(currentPosition);
                updatePage(currentPosition - 1);
                updatePage(currentPosition + 1);
            }
        }, 100);
    }

    @Override
    protected View getCurrentView(int index) {
        return index < 0 || index >= adapter.getCount() ? null : adapter.getCurrentView(index);
    }

    @Override
    protected int getCurrentItemIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    protected void setCurrentItemIndex(int value) {
        // The adapter is notified before the jump so that pages the caller just added are known to
        // the pager; the jump itself is not animated.
        adapterNotifyDataSetChanged();
        viewPager.setCurrentItem(value, false);
    }

    @Override
    protected void removePagesChapter(ChapterItem chapter) {
    }

    @Override
    protected void adapterNotifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getPageIndexToViewIndex(int index){
        boolean revertOrder = isRightToLeft();
        // For right-to-left reading the index is mirrored over the current chapter: with 10 pages,
        // page 0 maps to view 9 and page 9 to view 0.
        return revertOrder ? currentChapter.pages.size() - 1 - index : index;
    }

    @Override
    protected void addPage(MangaPage page, boolean insertAtBegin){
        // XOR flips the insert side for right-to-left: left-to-right puts insertAtBegin pages at
        // the front and others at the end, while right-to-left puts insertAtBegin pages at the end
        // and others at the front.
        if (isRightToLeft() ^ insertAtBegin){
            pages.add(0, page);
        }else{
            pages.add(page);
        }
    }

    /**
     * The adapter gets the fragment's own pages list, so pages added through addPage show up after
     * the next notify.
     */
    PageAdapter createAdapter(){
        return new PageAdapter(activity, pages) {
            @Override public View getView(int position, View contentView, ViewGroup parent) {
                return HorizontalSeamlessReaderFragment.this.getPageView(position, contentView);
            }
        };
    }

    /**
     * Uses each MangaPage as the pager's item key; the page's view field holds the view currently
     * attached for it, or null.
     */
    abstract static class PageAdapter extends PagerAdapter {
        Context context;
        private ArrayList<MangaPage> items;
        private ArrayList<View> cached = new ArrayList<View>();

        public PageAdapter(Context context, ArrayList<MangaPage> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object item) {
            // Detaches the page's view, clears its bitmap and keeps it in the pool for reuse; only
            // ViewGroup views are pooled. Clearing page.view afterwards stops isViewFromObject
            // from matching the old view.
            long ms = System.currentTimeMillis();
            MangaPage page = (MangaPage)item;
            View view = page.view;
            collection.removeView(view);
            if (view instanceof ViewGroup){
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.setBitmap(null);
                cached.add(view);
            }
            page.view = null;
            Log.i("ViewAdapter", "PaperView --> destroyItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis() - ms));
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int index) {
            MangaPage page = items.get(index);
            View v = page.view;
            // A page that still has a view keeps it; otherwise a pooled view is taken, and if the
            // pool is empty getView receives null.
            if (v == null) v = getFromCache();
            page.view = getView(index, v, null);
            collection.addView(page.view);

            return page;
        }

        private View getFromCache(){
            return cached.size() > 0 ? cached.remove(0) : null;
        }

        public MangaPage getItem(int index){
            return items.get(index);
        }

        /**
         * Matches by identity. A page found at a new index, for example after inserts at the
         * front, keeps its view at that index; a page no longer in the list returns POSITION_NONE
         * so the pager destroys it.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < items.size(); i++) {
                MangaPage item = items.get(i);
                if (item == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        //подходит ли для показа указанный объект
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Matches only the exact view object stored on the page.
            return arg1 != null && arg0 != null && arg0 == ((MangaPage) arg1).view;
        }

        public View getCurrentView(int index) {
            return items.get(index).view;
        }

        public abstract View getView(int index, View currentView, ViewGroup parent);
    }
}
