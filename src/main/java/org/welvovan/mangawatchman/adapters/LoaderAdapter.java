/*
 * Backs a manga catalogue list. getView binds each LightManga of the current result list to a
 * recycled row. LoaderFilter builds that list from mMangas on a background pass and hands it back
 * through publishResults. Text search, a set of required genres and a SortKind are held by the
 * filter, which getFilter creates lazily. As a result, addGenre, removeGenre and the sort setters
 * only change what the next filter run produces. The two comparators are public and static, so
 * they can also be used outside the filter.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.graphics.Color;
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
import org.welvovan.common.DebugUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.parser.ParserClass;

public class LoaderAdapter extends ArrayAdapter<LightManga> {

	ApplicationEx app;

    private int ViewResourceId = 0;
	private LayoutInflater mInflater;
	/**
	 * When true, rows whose LightManga has a non-null manga field get INSTALLED_COLOR for title
	 * and author; when false, every row stays black.
	 */
	public boolean highlightInstalled=true;
	private Context context;
	private Filter filter;
	/**
	 * Full source list that performFiltering reads; nothing here assigns it, so a caller must set
	 * it before any filter run.
	 */
	public ArrayList<LightManga> mMangas;
    /**
     * List that getView reads rows from; it starts as the constructor's list and each filter
     * result replaces it.
     */
    private ArrayList<LightManga> filtered;
    private static final int INSTALLED_COLOR = Color.rgb(195, 195, 195);

    final ImageFetcher imageFetcher;

    // Constructors
    public LoaderAdapter(Context context, ImageFetcher imageFetcher, int textViewResourceId, ArrayList<LightManga> mangas){
            super(context, textViewResourceId, mangas);

    	app=(ApplicationEx)context.getApplicationContext();
            this.context = context;
            // Until a filter runs, rows come straight from the same list handed to the
            // ArrayAdapter.
            this.filtered = mangas;
            this.imageFetcher=imageFetcher;
            this.ViewResourceId = textViewResourceId;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Listview / Adapter

    private class ViewHolder {
        final TextView title;
        final TextView author;
        final TextView status;
        final TextView site;
        final TextView summary;
        final ImageView cover;
        
        public ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.manga_title);
			author = (TextView) view.findViewById(R.id.manga_author);
			status = (TextView) view.findViewById(R.id.manga_stat);
			site = (TextView) view.findViewById(R.id.manga_site);
			summary = (TextView) view.findViewById(R.id.manga_summary);
			cover = (ImageView) view.findViewById(R.id.manga_cover);
		}
        
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder;

    	View v=null;
        // Positions at or beyond the size of the current filtered list return a null view instead
        // of a row.
        if(position<filtered.size()){
	        // When convertView is not null, we can reuse it directly, there is no need
	        // to re-inflate it. We only inflate a new View when convertView is null.
	        if (convertView == null) {
	        	convertView = mInflater.inflate(ViewResourceId, null);
	        	holder = new ViewHolder(convertView);
	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextViews.
	            holder = (ViewHolder) convertView.getTag();
	        }
	
        	final LightManga manga=filtered.get(position);
	        
	        // Even and odd positions alternate between two background drawables, e.g. position 4
	        // gets white and 5 gets grayed.
	        if(position%2==0)
	        	convertView.setBackgroundResource(R.drawable.list_color_white);
	        else
	        	convertView.setBackgroundResource(R.drawable.list_color_grayed);
	        
	        holder.title.setText(manga.title);
	        holder.author.setText(manga.author);
            // site and summary are optional in the row layout, so each is filled only when the
            // inflated layout has that view.
            if(holder.site!=null)
    	        holder.site.setText(manga.parser.title);
            if(holder.summary!=null)
    	        holder.summary.setText(manga.summary);
	
            int c;
            // Gray marks a row whose LightManga carries a manga object while highlighting is on;
            // otherwise black is set explicitly, so a recycled gray row is reset.
            if(manga.manga!=null && highlightInstalled)
	        c=INSTALLED_COLOR;
            else
            c=Color.BLACK;
            holder.title.setTextColor(c);
            holder.author.setTextColor(c);
        
            // The status view is optional; each known status constant maps to its own string
            // resource.
            if(holder.status!=null)
	        switch(manga.getStatus()){
	        	case BaseMangaItem.MANGA_STATUS_UNKNOWN:
	        		holder.status.setText(context.getString(R.string.manga_status_unkn));
	        		break;
	        	case BaseMangaItem.MANGA_STATUS_ONGOING:
	        		holder.status.setText(context.getString(R.string.manga_status_ongoing));
	        		break;
	        	case BaseMangaItem.MANGA_STATUS_COMPLETE:
	        		holder.status.setText(context.getString(R.string.manga_status_complete));
	        		break;
	        	case BaseMangaItem.MANGA_STATUS_SINGLE:
	        		holder.status.setText(context.getString(R.string.manga_status_single));
	        		break;
	        	case BaseMangaItem.MANGA_STATUS_LICENSED:
	        		holder.status.setText(context.getString(R.string.manga_status_licensed));
	        		break;
	        }
	        
	        if(holder.cover!=null){
		        holder.cover.setVisibility(View.VISIBLE);
		        if(manga.manga!=null){	        	
	                imageFetcher.loadImage("file://"+manga.manga.getImageFile(), holder.cover);
		        }else if(manga.parser!=null){
		        	imageFetcher.loadImage(manga.getCoverLink(manga.parser.coverHost), holder.cover);
		        }else{
		        	holder.cover.setVisibility(View.INVISIBLE);
		        }
	        }
	        v=convertView;
        }
        
        return v;
    }

    // Filter
    @Override
    public Filter getFilter() {
    	// Logs each call at level 2, then creates the filter once and returns the same instance
    	// afterwards.
    	DebugUtils.Logging(2,"LoaderAdapter", " getFilter proc ");
 	   	if (filter == null) {
            filter = new LoaderFilter();
 	   	}
 	   	return filter;
    }

    /**
     * Goes through getFilter so that the filter exists. The change applies only when filter() is
     * next called.
     */
    public void addGenre(BaseMangaItem.MangaGenre genre){
        ((LoaderFilter)getFilter()).genres.add(genre);
    }
    
    public void removeGenre(BaseMangaItem.MangaGenre genre){
        ((LoaderFilter)getFilter()).genres.remove(genre);
    }
    
    public boolean containsGenre(BaseMangaItem.MangaGenre genre){
        return ((LoaderFilter)getFilter()).genres.contains(genre);
    }    
    /**
     * Despite its name, this accepts any SortKind and does exactly what setSortKind does.
     */
    public void setSortAlphabetical(SortKind newValue){
        ((LoaderFilter)getFilter()).sortKind=newValue;
    }
    public void setSortKind(SortKind newValue){
        ((LoaderFilter)getFilter()).sortKind=newValue;
    }

    /**
     * search orders by device language, then summary presence, then rating; alphab orders by
     * title; rating orders by rating, highest first.
     */
    public enum SortKind {
        search,
        alphab,
        rating
    }

	private class LoaderFilter extends Filter {
		/**
		 * A copy-on-write list, so edits from the UI thread don't disturb the iteration over
		 * genres on the filtering worker thread.
		 */
		CopyOnWriteArrayList<BaseMangaItem.MangaGenre> genres=new CopyOnWriteArrayList<BaseMangaItem.MangaGenre>();
        public SortKind sortKind=SortKind.alphab;
		
		@Override
	    protected FilterResults performFiltering(CharSequence contraint) {
			// The search text is lowercased in the US locale, as titles and authors are below, so
			// matching ignores case whatever the device locale.
			final String filtered=contraint.toString().toLowerCase(Locale.US);
	        FilterResults result = new FilterResults();
	        // With no text and no genres, mMangas itself becomes the result, so the sort below
	        // reorders mMangas in place.
	        if(filtered == null || (filtered.length() == 0 && genres.size()==0)) {
	    		synchronized(this) {
	                result.values = mMangas;
	                result.count = mMangas.size();
	            }
	        }
	        else {
	            final ArrayList<LightManga> filt = new ArrayList<LightManga>();
	            final ArrayList<LightManga> lItems = new ArrayList<LightManga>();
	            synchronized(this) {
	            	// The list is copied under a lock so that the loop works on a fixed snapshot.
	            	lItems.addAll(mMangas);
	            }

	            final boolean filt_str=filtered.length() > 0;
	            final boolean filt_gen=genres.size() > 0;
	            
	            
	            for(int i = 0, l = lItems.size(); i < l; i++) {
	            	final LightManga m = lItems.get(i);
	                final String title=m.title.toLowerCase(Locale.US);
	                final String author=m.author==null ? "" : m.author.toLowerCase(Locale.US);
	                // every selected genre must be present
	                boolean is_gen = filt_gen;
	                // is_gen starts true only when genres are selected and turns false at the
	                // first genre the manga lacks, e.g. selected {A, B} against manga genres {A,
	                // C} fails on B.
	                if(is_gen)
		                for(BaseMangaItem.MangaGenre genre : genres) {
		                	is_gen=(is_gen && m.genres.contains(genre));
		                	if(!is_gen)
		                		break;
		                }
		        
	                // A manga is kept when both tests pass: with text "nar", a title "Naruto" or
	                // an author containing "nar" matches, and every selected genre must also be
	                // present.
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

			// The device language is read once, so the comparator compares against the same value
			// for the whole sort.
			final String currentLang = Locale.getDefault().getLanguage();

	        switch (sortKind) {
		        case alphab:
		            Collections.sort((ArrayList<LightManga>) result.values, lightMangaComparatorByTitle);
		        	break;
		        case rating:
		            Collections.sort((ArrayList<LightManga>) result.values, lightMangaComparatorByRating);
		        	break;
		        case search:
		        	Collections.sort((ArrayList<LightManga>) result.values, new Comparator<LightManga>() {
			            public int compare(LightManga m0, LightManga m1) {
			            	
			            	final String lang0 = m0.parser.getLanguage();
			            	final String lang1 = m1.parser.getLanguage();

			            	// When the languages differ, a manga whose parser language maps to the
			            	// device language code comes first; if neither matches, the next rule
			            	// decides.
			            	if(!lang0.equals(lang1)){
			            		if(currentLang.equalsIgnoreCase(ParserClass.langToLanguageCode(lang0)))
			            			return -1;
			            		else
			            		if(currentLang.equalsIgnoreCase(ParserClass.langToLanguageCode(lang1)))
			            			return 1;
			            	}
			            	final boolean e0=GlobalStringUtils.isEmpty(m0.summary);
			            	final boolean e1=GlobalStringUtils.isEmpty(m1.summary);
			            	// Manga that have a summary come before manga without one.
			            	if( e0 != e1 ){
			            		if(!e0)
			            			return -1;
			            		else
			            			return 1;
			            	}
			            	final Integer r0=m0.getRating();
			            	final Integer r1=m1.getRating();
			            	// Ties fall to rating, highest first, because r1 is compared to r0.
			            	return r1.compareTo(r0);
			            }
			        });
		        	break;
	        }
	        return result;
	    }

		@Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {
	        // The result replaces the list that getView reads. The adapter's own items are then
	        // cleared and refilled from it, so getCount and getItem agree with getView.
	        filtered = (ArrayList<LightManga>) results.values;
	        notifyDataSetChanged();
	        clear();
	        if(filtered!=null){	        
		        for(int i = 0, l = filtered.size(); i < l; i++) {
		        	add(filtered.get(i));
		        }
		        notifyDataSetChanged();
	        }
	    }
	};
	
    // Comparators
	 static public Comparator<LightManga> lightMangaComparatorByTitle	= new Comparator<LightManga>(){
            // Plain String.compareTo, so the order is case-sensitive: uppercase ASCII letters sort
            // before lowercase, e.g. "Zeta" before "alpha".
            public int compare(LightManga m1, LightManga m2) {
                return m1.title.compareTo(m2.title);
            }
	 };
	 static public Comparator<LightManga> lightMangaComparatorByRating	= new Comparator<LightManga>(){
            public int compare(LightManga m1, LightManga m2) {
				// Negating the ascending comparison puts higher ratings first: for ratings 3 and 7
				// the comparison gives -1, which becomes 1, so the 7 sorts first.
				return Integer.valueOf(m1.getRating()).compareTo(m2.getRating())*(-1);
            }
	 };

}
