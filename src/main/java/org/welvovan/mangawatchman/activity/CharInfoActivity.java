/*
 * Shows one character's name, link, HTML summary and cover image. The character id and manga title
 * come from intent extras. The id drives a CursorLoader on the provider's character URI, and the
 * first row of the result fills the views through loadChar. The cover loads asynchronously through
 * bitmapFactory, which is freed in onDestroy.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.MangaProvider;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.helper.ItemHelper;

public class CharInfoActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private BitmapHackFactory bitmapFactory = new BitmapHackFactory(false);
    public final static String KEY_MANGA_TITLE="manga_title";
    public final static String KEY_CHAR_ID="char_id";
    private long charId;
    private String mangaTitle;
    private Activity mActivity;
    private ImageView imageView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.character_info);
	    
	    mActivity=this;
	    mangaTitle=getIntent().getStringExtra(KEY_MANGA_TITLE);
	    // Long.MAX_VALUE marks a missing id, and in that case the screen closes without starting
	    // the loader.
	    charId=getIntent().getLongExtra(KEY_CHAR_ID, Long.MAX_VALUE);
	    if(charId==Long.MAX_VALUE){
	    	finish();
	    }else{
	    	getSupportLoaderManager().initLoader(0, null, this);	
	    }
	}

	private void loadChar(CharacterItem character){
		ActionBar actionBar =getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The action bar title joins the manga title and the character name, e.g. "Title - Name".
        actionBar.setTitle(mangaTitle + " - " + character.name);
        
		imageView=(ImageView)findViewById(R.id.char_info_image);
		TextView nameText=(TextView)findViewById(R.id.char_info_name);
		TextView linkText=(TextView)findViewById(R.id.char_info_link);
		TextView summaryText=(TextView)findViewById(R.id.char_info_description);

		nameText.setText(character.name);
		linkText.setText(character.link);
		// A null summary hides its view instead of showing empty text.
		if(character.summary!=null)
			summaryText.setText(Html.fromHtml(character.summary));
		else
			summaryText.setVisibility(View.GONE);
		
		// The image arrives later through a callback; imageView is checked for null because
		// onDestroy clears it.
		bitmapFactory.loadImageAsync(character.cover, character.file, new ImageDownloader.OnImageLoadedListener() {
			@Override
			public void imageLoaded(String link, String file, Bitmap imageBitmap) {
				if ( (imageBitmap!=null) && (imageView!=null) ) {
					imageView.setImageBitmap(imageBitmap);
				}
			}
		});
	}
	
	@Override 
	protected void onDestroy(){
	    super.onDestroy();
	    bitmapFactory.freeAll();
	    // Clearing the field stops a late image callback from drawing into a destroyed screen.
	    imageView=null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just closes the screen; every item reports as handled.
        switch(item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	break;
        }
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(mActivity, MangaProvider.getCharacterUri(charId), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
       // Only the first row is used; an empty cursor leaves the views unfilled.
       if(cursor.moveToFirst()){
    	   CharacterItem charItem= new CharacterItem();
    	   ItemHelper.loadCharacterDb(charItem, cursor,false);
    	   loadChar(charItem);
       }
	}

	/**
	 * The cursor is not kept anywhere, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
}
