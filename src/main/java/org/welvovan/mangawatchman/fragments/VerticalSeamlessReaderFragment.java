/*
 * Shows manga pages as one vertically scrolling list in which each row's height follows the page's
 * horizontal zoom. The base seamless-reader class drives it through the overridden hooks, and
 * these delegate to the CustomListView, which is stored both locally and as baseViewPager. List
 * callbacks keep per-page state in step with the rows. A row that scrolls away hands its zoom view
 * to its page and drops its bitmap, and a pinch rescales only X and resizes the row. onCreateView
 * must run first, because every other method uses the list and the adapter it creates.
 */
package org.welvovan.mangawatchman.fragments;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.sonyericsson.zoom.ImageZoomView;

import org.welvovan.common.view.CustomListView;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.ChapterItem;

public class VerticalSeamlessReaderFragment extends BaseSeamlessReaderFragment {
    protected static final String TAG = "VerticalSeamlessReaderFragment";
    protected ArrayAdapter<MangaPage> adapter;
    private CustomListView viewList;
    /**
     * Rows whose page size or zoom is not yet known get the list height divided by this value, so
     * two such rows fill the screen.
     */
    public static final int DEFAULT_PAGE_DIV = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Flag read by the base class; it is set before any view exists.
        isVerticalReader = true;
        contentView = inflater.inflate(R.layout.reader_vert_list, null);
        assert contentView!=null;
        // Assigning both fields lets base-class code that works on baseViewPager act on this list.
        baseViewPager = viewList = (CustomListView) contentView
                .findViewById(R.id.vertical_list);
        viewList.setOnTouchListener(onTouchListener);
        viewList.setOnItemChangeListener(onItemChangeListener);
        viewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState){

            }
            // Scrolling moves rows without redrawing their contents, so each visible row's zoom
            // view is invalidated; children without a ViewHolder tag are skipped.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                // Redraw the zoom views of all visible children
                for (int i = 0; i < viewList.getChildCount(); i++) {
                    View itemView = viewList.getChildAt(i);
                    assert itemView!=null;
                    ViewHolder holder = (ViewHolder) itemView.getTag();

                    if(holder!=null){
                        holder.zoomView.invalidate();
                    }
                }
            }
        });

        viewList.setItemOffset(50);
        // createAdapter also registers the child event listener on viewList, so it must run after
        // viewList is assigned above.
        adapter = createAdapter();
        viewList.setAdapter(adapter);
        return contentView;
    }

    @Override
    public boolean isRightToLeft() {
        return false;
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        // The index is captured now, but it is applied after 100 ms, once the children have been
        // dropped and every page's stored props cleared, so rows are rebuilt from scratch at the
        // same page.
        final int currentPosition = viewList.getCurrentItem();
        contentView.postDelayed(new Runnable() {
            public void run() {
                viewList.removeAllViewsInLayout();
                for (MangaPage mp : pages)
                    mp.clearProps();
                viewList.setCurrentItem(currentPosition, 0);
            }
        }, 100);
    }

    CustomListView.OnItemChangeListener onItemChangeListener = new CustomListView.OnItemChangeListener() {

        @Override
        public void onItemChanged(int position) {
            onMangaPageChanged(position);
        }

        // Called for a row leaving the screen: the page is passed the row's zoom view before the
        // bitmap and URI are released, so the holder can be reused for another position.
        public void onItemNonVisible(int position, View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            MangaPage MangaPage = pages.get(position);
            MangaPage.loadProps(holder.zoomView);
            holder.setBitmap(null);
            holder.pageUri = null;
            Log.i(TAG, "onItemNonVisible " + position);
        }
    };

    ArrayAdapter<MangaPage> createAdapter() {
        viewList.setOnChildEventListener(new CustomListView.OnChildEventListener() {

            public void onZoomEvent(View child, MotionEvent event, float scale, PointF center) {
                ViewHolder holder = (ViewHolder) child.getTag();

                // Zoom applies to X only, with the focal point given as a fraction of the row
                // width; a center at x=270 on a 540 px row gives 0.5. Y pan is pinned to the
                // middle.
                holder.zoomView.zoomControl.zoomOnlyForX(scale, center.x/ child.getWidth());
                holder.zoomView.zoomControl.getZoomState().setPanY(0.5f);
                // The row height becomes the zoomed image height, so a wider zoom makes the row
                // taller; relayout and notifyDataSetChanged make the list pick up the new height.
                holder.lp.height = holder.zoomView.getInternalHeight();
                holder.view.requestLayout();
                Log.i(TAG, "onZoomEvent: " + holder.zoomView.getWidth() + ", " + holder.zoomView.getHeight() + ", " + holder.zoomView.getZoomY() + ", " + scale);
                adapter.notifyDataSetChanged();

            }
            public void onZoomingEnd(View child, MotionEvent event) {

            }
            public void onDragEvent(View child, MotionEvent event, float dX, float dY) {
                ViewHolder holder = (ViewHolder) child.getTag();

                holder.zoomView.zoomControl.pan(dX,dY);
                float panX = holder.zoomView.zoomControl.getZoomState().getPanX();

                Log.d(TAG, "onDragEvent: " + panX + ", " + dX);

            }
        });
        // Resource id 0 is unused because getView is overridden and every row comes from
        // getPageView.
        return new ArrayAdapter<MangaPage>(activity, 0, pages) {
            public View getView(int position, View contentView, ViewGroup parent) {
                return getPageView(position , contentView);
            }

        };
    }

    /**
     * Holders without params get a fresh MATCH_PARENT row of half the list height (for example 600
     * for a 1200 px list). Later calls keep the same params and use the page's stored zoom and
     * size scaled to the list width when both are known, falling back to half height.
     */
    protected void restoreMangaPageSize(MangaPage mp, ViewHolder holder) {

        if (holder.lp == null) {
            holder.lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewList.getHeight() / DEFAULT_PAGE_DIV);
            holder.view.setLayoutParams(holder.lp);
        } else {
            if (mp.height > 0 && mp.zoom!=null) {
                holder.lp.height = ImageZoomView.getInternalHeight(mp.zoom, viewList.getWidth(), mp.width, mp.height);
            } else
                holder.lp.height = viewList.getHeight() / DEFAULT_PAGE_DIV;
        }
    }

    @Override
    protected void redrawViewPager() {
        viewList.redrawLayout(true, false);
    }


    @Override
    protected View getCurrentView(int position) {
        return viewList.getViewByIndex(position);
    }

    @Override
    protected int getCurrentItemIndex() {
        return viewList.getCurrentItem();
    }

    @Override
    protected void setCurrentItemIndex(int index) {
        viewList.setCurrentItem(index);
    }

    @Override
    protected void adapterNotifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void removePagesChapter(ChapterItem chapter) {
        Log.i(TAG, "removePagesChapter: " + chapter.title);
        viewList.safeRemoveStart();
        // Walking backwards keeps the indices of entries not yet visited valid while matches are
        // removed; the loop is bracketed by safeRemoveStart/End on the list.
        for (int i=pages.size()-1; i>=0; i--) {
            MangaPage MangaPage = pages.get(i);
            if (MangaPage.chapter.id.equals(chapter.id)) {
                viewList.safeRemoveItem(i);
                pages.remove(MangaPage);
            }
        }
        viewList.safeRemoveEnd();
    }
}
