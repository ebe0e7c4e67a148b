/*
 * Shows a two-page swipeable catalog screen: onCreate loads the layout and builds the pages, each
 * from a string title and an inflated layout, feeding them to a MangaCategoryAdapter on a
 * ViewPager. A TitlePageIndicator is then bound to the pager to show the page titles.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.welvovan.mangawatchman.adapters.MangaCategoryAdapter;
import org.welvovan.mangawatchman.adapters.MangaCategoryAdapter.ViewCategoryItem;
import org.welvovan.mangawatchman.full.R;

public class CatalogsActivity extends FragmentActivity {
	private TitlePageIndicator mTitleIndicator;
	private ViewPager mPager;
	
	/**
	 * Holds this activity so later helpers can reach its inflater; set in onCreate before
	 * initCtrls runs.
	 */
	private Activity mActivity;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalogs);		
		mActivity = this;		
		initCtrls();		
	}
	
	void initCtrls() {		
		initFlowTab();				
	}
	
	private void initFlowTab() {
		mPager = (ViewPager)findViewById(R.id.viewpager);
		// If the layout has no pager, no pages or indicator are set up.
		if (mPager == null)
			return;
		mTitleIndicator = (TitlePageIndicator)findViewById(R.id.title_indicator);
		LayoutInflater layoutInflater = mActivity.getLayoutInflater();
    	ArrayList<ViewCategoryItem> newPageContentList = new ArrayList<ViewCategoryItem>();
    	// The adapter gets the list before its items are added, so the list must be filled before
    	// setAdapter below.
    	MangaCategoryAdapter mangPageListAdapter = new MangaCategoryAdapter(mActivity, newPageContentList);    	    	
    	newPageContentList.add(addFlowTab(layoutInflater, R.string.catalogs, R.layout.host_catalogs));
    	newPageContentList.add(addFlowTab(layoutInflater, R.string.popular, R.layout.host_popular));    	    	
    	// The adapter has to be on the pager before the indicator is bound, because the indicator
    	// reads titles and counts from it.
    	mPager.setAdapter(mangPageListAdapter);
    	mTitleIndicator.setViewPager(mPager);		
	}
	
	ViewCategoryItem addFlowTab(LayoutInflater layoutInflater, int strId, int layoutId) {
		// The page starts with only its title; its view is filled in on the next line.
		ViewCategoryItem newViewPage = new ViewCategoryItem(null, getString(strId));
		// Inflating with a null parent gives a detached view that the adapter can attach later.
		newViewPage.rootView = layoutInflater.inflate(layoutId, null);		
		return newViewPage;		
	}
	
	/**
	 * Builds a tab label view from tab_content and sets its tab_text to the given string resource.
	 */
	View addTabView(LayoutInflater layoutInflater, int strResId) {
		View rootView = 	layoutInflater.inflate(R.layout.tab_content, null);
		TextView textView = (TextView)rootView.findViewById(R.id.tab_text);
		textView.setText(getString(strResId));
		return rootView;
	}	
}
