/*
 * Static comparators and helpers for sorting manga items and link categories and for finding an
 * element in a sorted list. cloneListAndSort produces a sorted copy, and findItemFromSortList
 * searches such a list with the comparator it was sorted by.
 */
package org.welvovan.mangawatchman.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;

public class SortHelper {

    /**
     * Sorts a new ArrayList that holds the source elements, so the source list keeps its own
     * order.
     */
    public static <T> List<T> cloneListAndSort(List<T> source, Comparator<T> comparator) {
        ArrayList<T> sortedList = new ArrayList<>();
        sortedList.addAll(source);
        Collections.sort(sortedList, comparator);

        return sortedList;
    }

    public static Comparator<MangaItem> comparatorByLocalId = new Comparator<MangaItem>() {
        @Override
        public int compare(MangaItem mangaItem, MangaItem mangaItem2) {
            // Ids are compared numerically through Double.compare.
            return Double.compare(mangaItem.id, mangaItem2.id);
        }
    };

    // A missing sync id sorts as an empty string
    public static Comparator<MangaItem> comparatorBySyncId = new Comparator<MangaItem>() {
        @Override
        public int compare(MangaItem mangaItem, MangaItem mangaItem2) {
            if (mangaItem.syncId == null) {
                return "".compareTo(mangaItem2.syncId == null ? "" : mangaItem2.syncId);
            } else if (mangaItem2.syncId == null) {
                return mangaItem.syncId.compareTo("");
            }

            return mangaItem.syncId.compareTo(mangaItem2.syncId);
        }
    };

    public static Comparator<MangaItem> comparatorByLink = new Comparator<MangaItem>() {
        @Override
        public int compare(MangaItem mangaItem, MangaItem mangaItem2) {
            return mangaItem.getMangaLink().compareTo(mangaItem2.getMangaLink());
        }
    };

    /**
     * Orders by manga sync id, treating null as an empty string, then by category sync value when
     * the sync ids are equal.
     */
    public static Comparator<LinkCategory> comparatorLinks = new Comparator<LinkCategory>() {
        @Override
        public int compare(LinkCategory item, LinkCategory item2) {
            int result;
            if (item.mangaSync == null) {
                result = "".compareTo(item2.mangaSync == null ? "" : item2.mangaSync);
            } else if (item2.mangaSync == null) {
                result = item.mangaSync.compareTo("");
            } else {
                result = item.mangaSync.compareTo(item2.mangaSync);
            }
            if (result == 0) {
                result = Double.compare(item.categorySync, item2.categorySync);
            }

            return result;
        }
    };

    /**
     * The list must already be sorted by the same comparator; returns the list's element that
     * compares equal to item, which may be a different object, or null when none does.
     */
    public static <T> T findItemFromSortList(T item, List<T> sortedList, Comparator<T> comparator) {

        int index = Collections.binarySearch(sortedList, item, comparator);
        return (index < 0) ? null : sortedList.get(index);
    }

}
