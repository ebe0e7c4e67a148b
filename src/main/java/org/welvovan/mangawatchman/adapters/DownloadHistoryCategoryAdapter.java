/*
 * Merges several DownloadHistoryAdapter lists into one list, each preceded by a header row that a
 * subclass draws through getHeaderView. Each method that maps a flat position walks the sections
 * in insertion order. It subtracts each section's size (item count plus one for the header) until
 * the position falls inside one; the first position within a section is its header.
 */
package org.welvovan.mangawatchman.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.common.DebugUtils;

public abstract class DownloadHistoryCategoryAdapter extends BaseAdapter {
	public static final String TAG = "DownloadHistoryCategoryAdapter";
    /**
     * Header rows report type 0; item types from section adapters are shifted above it.
     */
    public static int TYPE_SECTION_HEADER = 0;

    /**
     * index is the section's order in the list, counting from 0.
     */
    protected abstract View getHeaderView(String caption, int index, View convertView,
			ViewGroup parent);

	public DownloadHistoryCategoryAdapter(){
		super();
    }
	
    /**
     * Empties each section's item list and notifies its adapter, then drops the sections and
     * notifies this adapter so the list redraws empty.
     */
    public void clear() {
    	for (Section section : this.sections) {
    		section.adapter.sItems.clear();
    		section.adapter.notifyDataSetChanged();
    	}
    	
    	this.sections.clear();
    	
    	this.notifyDataSetChanged();
	}

    public void addSection(String caption, DownloadHistoryAdapter adapter) {
        sections.add(this.new Section(caption, adapter));
    }

    /**
     * Returns the Section itself for a header row and null past the end. Example: with sections of
     * 2 and 3 items, position 3 is the second header and position 5 is that section's item at
     * index 1.
     */
    public Object getItem(int position) {
        for (Section section : this.sections) {
            if (position == 0) return section;
            int size = section.adapter.getCount() + 1;

            if (position < size) return section.adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    /**
     * Example: sections of 2 and 3 items give 3 + 4 = 7.
     */
    public int  getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Section section : this.sections){
        	total += section.adapter.getCount() + 1;
        }
        DebugUtils.Logging(2, TAG, "getCount=" + String.valueOf(total));
        return total;
    }

	/**
	 * Example: two sections whose adapters each report one type give 1 + 1 + 1 = 3.
	 */
	public int  getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Section section : this.sections)
            total += section.adapter.getViewTypeCount();
        return total;
    }

    
    /**
     * Item types start after the header slot and after the types of all earlier sections.
     * First-section items get 1 plus their own type; second-section items get 1 plus the first
     * section's type count plus their own. Past the end it returns -1.
     */
    public int getItemViewType(int position) {
        int type = TYPE_SECTION_HEADER + 1;
        for (Section section : this.sections) {
            if (position == 0) return TYPE_SECTION_HEADER;
            int size = section.adapter.getCount() + 1;

            if (position < size) return type + section.adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += section.adapter.getViewTypeCount();
        }
        return -1;
    }

    /**
     * Tells the list that not every row can be selected; isEnabled decides which.
     */
    public boolean areAllItemsSelectable() { 
    	return false; 
    }

    /**
     * Header rows are disabled so they cannot be clicked.
     */
    public boolean isEnabled(int position)   {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    
    /**
     * Uses the same walk as getItem. Header rows come from getHeaderView with a running section
     * counter, item rows from the section adapter with their local index. ListView recycles views
     * by item view type, so convertView matches the kind of row being drawn.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	DebugUtils.Logging(2, TAG, "getView" + String.valueOf(position) + " _ " + convertView);
        int sectionnum = 0;
        for (Section section : this.sections) {
            if (position == 0) return getHeaderView(section.caption, sectionnum, convertView, parent);
            int size = section.adapter.getCount() + 1;

            if (position < size) return section.adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    /**
     * The flat position doubles as the id.
     */
    public long  getItemId(int position) {
        return position;
    }

    /**
     * Pairs a header caption with the adapter for the rows beneath it.
     */
    class Section {
        String caption;
        DownloadHistoryAdapter adapter;

        Section(String caption, DownloadHistoryAdapter adapter){
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    /**
     * The order of this list is the display order.
     */
    private List<Section> sections = new ArrayList<Section>();
}
