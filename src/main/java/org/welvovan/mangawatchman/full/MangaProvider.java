/*
 * Gives other components read-only query access to the app's SQLite database through content URIs.
 * A static UriMatcher maps five URI shapes to integer codes; query uses the code to choose a table
 * and, from the numeric last path segment, a row filter, while getType reports list or single-row
 * MIME types for the same codes. onCreate opens the database once and query reuses that handle.
 */
package org.welvovan.mangawatchman.full;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.db.MangaWatcherDBOpenHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaProvider extends ContentProvider {
	/**
	 * Authority part of every URI this provider matches and builds.
	 */
	private static final String CONTENT_URI_PATH = "org.welvovan.provider.mangawatchman.full";
	private static final String MANGAS_URI = "content://" + CONTENT_URI_PATH + "/mangas";
	public static final Uri CONTENT_MANGAS_URI = Uri.parse(MANGAS_URI);
	private static final String CHAPTERS_URI = "content://" + CONTENT_URI_PATH + "/chapters";
	private static final String CHARACTER_URI = "content://" + CONTENT_URI_PATH + "/character";
	private static final String CHARACTERS_URI = "content://" + CONTENT_URI_PATH + "/characters";
	private static final int MANGAS = 1;
	private static final int MANGA_ID = 2;
	private static final int CHAPTERS_ID = 3;
	private static final int CHARACTER_ID = 4;
	private static final int CHARACTERS_ID = 5;
	private static final UriMatcher uriMatcher;
	private SQLiteDatabase db;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(CONTENT_URI_PATH, "mangas", MANGAS);
		uriMatcher.addURI(CONTENT_URI_PATH, "mangas/#", MANGA_ID);
		uriMatcher.addURI(CONTENT_URI_PATH, "chapters/#", CHAPTERS_ID);
		uriMatcher.addURI(CONTENT_URI_PATH, "character/#", CHARACTER_ID);
		uriMatcher.addURI(CONTENT_URI_PATH, "characters/#", CHARACTERS_ID);
	}
	
	static public Uri getMangaUri(long manga_id) {
		return Uri.parse(MANGAS_URI + "/" + String.valueOf(manga_id));
	}

	static public Uri getChaptersUri(long manga_id) {
		return Uri.parse(CHAPTERS_URI + "/" + String.valueOf(manga_id));
	}
	
	static public Uri getCharacterUri(long id) {
		return Uri.parse(CHARACTER_URI + "/" + String.valueOf(id));
	}

	static public Uri getCharactersUri(long manga_id) {
		return Uri.parse(CHARACTERS_URI + "/" + String.valueOf(manga_id));
	}
	
	@Override
	public boolean onCreate() {
		
		Context context = getContext();
		// Copies the application directory and manga factory into ParserClass statics before the
		// database helper is created.
		ParserClass.AppDirectory = ApplicationEx.AppDir;
		ParserClass.mangaCreator = ApplicationEx.mangaCreator;
		
		MangaWatcherDBOpenHelper dbHelper = new MangaWatcherDBOpenHelper(context,
				"manga_watcher.db",
				null,
				DBAdapter.DB_VERSION);
		// If a writable open throws SQLiteException, a read-only open is tried instead; query only
		// reads, so it still works, and onCreate reports success only when a database handle was
		// obtained.
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			db = dbHelper.getReadableDatabase();
		}
		
		return (db != null);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// List URIs map to a cursor.dir type and single-row URIs to cursor.item; any other URI is
		// rejected with an exception.
		switch (uriMatcher.match(uri)) {
		case MANGAS:
			return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
		case MANGA_ID:
			return "vnd.android.cursor.item/vnd.welvovan.mangawatchman";
		case CHAPTERS_ID:
			return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
		case CHARACTER_ID:
			return "vnd.android.cursor.item/vnd.welvovan.mangawatchman";
		case CHARACTERS_ID:
			return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initValues) {
		return null;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
			case MANGAS:
				qb.setTables("t_manga");
				break;
			case MANGA_ID:
				qb.setTables("t_manga");
				// limit Query to one row at most:
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case CHAPTERS_ID:
				qb.setTables("t_chapter");
				// Chapter rows are filtered by the owning manga's id rather than by their own _id.
				qb.appendWhere("manga_id=" + uri.getPathSegments().get(1));
				break;
			case CHARACTER_ID:
				qb.setTables("t_character");
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case CHARACTERS_ID:
				qb.setTables("t_character");
				qb.appendWhere("manga_id=" + uri.getPathSegments().get(1));
				break;				
		}
		// SQLiteQueryBuilder combines the caller's selection with the appended where clause using
		// AND, so callers can only narrow the path-based filter.
		Cursor c = qb.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Observers registered on this URI are told to requery when a change is notified for it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;		
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}


}
