/*
 * Shows a search screen by putting a new SearchFragment into a frame built in code.
 */
package org.welvovan.mangawatchman.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import org.welvovan.mangawatchman.fragments.SearchFragment;
import org.welvovan.mangawatchman.full.R;

public class SearchActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		// The frame needs this id so the transaction below can find its container.
		frame.setId(R.id.content_frame);
		setContentView(frame);

		SearchFragment searchFragment = new SearchFragment();
		// Replace rather than add leaves only one fragment in the frame when onCreate runs again.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, searchFragment).commit();		
	}
}
