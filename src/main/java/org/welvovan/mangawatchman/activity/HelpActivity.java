/*
 * Shows help tips one at a time from a string array, with back and forward buttons stepping
 * through them in a cycle. The action bar home button returns to MainActivity. Each click moves
 * Index by one, and openScreen wraps it into range on every call.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.welvovan.common.wrap.WrapActionBars;
import org.welvovan.mangawatchman.full.R;

public class HelpActivity extends Activity {
	
	private ImageButton bt_back = null;
	private ImageButton bt_forw = null;
	private int Index = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_screen);
		
		WrapActionBars actionBar = new WrapActionBars(this,true);
		actionBar.setTitle(getString(R.string.help_tips));
		
		bt_back = (ImageButton)findViewById(R.id.bt_help_back);
		bt_forw = (ImageButton)findViewById(R.id.bt_help_forw);
		
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Index--;
				openScreen(Index);					
			}
		});
		bt_forw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Index++;
				openScreen(Index);	
			}
		});
		
		openScreen(0);		
	}
	
	/**
	 * The double modulo maps any index, negatives included, into 0..length-1. With 5 tips, index
	 * -1 gives (-1 % 5 + 5) % 5 = 4 and index 7 gives 2.
	 */
	private void openScreen(int index) {
		String[] tips = getResources().getStringArray(R.array.help_tips_texts);
		((TextView)findViewById(R.id.help_text)).setText(tips[(index % tips.length + tips.length) % tips.length]);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home: {
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP reuses an existing MainActivity and finishes the activities above it,
				// instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);			
				break;
			}
			default:
				// Returning false lets the framework handle any other menu item.
				result = false;
		}
		
		return result;		
	}	
}
