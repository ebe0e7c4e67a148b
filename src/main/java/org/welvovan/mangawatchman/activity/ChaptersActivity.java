package org.welvovan.mangawatchman.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.welvovan.mangawatchman.full.R;

/**
 * Shows the chapters layout, which supplies all of the screen's content.
 */
public class ChaptersActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.chapters);
	}
}
