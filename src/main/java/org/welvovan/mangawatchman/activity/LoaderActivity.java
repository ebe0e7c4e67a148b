/*
 * Shows a browsable list of light manga entries: either the full catalog of one parser or the
 * results of a global search, picked by the global-search flag in the saved state or intent
 * extras. onCreate reads that state, builds the adapter and views, and starts one of two
 * AsyncTaskLoaders. onLoadFinished copies the loaded entries into both the adapter and the mangas
 * list, then builds recommendation tiles and genre check boxes. Text filter, genre boxes and sort
 * toggles all feed the adapter's filter through filterMangas. Picking an entry turns it into a
 * MangaItem and passes it to addManga, which runs at most one OpenMangaAsyncTask at a time and
 * opens the info screen for its result.
 */
package org.welvovan.mangawatchman.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;
import org.welvovan.common.DebugUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.adapters.LoaderAdapter;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

import yuku.iconcontextmenu.IconContextMenu;

/**
 * Hosts both loaders through one set of callbacks; onCreateLoader and onLoadFinished tell them
 * apart by loader id.
 */
public class LoaderActivity extends ActionBarActivity implements 
	LoaderManager.LoaderCallbacks<ArrayList<LightManga>> 
{
	/**
	 * Keys shared by the intent extras and onSaveInstanceState; onCreate reads both sources the
	 * same way. KEY_SEARCH_GENRES holds one string built by MangaItem.getGenreStringFromList, not
	 * a list.
	 */
	public static final String KEY_IS_GLOBAL_SEARCH = "global_search";
	public static final String KEY_SEARCH_TITLE = "global_title";
	public static final String KEY_SEARCH_AUTHOR = "global_author";
	public static final String KEY_SEARCH_LANGS = "global_langs";
	public static final String KEY_SEARCH_GENRES = "global_genres";
	public static final String KEY_SEARCH_STAT = "global_statsus";
	
	public static final String TAG = "LoaderActivity";
	private Activity mActivity = this;
	/**
	 * Long.MAX_VALUE means no parser was chosen, and then no catalog loader starts. The same
	 * sentinel on MangaItem.id means the manga is not yet in the library.
	 */
	private long parserId = Long.MAX_VALUE;
	private ParserClass parser;
	private LoaderAdapter adapter;
	/**
	 * Unfiltered copy of the loaded entries. The adapter is given this same list at onCreate, so
	 * clears, adds and the rating sort in makeRecommendations are seen through the adapter too.
	 */
	private ArrayList<LightManga> mangas = new ArrayList<LightManga>();
	private WindowManager mWindowManager;
	private TextView mDialogText;

	Handler mHandler = new Handler();
	private ListView mListMangas;
	/**
	 * Letter last shown in the scroll overlay; the overlay is made visible again only when the top
	 * title's first letter differs from it.
	 */
	private char mPrevLetter = Character.MIN_VALUE;
	private EditText mEditFilter;
	/**
	 * Current filter text, written by the filter EditText or the action-bar SearchView and passed
	 * to the adapter filter by filterMangas.
	 */
	private String mFilterString = "";
	private ToggleButton mAlphabToggle;
	private ToggleButton mRatingToggle;
	
	/**
	 * Loader ids; onCreateLoader picks the loader class by them, and onLoadFinished builds genre
	 * boxes only for LOADER_MANGALIST.
	 */
	private static final int LOADER_MANGALIST = 1;
	private static final int LOADER_GLOBALSEARCH = 2;
	
	private OpenMangaAsyncTask mOpenTask;
	private ApplicationEx mApp;
	/**
	 * mShowing is true while the letter overlay is visible. mReady gates overlay updates in
	 * onScroll and is cleared in onPause and onDestroy.
	 */
	private boolean mShowing;
	private boolean mReady;

	ImageFetcher imageFetcher;

	/**
	 * Request code handed to MangaInfoActivity by addManga and matched in onActivityResult.
	 */
	private static final int MANGA_ADD_ID = 1024;
	IconContextMenu contextMenu;
	LinearLayout recommendationLayout;
	
	boolean isGlobalSearch = false;
	String searchTitle = "";
	String searchAuthor = "";
	int searchStatus = 0;
	/**
	 * Maximum number of results requested from the search helper by GlobalSearchAsyncLoader.
	 */
	int searchLimit = 30;
	ArrayList<String> searchLangs = new ArrayList<String>();
	ArrayList<MangaGenre> searchGenres = new ArrayList<MangaGenre>();


	MenuItem miAlphabetical;
	MenuItem miRating;

	/**
	 * Set only when a loader was started. The refresh menu item uses it to force a reload, and
	 * falls back to rebuilding from the parser otherwise.
	 */
	Loader<ArrayList<LightManga>> mLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On first creation there is no saved state, so the intent extras are used in its place.
		// That lets both paths read the same keys.
		if (savedInstanceState == null) {
			savedInstanceState = this.getIntent().getExtras();
		}
		if (savedInstanceState != null) {
			this.isGlobalSearch = savedInstanceState.getBoolean(KEY_IS_GLOBAL_SEARCH, this.isGlobalSearch);
		}
		
        // The two layouts do not contain the same views, which is why the filter field and the
        // toggle buttons are null-checked later on.
        setContentView(this.isGlobalSearch ? R.layout.search_loader : R.layout.loader);
        
        mApp = (ApplicationEx) this.getApplication();
        
        
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        if (this.isGlobalSearch) {
        	// isGlobalSearch can only have become true by reading it from the bundle, so the
        	// bundle is non-null in this branch.
        	this.searchTitle = savedInstanceState.getString(KEY_SEARCH_TITLE);
        	this.searchAuthor = savedInstanceState.getString(KEY_SEARCH_AUTHOR);
        	this.searchStatus = savedInstanceState.getInt(KEY_SEARCH_STAT, this.searchStatus);
        	ArrayList<String> langs = savedInstanceState.getStringArrayList(KEY_SEARCH_LANGS);
        	MangaItem.setGenresListFromStr(this.searchGenres, savedInstanceState.getString(KEY_SEARCH_GENRES));
        	
        	// Title and author are lowercased with a fixed locale, so the result does not depend
        	// on the device language.
        	if (GlobalStringUtils.isNotEmpty(this.searchTitle)) {
				this.searchTitle = this.searchTitle.toLowerCase(Locale.US);
			}
        	if (GlobalStringUtils.isNotEmpty(this.searchAuthor)) {
				this.searchAuthor = this.searchAuthor.toLowerCase(Locale.US);
			}
        	if (langs != null) {
				this.searchLangs.addAll(langs);
			}
		}
        
		mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        imageFetcher = mApp.getImageFetcher(this);

        adapter = new LoaderAdapter(
        		this, 
        		imageFetcher, 
        		this.isGlobalSearch ? R.layout.manga_item : R.layout.loader_row, 
        		new ArrayList<LightManga>());
        // The adapter shares the mangas list instead of holding a copy of it.
        adapter.mMangas = mangas;

        mListMangas = (ListView) this.findViewById(R.id.lv_load_manga);
        mEditFilter = (EditText) this.findViewById(R.id.ed_filter);
        mAlphabToggle = (ToggleButton)this.findViewById(R.id.tb_loader_alphabetical);
        mRatingToggle = (ToggleButton)this.findViewById(R.id.tb_loader_rating);
        
        // Only the catalog list gets the recommendation header. Because of it, click and
        // long-click positions are shifted down by one in catalog mode.
        if (!this.isGlobalSearch) {
        	View recommendationPanel = this.getLayoutInflater().inflate(R.layout.recommendation_layout, null);
        	mListMangas.addHeaderView(recommendationPanel, null, false);
        	
        	recommendationLayout = (LinearLayout)recommendationPanel.findViewById(R.id.recommendation_layout);
		}
        
        View viewMain = this.findViewById(R.id.view_main);
        if (viewMain instanceof SlidingPaneLayout) {
			SlidingPaneLayout pneLayout = (SlidingPaneLayout)viewMain;
			pneLayout.setShadowResource(R.drawable.shadow);
		}
        
        mListMangas.setAdapter(adapter);
        mListMangas.setOnScrollListener(onScroll);
        mListMangas.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// skip the recommendation header row
				if (!LoaderActivity.this.isGlobalSearch && position-1 >= 0) {
					position--;
				}
				LightManga light = LoaderActivity.this.adapter.getItem(position);
				// addManga returns the old task when it refuses to start a new one, so assigning
				// its result always keeps the task that is currently running.
				mOpenTask = LoaderActivity.addManga(mActivity, LoaderActivity.this.createMangaItem(light), true, mOpenTask);
			}
		});
        
        
        // add text filter logic
        if (mEditFilter != null) {
        	mEditFilter.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Every text change reruns the adapter filter.
					mFilterString = s.toString();
					filterMangas();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});

		}

		String title = "";
        if (!this.isGlobalSearch && savedInstanceState != null) {
			// parser_id is read only for the catalog mode. If it is missing, the sentinel stays
			// and neither a parser nor a title is set.
			this.parserId = savedInstanceState.getLong("parser_id", parserId);
        	if (this.parserId != Long.MAX_VALUE) {
        		this.parser = mApp.Parsers.getParserByLocalId(parserId);
        		title = this.parser.title;
        		if (this.mAlphabToggle != null && this.mRatingToggle != null) {
        			mAlphabToggle.setOnCheckedChangeListener(sortCheckedChangeListener);
        			mRatingToggle.setOnCheckedChangeListener(sortCheckedChangeListener);

        			// When the parser offers no rating sort, the alphabetical toggle is disabled
        			// and the rating toggle hidden, so the list stays in alphabetical order.
        			mAlphabToggle.setEnabled(this.parser.useRatingSort);
        			mRatingToggle.setVisibility(this.parser.useRatingSort ? View.VISIBLE : View.INVISIBLE);
        		}
			}
		} else {
			title = this.getString(R.string.global_search);
			// Global search results use the adapter's search sort kind instead of alphabetical or
			// rating order.
			adapter.setSortAlphabetical(LoaderAdapter.SortKind.search);
		}
		
		actionBar.setTitle(title);
		
    	// initLoader reuses an existing loader with the same id after a configuration change, so
    	// its cached list is delivered again instead of loading anew.
    	if (this.isGlobalSearch) {
    		mLoader = this.getSupportLoaderManager().initLoader(LOADER_GLOBALSEARCH, null, this);
		} else if (this.parserId != Long.MAX_VALUE) {
			mLoader = this.getSupportLoaderManager().initLoader(LOADER_MANGALIST, null, this);
		} else if (this.parser != null) {
        	createGenresChBoxs(this.parser.usingGenres);
        	filterMangas();
        }
        
		initContextMenu();
		mReady = true;
		
		// The letter overlay is inflated without a parent and is later attached directly to the
		// window manager as its own floating window.
		mDialogText = (TextView) ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// Posted so that it runs on a later pass of the message loop, after onCreate has returned.
		// isAttached records that the view was added, so onDestroy knows to remove it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mReady = true;
				// Not focusable and not touchable, so the overlay never takes key or touch input
				// away from the list beneath it.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
				isAttached = true;
				mWindowManager.addView(mDialogText, lp);
				mDialogText.setVisibility(View.INVISIBLE);
			}
		});
		
		// Registered on an application-wide observable. onDestroy removes it again so that the
		// observable does not keep this activity.
		mApp.globalData.mangasDataObservable.addObserver(mangaObserver);
        
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		imageFetcher.closeCache();
		mApp.globalData.mangasDataObservable.deleteObserver(mangaObserver);
		isDestroed = true;
		// Removal is attempted only if the posted runnable added the view.
		// IllegalArgumentException, which the window manager throws for a view it does not hold,
		// is caught and logged.
		if (isAttached) {
			try {
				mWindowManager.removeView(mDialogText);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		mReady = false;
	}
	

	/**
	 * The parser id and the global search parameters are saved here; genres are saved as a single
	 * string.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The parser id and the global search with its parameters, read back by onCreate as from
		// the intent extras.
		outState.putLong("parser_id", parserId);
		outState.putBoolean(KEY_IS_GLOBAL_SEARCH, isGlobalSearch);
		outState.putString(KEY_SEARCH_TITLE, searchTitle);
		outState.putString(KEY_SEARCH_AUTHOR, searchAuthor);
		outState.putInt(KEY_SEARCH_STAT, searchStatus);
		outState.putStringArrayList(KEY_SEARCH_LANGS, searchLangs);
		outState.putString(KEY_SEARCH_GENRES, MangaItem.getGenreStringFromList(searchGenres));
	}

	/**
	 * Sorts the given genre list in place, then rebuilds the genre table from scratch, leaving out
	 * Magic. Each box starts checked if the adapter already filters on that genre, so a rebuild
	 * keeps the user's selection. Nothing is built in global search mode.
	 */
	private void createGenresChBoxs(ArrayList<MangaGenre> genres) {
		if (!this.isGlobalSearch) {
			Collections.sort(genres);
			
			TableLayout tableLayout = (TableLayout) this.findViewById(R.id.loader_genres_table);
			if (tableLayout != null) {
				tableLayout.removeAllViews();
			}
			
			TableRow row = null;
			int n = 0;
			LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			scrollViewParams.setMargins(0, 0, 5, 0);
			TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			rowParams.setMargins(5, 0, 10, 0);
			
			for (MangaGenre genre : genres) {
				if (genre != MangaGenre.Magic) {
					CheckBox ch = new CheckBox(this);
					ch.setText(MangaItemHelper.MangaGenreToString(genre, this));
					ch.setTag(genre);
					ch.setTextColor(Color.BLACK);
					
					if (adapter.containsGenre(genre)) {
						ch.setChecked(true);
					}
					
					ch.setOnCheckedChangeListener(genreCheckedChangeListener);
					
		            // Without the table in the layout, the boxes are created but never shown.
		            if (tableLayout != null) {
		            	// two check boxes per row
		            	if (n == 2 || row == null) {
		            		row = new TableRow(this);
		            		row.setGravity(Gravity.FILL);
		            		tableLayout.addView(row, tableRowParams);
		            		n = 0;
		    	        }
		            	row.addView(ch, rowParams);
		            	n++;
		            }
				}
			}
		}			 

		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Image work resumes here; onPause tells the fetcher to stop early and flushes its cache.
		imageFetcher.setExitTasksEarly(false);
		mReady = true;
	}
	
	@Override
	public void onPause() {
		// A running open task is cancelled when the activity pauses; addManga can start a new one
		// later, because it only refuses while a task is RUNNING.
		if (mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
			mOpenTask.cancel(true);
		}
		super.onPause();
		imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
        mReady = false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			onSearch();
			res = true;
			break;

		default:
			res = super.onKeyUp(keyCode, event);
		}
		return res;
	}
	
	/**
	 * Toggles the filter field in catalog mode. When the field is hidden, the filter is applied
	 * once more, focus goes back to the list and the soft keyboard is closed. mFilterString keeps
	 * its text.
	 */
	private void onSearch() {
		if (!this.isGlobalSearch) {
			int vis = mEditFilter.getVisibility();
			mEditFilter.setVisibility(vis == View.VISIBLE 
					? View.GONE : View.VISIBLE);
			if (vis == View.VISIBLE) {
				filterMangas();
				mListMangas.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mListMangas.getWindowToken(), 0); 
			}
		}
	}
	
	/**
	 * Fills the header with up to 10 tiles of entries not in the library whose genres contain one
	 * of several subsets of the preferred genres. Does nothing without the header, so global
	 * search gets no tiles.
	 */
	void makeRecommendations() {
		if (recommendationLayout != null) {
			recommendationLayout.removeAllViews();
			LayoutInflater inflater = this.getLayoutInflater();
			
			ArrayList<MangaGenre> genres = mApp.globalData.recommendationDetector.getPrefersGenres(); 
			
			// genre sets to match: all preferred, all but one, every pair, every single genre
			ArrayList<ArrayList<MangaGenre>> genresArr = new ArrayList<ArrayList<MangaGenre>>();
			// Example with preferred [A,B,C]: the sets are [A,B,C]; then for i=0
			// [B,C],[A,B],[A,C],[A]; for i=1 [A,C],[B,C],[B]; for i=2 [A,B],[C]. With no preferred
			// genres the only set is empty, and containsAll of it is always true, so every unknown
			// entry qualifies.
			genresArr.add(genres);
			for (int i = 0; i < genres.size(); i++) {
				ArrayList<MangaGenre> list = new ArrayList<MangaGenre>();
				for (int j = 0; j < genres.size(); j++) {
					if (i != j) list.add(genres.get(j));
				}
				genresArr.add(list);

				for (int j = i + 1; j < genres.size(); j++) {
					list = new ArrayList<MangaGenre>();
					list.add(genres.get(i));
					list.add(genres.get(j));
					genresArr.add(list);
				}
				
				list = new ArrayList<MangaGenre>();
				list.add(genres.get(i));
				genresArr.add(list);
			}
			
			// Sorting the shared list by rating means entries are checked in rating-comparator
			// order, so the first 10 matches come from that end of the list.
			Collections.sort(this.mangas, LoaderAdapter.lightMangaComparatorByRating);
			int count = 0;
			Random rnd = new Random();
			ArrayList<LightManga> recommended = new ArrayList<LightManga>();
			for (LightManga m : this.mangas) {
				// Skips entries already linked to a library manga and titles the detector already
				// knows.
				if (m.manga == null && !mApp.globalData.recommendationDetector.existsName(m.title)) {
					LightManga recommendedManga = null;
					// Only whether any subset matches counts; the loop stops at the first one that
					// does.
					for (ArrayList<MangaGenre> subSet : genresArr) {
						if (m.genres.containsAll(subSet)) {
							recommendedManga = m;
							break;
						}
					}
					
					// nextInt(100) gives 0 to 99, and <= 95 accepts 96 of those 100 values, so
					// about 4 in 100 matches are skipped at random, which varies the picks from
					// run to run.
					if (recommendedManga != null && (rnd.nextInt(100) <= 95)) {
						recommended.add(recommendedManga);
						count++;
						if (count >= 10) {
							break;
						}
					}
				}
			}
			
			// Shuffled so the tiles do not appear in rating order.
			Collections.shuffle(recommended);
			int size = mActivity.getResources().getDimensionPixelSize(R.dimen.tile_recommendation_size);
			for (LightManga recommendedManga : recommended) {
				View view = inflater.inflate(R.layout.book_tile2, null);
				
				MangaShelveAdapter.ViewHolder holder = new MangaShelveAdapter.ViewHolder(
						view, imageFetcher, MangaShelveAdapter.CoverModeKind.Normal);
				
				// A cover without a leading "http" is treated as a path relative to the parser's
				// coverHost. The entry's cover field is rewritten in place.
				if (GlobalStringUtils.isNotEmpty(recommendedManga.cover) && !recommendedManga.cover.startsWith("http")) {
					recommendedManga.cover = recommendedManga.parser.coverHost + recommendedManga.cover;
				}
				
				holder.setLightManga(recommendedManga);
				
				view.setOnClickListener(mangaClickListener);
				// The tag carries the entry for mangaClickListener.
				view.setTag(recommendedManga);
				
				recommendationLayout.addView(view, new LinearLayout.LayoutParams(size, size));
			}
			
		}
	}
	
	/**
	 * Click on a recommendation tile: the entry comes from the view tag and goes through the same
	 * addManga path as a list tap.
	 */
	View.OnClickListener mangaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LightManga light = (LightManga) v.getTag();
			mOpenTask = LoaderActivity.addManga(mActivity, 
					LoaderActivity.this.createMangaItem(light), true, mOpenTask);
			
		}
	};
	
	/**
	 * The context menu shows on long press of a list row. The MangaItem set as its info is handed
	 * back to the selection listener.
	 */
	void initContextMenu() {
		this.contextMenu = new IconContextMenu(this, R.menu.loader_context);
		
		this.contextMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
			@Override
			public void onIconContextItemSelected(MenuItem item, Object info) {
				MangaItem mItem = (MangaItem)info;
				switch (item.getItemId()) {
				case R.id.mi_browse:
					AppUtils.BrowseUrl(LoaderActivity.this, mItem.getMangaLink());
					break;
				case R.id.mi_add:
					// addManga keeps the returned task so that a second request is refused while
					// this one runs.
					mOpenTask = LoaderActivity.addManga(mActivity, mItem, false, mOpenTask);
				default:
					break;
				}
				
			}
		});

		mListMangas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// skip the recommendation header row
				if (!LoaderActivity.this.isGlobalSearch && position-1 >= 0) {
					position--;
				}
				LightManga light = LoaderActivity.this.adapter.getItem(position);
				contextMenu.setInfo(LoaderActivity.this.createMangaItem(light));
			    contextMenu.show();

				// Returning true consumes the long press, so it is not also delivered as an item
				// click.
				return true;
			}
		});
	}
	
    /**
     * Shows which order is now active, switches the adapter's sort kind, and refilters so that the
     * adapter rebuilds its visible rows in that order.
     */
    private void setSortingByAlphabetical(boolean alphabetical) {
    	Toast.makeText(mApp, getString(alphabetical ? R.string.by_alphabetical : R.string.by_rating), Toast.LENGTH_SHORT).show();
    	adapter.setSortAlphabetical(alphabetical ? LoaderAdapter.SortKind.alphab : LoaderAdapter.SortKind.rating);
        filterMangas();
    }
    
    /**
     * Keeps the two toggles opposite to each other. setChecked on the other toggle triggers this
     * listener again, but that nested call sets the first toggle to the value it already has;
     * CompoundButton does not report an unchanged state, so it ends there.
     */
    CompoundButton.OnCheckedChangeListener sortCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			if (buttonView == mAlphabToggle) {
				mRatingToggle.setChecked(!mAlphabToggle.isChecked());
			} else {
				mAlphabToggle.setChecked(!mRatingToggle.isChecked());
			}
			
			sortAlphabetical = mAlphabToggle.isChecked();
			setSortingByAlphabetical(sortAlphabetical);
		}
	};
	
	/**
	 * Only alphabetical order shows the first-letter overlay while scrolling.
	 */
	boolean sortAlphabetical = true;
    
    /**
     * Each genre box has its MangaGenre as tag; checking or unchecking it changes the adapter's
     * genre filter, and the list is then refiltered.
     */
    CompoundButton.OnCheckedChangeListener genreCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(
				CompoundButton buttonView, 
				boolean isChecked) {
			MangaGenre genre = (MangaGenre)buttonView.getTag();
			if (isChecked) {
				adapter.addGenre(genre);
			} else {
				adapter.removeGenre(genre);
			}
			filterMangas();
		}
	};
       
    /**
     * The sort menu items are added only when the layout has no toggle buttons. SearchView wiring
     * runs only from Honeycomb on, the API level where SearchView exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = this.getMenuInflater();
    	inflater.inflate(R.menu.loader_menu, menu);
    	if (this.isGlobalSearch) {
			inflater.inflate(R.menu.global_search, menu);
		}
    	
    	if (!this.isGlobalSearch && mAlphabToggle == null && mRatingToggle == null) {
    		inflater.inflate(R.menu.loader_menu_ics, menu);
    		miAlphabetical = menu.findItem(R.id.mi_loader_alphabetical);
    		miRating = menu.findItem(R.id.mi_loader_rating);
		}
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		WrapFunction.setSearchView(this, menu);
		}
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
			this.finish();
			break;
        	
        case R.id.mi_loader_search:	
			this.onSearch();
			break;
        case R.id.mi_advanced_search:
        	Intent intent = new Intent(this.mApp, AdvancedSearchActivity.class);
        	intent.putExtra("title", searchTitle);
        	intent.putExtra("author", searchAuthor);
        	intent.putExtra("langs", searchLangs);
        	intent.putExtra("genres", MangaItem.getGenreStringFromList(searchGenres));
        	this.startActivity(intent);
		default:
			handled = false;
			break;
		// With a loader, forceLoad reloads and shows the loading view until onLoadFinished. The
		// catalog loader then asks the parser to download, because forceDownload is set after its
		// first run.
		case R.id.mi_loader_refresh:
			if (mLoader != null) {
				mLoader.forceLoad();
				ViewHelper.beginSetEmptyView(mActivity, R.id.view_main, R.id.view_loading);
			} else if (this.parser != null) {
	        	createGenresChBoxs(this.parser.usingGenres);
	        	filterMangas();
	        }
			break;
			
		case R.id.mi_loader_alphabetical:
		case R.id.mi_loader_rating:
			// Both sort items flip the same state: alphabetical takes the opposite of its current
			// check and rating the reverse. These ids exist only when the sort menu was inflated,
			// which is also when miAlphabetical and miRating are set.
			boolean newState = !miAlphabetical.isChecked();
			miAlphabetical.setChecked(newState);
			miRating.setChecked(!newState);
			sortAlphabetical = newState;
			setSortingByAlphabetical(newState);
			break;
		}
        if (handled) {
        	return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugUtils.Logging(2, TAG, "<back_to_main>ResCode=" + String.valueOf(resultCode));
		// When the info screen returns a manga, the adapter item with the same link is linked to
		// it. createMangaItem then copies its id, and addManga reports it as installed. Only rows
		// the adapter currently shows are searched.
		if (requestCode == MANGA_ADD_ID && resultCode == Activity.RESULT_OK) {
			MangaItem manga = data.getParcelableExtra("manga");
			for (int i = 0; i < adapter.getCount(); i++) {
				LightManga light = adapter.getItem(i);
				if (light.getLink().equals(manga.getMangaLink())) {
					light.manga = manga;
					break;
				}
			}
			filterMangas();
		}
	}
    
	/**
	 * Posted 1.5 s after the last scroll event; it hides the overlay but leaves it attached to the
	 * window.
	 */
	private final class RemoveWindow implements Runnable {
		@Override
		public void run() {
			removeWindow();
		}
	}

	private RemoveWindow mRemoveWindow = new RemoveWindow();
	boolean isAttached = false;
	boolean isDestroed = false;
	
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Three outcomes. An item with a library id only gets a toast. While a task is running,
	 * another toast is shown and the passed task is returned. Otherwise a new task starts and is
	 * returned. The caller must store the result. The task shows the loading view, hides it on
	 * finish and, if it has a result, opens the info screen with MANGA_ADD_ID, so the given
	 * activity gets onActivityResult.
	 */
	public static OpenMangaAsyncTask addManga(final Activity activity, MangaItem m_item, boolean fin, OpenMangaAsyncTask openTask) {
		ApplicationEx app = (ApplicationEx)activity.getApplication();
		if (m_item.id != Long.MAX_VALUE) {
			Toast.makeText(app, String.format("Manga \"%s\" already installed", m_item.Title), Toast.LENGTH_SHORT).show();
		} else
			if (openTask != null && openTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
				Toast.makeText(app, "Process opened already started...", Toast.LENGTH_SHORT).show();
			} else {
				OpenMangaAsyncTask oTask = new OpenMangaAsyncTask(app, 
						new OpenMangaAsyncTask.IOpenProcessListener() {
							
							@Override
							public void onStart() {
								ViewHelper.beginSetEmptyView(activity, R.id.view_main, R.id.view_loading);
							}
							
							@Override
							public void onFinnish(MangaItem result, String cover) {
								ViewHelper.endSetEmptyView(activity, R.id.view_main, R.id.view_loading);
								if (result != null) {
									MangaInfoActivity.startInfoActivity(activity, result, cover, MANGA_ADD_ID);
								}
							}
						});
				oTask.execute(m_item);
				openTask = oTask;
			}
		return openTask;
	}
	
	/**
	 * Android's Filter runs the filtering asynchronously and publishes the results later;
	 * notifyDataSetChanged redraws the rows at once with the current data.
	 */
	private void filterMangas() {
		adapter.getFilter().filter(mFilterString);
		adapter.notifyDataSetChanged();
	}

	Observer mangaObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
		}
	};
	AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
		
        @Override  
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
			// show the first letter of the top visible title while scrolling
			if (firstVisibleItem < view.getCount()) {
				 // Positions include the header. In catalog mode position 0 is the header, which
				 // was added with null data, so the item is null and no letter is shown.
				 LightManga m_item = (LightManga)view.getItemAtPosition(firstVisibleItem);
				 if (mReady && m_item != null && sortAlphabetical) {
					char firstLetter = m_item.title.charAt(0);
	             // The overlay becomes visible only on a letter change. For the same letter, only
	             // the text and the hide timer are refreshed.
	             if (!mShowing && firstLetter != mPrevLetter) {
	                 mShowing = true;
	                 mDialogText.setVisibility(View.VISIBLE);
	             }
	             mDialogText.setText(((Character)firstLetter).toString());  
	             // Each scroll event moves the hide back by 1.5 s, so the overlay stays up while
	             // scrolling goes on.
	             mHandler.removeCallbacks(mRemoveWindow);  
	             mHandler.postDelayed(mRemoveWindow, 1500);
	             mPrevLetter = firstLetter;
                }
			}
       } 
               
        @Override  
        public void onScrollStateChanged(AbsListView view, int scrollState) {  
        	
        }  
    };
	
    /**
     * Maps a language code ("EN", "FR", "GER", "RU") to its string resource id and checks whether
     * the list holds that id. For any other code, 0 is looked up. An empty list always gives
     * false.
     */
    static boolean haveLanguage(ArrayList<Integer> langs, String lang_search) {
    	boolean result;
		if (langs.size() == 0) {
			result = false;
		} else {
			int val_lang = 0;
			if (lang_search.equals("EN")) {
				val_lang = R.string.lang_english;
			} else if (lang_search.equals("FR")) {
				val_lang = R.string.lang_french;
			} else if (lang_search.equals("GER")) {
				val_lang = R.string.lang_german;
			} else if (lang_search.equals("RU")) {
				val_lang = R.string.lang_russian;
			} 
			result = langs.contains(val_lang);
		}
		return result;
	}


	@Override
	public Loader<ArrayList<LightManga>> onCreateLoader(int id, Bundle bundle) {
		Log.d(TAG, "LoaderCursor->onCreateLoader " + id);
		AsyncTaskLoader<ArrayList<LightManga>> loader;
		// The loading view is shown before either loader runs and is hidden in onLoadFinished.
		ViewHelper.beginSetEmptyView(this, R.id.view_main, R.id.view_loading);
		if (id == LOADER_MANGALIST) {
			loader = new RefreshingListAsyncLoader(this, mApp, parserId);
		} else if (id == LOADER_GLOBALSEARCH) {
			// The search parameters are copied into the loader here, so later changes to these
			// fields do not reach an existing loader.
			loader = new GlobalSearchAsyncLoader(this, mApp, searchTitle, searchAuthor, searchLimit, searchStatus, searchLangs, searchGenres);
		} else {
			loader = null;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<LightManga>> loader,
			ArrayList<LightManga> data) {
		int id = loader.getId();
		Log.d(TAG, "LoaderCursor->onLoadFinished " + id + " , " + data);
		// A null result changes nothing, and the loading view stays up.
		if (data != null) {
			this.adapter.clear();
			this.mangas.clear();
			for (LightManga mangaExt : data) {
				// Entries without a parser are dropped, and entries from adult-content parsers are
				// dropped unless the preference allows them.
				if (mangaExt.parser != null 
						&& (PrefsStoreHelper.PrefShowAdultContent || !mangaExt.parser.isAdultContent)) {
					this.adapter.add(mangaExt);
					this.mangas.add(mangaExt);
				}
			}
			
			// makeRecommendations sorts mangas by rating before the filter runs.
			makeRecommendations();
			filterMangas();
			
			if (id == LOADER_MANGALIST) {
				ParserClass parser = mApp.Parsers.getParserByLocalId(parserId);
				createGenresChBoxs(parser.usingGenres);
			}
			ViewHelper.endSetEmptyView(this, R.id.view_main, R.id.view_loading);
		}
	}
	

	@Override
	public void onLoaderReset(Loader<ArrayList<LightManga>> loader) {
		// Both lists are emptied when the loader's data is released.
		this.mangas.clear();
		this.adapter.clear();
		
	}

	/**
	 * Caches the last delivered list for restarts. The first background run asks the parser
	 * without forcing a download; every later run, such as a refresh, passes true.
	 */
	private static class RefreshingListAsyncLoader extends AsyncTaskLoader<ArrayList<LightManga>> {
		ArrayList<LightManga> data;
		final ApplicationEx app;
		final long parserId;
		boolean forceDownload;
		
		public RefreshingListAsyncLoader(Context c, ApplicationEx app, 
				 long parserId) {
			super(c);
			this.app = app;
			this.parserId = parserId;
		}

		@Override
		protected void onStartLoading() {
			// A restart re-delivers the cached list instead of loading again.
			if (data != null) {
				deliverResult(data);
			} else {
				forceLoad();
			}
		}
		
		@Override
		public ArrayList<LightManga> loadInBackground() {
			Log.d(TAG, "LoaderCursor->loadInBackground " + parserId);
			ParserClass parser = this.app.Parsers.getParserByLocalId(this.parserId);
			ArrayList<LightManga> data = parser.getLightMangaList(this.forceDownload);
			//Set manga from library
			if (data != null) {
				for (LightManga mangaExt : data) {
					// Links each entry to the library manga with the same link; the link stays
					// null for entries not in the library.
					mangaExt.manga = this.app.globalData.getMangaByLink(mangaExt.getLink());
				}
			}
			forceDownload = true;
			return data;
		}
		
		@Override
		public void deliverResult(ArrayList<LightManga> data) {
			super.deliverResult(data);
			// Cached after delivery, so the next onStartLoading returns it.
			this.data = data;
		}

		@Override
		public void forceLoad() {
			super.forceLoad();
		}
		
	}
	
	/**
	 * Holds the search parameters fixed at construction and caches the delivered result in the
	 * same way as the catalog loader.
	 */
	private static class GlobalSearchAsyncLoader extends AsyncTaskLoader<ArrayList<LightManga>> {
		final ApplicationEx app;
		ArrayList<LightManga> data;
		final String searchTitle;
		final String searchAuthor;
		final int searchLimit;
		final ArrayList<String> searchLangs;
		final ArrayList<MangaGenre> searchGenres;

		public GlobalSearchAsyncLoader(Context c, ApplicationEx app, 
										String title,
										String author,
										int limit, 
										int status,
										ArrayList<String> langs,
										ArrayList<MangaGenre> genres) {
			super(c);
			this.app = app;
			this.searchTitle = title;
			this.searchAuthor = author;
			this.searchLimit = limit;
			this.searchLangs = langs;
			this.searchGenres = genres;

		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			if (this.data != null) {
				this.deliverResult(this.data);
			} else {
				this.forceLoad();
			}
		}
		
		@Override
		public ArrayList<LightManga> loadInBackground() {
        	Log.i(TAG, "doInBackground.begin");
			// The search helper is asked with title, author, languages, genres and the result
			// limit.
			ArrayList<LightManga> result = 
					this.app.ftHelper.getSearchMangas(searchTitle, searchAuthor, searchLangs, searchGenres, searchLimit);
			
			if (result != null) {
				for (LightManga manga : result) {
					manga.manga = this.app.globalData.getMangaByLink(manga.getLink());
				}
			}

			return result;
		}
		
		@Override 
		public void deliverResult(ArrayList<LightManga> result) {
			super.deliverResult(result);
			this.data = result;
		}
	}
	
	/**
	 * Only called behind the SDK_INT check in onCreateOptionsMenu, which keeps SearchView use to
	 * Honeycomb and later.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static class WrapFunction {
	    public static void setSearchView(final LoaderActivity activity, Menu menu) { 
	    	final SearchView searchView = (SearchView) menu.findItem(R.id.mi_loader_search).getActionView();
			if (searchView != null) {
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					
					@Override
					public boolean onQueryTextSubmit(String newText) {
						// Returning false leaves the submit to the SearchView's default handling.
						return false;
					}
					
					@Override
					public boolean onQueryTextChange(String query) {
						// Writes the same filter field as the EditText, so both inputs drive one
						// filter.
						activity.mFilterString = searchView.getQuery().toString();
						activity.filterMangas();
						return true;
					}
				});
			}
	    }   
	}

	/**
	 * Builds a MangaItem from a list entry. The id is copied only from a linked library manga, and
	 * addManga compares it with Long.MAX_VALUE to tell installed items apart. The cover host comes
	 * from this activity's parser, and is empty in global search mode.
	 */
	public MangaItem createMangaItem(LightManga light) {
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.parserId = light.parser.parserId;
		manga.parserUri = light.parser.getParserUri();
		manga.ParserTitle = light.parser.title;
		manga.Title = light.title;
		manga.Author = light.author;
		manga.GenreList.addAll(light.genres);
		manga.Directory = light.getDirectory(ApplicationEx.AppDir);
		manga.setMangaLink(light.getLink());
		manga.ImageLink = light.getCoverLink((this.parser != null) ? this.parser.coverHost : "");
		manga.Uniq = light.getUniq();
		manga.Status = light.getStatus();
		if (light.manga != null) {
			manga.id = light.manga.id;
		}
		return manga;
	}
	
}
