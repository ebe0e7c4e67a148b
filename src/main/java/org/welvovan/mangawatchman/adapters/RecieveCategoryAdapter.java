package org.welvovan.mangawatchman.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.ChapterItem;

/**
 * Received chapters in sections (by date): each section is a header row followed by its
 * ChaptersAdapter's rows, as in DownloadHistoryCategoryAdapter. The chapters checked by the user
 * form the group that the selection actions work on.
 */
public abstract class RecieveCategoryAdapter extends BaseAdapter {

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	private final List<Section> sections = new ArrayList<Section>();
	private final ArrayList<ChapterItem> groupItems = new ArrayList<ChapterItem>();

	public void addSection(String caption, ChaptersAdapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Section section : sections)
			total += section.adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// the header type and the chapter row type
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		for (Section section : sections) {
			if (position == 0)
				return DownloadHistoryCategoryAdapter.TYPE_SECTION_HEADER;
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return DownloadHistoryCategoryAdapter.TYPE_SECTION_HEADER + 1;
			position -= size;
		}
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != DownloadHistoryCategoryAdapter.TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Section section : sections) {
			if (position == 0)
				return getHeaderView(section.caption, sectionnum, convertView, parent);
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				View view = section.adapter.getView(position - 1, convertView, parent);
				// a recycled row shows the check of the chapter it holds now
				((CheckBox) view.findViewById(R.id.chapter_check)).setChecked(
						groupItems.contains(section.adapter.getItem(position - 1)));
				return view;
			}
			position -= size;
			sectionnum++;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCountGroupItems() {
		return groupItems.size();
	}

	/** A copy of the group, so that an action may change the chapters while it walks them. */
	public ArrayList<ChapterItem> generateGroupItems() {
		return new ArrayList<ChapterItem>(groupItems);
	}

	public boolean containsInGroupItems(ChapterItem item) {
		return groupItems.contains(item);
	}

	public void addInGroupItems(ChapterItem item) {
		groupItems.add(item);
	}

	public void removeInGroupItems(ChapterItem item) {
		groupItems.remove(item);
	}

	public void clearGroupItems() {
		groupItems.clear();
	}

	static class Section {
		final String caption;
		final ChaptersAdapter adapter;

		Section(String caption, ChaptersAdapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}
}
