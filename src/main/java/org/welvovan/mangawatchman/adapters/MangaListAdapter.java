/*
 * Shows the user's MangaItem list. getView binds each item of the current filtered list to a
 * recycled manga_item row with a cover, text fields, a new-chapter badge and the selection
 * background. LoaderFilter derives that list from the public mangas field by search text and
 * required genres and sorts it by title or by rating. publishResults then installs the result both
 * as mFiltered and as the adapter's items. Genre and sort settings are held by the lazily created
 * filter, so they apply from the next filter() call.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;

public class MangaListAdapter extends ArrayAdapter<MangaItem> {

    private LayoutInflater mInflater;

    private ImageFetcher mImageFetcher;
    private Filter mFilter;
    
    /**
     * Full source list for filtering; nothing here assigns it, so callers set it before filtering.
     */
    public ArrayList<MangaItem> mangas;

    /**
     * Rows that getView reads; it starts as the constructor's list and each filter result replaces
     * it.
     */
    private ArrayList<MangaItem> mFiltered;

    public MangaListAdapter(Context context, ArrayList<MangaItem> list, ImageFetcher imageFetcher) {
        // Resource id 0 is passed because getView inflates R.layout.manga_item itself.
        super(context, 0, list);

        mFiltered=list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageFetcher = imageFetcher;
    }

    static class ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView author;
        final TextView source;
        final TextView count;
        final TextView summary;
        
        public ViewHolder(View convertView) {
        	cover=(ImageView) convertView.findViewById(R.id.manga_cover);
	    	title=(TextView) convertView.findViewById(R.id.manga_title);
	    	author=(TextView) convertView.findViewById(R.id.manga_author);
	    	source=(TextView) convertView.findViewById(R.id.manga_site);
	    	count=(TextView) convertView.findViewById(R.id.manga_count_new);
	    	summary=(TextView) convertView.findViewById(R.id.manga_summary);
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = null;
    	// Positions beyond the filtered list return a null view.
    	if(position<mFiltered.size()) {
        ViewHolder holder;
        
    	final MangaItem manga=mFiltered.get(position);
    	
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.manga_item, null);
        	holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
 
        if(manga.id!=Long.MAX_VALUE)
            mImageFetcher.loadImage("file://"+manga.getImageFile(), holder.cover);		
        else
            mImageFetcher.loadImage(manga.ImageLink, holder.cover);
        
        if(position%2==0)
        	convertView.setBackgroundResource(R.drawable.list_color_white);
        else
        	convertView.setBackgroundResource(R.drawable.list_color_grayed);
        
        holder.title.setText(manga.Title);
        holder.author.setText(manga.Author);
    	holder.source.setText(manga.ParserTitle);
        if(holder.summary!=null)
    		holder.summary.setText(manga.Description);

    	int new_count=manga.newChapterCount;
        // The badge is shown only for counts above zero. Hiding it with INVISIBLE rather than GONE
        // keeps its space in the layout.
        if(new_count>0){
        	holder.count.setText(String.valueOf(new_count));
        	holder.count.setVisibility(View.VISIBLE);
        }else
        	holder.count.setVisibility(View.INVISIBLE);
        
        // Selected items get the design color and all others a transparent background. This runs
        // after the alternating background above, so it is the background the row ends with.
        if(manga.selected)
        	convertView.setBackgroundResource(R.color.design_color1);
        else
        	convertView.setBackgroundResource(android.R.color.transparent);
        
        view = convertView;
    	}
        
        return view;
    }

    // Filter
    @Override
    public Filter getFilter() {
 	   	if (mFilter == null) {
 	   		mFilter = new LoaderFilter();
 	   	}
 	   	return mFilter;
    }

    public void addGenre(BaseMangaItem.MangaGenre genre){
        ((LoaderFilter)getFilter()).Genres.add(genre);
    }
    
    public void removeGenre(BaseMangaItem.MangaGenre genre){
        ((LoaderFilter)getFilter()).Genres.remove(genre);
    }
    
    public boolean containsGenre(BaseMangaItem.MangaGenre genre){
        return ((LoaderFilter)getFilter()).Genres.contains(genre);
    }    
    /**
     * true sorts by title, false by Rating with the highest first.
     */
    public void setSortAlphabetical(boolean newValue){
        ((LoaderFilter)getFilter()).SortAlphabetical=newValue;
    }

	private class LoaderFilter extends Filter {
		/**
		 * Copy-on-write, so genre edits on the UI thread don't disturb the worker thread iterating
		 * over the list.
		 */
		CopyOnWriteArrayList<BaseMangaItem.MangaGenre> Genres=new CopyOnWriteArrayList<BaseMangaItem.MangaGenre>();
        public boolean SortAlphabetical=true;
		
		@Override
	    protected FilterResults performFiltering(CharSequence contraint) {
			// Search text and the compared titles and authors are lowercased in the US locale, so
			// matching ignores case.
			final String filtered=contraint.toString().toLowerCase(Locale.US);
	        FilterResults result = new FilterResults();
	        // With no text and no genres, mangas itself is the result, so the sort below reorders
	        // it in place.
	        if(filtered == null || (filtered.length() == 0 && Genres.size()==0)) {
	    		synchronized(this) {
	                result.values = mangas;
	                result.count = mangas.size();
	            }
	        }
	        else {
	            final ArrayList<MangaItem> filt = new ArrayList<MangaItem>();
	            final ArrayList<MangaItem> lItems = new ArrayList<MangaItem>();
	            synchronized(this) {
	            	// The list is copied under a lock so the loop runs over a fixed snapshot.
	            	lItems.addAll(mangas);
	            }

	            final boolean filt_str=filtered.length() > 0;
	            final boolean filt_gen=Genres.size() > 0;
	            
	            
	            for(int i = 0, l = lItems.size(); i < l; i++) {
	            	final MangaItem m = lItems.get(i);
	                final String title=m.Title.toLowerCase(Locale.US);
	                final String author=m.Author.toLowerCase(Locale.US);
	                // every selected genre must be present
	                boolean is_gen = filt_gen;
	                // Every selected genre must be reported by containGenre; the loop stops at the
	                // first one that is missing.
	                if(is_gen)
		                for(BaseMangaItem.MangaGenre genre : Genres) {
		                	is_gen=(is_gen && m.containGenre(genre));
		                	if(!is_gen)
		                		break;
		                }
		        
	                // A manga is kept when the text is empty or appears in its title or author,
	                // and it also passes the genre test.
	                if(
	                		(!filt_str || title.contains(filtered) || author.contains(filtered))
	                		&&
	                		(!filt_gen ||is_gen)
	                		){
	                	filt.add(m);
	                }
	            }
	            result.count = filt.size();
	            result.values = filt;
	        }
            
            // Sorts whichever list is the result. Title order is case-sensitive String order; the
            // negated Double.compare puts higher ratings first, e.g. 4.5 before 3.0.
            Collections.sort((ArrayList<MangaItem>) result.values, new Comparator<MangaItem>() {
	            public int compare(MangaItem mItem1, MangaItem mItem2) {
	            	return (SortAlphabetical)?(mItem1.Title.compareTo(mItem2.Title)) :
	            		(Double.compare(mItem1.Rating, mItem2.Rating) * (-1));
	            }
	        });
	        return result;
	    }

		@Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {
	        // The result replaces mFiltered, and the adapter's items are cleared and refilled from
	        // it, so getCount matches the rows getView serves.
	        mFiltered = (ArrayList<MangaItem>) results.values;
	        notifyDataSetChanged();
	        clear();
	        if(mFiltered!=null){	        
		        for(int i = 0, l = mFiltered.size(); i < l; i++) {
		        	add(mFiltered.get(i));
		        }
		        notifyDataSetChanged();
	        }
	    }
	};

}
