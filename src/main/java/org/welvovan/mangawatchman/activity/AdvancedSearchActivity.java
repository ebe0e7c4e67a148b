/*
 * Builds a search form with title and author fields, a grid of genre checkboxes and a row of
 * language checkboxes, then launches a global search in LoaderActivity. Starting values come from
 * the intent extras. When genres are missing, every genre except Magic is selected, and when
 * languages are missing they come from the app settings. Each checkbox listener adds or removes
 * its tag in genresList or langsList, so these lists track the selection. The search button hands
 * both lists and the two text fields to openGlobalSearch.
 */
package org.welvovan.mangawatchman.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.fragments.SettingsFragment;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

@SuppressLint("UseSparseArrays")
public class AdvancedSearchActivity extends ActionBarActivity{
	
	/**
	 * Intent extra keys a caller can use to prefill the form: KEY_LANGS holds a string list,
	 * KEY_GENRES a genre string that MangaItem parses, and the other two plain text.
	 */
	public static final String KEY_LANGS = "langs";
	public static final String KEY_GENRES = "genres";
	public static final String KEY_TITLE = "title";
	public static final String KEY_AUTHOR = "author";
	
	private EditText editTitle;
	private EditText editAuthor;
	
	/**
	 * Maps a language-name string resource id to the language code that is stored in langsList and
	 * passed to the search.
	 */
	private HashMap<Integer, String> langsHash;	
	private ArrayList<String> langsList;
	
	private ArrayList<MangaGenre> genresList;
	
	private Activity mActivity = this;
	
	/**
	 * Chooses between the portrait and the landscape column count for the genre grid.
	 */
	private boolean isVertical = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before initCtrls, which fills it.
		langsHash = new HashMap<Integer, String>(); 
		
