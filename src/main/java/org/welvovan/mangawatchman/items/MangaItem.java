/*
 * Maps a library manga to and from three forms. loadDb and saveDb handle t_manga rows by column
 * name, the JSON constructor and toJson handle the sync server, and writeToParcel with CREATOR
 * handles parcels, in matching field order. MangaParams serializes the per-manga preferences into
 * one text column. setMangaLink keeps syncId equal to the hash whenever the link is set, whether
 * from JSON, a row or a parcel. GlobalDataHelper merges updated copies into the held item through
 * assign and then calls calc to recount its new chapters.
 */
package org.welvovan.mangawatchman.items;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * The library's manga. t_manga has no columns named for the sync date and the per-manga
 * preferences: they are kept in last_read and image_filename. The sync id is the manga's hash.
 */
public class MangaItem extends BaseMangaItem implements Parcelable {
	/**
	 * These names are used by both loadDb and saveDb, so each must match an existing t_manga
	 * column.
	 */
	public static final String KEY_PARSER_ID = "parser_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_DIRECTORY = "directory";
	public static final String KEY_LINK = "catalog";
	public static final String KEY_PARAMS = "image_filename";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_UNIQ = "uniq";
	public static final String KEY_LAST_UPDATE = "last_update";
	public static final String KEY_START_DATE = "start_date";
	public static final String KEY_DATE_LONG = "last_read";
	public static final String KEY_MATURE = "mature";
	public static final String KEY_RATING = "rating";
	public static final String KEY_STATUS = "status";
	public static final String KEY_READING_DIRECTION = "reading_direction";
	public static final String KEY_GENRE = "genre";
	public static final String KEY_CATEGS = "categs";

	/**
	 * Keys of the sync server's manga objects. toJson writes JSON_HASH but the constructor does
	 * not read it, and JSON_READED is read only through getReadedItems.
	 */
	public static final String JSON_LINK = "catalog";
	public static final String JSON_PARSER = "parser";
	public static final String JSON_TITLE = "title";
	public static final String JSON_AUTHOR = "author";
	public static final String JSON_SUMMARY = "summary";
	public static final String JSON_COVER = "cover";
	public static final String JSON_UNIQ = "uniq";
	public static final String JSON_STATUS = "status";
	public static final String JSON_MATURE = "mature";
	public static final String JSON_RATING = "rating";
	public static final String JSON_GENRE = "genre";
	public static final String JSON_DATE_LONG = "date_long";
	public static final String JSON_HASH = "hash";
	public static final String JSON_READED = "readed";

	/**
	 * Always reset to the hash by setMangaLink; assign copies it, and getMangaBySyncId searches by
	 * it.
	 */
	public String syncId;
	/** The server's date of the last sync of this manga; 0 when never synced. */
	public long dateLong = 0;
	/**
	 * Only held in memory: saveDb, writeToParcel and assign all leave it out.
	 */
	public boolean selected = false;
	/** Category ids of the old categs column. */
	public ArrayList<Long> categories = new ArrayList<Long>();
	public MangaParams params = new MangaParams();

	public MangaItem() {
	}

	/** A manga as the sync server sends it; its parser is found by its global URI. */
	public MangaItem(JSONObject json, ApplicationEx app) throws JSONException, UnsupportedEncodingException {
		// Parser, catalog and title are required, and getString throws JSONException without them;
		// the other fields fall back to empty or 0.
		parserUri = json.getString(JSON_PARSER);
		parserId = app.Parsers.getParserUriToLocalId(parserUri);
		ParserClass parser = app.Parsers.getParserByLocalId(parserId);
		// An unknown parser URI leaves ParserTitle as it was.
		if (parser != null)
			ParserTitle = parser.title;
		setMangaLink(json.getString(JSON_LINK));
		Title = json.getString(JSON_TITLE);
		Author = json.optString(JSON_AUTHOR, "");
		Description = json.optString(JSON_SUMMARY, "");
		ImageLink = json.optString(JSON_COVER, "");
		Uniq = json.optString(JSON_UNIQ, "");
		Status = json.optInt(JSON_STATUS, 0);
		Mature = json.optInt(JSON_MATURE, 0);
		Rating = json.optInt(JSON_RATING, 0);
		setGenresListFromStr(GenreList, json.optString(JSON_GENRE, ""));
		dateLong = json.optLong(JSON_DATE_LONG, 0);
		// The add time is now, not a time from the server.
		StartDate = System.currentTimeMillis();
	}

