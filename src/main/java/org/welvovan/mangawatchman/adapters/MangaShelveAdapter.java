/*
 * Lays out the user's manga as book covers in a grid. The static CoverMode and PrefLibraryClassic
 * are shared by every instance and pick the cover layout through getCoverRes. setCoverSizeStr maps
 * a stored setting string onto CoverMode and the downloader's cover size. getView reuses a
 * recycled view only if its ViewHolder was made for the current mode and layout, sizes it from
 * itemSize, and lets ViewHolder.setManga fill in the text, badges, cover and update progress.
 * setItemSize changes the cell size, passes it to the ImageFetcher and redraws.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.service.UpdateService;

public class MangaShelveAdapter extends ArrayAdapter<MangaItem> {
	public static final String TAG = "MangaShelveAdapter";
    private LayoutInflater mInflater;
    private ImageFetcher mImageFetcher;
	public enum CoverModeKind {
		Small,
		Normal,
		Large
	}
	/**
	 * Static, so a change affects every adapter; getView inflates anew for views whose holder
	 * recorded another mode.
	 */
	public static CoverModeKind CoverMode= CoverModeKind.Normal;
	public static boolean PrefLibraryClassic= true;
	
	/**
	 * The classic library uses the small cover layout for Small and the normal layout for Normal
	 * and Large. Otherwise the tile layout is used whatever the mode.
	 */
	public static int getCoverRes(){
		if(PrefLibraryClassic)
		switch (CoverMode) {
			case Small:
				return R.layout.book_cover_small;
			default:
				return R.layout.book_cover_normal;
		}
		else
			return R.layout.book_tile2;
	}

	/**
	 * Large maps to "normal" just like Normal, so only Small gives a distinct string.
	 */
	public static String getCoverSizeStr() {
		switch (CoverMode) {
		case Large:
			return "normal";
		case Normal:
			return "normal";
		case Small:
			return "small";
		}
		return "normal";
	}
	/**
	 * Any value other than "small" selects Normal with cover size 1, so Large is never set here.
	 * value must be non-null, since equals is called on it.
	 */
	public static void setCoverSizeStr(String value) {
		if(value.equals("small")){
			ImageDownloader.CoverSize=2;
			CoverMode=CoverModeKind.Small;
		}else{
			ImageDownloader.CoverSize=1;
			CoverMode=CoverModeKind.Normal;
		}
	}

    public MangaShelveAdapter(Context context, ArrayList<MangaItem> list, ImageFetcher imageFetcher) {
        super(context, 0, list);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageFetcher = imageFetcher;
    }
    
    public static class ViewHolder {
    	/**
    	 * Width last applied to this view, so getView replaces the layout params only when the
    	 * size changes.
    	 */
    	int itemSize=AbsListView.LayoutParams.WRAP_CONTENT;
    	/**
    	 * Mode the view was inflated for; getView compares it with CoverMode before reusing the
    	 * view.
    	 */
    	final CoverModeKind coverMode;
    	int coverRes;
        ImageFetcher imageFetcher;
        public TextView titleText;
        public TextView authorText;
        public TextView newestText;
        public TextView newMangaText;
        public ImageView coverImage;
        public ImageView bookmarkImage;
        public ImageView matureImage;
        public ImageView cloudImage;
        public ProgressBar progressBar;
        public View selected;

        public ViewHolder(View convertView,ImageFetcher fetcher,CoverModeKind mode) {
        	coverMode=mode;
        	imageFetcher=fetcher;
            titleText = (TextView) convertView.findViewById(R.id.cover_title);
            authorText = (TextView) convertView.findViewById(R.id.cover_author);
            newestText = (TextView) convertView.findViewById(R.id.cover_new_count);
            newMangaText = (TextView) convertView.findViewById(R.id.cover_new);
            coverImage = (ImageView) convertView.findViewById(R.id.cover_image);
            bookmarkImage = (ImageView) convertView.findViewById(R.id.cover_bookmark);
            matureImage = (ImageView) convertView.findViewById(R.id.cover_mature);
            cloudImage = (ImageView) convertView.findViewById(R.id.cover_cloud);
            progressBar = (ProgressBar) convertView.findViewById(R.id.cover_progress);
            selected = convertView.findViewById(R.id.selected);
        }

        public void setManga(MangaItem mItem) {
            titleText.setText(mItem.Title);
            if(authorText!=null)
            	authorText.setText(mItem.Author);
            
            // A count of zero hides the badge; any other value is shown as text.
            int n = mItem.newChapterCount;
            if (n == 0) {
                newestText.setVisibility(View.INVISIBLE);
            } else {
                newestText.setText(String.valueOf(n));
                newestText.setVisibility(View.VISIBLE);
            }
            
            imageFetcher.loadImage("file://"+mItem.getImageFile(), coverImage);
            // A start date within the last day shows the new marker, and a positive dateLong shows
            // the cloud marker.
            long dayAgo=MangaItem.getOneDayAgo();
            newMangaText.setVisibility((mItem.StartDate>dayAgo) ? View.VISIBLE : View.INVISIBLE);
            cloudImage.setVisibility((mItem.dateLong>0) ? View.VISIBLE : View.INVISIBLE);
            // Bookmark and mature markers exist only in some cover layouts, so each is set only
            // when present.
            if(bookmarkImage!=null)
            	bookmarkImage.setVisibility((mItem.hasBookmark()) ? View.VISIBLE : View.INVISIBLE);
            if(matureImage!=null)
            	matureImage.setVisibility((mItem.Mature>0) ? View.VISIBLE : View.INVISIBLE);
            // The spinner is visible while UpdateService reports that this manga's id is being
            // updated.
            progressBar.setVisibility((UpdateService.isMangaUpdating(mItem.id)) ? View.VISIBLE : View.INVISIBLE);
        }
        
        /**
         * A LightManga has no chapter counts, dates or update state, so those markers are hidden
         * and the cover value is loaded as given.
         */
        public void setLightManga(LightManga mItem) {
            titleText.setText(mItem.title);
            if(authorText!=null)
            	authorText.setText(mItem.author);
            newestText.setVisibility(View.INVISIBLE);
            imageFetcher.loadImage(mItem.cover, coverImage);
            newMangaText.setVisibility(View.INVISIBLE);
            cloudImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * 0 means no explicit size, so cells wrap their content.
     */
    int itemSize;
    public int getItemSizeW(){
    	return (itemSize==0) ? AbsListView.LayoutParams.WRAP_CONTENT : itemSize;
    }
    public int getItemSizeH(){
    	// Height is 6/5 of the width with integer division, e.g. 200 gives 240 and 201 gives 241.
    	return (itemSize==0) ? AbsListView.LayoutParams.WRAP_CONTENT : itemSize*6/5;
    }
    public void setItemSize(int value){
    	// Only a real change resizes the fetcher's images and redraws, so repeated calls with the
    	// same size cost nothing.
    	if(value!=itemSize){
    		itemSize=value;
    		mImageFetcher.setImageSize(itemSize);
    		notifyDataSetChanged();
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final MangaItem mItem = getItem(position);
		int itemSizeW = getItemSizeW();
		int itemSizeH = getItemSizeH();
		
    	ViewHolder holder;
    	// Reuse only views inflated for the current CoverMode and layout; otherwise inflate the
    	// layout getCoverRes picks.
    	if(convertView!=null && ((ViewHolder)convertView.getTag()).coverMode==CoverMode
    			&& ((ViewHolder)convertView.getTag()).coverRes==getCoverRes()){
    		holder=(ViewHolder)convertView.getTag();
    	}else{
            convertView = mInflater.inflate(getCoverRes(), null);
            assert convertView != null;
            holder=new ViewHolder(convertView,mImageFetcher,CoverMode);
            // coverRes is recorded after construction, since the constructor only takes the mode;
            // the reuse check needs both.
            holder.coverRes=getCoverRes();
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemSizeW, itemSizeH));
            convertView.setTag(holder);
        }
    	
    	// Views reused after a size change get new layout params; the holder then remembers the
    	// width just applied.
    	if(holder.itemSize!=itemSizeW)
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemSizeW, itemSizeH));
    	holder.itemSize=itemSizeW;
    	
        holder.setManga(mItem);
        
        // Layouts with a selected overlay view toggle that view; other layouts show selection
        // through the row background.
        if(holder.selected!=null)
        	holder.selected.setVisibility(mItem.selected?View.VISIBLE:View.INVISIBLE);
        else{
            if(mItem.selected)
            	convertView.setBackgroundResource(R.color.design_color1);
            else
            	convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
	}

    
}
