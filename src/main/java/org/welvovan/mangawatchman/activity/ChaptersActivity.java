/*
 * A screen that only sets the chapters layout on top of BaseFragmentActivity.
 */
package org.welvovan.mangawatchman.activity;

import android.os.Bundle;

import org.welvovan.mangawatchman.full.R;

public class ChaptersActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.chapters);
	}
}
