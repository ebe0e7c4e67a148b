/*
 * Builds per-genre reading preferences from a series of manga and picks the most common genres.
 * appendPrefers is called once per manga. It loads that manga's reading statistics, records the
 * normalized title in a sorted name list, and adds the read times to one GenrePrefers record per
 * genre. Each record is held in two lists that share the same objects. getPrefersGenres then
 * orders the count list and returns its leading genres, and clearPrefers empties all three lists
 * before a fresh pass.
 */
package org.welvovan.mangawatchman.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.stat.MangaStatArray;

public class RecommendationDetector {

    public static Comparator<String> comparatorNames =  new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    };

    static Comparator<GenrePrefers> genrePrefersComparator =  new Comparator<GenrePrefers>() {
        @Override
        public int compare(GenrePrefers lhs, GenrePrefers rhs) {
            return lhs.genre.compareTo(rhs.genre);
        }
    };

    public static Comparator<GenrePrefers> genrePrefersComparatorByCount = new Comparator<GenrePrefers>() {
        @Override
        public int compare(GenrePrefers lhs, GenrePrefers rhs) {
            // Negating the Integer comparison gives descending order: with counts 3 and 5, compare
            // returns 1, so the genre with 5 comes first.
            return new Integer(lhs.count).compareTo(rhs.count) * -1;
        }
    };

    /**
     * Kept sorted by genrePrefersComparator so binary search works; genrePrefersesByCount holds
     * the same objects in insertion order until getPrefersGenres sorts it.
     */
    ArrayList<GenrePrefers> genrePrefersesByGenre = new ArrayList<>();
    public ArrayList<GenrePrefers> genrePrefersesByCount = new ArrayList<>();
    ArrayList<String> mangaNames = new ArrayList<>();
    /**
     * Shared probe whose genre is overwritten before each binary search, so no object is built per
     * lookup.
     */
    private final GenrePrefers searchObj = new GenrePrefers(null);
    ApplicationEx app;
    private final MangaStatArray mangaStatArray;

    public RecommendationDetector(ApplicationEx app) {
        this.app = app;
        mangaStatArray = new MangaStatArray(app, null);
    }

    public void clearPrefers() {
        genrePrefersesByGenre.clear();
        genrePrefersesByCount.clear();
        mangaNames.clear();
    }

    public GenrePrefers getPrefersByGenre(BaseMangaItem.MangaGenre genre) {
        searchObj.genre = genre;
        int index = Collections.binarySearch(genrePrefersesByGenre, searchObj, genrePrefersComparator);

        return (index < 0) ? null : genrePrefersesByGenre.get(index);
    }

    public boolean existsName(String title) {
        // Normalizes the title the same way appendPrefers stores it, so lookups ignore case and
        // surrounding spaces.
        return Collections.binarySearch(mangaNames, title.toLowerCase().trim()) >= 0;
    }

    public void appendPrefers(MangaItem manga) {
        // The shared stat object is pointed at this manga and reloaded before its month and
        // all-time totals are read below.
        mangaStatArray.manga = manga;
        mangaStatArray.load();
        String name = manga.Title.toLowerCase().trim();
        int nameIndex = Collections.binarySearch(mangaNames, name);
        boolean sameManga = nameIndex >= 0;
        if (nameIndex < 0) {
            // binarySearch returns minus the insertion point minus one when the name is absent, so
            // -nameIndex - 1 restores that point; for example -3 inserts at 2 and keeps the list
            // sorted.
            mangaNames.add(-nameIndex - 1, name);
        }
        GenrePrefers prefers;
        int index;

        for (BaseMangaItem.MangaGenre genre: manga.GenreList) {
            if (genre == BaseMangaItem.MangaGenre.Adult) {
                continue;
            }
            searchObj.genre = genre;
            index = Collections.binarySearch(genrePrefersesByGenre, searchObj, genrePrefersComparator);
            if (index < 0) {
                prefers = new GenrePrefers(genre);
                genrePrefersesByGenre.add(-index - 1, prefers);
                genrePrefersesByCount.add(prefers);
            } else {
                prefers = genrePrefersesByGenre.get(index);
            }
            // Read times are added on every call, even for a title seen before, whereas count
            // grows only the first time a title appears.
            prefers.readMonthTime += mangaStatArray.getMonth();
            prefers.readAllTime += mangaStatArray.getAllTime();
            if (!sameManga) {
                prefers.count += 1;
            }
        }
    }

    public ArrayList<BaseMangaItem.MangaGenre> getPrefersGenres() {
        ArrayList<BaseMangaItem.MangaGenre> result = new ArrayList<>();
        Collections.sort(genrePrefersesByCount, genrePrefersComparatorByCount);

        // Caps the result at four genres, or fewer when fewer were recorded.
        for (int i = 0; i < 4 && i < genrePrefersesByCount.size(); i++) {
            result.add(genrePrefersesByCount.get(i).genre);
        }

        return result;
    }

    public static class GenrePrefers {
        public int count;
        public long readMonthTime = 0;
        public long readAllTime = 0;
        public BaseMangaItem.MangaGenre genre;

        public GenrePrefers(BaseMangaItem.MangaGenre genre) {
            this.genre = genre;
        }
    }
}