		setContentView(R.layout.advanced_search);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.global_search);

		langsList = getIntent().getStringArrayListExtra(KEY_LANGS);
		
		String genres = getIntent().getStringExtra(KEY_GENRES);
		// genresList stays null when the extra is absent or empty, which makes initCtrls select
		// all genres instead.
		if(!GlobalStringUtils.isEmpty(genres)){
			genresList = new ArrayList<BaseMangaItem.MangaGenre>();
			MangaItem.setGenresListFromStr(genresList, genres);
		}
		
		// Read before initCtrls because createGenresChBoxs uses it to pick the column count.
		isVertical = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		
		initCtrls();
		
		String title = getIntent().getStringExtra(KEY_TITLE);
		String author = getIntent().getStringExtra(KEY_AUTHOR);
		
		// Done after initCtrls, since that is where the two edit fields are looked up.
		if(title != null)
			editTitle.setText(title);		
		if(author != null)
			editAuthor.setText(author);		
	}
	
	private void initCtrls(){
		editTitle = (EditText) findViewById(R.id.search_ed_title);
		editAuthor = (EditText) findViewById(R.id.search_ed_author);
		
		Button bt_search = (Button) findViewById(R.id.search_bt_search);
		bt_search.setOnClickListener(searchListener);
		
		// The default selection is every genre except Magic, the same set that gets checkboxes.
		if(genresList == null){
			genresList = new ArrayList<BaseMangaItem.MangaGenre>();
			for (MangaGenre genre : MangaGenre.values())
				if(genre != MangaGenre.Magic)				
					genresList.add(genre);
		}
		createGenresChBoxs(genresList);
		
		langsHash.put(R.string.lang_english, "EN");
		langsHash.put(R.string.lang_russian, "RU");
		langsHash.put(R.string.lang_spanish, "SPA");
		langsHash.put(R.string.lang_french, "FR");
		langsHash.put(R.string.lang_german, "GER");
		langsHash.put(R.string.lang_italian, "IT");
		langsHash.put(R.string.lang_turkish, "TUR");
		langsHash.put(R.string.lang_arabic, "ARA");
		langsHash.put(R.string.lang_hungarian, "HUN");
		langsHash.put(R.string.lang_indonesia, "IN");
		langsHash.put(R.string.lang_vietnam, "VIE");
		
		// A missing KEY_LANGS extra falls back to the languages enabled in settings.
		if(this.langsList == null){
			this.langsList = new ArrayList<String>();
			fillLangsListFromSettings(this.langsList);
		}
		

		CheckBox checkAll = (CheckBox) findViewById(R.id.check_all);

		// Each setChecked call goes through genreCheckedChangeListener, which keeps genresList in
		// step with the boxes.
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				for (CheckBox ch : genresChecks) {
					ch.setChecked(b);
				}
			}
		});

		createLangsChBoxs();
	}

	/**
	 * Adds each entry of SettingsFragment.USING_LANGUAGES when the stored preference is empty or
	 * contains it, so an empty preference selects all of them; it is public and static so other
	 * screens can build the same default list.
	 */
	public static void fillLangsListFromSettings(ArrayList<String> langsList) {
		for(String lang : SettingsFragment.USING_LANGUAGES)
			if (GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages) || PrefsStoreHelper.PrefUsingLanguages.contains(lang))
				langsList.add(lang);
	}
	
	private View.OnClickListener searchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Genres are turned back into a string here, and the status is fixed at 0.
			openGlobalSearch(mActivity.getApplication(), mActivity, 
					editTitle.getText().toString(), 
					editAuthor.getText().toString(), 
					MangaItem.getGenreStringFromList(genresList), 
					langsList, 0);
		}
	};
	
	/**
	 * Every genre checkbox in creation order, used by the check-all box.
	 */
	private ArrayList<CheckBox> genresChecks = new ArrayList<CheckBox>();
	private void createGenresChBoxs(ArrayList<MangaGenre> genres){
		
		TableLayout tableLayout = (TableLayout) findViewById(R.id.search_table_genres);
		TableRow row = null;
		
        int columnIndex = 0;
		LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		prms.setMargins(0, 0, 5, 0);
		
		TableRow.LayoutParams lp =  new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		lp.setMargins(5, 0, 10, 0);
		
		Resources res = getResources();
		// The number of checkboxes per row. For example, 3 per row
		// and 7 genres give rows of 3, 3 and 1.
		int columnCount; 
		
		if(isVertical)
			columnCount = res.getInteger(R.integer.genres_col_count_ver);
		else
			columnCount = res.getInteger(R.integer.genres_col_count_hor);
		
	    for (MangaGenre genre : MangaGenre.values()) {
			if(genre == MangaGenre.Magic)
				continue;
			
			CheckBox ch = new CheckBox(this);
			genresChecks.add(ch);
			
			ch.setText(MangaItemHelper.MangaGenreToString(genre, this));
			ch.setTag(genre);
			ch.setTextColor(Color.BLACK);			
			// The checked state comes from the starting selection, and the listener is attached
			// only afterwards, so this call does not change genresList.
			ch.setChecked(genres.contains(genre));
			
			ch.setOnCheckedChangeListener(genreCheckedChangeListener);
			
			// start a new row when the current one is full
			if(columnIndex == columnCount || row == null){
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER);
				tableLayout.addView(row);
				columnIndex = 0;
			}
			
			row.addView(ch, lp);
			columnIndex++;
		}
	    
	}
	
	private CompoundButton.OnCheckedChangeListener genreCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag was set to the genre when the box was created.
			final MangaGenre genre = (MangaGenre) buttonView.getTag();
			if(isChecked){
				genresList.add(genre);				
			}
			else{
				genresList.remove(genre);
			}			
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
    	switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ret = true;
			break;

		}
		return ret;
	}
	
	/**
	 * Same pattern as for genres, with the language code string as the tag.
	 */
	private CompoundButton.OnCheckedChangeListener langCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			final String lang = (String) buttonView.getTag();
			if(isChecked){
				langsList.add(lang);				
			}
			else{
				langsList.remove(lang);
			}			
		}
	};
	
	private void createLangsChBoxs(){
		
		final LinearLayout ll_langs = (LinearLayout) findViewById(R.id.search_layout_langs);
		
		// HashMap iteration has no set order, so the checkboxes need not appear in the order of
		// the put calls in initCtrls.
		for (int lang : langsHash.keySet()) {
			final String langTag = langsHash.get(lang);
			
			final CheckBox ch = new CheckBox(this);
			
			ch.setText(getString(lang));
			ch.setTag(langTag);
			// Also set before the listener is attached, so langsList is not changed here.
			ch.setChecked(langsList.contains(langTag));
			ch.setTextColor(Color.BLACK);
			
			ch.setOnCheckedChangeListener(langCheckedChangeListener);
			
			LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			prms.setMargins(0, 0, 5, 0);
			ll_langs.addView(ch, prms);
		}
	}
	
	/**
	 * Packs the search parameters into global_* extras for LoaderActivity; app serves only as the
	 * intent's context, and activity starts it.
	 */
	public static void openGlobalSearch(Application app, Activity activity, String title, String author, String genres,
                                        ArrayList<String> langsList, int status) {
		Intent i = new Intent(app, LoaderActivity.class);
		i.putExtra("global_search", true);
		i.putExtra("global_title", title);
		i.putExtra("global_author", author);
		i.putExtra("global_statsus", status);
		i.putExtra("global_langs", langsList);
		i.putExtra("global_genres", genres);
		
		activity.startActivity(i);
	}
}
