/*
 * Shows the pages of one chapter as rows. Each row has a 1-based page number and, when LoadImages
 * is on, the page bitmap read from ChapterDir plus the page file name. Callers set the public
 * fields ChapterDir and LoadImages before rows are drawn. A placeholder bitmap, decoded once in
 * the constructor, fills rows whose file cannot be opened. Rows are reused through a ViewHolder
 * kept in each view's tag.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.common.DebugUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.PageItem;

public class PageAdapter extends ArrayAdapter<PageItem> {
	public static final String TAG = "PageAdapter";
	private int ViewResourceId = 0;
	/**
	 * Joined directly to each PageName with nothing between them, so it must include any trailing
	 * separator, e.g. "/x/ch1/" + "01.jpg".
	 */
	public String ChapterDir = "";
	private Context mContext;
	private LayoutInflater mInflater; 
	
	/**
	 * Decoded once from R.drawable.loading and shown whenever a page bitmap comes back null.
	 */
	public Bitmap bmpLoading;
	/**
	 * False by default; image rows then get a null bitmap and show no picture.
	 */
	public boolean LoadImages = false; 
	
	public PageAdapter(Context context, int textViewResourceId, ArrayList<PageItem> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		ViewResourceId = textViewResourceId;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		bmpLoading = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.loading);
	}


        
    class ViewHolder  {
    	ImageView image;
    	TextView text;
    }
    
    /**
     * Empties the list through ArrayAdapter.clear and redraws it.
     */
    public void FreeItems() {
    	this.clear();
    	this.notifyDataSetChanged();
    	
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        PageItem pageItem = getItem(position);
        String fn = ChapterDir + pageItem.PageName;
        
        DebugUtils.Logging(2, TAG, "getView " + pageItem.LinkDir);
        
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate( ViewResourceId, null);
           
            holder = new ViewHolder();
            
            holder.image = (ImageView) convertView.findViewById(R.id.page_item_img);
            holder.text = (TextView) convertView.findViewById(R.id.page_item_txt);
            
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }
        
        
    	// Example: the first row (position 0) shows "1".
    	holder.text.setText( String.valueOf(position+1) );
        
    	Bitmap bmp = null;
    	boolean is_downloaded = false;
    	if (LoadImages)
    	{
        	if (!is_downloaded)
        	{
    			// Reads the page bitmap from the built path on every getView call; a null result
    			// falls back to the loading placeholder.
    			bmp = ImageDownloader.openBitmap(fn, 5, true);
        		
        		if (bmp == null)
        			bmp = bmpLoading;
    		
        		// Logs memory in use after each page load, alongside the file path.
        		DebugUtils.Logging(3, TAG, "Memory Used = " + String.valueOf(DebugUtils.getMemoryUsedSize()) + ", " + fn);
        	}
    	}
    	
    	// Always set, even to null, so a recycled row does not keep the previous page's image.
    	holder.image.setImageBitmap(bmp);
    	
        return convertView;
    }

}
