/*
 * Shows the manga library as a ViewPager of categories, each page a grid of covers, with a title
 * indicator over the pager. initCtrls builds or rebuilds the pager and installs a callback on the
 * global category list, so that adding, removing or reordering categories keeps the local
 * categories list in step. loadCategories then reloads categories and links from the database.
 * refreshMangas spreads the public manga list over the categories' item lists, and
 * categoriesDataSetChanged notifies every adapter. A data observer and a broadcast receiver
 * trigger these refreshes; both are registered in onCreateView and removed in onDestroyView.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.view.MangaShelves;
import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.adapters.MangaCategoryAdapter;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.GlobalDataHelper;
import org.welvovan.mangawatchman.helpers.MangaContextMenu;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.CategoryItems;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;

public class LibraryFragment extends Fragment {
    /**
     * ACTION_LIB_CHANGE rebuilds the controls when received, MSG_LIBRARY_PAGE_CHANGED is sent with
     * KEY_PAGE_INDEX on every page change, and MANGA_REFRESH_LIST makes all adapters refresh.
     */
    public static final String ACTION_LIB_CHANGE = "org.welvovan.mangawatchman.LIB_CHANGE",
            MSG_LIBRARY_PAGE_CHANGED = "lib_page_change",
            KEY_PAGE_INDEX = "page_index",
            MANGA_REFRESH_LIST = "MANGA_REFRESH";
    /**
     * When true, the home category is titled as unsorted and receives only mangas linked to no
     * category; when false it is titled as all and receives every manga.
     */
    public static boolean PrefUseCategoryAllLikeUnsort = true;
    private static final String TAG = "LibraryFragment";
    /**
     * onActivityResult matches this code and copies the chosen file onto the image file of
     * mangaItemRequest.
     */
    private static final int OPEN_DIALOG_CODE = 337;

    private TitlePageIndicator mTitleIndicator;
    private ViewPager mPager;
    private MangaCategoryAdapter mAdapter;
    private ApplicationEx app;
    private Activity mActivity;
    private ImageFetcher mImageFetcher;
    private MangaItem mangaItemRequest;
    private ViewGroup mContentView;
    /**
     * Holds one entry per pager page, in the same order as the global category list; mAdapter
     * reads it and the onCategoryChange callback fills it.
     */
    private ArrayList<MangaCategoryAdapter.ViewCategoryItem> categories = new ArrayList<MangaCategoryAdapter.ViewCategoryItem>();
    public OnLibraryPageListener onLibraryPageListener;

    private MangaContextMenu contextMenu;

    /**
     * Returning true consumes the long press after the item is handed to the context menu.
     */
    AdapterView.OnItemLongClickListener onMangaLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
            contextMenu.setInfo(parent.getItemAtPosition(index));
            contextMenu.show();
            return true;
        }
    };

    /**
     * A null notification means the manga list changed, so mangas are spread over the categories
     * again; a Syncer only makes the adapters refresh; any other data is ignored.
     */
    private Observer libraryObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data == null)
                refreshMangas();
            else if (data instanceof GlobalDataHelper.Syncer) {
                categoriesDataSetChanged();
            }
        }
    };

    /**
     * ACTION_LIB_CHANGE rebuilds the pager and reloads everything, "open_slide_menu" ends the
     * context menu's group selection, and MANGA_REFRESH_LIST only makes the adapters refresh.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_LIB_CHANGE))
                    initCtrls();
                else if (action.equals("open_slide_menu")) {
                    contextMenu.finishSelection();
                }
                else if (action.equals(MANGA_REFRESH_LIST))
                    categoriesDataSetChanged();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Changes made through the menu lead back to categoriesDataSetChanged.
        contextMenu = new MangaContextMenu((ActionBarActivity) getActivity()) {
            @Override
            public void notifyMangaSetInvalidate() {
                categoriesDataSetChanged();
            }
        };

        mActivity = getActivity();
        app = (ApplicationEx) mActivity.getApplication();

        // Set before initCtrls, because loadCategories adds homeCategory as the first page.
        app.globalData.homeCategory.setTitle(app.getString(PrefUseCategoryAllLikeUnsort ? R.string.category_unsort : R.string.category_all));

        mImageFetcher = app.getImageFetcher(getActivity());
        // The image cache is cleared only when AppLoadAfterUpdateCount is zero.
        if (app.AppLoadAfterUpdateCount == 0)
            mImageFetcher.clearCache();
        Log.i(TAG, "InitCtrls");
        // When the view is created again, nulling mPager makes initCtrls look the pager up in the
        // new layout instead of replacing it inside the old one.
        if (mContentView != null){
            mPager = null;
            mTitleIndicator = null;
        }
        mContentView = (ViewGroup) inflater.inflate(R.layout.library_fragm, null);
        assert mContentView != null;

        mContentView.setDrawingCacheEnabled(false);

        initCtrls();

        // Paired with deleteObserver in onDestroyView; without that, the global observable would
        // keep calling into this fragment after its view is gone.
        app.globalData.mangasDataObservable.addObserver(libraryObserver);

        IntentFilter filter = new IntentFilter(ACTION_LIB_CHANGE);
        filter.addAction("open_slide_menu");
        filter.addAction(MANGA_REFRESH_LIST);
        getActivity().registerReceiver(receiver, filter);
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroy");
        categories.clear();
        // Must come before super and before the observer and callback are removed.
        mPager.removeAllViews();
        super.onDestroyView();

        app.globalData.mangasDataObservable.deleteObserver(libraryObserver);
        // Stops the global category list from calling into views that are being destroyed.
        app.globalData.categories.onCategoryChange = null;
        mImageFetcher.closeCache();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, image tasks are told to exit early and the cache is flushed; onResume
        // reverses the flag.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        // The manga refresh is posted 100 ms later rather than run inside onResume.
        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshMangas();
            }
        }, 100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "<back_to_main>ReqCode=" + String.valueOf(requestCode) + " ResCode=" + String.valueOf(resultCode));
        // Only a successful result is handled: the store_dir and open_file extras are joined into
        // a path, that file is copied over the manga's image file, and every grid is refreshed so
        // it shows the new cover.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case OPEN_DIALOG_CODE:
                    if (mangaItemRequest != null) {
                        String file = data.getStringExtra("store_dir");
                        file = GlobalLinksUtils.addPathSlash(file) + data.getStringExtra("open_file");
                        GlobalFilesUtils.copyFile(file, mangaItemRequest.getImageFile(), true, null);

                        mangaItemRequest = null;
                        for (MangaCategoryAdapter.ViewCategoryItem cat : categories){
                            if (cat.adapter != null) cat.adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    }

    private void refreshMangas() {
        // Returns early until onCreateView has set app.
        if (app == null)
            return;

        app.globalData.homeCategory.setTitle(app.getString(PrefUseCategoryAllLikeUnsort ? R.string.category_unsort : R.string.category_all));

        //зачистим все старые шмушоньки
        MangaCategoryAdapter.ViewCategoryItem unsortCat = null;
        // Every category list is emptied first; the home category is found by its id 0.
        for (MangaCategoryAdapter.ViewCategoryItem cat : categories) {
            cat.items.clear();
            if (cat.object instanceof CategoryItem && ((CategoryItem) cat.object).id == 0)
                unsortCat = cat;
        }

        ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
        app.globalData.getPublicMangaList(mangas);

        for (int i = 0; i < mangas.size(); i++) {
            MangaItem item = mangas.get(i);

            // Example: with the preference on, a manga linked to no category goes to home, and one
            // linked to a category goes only where linked. With the preference off, home receives
            // every manga.
            if (unsortCat != null && (!PrefUseCategoryAllLikeUnsort || !app.globalData.anyLinkWithManga(item)))
                unsortCat.items.add(item);

            for (MangaCategoryAdapter.ViewCategoryItem cat : categories) {
                // The cast expects every category entry to wrap a CategoryItem.
                if (app.globalData.isLinkedMangaWithCategory(item, (CategoryItem) cat.object))
                    cat.items.add(item);
            }
        }
        categoriesDataSetChanged();
    }

    /**
     * Needs initCtrls to have run, because mAdapter and mTitleIndicator are dereferenced without
     * checks.
     */
    private void categoriesDataSetChanged() {
        for (MangaCategoryAdapter.ViewCategoryItem cat : categories)
            if (cat.adapter != null) cat.adapter.notifyDataSetChanged();

        mAdapter.notifyDataSetChanged();
        mTitleIndicator.notifyDataSetChanged();
    }

    private void initCtrls() {
        // The first call uses the pager from the layout. Later calls, for example from
        // ACTION_LIB_CHANGE, swap in a new pager with the same id and clear the local categories
        // before the new adapter is built.
        if (mPager == null) {
            mTitleIndicator = (TitlePageIndicator) mContentView.findViewById(R.id.title_indicator);
            mPager = (ViewPager) mContentView.findViewById(R.id.viewpager);
        } else {
            mContentView.removeView(mPager);

            mPager = new ViewPager(mActivity);
            mPager.setId(R.id.viewpager);
            // Zero height with weight 1 makes the pager take the space the LinearLayout has left.
            mPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            mContentView.addView(mPager);

            categories.clear();
        }
        mAdapter = new MangaCategoryAdapter(mActivity, categories);
        mPager.setAdapter(mAdapter);

        // Each page change goes to onLibraryPageListener and is also broadcast with its index.
        mTitleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (onLibraryPageListener != null)
                    onLibraryPageListener.onPageChanged(position);
                getActivity().sendBroadcast(new Intent(MSG_LIBRARY_PAGE_CHANGED).putExtra(KEY_PAGE_INDEX, position));
            }
        });
        mTitleIndicator.setViewPager(mPager);

        // Every change to the global category list goes through these methods, which keeps the
        // local categories list and the pager in step with it.
        app.globalData.categories.onCategoryChange = new CategoryItems.IOnCategoryChange() {
            @Override
            public void addCategory(CategoryItem value) {
                MangaCategoryAdapter.ViewCategoryItem viewItem = new MangaCategoryAdapter.ViewCategoryItem(value);
                categories.add(viewItem);

                addCategoryToWorkspace(viewItem, viewItem.rootView, viewItem.adapter);
                mAdapter.notifyDataSetChanged();
                mTitleIndicator.notifyDataSetChanged();
            }

            @Override
            public void removeCategory(int index, CategoryItem value) {
                if (mPager.getCurrentItem() == index) {
                    mTitleIndicator.setCurrentItem(index);
                }

                // The loop stops right after the remove, so the for-each iterator is never
                // advanced over the changed list.
                for (MangaCategoryAdapter.ViewCategoryItem viewItem : categories) {
                    if (viewItem.object == value) {
                        viewItem.adapter.clear();
                        categories.remove(viewItem);
                        break;
                    }
                }

                mAdapter.notifyDataSetChanged();
                mTitleIndicator.notifyDataSetChanged();
            }

            @Override
            public void notifyChange() {
                refreshMangas();
            }

            @Override
            public void reorderCategory(int oldIndex, int newIndex) {
                // Every category except home is written back to the database, and then the local
                // entry moves: with old index 1 and new index 3, the entry is removed at 1 and
                // reinserted at 3 of the shortened list.
                for (CategoryItem item : app.globalData.categories) {
                    if (item == app.globalData.homeCategory) continue;
                    app.DBAdapter.insertCategory(item);
                }
                categories.add(newIndex, categories.remove(oldIndex));

                mAdapter.notifyDataSetChanged();
                mTitleIndicator.notifyDataSetChanged();
            }
        };
        loadCategories(false);
    }

    private void loadCategories(boolean forceLoad) {
        //--- Clear
        for (int i = app.globalData.categories.size() - 1; i >= 0; i--) {
            app.globalData.categories.removeCategory(app.globalData.categories.get(i));
        }

        categories.clear();
        mAdapter.notifyDataSetChanged();
        mTitleIndicator.notifyDataSetChanged();
        //--- Load

        app.globalData.categories.addCategory(app.globalData.homeCategory);
        mAdapter.notifyDataSetChanged();
        mTitleIndicator.notifyDataSetChanged();

        // A negative result means no category is marked as default; home then becomes the default
        // and the pager shows page 0. The range check keeps any other index within the pages.
        int defaultNum = CategoryItem.loadItemsFromDb(app);
        if (defaultNum < 0){
            app.globalData.homeCategory.setIsDefault(true);
            defaultNum = 0;
        }
        if (defaultNum >= 0 && defaultNum < app.globalData.categories.size()) {
            mTitleIndicator.setCurrentItem(defaultNum);
            Log.i(TAG, "Set default screen " + defaultNum);
        }

        // Links must be loaded before refreshMangas, which uses them to sort mangas into
        // categories.
        app.globalData.linksToCategories.clear();
        LinkCategory.loadItemsFromDb(app, app.globalData.linksToCategories, Long.MAX_VALUE);
        refreshMangas();
    }

    /**
     * Builds a grid only when no view is given: a MangaShelves view when PrefLibraryClassic is
     * set, otherwise a plain GridView. The adapter must be a MangaShelveAdapter because of the
     * cast. The view and adapter are stored on the item so later refreshes can reach them.
     */
    private void addCategoryToWorkspace(MangaCategoryAdapter.ViewCategoryItem item, View v, ArrayAdapter<MangaItem> adapter) {
        if (v == null) {
            if (adapter == null) adapter = new MangaShelveAdapter(mActivity, item.items, mImageFetcher);
            final MangaShelveAdapter mangasAdapter = (MangaShelveAdapter) adapter;

            final GridView grid;
            if (MangaShelveAdapter.PrefLibraryClassic) {
                grid = new MangaShelves(mActivity);
            } else {
                grid = new GridView(mActivity);
                grid.setBackgroundResource(R.color.design_color2);
            }

            recalcGridLayout(mangasAdapter, grid);

            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long count) {
                    MangaShelveAdapter mangaAdapters = (MangaShelveAdapter) adapter.getAdapter();
                    MangaItem manga = mangaAdapters.getItem(position);
                    // In group select mode a tap selects the manga instead of opening it.
                    if (contextMenu.getIsGroupSelectMode()) {
                        contextMenu.selectManga(manga);
                    } else
                        MangaHostActivity.openManga(mActivity, manga.id, manga.Title, v);
                }
            });
            grid.setOnItemLongClickListener(onMangaLongClickListener);
            v = grid;
        }

        item.rootView = v;
        item.adapter = adapter;
    }

    private void recalcGridLayout(final MangaShelveAdapter magasAdapter, final GridView grid) {
        // The listener is never removed, so columns are worked out again after every layout pass,
        // for example when the width changes. Only non-classic mode pushes the item size into the
        // adapter.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int childSize = onGridLayout(mActivity, grid);
                if (!MangaShelveAdapter.PrefLibraryClassic)
                    magasAdapter.setItemSize(childSize);
            }
        });
    }

    public int getPageIndex() {
        return mPager.getCurrentItem();
    }

    public void selectScreen(int index) {
        mTitleIndicator.setCurrentItem(index);
    }

    /**
     * Gives the same value as getPageIndex.
     */
    public int getSelectScreen() {
        return getPageIndex();
    }

    public interface OnLibraryPageListener {
        void onPageChanged(int pageIndex);
    }

    /**
     * Picks a column count from the width in dp and returns the item width in pixels. Example:
     * measured width 1100 px with 50 px padding on each side leaves 1000 px; at 320 dpi that is
     * 500 dp, and with Small covers round(500 / 120) = 4 columns, so each item is 250 px. Fewer
     * than 2 columns are raised to 2.
     */
    public static int onGridLayout(Activity activity, GridView grid) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dpi = metrics.densityDpi;
        int lp = grid.getListPaddingLeft();
        int rp = grid.getListPaddingRight();
        if (lp == 0) {  //если отступ не определен стилями
            int padding = (int) activity.getResources().getDimension(R.dimen.tile_padding);
            grid.setPadding(padding, padding, padding, padding);
            lp = rp = padding;
        }

        int width = grid.getMeasuredWidth();
        int itemSize = 0;
        // Before the first measure it returns 1 and leaves the column count unchanged.
        if (width == 0) {  //ещё не измерен
            itemSize = 1;
        } else {
            width = width - lp - rp; //учитываем паддинги
            float w = ((float) width) / (dpi / 160f);

            int colCount = Math.round(w / (MangaShelveAdapter.CoverMode == MangaShelveAdapter.CoverModeKind.Small ? 120 : 200));
            if (colCount < 2) colCount = 2;
            itemSize = width / colCount;

            grid.setNumColumns(colCount);
        }
        return itemSize;
    }
}