	public static MangaItem CreateMangaItem() {
		return new MangaItem();
	}

	public JSONObject toJson(ApplicationEx app) throws JSONException {
		String uri = parserUri;
		// Falls back to looking the URI up by the local parser id when none is held.
		if (uri == null || uri.length() == 0)
			uri = app.Parsers.getParserIdToUri(parserId);
		return new JSONObject().put(JSON_PARSER, uri).put(JSON_LINK, MangaLink).put(JSON_TITLE, Title)
				.put(JSON_AUTHOR, Author).put(JSON_SUMMARY, Description).put(JSON_COVER, ImageLink)
				.put(JSON_UNIQ, Uniq).put(JSON_STATUS, Status).put(JSON_MATURE, Mature)
				.put(JSON_RATING, Rating).put(JSON_GENRE, getGenreLine()).put(JSON_HASH, hash);
	}

	/** The read chapters the server sent with a manga, or null. */
	public static JSONArray getReadedItems(JSONObject mangaJson) {
		return mangaJson.optJSONArray(JSON_READED);
	}

	@Override
	public BaseChapterItem createChapterItem() {
		// Each new chapter receives this manga's hash.
		return new ChapterItem(hash);
	}

	@Override
	public ChapterItem getChapterById(long id) {
		return (ChapterItem) super.getChapterById(id);
	}

	@Override
	public void setMangaLink(String value) {
		super.setMangaLink(value);
		// Runs after the base class has taken the new link, so syncId follows the hash it then
		// holds.
		syncId = hash;
	}

	@Override
	public void assign(BaseMangaItem manga) {
		super.assign(manga);
		if (manga instanceof MangaItem) {
			MangaItem item = (MangaItem) manga;
			syncId = item.syncId;
			dateLong = item.dateLong;
			newChapterCount = item.newChapterCount;
			// Fresh copies, so the held item shares neither the category list nor the params map
			// with its source; params are copied through their text form.
			categories = new ArrayList<Long>(item.categories);
			params = new MangaParams(item.params.toString());
		}
	}

	public void setDateLong(long value) {
		dateLong = value;
		// Sets the modify flag so the item counts as changed.
		modify = true;
	}

	/** Counts the new chapters: unread, not there when the manga was added, of the last week. */
	public void calc() {
		// 7 * 24 * 3600 * 1000L = 604,800,000 ms, one week before now.
		long date7 = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
		int count = 0;
		// Only ChapterItem entries are tested; any other BaseChapterItem is skipped.
		for (BaseChapterItem ch : Chapters)
			if (ch instanceof ChapterItem && ((ChapterItem) ch).isChapterNew(date7))
				count++;
		newChapterCount = count;
	}

	public boolean hasBookmark() {
		for (BaseChapterItem ch : Chapters)
			if (ch instanceof ChapterItem && ((ChapterItem) ch).isBookmark)
				return true;
		return false;
	}

	public static long getOneDayAgo() {
		// 86,400,000 ms, one day before now.
		return System.currentTimeMillis() - 24 * 3600 * 1000L;
	}

	public static MangaItem getMangaBySyncId(String syncId, List<MangaItem> list) {
		// Items with a null syncId never match; the first match in list order wins.
		for (MangaItem item : list)
			if (item.syncId != null && item.syncId.equals(syncId))
				return item;
		return null;
	}

	public static Comparator<MangaItem> MangaHashComparator = new Comparator<MangaItem>() {
		@Override
		public int compare(MangaItem m1, MangaItem m2) {
			// A null hash compares as "", so it sorts before any non-empty hash.
			return (m1.hash == null ? "" : m1.hash).compareTo(m2.hash == null ? "" : m2.hash);
		}
	};

