/*
 * Loads the update fragment's layout and asks that fragment to load manga.
 */
package org.welvovan.mangawatchman.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import org.welvovan.mangawatchman.fragments.RecieveUpdateFragment;
import org.welvovan.mangawatchman.full.R;

public class RecieveUpdateActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recieve_update);
		FragmentManager m = getSupportFragmentManager();
		RecieveUpdateFragment fr = (RecieveUpdateFragment)m.findFragmentById(R.id.fragm_update);	
		// Loading is skipped if the layout holds no fragment with this id.
		if (fr != null) {
			fr.loadManga(null);
		}		
	}
	
}
