/*
 * Pages a list of prebuilt views in a pager. The list given to the constructor is the adapter's
 * own storage, so callers change pages by editing that list and then notifying the pager. Each
 * page object is its ViewCategoryItem, and the object is matched back to its view by the identity
 * of rootView. The same root view is added again whenever the pager instantiates the page, so it
 * is never rebuilt here.
 */
package org.welvovan.mangawatchman.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.MangaItem;

/**
 * Pager adapter over category pages: each page shows its item's root view under the item's title.
 */
public class MangaCategoryAdapter extends PagerAdapter {
	private final ArrayList<ViewCategoryItem> mItems;

	public static class ViewCategoryItem {
		public View rootView;
		public String title;
		/** The page's category (CategoryItem) or its title. */
		public Object object;
		public ArrayList<MangaItem> items = new ArrayList<MangaItem>();
		public ArrayAdapter<MangaItem> adapter;

		public ViewCategoryItem(View rootView, String title) {
			this.rootView = rootView;
			this.title = title;
			this.object = title;
		}

		/**
		 * This constructor leaves rootView null, so the caller has to set it before the pager
		 * instantiates this page.
		 */
		public ViewCategoryItem(CategoryItem category) {
			this.object = category;
			this.title = category.Title;
		}

		/**
		 * For a category the title is read from the category each time, so a rename shows without
		 * rebuilding the item; otherwise the title given at construction is used.
		 */
		public String getTitle() {
			return (object instanceof CategoryItem) ? ((CategoryItem) object).Title : title;
		}
	}

	public MangaCategoryAdapter(Activity activity, ArrayList<ViewCategoryItem> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mItems.get(position).getTitle();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewCategoryItem item = mItems.get(position);
		// A view can have only one parent, and addView throws if the root view is still attached
		// to an earlier container, so it is detached first.
		if (item.rootView.getParent() != null)
			((ViewGroup) item.rootView.getParent()).removeView(item.rootView);
		container.addView(item.rootView);
		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(((ViewCategoryItem) object).rootView);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Compares by reference: a page matches only the exact view instance it added.
		return ((ViewCategoryItem) object).rootView == view;
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages that moved or were removed are placed again by the pager.
		int index = mItems.indexOf(object);
		// ViewCategoryItem does not override equals, so indexOf matches by identity. A page
		// replaced by a new item with the same title therefore counts as removed.
		return index < 0 ? POSITION_NONE : index;
	}
}
