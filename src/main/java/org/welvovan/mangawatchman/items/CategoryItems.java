/*
 * Keeps the category list and reports each add, remove and move made through its own methods to
 * the optional onCategoryChange listener, after the list has changed. Plain ArrayList methods and
 * Sort do not notify it.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CategoryItems extends ArrayList<CategoryItem> {
	private static final long serialVersionUID = 1L;

	public static interface IOnCategoryChange {
		void addCategory(CategoryItem item);

		void removeCategory(int position, CategoryItem item);

		void reorderCategory(int fromPos, int toPos);
		
		void notifyChange();
	}

	public IOnCategoryChange onCategoryChange;

	public void addCategory(CategoryItem item) {
		super.add(item);
		if (onCategoryChange != null)
			onCategoryChange.addCategory(item);
	}

	public void removeCategory(CategoryItem item) {
		// The position is taken before removal; an absent item gives -1, and the listener is still
		// called with it.
		int pos = this.indexOf(item);
		super.remove(item);
		if (onCategoryChange != null)
			onCategoryChange.removeCategory(pos, item);
	}

	public void reorderCategory(int fromPos, int toPos) {
		// toPos indexes the list after the removal: [A,B,C] moved from 0 to 2 gives [B,C,A].
		CategoryItem item = super.remove(fromPos);
		super.add(toPos, item);
		if (onCategoryChange != null)
			onCategoryChange.reorderCategory(fromPos, toPos);
	}

	public static class CategoryItemComparator implements Comparator<CategoryItem> {
		@Override
		public int compare(CategoryItem item1, CategoryItem item2) {
			// Higher Order comes first; equal Order falls back to the higher id first.
			return (item1.Order > item2.Order) ? -1: ((item1.Order < item2.Order) ? 1 : (item1.id > item2.id) ? -1 : (item1.id < item2.id) ? 1 : 0);
		}
	}

	public void Sort() {
		Collections.sort(this, new CategoryItemComparator());
	}
}