	/**
	 * Reads a t_manga row by column name, so rows of older schemas load too; a column that is
	 * missing leaves its field as it is. With setNoModify the item counts as saved.
	 */
	public void loadDb(Cursor c, boolean setNoModify) {
		// Unlike the other columns, _id has no fallback and is read directly.
		id = c.getLong(c.getColumnIndex("_id"));
		parserId = getLong(c, KEY_PARSER_ID, parserId);
		Title = getString(c, KEY_TITLE, Title);
		Author = getString(c, KEY_AUTHOR, Author);
		Directory = getString(c, KEY_DIRECTORY, Directory);
		setMangaLink(getString(c, KEY_LINK, MangaLink));
		// A missing column gives "", i.e. empty params, rather than keeping the current ones.
		params = new MangaParams(getString(c, KEY_PARAMS, ""));
		ImageLink = getString(c, KEY_IMAGE, ImageLink);
		Description = getString(c, KEY_DESCRIPTION, Description);
		Uniq = getString(c, KEY_UNIQ, Uniq);
		LastUpdate = getLong(c, KEY_LAST_UPDATE, LastUpdate);
		StartDate = getLong(c, KEY_START_DATE, StartDate);
		// A missing column resets dateLong to 0 instead of keeping the field's value.
		dateLong = getLong(c, KEY_DATE_LONG, 0);
		Mature = (int) getLong(c, KEY_MATURE, Mature);
		Rating = (int) getLong(c, KEY_RATING, Rating);
		Status = (int) getLong(c, KEY_STATUS, Status);
		// Missing or NULL reads as 1, so right-to-left is the default; any non-zero value means
		// right-to-left.
		ReadIsRightToLeft = getLong(c, KEY_READING_DIRECTION, 1) != 0;
		setGenresListFromStr(GenreList, getString(c, KEY_GENRE, ""));
		// Cleared first; "3, ,5" gives [3, 5], since blank pieces are skipped.
		categories.clear();
		for (String s : getString(c, KEY_CATEGS, "").split(","))
			if (s.trim().length() > 0)
				categories.add(GlobalTypeUtils.getLongDef(s.trim(), 0L));
		if (setNoModify)
			setNoModify();
	}

	private static String getString(Cursor c, String column, String def) {
		int index = c.getColumnIndex(column);
		// Both a missing column and an SQL NULL give def.
		String value = index < 0 ? null : c.getString(index);
		return value == null ? def : value;
	}

	private static long getLong(Cursor c, String column, long def) {
		int index = c.getColumnIndex(column);
		// Checks isNull because Cursor.getLong on a NULL gives 0, which would hide the default.
		return (index < 0 || c.isNull(index)) ? def : c.getLong(index);
	}

	public void saveDb(ContentValues values) {
		// Writes every column loadDb reads except _id, which stays with the row.
		values.put(KEY_PARSER_ID, parserId);
		values.put(KEY_TITLE, Title);
		values.put(KEY_AUTHOR, Author);
		values.put(KEY_DIRECTORY, Directory);
		values.put(KEY_LINK, MangaLink);
		values.put(KEY_PARAMS, params.toString());
		values.put(KEY_IMAGE, ImageLink);
		values.put(KEY_DESCRIPTION, Description);
		values.put(KEY_UNIQ, Uniq);
		values.put(KEY_LAST_UPDATE, LastUpdate);
		values.put(KEY_START_DATE, StartDate);
		values.put(KEY_DATE_LONG, dateLong);
		values.put(KEY_MATURE, Mature);
		values.put(KEY_RATING, Rating);
		values.put(KEY_STATUS, Status);
		values.put(KEY_READING_DIRECTION, ReadIsRightToLeft ? 1 : 0);
		values.put(KEY_GENRE, getGenreLine());
		StringBuilder categs = new StringBuilder();
		// [3, 5] becomes "3,5", the form loadDb splits on commas.
		for (Long categoryId : categories)
			categs.append(categs.length() > 0 ? "," : "").append(categoryId);
		values.put(KEY_CATEGS, categs.toString());
		// Marks the item as saved once the values are built, before the caller writes them.
		setNoModify();
	}

