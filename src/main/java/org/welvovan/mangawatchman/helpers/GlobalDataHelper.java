package org.welvovan.mangawatchman.helpers;

import android.database.Cursor;
import android.database.DataSetObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.CategoryItems;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * The library in memory, shared by the screens and services: the manga with their chapters, the
 * categories and their links, and the recently found chapters. Touch it on the main thread only.
 * Observers of mangasDataObservable get null when the list changed, or a Syncer when one manga
 * changed in place.
 */
public class GlobalDataHelper {
	public static class Syncer {
		public final MangaItem manga;

		public Syncer(MangaItem manga) {
			this.manga = manga;
		}
	}

	private final ApplicationEx app;
	public final MangaItems mangas = new MangaItems();
	public final CategoryItems categories = new CategoryItems();
	public final ArrayList<LinkCategory> linksToCategories = new ArrayList<LinkCategory>();
	public final CategoryItem homeCategory = new CategoryItem(CategoryItem.UNSORTED_ID, "All");
	/** Chapters new in the last week, newest first. */
	public final ArrayList<ChapterItem> recentChapters = new ArrayList<ChapterItem>();
	public final DataSetObservable recentDataSetObservable = new DataSetObservable();
	public final DataSetObservable parserDataSetObservable = new DataSetObservable();
	public final Observable mangasDataObservable = new Observable() {
		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};
	public RecommendationDetector recommendationDetector;

	static final Comparator<ChapterItem> byDateDesc = new Comparator<ChapterItem>() {
		@Override
		public int compare(ChapterItem c1, ChapterItem c2) {
			return c2.date.compareTo(c1.date);
		}
	};

	public GlobalDataHelper(ApplicationEx app) {
		this.app = app;
		recommendationDetector = new RecommendationDetector(app);
	}

