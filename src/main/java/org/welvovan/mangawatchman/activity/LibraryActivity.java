/*
 * Hosts the library fragment and keeps its selected screen across recreation. The screen is saved
 * in onSaveInstanceState, read back in onCreate and applied in onResume. The search key also
 * selects screen 0.
 */
package org.welvovan.mangawatchman.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import org.welvovan.mangawatchman.fragments.LibraryFragment;
import org.welvovan.mangawatchman.full.R;

public class LibraryActivity extends ActionBarActivity {
	private LibraryFragment mLibraryFragm;
	private static final String CURRENT_TAB = "current_tab";
	/**
	 * -1 means no screen is waiting to be restored.
	 */
	private int mCurrentTab = -1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		FragmentManager fragmentManager = getSupportFragmentManager();
		mLibraryFragm = (LibraryFragment) fragmentManager.findFragmentById(R.id.fragm_library);
		// Without the fragment nothing is restored, so onResume never touches the null field.
		if (mLibraryFragm != null) {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey(CURRENT_TAB)) {
				mCurrentTab = savedInstanceState.getInt(CURRENT_TAB);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mCurrentTab >= 0) {
			mLibraryFragm.selectScreen(mCurrentTab);
			// Clearing the value keeps later resumes from overriding the user's choice. For
			// example, saved tab 2 is selected once, then becomes -1.
			mCurrentTab = -1;
		}		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		// The search key jumps to screen 0; every other key goes to the base handling (back).
		if(keyCode == KeyEvent.KEYCODE_SEARCH){
			mLibraryFragm.selectScreen(0);
			result = true;
        }	
		// The base handler runs only when the search key was not handled here.
		return result || super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// store current tabId
		outState.putInt(CURRENT_TAB, mLibraryFragm.getSelectScreen());	
	}
	
}
