/*
 * Renders one row per chapter in the download history, showing its title, how long the download
 * took and a "deleted" note when its files are gone. Rows for chapters with files use black text;
 * rows without use light grey. getView reuses row views through a ViewHolder stored in each view's
 * tag, so the child lookups run only when a row is first inflated. sItems is the same list handed
 * to the ArrayAdapter superclass, which lets the category adapter clear it directly.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.common.DebugUtils;
import org.welvovan.common.DrawableUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.ChapterItem;

public class DownloadHistoryAdapter extends ArrayAdapter<ChapterItem> {
	private static final String TAG = "DownloadingAdapter";
	private Context context;
	private int ViewResourceId = 0;
	/**
	 * Same list object the superclass holds, so clearing it from outside empties this adapter too.
	 */
	public ArrayList<ChapterItem> sItems = null;
	private LayoutInflater mInflater; 

    public DownloadHistoryAdapter(Context _context, int textViewResourceId,
    		ArrayList<ChapterItem> items ) {
    	super(_context, textViewResourceId, items);
		sItems = items;
		ViewResourceId = textViewResourceId;
		context = _context;
		// Fetched once and reused for every new row.
		mInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    private class ViewHolder
    {
    	/**
    	 * Grey levels fed to all three Color.rgb channels: 0 gives black for chapters whose files
    	 * exist, 195 a light grey for those without.
    	 */
    	final static int SHADE_WITH_FILES = 0;
    	final static int SHADE_WITHOUT_FILES = 195;
    	
    	LinearLayout ll_row;
    	TextView tv_title;
    	TextView tv_time;
    	TextView tv_size;
    	
    	
        /**
         * Sets the shade on title and time only; the status field keeps its layout colour.
         */
        public void setTextColor(boolean is_have_files) 
        {
			int t_color;

			if (is_have_files)
				t_color = Color.rgb( SHADE_WITH_FILES, SHADE_WITH_FILES, SHADE_WITH_FILES );
			else
				t_color = Color.rgb( SHADE_WITHOUT_FILES, SHADE_WITHOUT_FILES, SHADE_WITHOUT_FILES );
			
			tv_title.setTextColor(t_color);
			tv_time.setTextColor(t_color);
		}
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) { 
    	DebugUtils.Logging(2, TAG, "getView");
    	
    	// Reads sItems directly rather than getItem; both index the same list.
    	ChapterItem chItem = sItems.get( position );
    	
        ViewHolder holder;
        // With no recycled row, inflate one and cache its child views in a holder tagged on it; a
        // recycled row brings that holder back.
        if (convertView == null) {
            convertView = mInflater.inflate( ViewResourceId, null);
           
            holder = new ViewHolder();
            holder.ll_row = (LinearLayout) convertView.findViewById(R.id.download_hist_row_layout);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_history_title);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_history_time);
            holder.tv_size = (TextView) convertView.findViewById(R.id.tv_history_stat);
            
            
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every call, because a recycled row may still carry the colour chosen for its
        // previous position.
        holder.ll_row.setBackgroundColor( DrawableUtils.getListColor(position) );
        holder.tv_title.setText( chItem.title );
        // Shows the Time label, then ": ", then the span from startDt to endDt, formatted by
        // GlobalStringUtils.getTimeLength with localized hour, minute and second units.
        holder.tv_time.setText( 
        		context.getString( R.string.const_Time ) + ": " + 
        		GlobalStringUtils.getTimeLength(
        				chItem.startDt, chItem.endDt,
        				context.getString(R.string.const_hour),
        				context.getString(R.string.const_min),
        				context.getString(R.string.const_sec)));
        
        // isDownloaded drives both the shade and the status text. For example, false gives grey
        // title and time plus the "deleted" string.
        holder.setTextColor( chItem.isDownloaded );
        
        // The empty string must still be set so that a recycled row loses an earlier "deleted"
        // label.
        holder.tv_size.setText( chItem.isDownloaded ?"":context.getString(R.string.download_history_deleted) );
        
        return convertView;
    }

}
