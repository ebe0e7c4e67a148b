/*
 * Models one manga chapter with its reading state (read flag, bookmark, page index, reading start
 * and end times). It moves that state between several storage forms: a database Cursor and
 * ContentValues, a string HashMap, a JSON object and an Android Parcel. Setters raise the
 * inherited modify flag, and loadDb calls setNoModify so a freshly loaded row starts unmodified.
 * Changing linkDir through setLinkDir also recomputes hashId from it. mergeSameChapters folds
 * duplicate entries of one chapter into the oldest of them, and restoreFromFolder rebuilds the
 * page list from image files already on disk.
 */
package org.welvovan.mangawatchman.items;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.parser.BrowserParser;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class ChapterItem extends BaseChapterItem implements Parcelable {

	public static final String KEY_PAGES = "pages";
	public static final String KEY_DATE = "date";
	public static final String KEY_DATE_LONG = "translators";
	public static final String KEY_LINK_DIR = "dir";
	public static final String KEY_TITLE = "title";
	public static final String KEY_STORE_DIR = "store_dir";
	public static final String KEY_ID = "id";
	public static final String KEY_IS_READ = "is_read";
	public static final String KEY_IS_BOOKMARK = "is_bookmark";
	public static final String KEY_IS_OLDEST = "is_favorite";
	public static final String KEY_PAGE_INDEX = "page_index";
	public static final String KEY_START_DT = "start_dt";
	public static final String KEY_END_DT = "end_dt";
	public static final String KEY_HASH_ID = "report_id";
	/**
	 * Selectors for assign: KEY_SET_READ copies reading progress and KEY_SET_DOWNLOAD copies
	 * download state and pages.
	 */
	public static final char KEY_SET_READ = 1;
	public static final char KEY_SET_DOWNLOAD = 2;

	private static ChapterComparator chapterComparator = new ChapterComparator();

	public ChapterItem(String mangaHash) {
		super(mangaHash);
	}

	@Override
	protected String getFromHtml(String value) {
		return Html.fromHtml(value).toString();
	}

	@Deprecated
	public String hashId = "";
	public boolean isBookmark = false;
	/**
	 * Minus one until a value is loaded or set; setRead resets it to zero.
	 */
	public long dateLong = -1;
	/**
	 * Reading session times in milliseconds since the epoch; zero means not recorded.
	 */
	public Long startDt = 0L;
	public Long endDt = 0L;

	/**
	 * Copies state from another copy of the same chapter, chosen by keySet. With KEY_SET_READ,
	 * setRead first resets dateLong to zero, so the check below takes the other's dateLong only
	 * when it is positive: -1 leaves zero and 500 gives 500. With KEY_SET_DOWNLOAD, pages are
	 * copied only if this item has none. Every call, including one with an unknown keySet, copies
	 * both hashes and marks the item modified.
	 */
	public void assign(ChapterItem chapterItem, char keySet) {
		if (keySet == KEY_SET_READ) {
			setRead(chapterItem.isRead);
			pageIndex = chapterItem.pageIndex;
			if (dateLong < chapterItem.dateLong)
				dateLong = chapterItem.dateLong;
		} else if (keySet == KEY_SET_DOWNLOAD) {
			isDownloaded = chapterItem.isDownloaded;
			if (pages.size() == 0)
				pages.addAll(chapterItem.pages);
		}
		mangaHash = chapterItem.mangaHash;
		chapterHash = chapterItem.chapterHash;
		modify = true;
	}

	@Deprecated
	public void setHashId(String newHashId) {
		// A null value or one shorter than four characters is replaced by one derived from
		// linkDir, and the item is marked modified; a usable value is kept without marking.
		if (newHashId == null || newHashId.length() < 4) {
			hashId = GlobalStringUtils.getWrongStringToMD5(linkDir);
			modify = true;
		} else
			hashId = newHashId;
	}

	public void setBookmark(Boolean isBookmark) {
		modify = true;
		this.isBookmark = isBookmark;
	}

	public void setDateLong(long dateLong) {
		this.dateLong = dateLong;
		modify = true;
	}

	@Override
	public void setRead(Boolean isRead) {
		super.setRead(isRead);
		// Changing the read state clears dateLong, so a caller that needs it must set it
		// afterwards, as assign does.
		dateLong = 0;
	}

	@Override
	public void setLinkDir(String linkDir) {
		super.setLinkDir(linkDir);
		hashId = GlobalStringUtils.getWrongStringToMD5(this.linkDir);
	}

	public void setStartDt() {
		modify = true;
		startDt = System.currentTimeMillis();
		// Clears the end so the next setEndDt records a fresh time.
		endDt = 0L;
	}

	public void setEndDt() {
		// Only the first call after setStartDt stores a time; later calls leave the end unchanged.
		if (endDt <= 0) {
			modify = true;
			endDt = System.currentTimeMillis();
		}
	}

	@Override
	public BaseChapterItem getClone(BaseMangaItem manga) {
		// The base clone is cast back, so it must be a ChapterItem; setHashId then rebuilds hashId
		// from linkDir if the copied value is null or under four characters.
		ChapterItem ch = (ChapterItem) super.getClone(manga);
		ch.isBookmark = isBookmark;
		ch.startDt = startDt;
		ch.endDt = endDt;
		ch.setHashId(hashId);
		return ch;
	}

	public boolean isChapterNew(long date7) {
		// New means not flagged oldest, unread, and dated at or after the given threshold.
		return !isOldest && date >= date7 && !isRead;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("hash", hashId).put("link", linkDir).put("is_read", this.isRead);
	}

	public void saveAfterDownloadDB(HashMap<String, String> values) {
		if (values == null)
			return;
		values.put(KEY_PAGES, getPages());
		values.put(KEY_START_DT, String.valueOf(startDt));
		values.put(KEY_END_DT, String.valueOf(endDt));
		values.put(KEY_HASH_ID, hashId);
	}

	/**
	 * Columns follow a fixed order: 0 id, 1 manga id, 2 title, 3 dateLong as text with the current
	 * value as fallback, 4 link, 5 store dir, 6 pages, 7 date, and 8 to 10 flags stored as "true"
	 * or "false". When setPages is false the page list is emptied instead of parsed.
	 */
	public void loadDb(Cursor cursor, boolean setPages) {
		if (cursor == null)
			return;
		id = cursor.getLong(0);
		mangaId = cursor.getLong(1);
		this.title = cursor.getString(2);
		dateLong = GlobalTypeUtils.getLongDef(cursor.getString(3), dateLong);
		this.setLinkDir(cursor.getString(4));
		storeDir = escapeFileName(cursor.getString(5));
		if (setPages) {
			setPages(cursor.getString(6));
		} else {
			pages.clear();
		}
		date = cursor.getLong(7);
		isRead = Boolean.parseBoolean(cursor.getString(8));
		isBookmark = Boolean.parseBoolean(cursor.getString(9));
		isOldest = Boolean.parseBoolean(cursor.getString(10));
		// The optional columns below are read after the flag is cleared, so a fallback hashId from
		// setHashId still marks the item modified.
		setNoModify();
		int count = cursor.getColumnCount();
		// Shorter row layouts are accepted: 12 to 14 columns give only the page index, and 15 or
		// more also give the times and hashId.
		if (count >= 12) {
			pageIndex = cursor.getInt(11);
			if (count >= 15) {
				startDt = cursor.getLong(12);
				endDt = cursor.getLong(13);
				setHashId(cursor.getString(14));
			}
		}
	}

	public void saveDb(ContentValues values, long mangaId) {
		if (values == null)
			return;
		setNoModify();
		this.mangaId = mangaId;
		values.put("manga_id", mangaId);
		values.put(KEY_TITLE, this.title);
		values.put(KEY_DATE_LONG, dateLong);
		values.put(KEY_DATE, date);
		values.put(KEY_STORE_DIR, storeDir);
		values.put(KEY_LINK_DIR, linkDir);
		// Pages are left out when empty, so an update built from these values leaves the stored
		// page column untouched.
		if (pages.size() > 0) {
			values.put(KEY_PAGES, getPages());
		}
		values.put(KEY_IS_READ, String.valueOf(isRead));
		values.put(KEY_IS_BOOKMARK, String.valueOf(isBookmark));
		values.put(KEY_IS_OLDEST, String.valueOf(isOldest));
		values.put(KEY_PAGE_INDEX, pageIndex);
		values.put(KEY_START_DT, startDt);
		values.put(KEY_END_DT, endDt);
		values.put(KEY_HASH_ID, hashId);
	}

	public void saveAfterDownloadDb(ContentValues values) {
		if (values == null)
			return;
		values.put(KEY_PAGES, getPages());
		values.put(KEY_START_DT, startDt);
		values.put(KEY_END_DT, endDt);
	}

	public void saveInMap(HashMap<String, String> values) {
		values.put(KEY_TITLE, AppUtils.encodeUrl(title));
		values.put(KEY_DATE, String.valueOf(date));
		values.put(KEY_STORE_DIR, storeDir);
		values.put(KEY_LINK_DIR, linkDir);
		values.put(KEY_PAGES, getPages());
		// Flags go into the map as "1" or "0", unlike the "true" or "false" text of the database
		// form; the title is URL-encoded here and decoded by loadFromMap.
		values.put(KEY_IS_READ, isRead ? "1" : "0");
		values.put(KEY_IS_BOOKMARK, isBookmark ? "1" : "0");
		values.put(KEY_IS_OLDEST, isOldest ? "1" : "0");
		values.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
		values.put(KEY_START_DT, String.valueOf(startDt));
		values.put(KEY_END_DT, String.valueOf(endDt));
	}

	/**
	 * Expects every key written by saveInMap; a missing key ends in an exception from equals or a
	 * number parse. hashId is not in the map and is regenerated from the link by setLinkDir.
	 */
	public void loadFromMap(HashMap<String, String> values) {
		title = AppUtils.decodeUrl(values.get(KEY_TITLE));
		date = Long.parseLong(values.get(KEY_DATE));
		storeDir = values.get(KEY_STORE_DIR);
		setLinkDir(values.get(KEY_LINK_DIR));
		setPages(values.get(KEY_PAGES));
		isRead = values.get(KEY_IS_READ).equals("1") ? true : false;
		isBookmark = values.get(KEY_IS_BOOKMARK).equals("1") ? true : false;
		isOldest = values.get(KEY_IS_OLDEST).equals("1") ? true : false;
		pageIndex = Integer.parseInt(values.get(KEY_PAGE_INDEX));
		startDt = Long.parseLong(values.get(KEY_START_DT));
		endDt = Long.parseLong(values.get(KEY_END_DT));
	}

	/**
	 * Does nothing if pages are already known. Otherwise it sets isDownloaded from the file system
	 * and, when downloaded, adds one PageItem per image file found, sorted by the parser's page
	 * comparator.
	 */
	public void restoreFromFolder(long parserId) {
		if (pages.size() > 0)
			return;
		File dir;
		// for this parser a zipped chapter is read straight from its link
		if (parserId == ParserSDCard.ID && isZip()) {
			dir = new File(linkDir);
			isDownloaded = dir.exists();
		} else {
			dir = new File(storeDir);
			// A store directory counts as downloaded only if it exists and lists at least one
			// entry.
			isDownloaded = (!dir.exists() ? false : dir.list().length > 0);
		}
		if (!isDownloaded)
			return;
		// a zip link is a plain file, which lists nothing
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : Arrays.asList(files)) {
			String lcName = f.getName().toLowerCase();
			// A file is taken when its lowercase name contains any image extension; the break
			// keeps a name that matches several extensions from being added twice.
			for (String extension : BrowserParser.IMAGES_FILES) {
				if (lcName.contains(extension)) {
					PageItem page = new PageItem();
					page.PageName = f.getName();
					pages.add(page);
					break;
				}
			}
		}
		Collections.sort(pages, BrowserParser.pageComparator);
	}

	/**
	 * Returns null for an empty list and the sole item for a list of one. Otherwise the list is
	 * sorted in place by date, and the oldest item absorbs the rest in order. Read and bookmark
	 * are set if any copy has them. Title and link are overwritten whenever a later copy's link
	 * differs ignoring case, so the link ends equal to the newest copy's. Pages come from the
	 * first later copy that has any. For dates 3, 1, 2 the item dated 1 is returned.
	 */
	public static BaseChapterItem mergeSameChapters(ArrayList<BaseChapterItem> baseChapterItems) {
		if (baseChapterItems.size() < 1)
			return null;
		if (baseChapterItems.size() == 1)
			return baseChapterItems.get(0);
		Collections.sort(baseChapterItems, chapterComparator);
		ChapterItem chToAdd = (ChapterItem) baseChapterItems.get(0);
		for (int i = 1; i < baseChapterItems.size(); ++i) {
			ChapterItem firstChapter = chToAdd;
			ChapterItem secondChapter = (ChapterItem) baseChapterItems.get(i);
			if (!firstChapter.isRead && secondChapter.isRead)
				firstChapter.setRead(true);
			if (!firstChapter.isBookmark && secondChapter.isBookmark)
				firstChapter.setBookmark(true);
			if (!firstChapter.linkDir.equalsIgnoreCase(secondChapter.linkDir)) {
				firstChapter.title = secondChapter.title;
				firstChapter.linkDir = secondChapter.linkDir;
				firstChapter.modify = true;
			}
			if (firstChapter.pages.size() == 0 && secondChapter.pages.size() > 0) {
				firstChapter.clearPages();
				firstChapter.pages.addAll(secondChapter.pages);
				firstChapter.modify = true;
			}
		}
		return chToAdd;
	}

	static class ChapterComparator implements Comparator<BaseChapterItem> { // oldest date first
		@Override
		public int compare(BaseChapterItem chapterItem, BaseChapterItem chapterItem1) {
			// Equal dates compare as zero, and Collections.sort is stable, so ties keep their list
			// order.
			return Long.valueOf(chapterItem.date).compareTo(chapterItem1.date);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; mangaHash comes first because
	 * the constructor needs it.
	 */
	public static Parcelable.Creator<ChapterItem> CREATOR = new Creator<ChapterItem>() {

		@Override
		public ChapterItem[] newArray(int size) {
			return new ChapterItem[size];
		}

		@Override
		public ChapterItem createFromParcel(Parcel src) {
			ChapterItem chapter = new ChapterItem(src.readString());
			chapter.id = src.readLong();
			chapter.mangaId = src.readLong();
			chapter.title = src.readString();
			chapter.dateLong = src.readLong();
			chapter.date = src.readLong();
			chapter.storeDir = src.readString();
			// linkDir and hashId are assigned directly, so the parcelled hashId is kept instead of
			// being regenerated by setLinkDir.
			chapter.linkDir = src.readString();
			chapter.setPages(src.readString());
			chapter.isRead = src.readInt() == 1;
			chapter.isBookmark = src.readInt() == 1;
			chapter.isOldest = src.readInt() == 1;
			chapter.pageIndex = src.readInt();

			chapter.startDt = src.readLong();
			chapter.endDt = src.readLong();
			chapter.hashId = src.readString();

			chapter.chapterHash = src.readString();
			return chapter;
		}
	};

	/**
	 * The write order must match createFromParcel field for field; booleans travel as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mangaHash);
		dest.writeLong(id);
		dest.writeLong(mangaId);
		dest.writeString(title);
		dest.writeLong(dateLong);
		dest.writeLong(date);
		dest.writeString(storeDir);
		dest.writeString(linkDir);
		dest.writeString(getPages());
		dest.writeInt(isRead ? 1 : 0);
		dest.writeInt(isBookmark ? 1 : 0);
		dest.writeInt(isOldest ? 1 : 0);
		dest.writeInt(pageIndex);
		dest.writeLong(startDt);
		dest.writeLong(endDt);
		dest.writeString(hashId);
		dest.writeString(chapterHash);
	}

}
