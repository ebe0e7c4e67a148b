package org.welvovan.mangawatchman.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.welvovan.mangawatchman.fragments.RecentChaptersFragment;
import org.welvovan.mangawatchman.full.R;

public class RecieveUpdateActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recieve_update);
		FragmentManager m = getSupportFragmentManager();
		// The fragment comes from the layout; if it is missing, nothing is loaded.
		RecentChaptersFragment fr = (RecentChaptersFragment)m.findFragmentById(R.id.fragm_update);	
		if (fr != null) {
			fr.loadManga(null);
		}		
	}
	
}
