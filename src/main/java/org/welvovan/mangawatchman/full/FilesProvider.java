package org.welvovan.mangawatchman.full;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands local files (the covers) to other processes, such as the home screen that shows the cover
 * widget: content://org.welvovan.mangawatchman.full.files/<file path>, read only.
 */
public class FilesProvider extends ContentProvider {
	public static final String AUTHORITY = "org.welvovan.mangawatchman.full.files";

	public static Uri getContentUri(String filePath) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(filePath).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** No type: readers open the file as a stream. */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