	/** Per-manga preferences, stored as key=value lines; a missing key gives the default. */
	public static class MangaParams {
		/**
		 * HashMap order decides the line order in toString, so it can differ between runs; parsing
		 * does not depend on order.
		 */
		private final HashMap<String, String> values = new HashMap<String, String>();

		public MangaParams() {
		}

		public MangaParams(String line) {
			if (line != null)
				for (String item : line.split("\n")) {
					// Lines with no '=' or with an empty key are dropped; a repeated key keeps its
					// last value, and "b=x=y" stores "x=y".
					int sep = item.indexOf('=');
					if (sep > 0)
						values.put(item.substring(0, sep), item.substring(sep + 1));
				}
		}

		public boolean getParam(String key, boolean def) {
			return GlobalTypeUtils.getBoolDef(values.get(key), def);
		}

		public void setParam(String key, boolean value) {
			// Stored as "true" or "false".
			values.put(key, String.valueOf(value));
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (String key : values.keySet())
				sb.append(sb.length() > 0 ? "\n" : "").append(key).append('=').append(values.get(key));
			return sb.toString();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The read order in CREATOR must match this write order exactly. categories and syncId are
		// not written; syncId is rebuilt from the link.
		dest.writeLong(id);
		dest.writeLong(parserId);
		dest.writeString(parserUri);
		dest.writeString(ParserTitle);
		dest.writeString(Title);
		dest.writeString(Author);
		dest.writeString(Description);
		dest.writeString(Directory);
		dest.writeString(ImageLink);
		dest.writeString(MangaLink);
		dest.writeString(Uniq);
		dest.writeLong(StartDate);
		dest.writeLong(LastUpdate);
		dest.writeInt(Mature);
		dest.writeInt(Rating);
		dest.writeInt(Status);
		dest.writeInt(ReadIsRightToLeft ? 1 : 0);
		dest.writeString(getGenreLine());
		dest.writeLong(dateLong);
		dest.writeInt(newChapterCount);
		dest.writeString(params.toString());
		// The count comes before the chapters so CREATOR knows how many to read; every chapter
		// must be a ChapterItem because of the cast.
		dest.writeInt(Chapters.size());
		for (BaseChapterItem ch : Chapters)
			((ChapterItem) ch).writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<MangaItem> CREATOR = new Parcelable.Creator<MangaItem>() {
		@Override
		public MangaItem createFromParcel(Parcel src) {
			MangaItem manga = new MangaItem();
			manga.id = src.readLong();
			manga.parserId = src.readLong();
			manga.parserUri = src.readString();
			manga.ParserTitle = src.readString();
			manga.Title = src.readString();
			manga.Author = src.readString();
			manga.Description = src.readString();
			manga.Directory = src.readString();
			manga.ImageLink = src.readString();
			// Set through setMangaLink so syncId is rebuilt from the hash.
			manga.setMangaLink(src.readString());
			manga.Uniq = src.readString();
			manga.StartDate = src.readLong();
			manga.LastUpdate = src.readLong();
			manga.Mature = src.readInt();
			manga.Rating = src.readInt();
			manga.Status = src.readInt();
			manga.ReadIsRightToLeft = src.readInt() == 1;
			setGenresListFromStr(manga.GenreList, src.readString());
			manga.dateLong = src.readLong();
			manga.newChapterCount = src.readInt();
			manga.params = new MangaParams(src.readString());
			for (int i = src.readInt(); i > 0; i--)
				manga.Chapters.add(ChapterItem.CREATOR.createFromParcel(src));
			// The restored item counts as unmodified, as after loadDb with setNoModify.
			manga.setNoModify();
			return manga;
		}

		@Override
		public MangaItem[] newArray(int size) {
			return new MangaItem[size];
		}
	};
}
