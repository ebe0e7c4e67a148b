package org.welvovan.mangawatchman.items.helper;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.net.URLEncoder;

import org.welvovan.mangawatchman.backup.BackUpCommandsWriter;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Converts a ChapterItem to and from a database cursor, ContentValues, an XML node and the backup
 * writer, using the same column and attribute names throughout.
 */
public class ChapterItemHelper
{
	public static ChapterItem CreateChapterItemFromDb(Cursor cursor)
	{
		ChapterItem chItem = new ChapterItem("");
		LoadDB(chItem, cursor);
		return chItem;
	}	
	
	/**
	 * Columns are read by position, and column 3 is never read. Columns 11 to 14 are optional.
	 * Page index is read only when the cursor has at least 12 columns, and the start, end and
	 * report fields only when it has at least 15. Narrower queries leave those fields as they
	 * were. A null cursor leaves the item untouched.
	 */
	public static void LoadDB(ChapterItem chItem, Cursor cursor) 
	{
		if (cursor != null)
		{
			chItem.id = cursor.getLong(0);
			chItem.mangaId = cursor.getLong(1);
			chItem.title =  cursor.getString(2);
			chItem.setLinkDir(cursor.getString(4));
			chItem.storeDir =  cursor.getString(5);
			chItem.setPages( cursor.getString(6) );
			
			chItem.date = cursor.getLong(7);

			// The flags are stored as text. Boolean.parseBoolean gives true only for "true" in any
			// case, so null or any other text reads as false.
			chItem.isRead = Boolean.parseBoolean( cursor.getString(8) );
			chItem.isBookmark = Boolean.parseBoolean( cursor.getString(9) );
			chItem.isOldest = Boolean.parseBoolean( cursor.getString(10) );
			chItem.setNoModify();
			int col_count = cursor.getColumnCount(); 
			if (col_count >= 12)
			{
				chItem.pageIndex = cursor.getInt(11);
				if (col_count >= 15)
				{
					chItem.startDt = cursor.getLong(12);
					chItem.endDt = cursor.getLong(13);
					chItem.setHashId(cursor.getString(14));
				}
			}
		}
	}

	/**
	 * This also moves the item to the given manga by setting its mangaId. The flags are written as
	 * "true"/"false" text to match LoadDB. IsOldest is stored under the "is_favorite" column.
	 */
	public static void SaveDB(ChapterItem chItem, Long _manga_id, ContentValues values)
	{
		if (values!=null)
		{
			chItem.setNoModify();
			chItem.mangaId = _manga_id;
			values.put("manga_id", _manga_id);
			values.put("title", chItem.title);
			values.put("date", chItem.date);
			values.put("store_dir", chItem.storeDir);
			values.put("dir", chItem.linkDir);
			values.put("pages", chItem.getPages());
			values.put("is_read", String.valueOf(chItem.isRead));
			values.put("is_bookmark", String.valueOf(chItem.isBookmark));
			values.put("is_favorite", String.valueOf(chItem.isOldest));
			values.put("page_index", chItem.pageIndex);
			values.put("start_dt", chItem.startDt);
			values.put("end_dt", chItem.endDt);
			values.put("report_id", chItem.hashId);
		}
	}

	/**
	 * Only the pages and the download timing and report fields are put here, so an update with
	 * these values leaves every other column unchanged.
	 */
	public static void SaveAfterDownloadDB(ChapterItem chItem, ContentValues values)
	{
		if (values!=null)
		{
			values.put("pages", chItem.getPages());
			values.put("start_dt", chItem.startDt);
			values.put("end_dt", chItem.endDt);
			values.put("report_id", chItem.hashId);
		}
	}

	/**
	 * Every attribute must be present, because getNamedItem returns null for a missing one and the
	 * chained call then throws. Flags count as true only when the value is exactly "1". A
	 * malformed number throws NumberFormatException. id and mangaId are not set here.
	 */
	public static void LoadXML(ChapterItem chItem, Node node) throws NumberFormatException 
	{
		if (node != null)
		{	
			NamedNodeMap attrs = node.getAttributes();
			if (attrs != null)
			{
				chItem.setTitle( attrs.getNamedItem("title").getNodeValue() );
				chItem.date = Long.parseLong( attrs.getNamedItem("date").getNodeValue() );
				chItem.storeDir = attrs.getNamedItem("store_dir").getNodeValue();
				chItem.setLinkDir(attrs.getNamedItem("dir").getNodeValue());
				
				chItem.setPages( attrs.getNamedItem("pages").getNodeValue());
				
				chItem.isRead = attrs.getNamedItem("is_read").getNodeValue().equals("1");
				chItem.isBookmark  = attrs.getNamedItem("is_bookmark").getNodeValue().equals("1");
				chItem.isOldest  = attrs.getNamedItem("is_favorite").getNodeValue().equals("1");
				
				chItem.pageIndex = Integer.parseInt( attrs.getNamedItem("page_index").getNodeValue() );
				chItem.startDt = Long.parseLong( attrs.getNamedItem("start_dt").getNodeValue() );
				chItem.endDt = Long.parseLong( attrs.getNamedItem("end_dt").getNodeValue() );
				chItem.setHashId(attrs.getNamedItem("report_id").getNodeValue());
			}
		}
	}
	
	public static void SaveInBackUp(ChapterItem chItem, BackUpCommandsWriter writer) throws IOException {
		// The title is the only value URL-encoded before writing.
		writer.writeValue("title", URLEncoder.encode(chItem.title));
		writer.writeValue("date", String.valueOf(chItem.date));
		writer.writeValue("store_dir", chItem.storeDir);
		writer.writeValue("dir", chItem.linkDir);
		writer.writeValue("pages", chItem.getPages());
		writer.writeValue("is_read", chItem.isRead);
		writer.writeValue("is_bookmark", chItem.isBookmark);
		writer.writeValue("is_favorite", chItem.isOldest);
		writer.writeValue("page_index", String.valueOf(chItem.pageIndex));
		writer.writeValue("start_dt", String.valueOf(chItem.startDt));
		writer.writeValue("end_dt", String.valueOf(chItem.endDt));
		writer.writeValue("report_id", chItem.hashId);
	}
}