	/** Reloads the categories, their links and every manga with its chapters from the database. */
	public void loadItems() {
		for (int i = categories.size() - 1; i >= 0; i--)
			categories.removeCategory(categories.get(i));
		categories.addCategory(homeCategory);
		CategoryItem.loadItemsFromDb(app);
		linksToCategories.clear();
		LinkCategory.loadItemsFromDb(app, linksToCategories, Long.MAX_VALUE);

		mangas.clear();
		recentChapters.clear();
		recommendationDetector.clearPrefers();
		long weekAgo = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
		Cursor c = app.DBAdapter.getAllMangaCursor(false);
		try {
			if (c.moveToFirst()) {
				do {
					MangaItem manga = MangaItemHelper.CreateMangaItemFromDb(c, true);
					MangaItemHelper.loadChaptersDB(manga, app.DBAdapter, true);
					manga.calc();
					mangas.add(manga);
					recommendationDetector.appendPrefers(manga);
					for (BaseChapterItem chapter : manga.Chapters)
						if (((ChapterItem) chapter).isChapterNew(weekAgo))
							recentChapters.add((ChapterItem) chapter);
				} while (c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
		Collections.sort(recentChapters, byDateDesc);
		recentDataSetObservable.notifyChanged();
		mangasDataObservable.notifyObservers(null);
	}

	public MangaItem getMangaById(long id) {
		return mangas.getMangaById(id);
	}

	public MangaItem getMangaByHash(String hash) {
		for (MangaItem manga : mangas)
			if (manga.hash != null && manga.hash.equals(hash))
				return manga;
		return null;
	}

	public MangaItem getMangaByLink(String link) {
		for (MangaItem manga : mangas)
			if (manga.getMangaLink().equals(link))
				return manga;
		return null;
	}

	public ChapterItem getRecentChapterByHash(String hash) {
		for (ChapterItem chapter : recentChapters)
			if (hash.equals(chapter.hashId) || hash.equals(chapter.chapterHash))
				return chapter;
		return null;
	}

	/**
	 * Adds the manga, or copies it into the one held with its id. Mode '\3' (after an update)
	 * also reloads the held manga's chapters.
	 */
	public void setManga(MangaItem manga, char mode) {
		MangaItem held = getMangaById(manga.id);
		if (held == null) {
			mangas.add(manga);
			recommendationDetector.appendPrefers(manga);
			mangasDataObservable.notifyObservers(null);
			return;
		}
		if (held != manga)
			held.assign(manga);
		if (mode == '\u0003') {
			held.Chapters.clear();
			MangaItemHelper.loadChaptersDB(held, app.DBAdapter, true);
		}
		held.calc();
		mangasDataObservable.notifyObservers(new Syncer(held));
	}

	/**
	 * Copies the read (KEY_SET_READ) or download (KEY_SET_DOWNLOAD) state into the held chapter;
	 * a download counts when the chapter's folder holds its files.
	 */
	public void setChapter(ChapterItem chapter, char mode) {
		MangaItem manga = getMangaById(chapter.mangaId);
		if (mode == ChapterItem.KEY_SET_DOWNLOAD)
			chapter.checkDownload(manga == null ? 0 : manga.parserId);
		if (manga != null) {
			ChapterItem held = manga.getChapterById(chapter.id);
			if (held != null && held != chapter)
				held.assign(chapter, mode);
			manga.calc();
			mangasDataObservable.notifyObservers(new Syncer(manga));
		}
		for (ChapterItem recent : recentChapters)
			if (recent.id.equals(chapter.id) && recent != chapter)
				recent.assign(chapter, mode);
		recentDataSetObservable.notifyChanged();
	}

	/** Marks the chapter read (or not), saves it, counts it and sends it to the sync server. */
	public void setReadChapterAndSync(MangaItem manga, ChapterItem chapter, boolean read) {
		if (chapter.isRead == read)
			return;
		chapter.setRead(read);
		app.DBAdapter.insertChapter(chapter, manga.id);
		if (read) {
			app.statListening.incChapters();
			app.mw7sync.makeReadedQuick(chapter, manga.getMangaLink());
		}
		setChapter(chapter, ChapterItem.KEY_SET_READ);
	}

	/** The observers rebuild their lists, e.g. after PrefShowAdultContent changed. */
	public void setMangaReload() {
		mangasDataObservable.notifyObservers(null);
	}

	public void removeManga(MangaItem manga) {
		MangaItem held = getMangaById(manga.id);
		mangas.remove(held == null ? manga : held);
		for (int i = linksToCategories.size() - 1; i >= 0; i--)
			if (linksToCategories.get(i).mangaId == manga.id)
				linksToCategories.remove(i);
		for (int i = recentChapters.size() - 1; i >= 0; i--)
			if (recentChapters.get(i).mangaId == manga.id)
				recentChapters.remove(i);
		recentDataSetObservable.notifyChanged();
		mangasDataObservable.notifyObservers(null);
	}

	/** The chapters an update found go first in the recent list. */
	public void addRecent(ArrayList<BaseChapterItem> chapters) {
		int i = 0;
		for (BaseChapterItem chapter : chapters)
			recentChapters.add(i++, (ChapterItem) chapter);
		recentDataSetObservable.notifyChanged();
	}

	/** The manga to show: without those of adult sources unless PrefShowAdultContent. */
	public void getPublicMangaList(ArrayList<MangaItem> list) {
		for (MangaItem manga : mangas) {
			ParserClass parser = app.Parsers.getParserByLocalId(manga.parserId);
			if (PrefsStoreHelper.PrefShowAdultContent || parser == null || !parser.isAdultContent)
				list.add(manga);
		}
	}

	public boolean anyLinkWithManga(MangaItem manga) {
		for (LinkCategory link : linksToCategories)
			if (link.mangaId == manga.id && !link.removed)
				return true;
		return false;
	}

	public boolean isLinkedMangaWithCategory(MangaItem manga, CategoryItem category) {
		for (LinkCategory link : linksToCategories)
			if (link.mangaId == manga.id && link.categoryId == category.id && !link.removed)
				return true;
		return false;
	}
}
