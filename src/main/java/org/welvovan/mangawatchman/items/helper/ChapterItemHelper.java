/*
 * Maps a chapter item to and from four stores: a database row read by column position, a
 * ContentValues set written by column name, XML attributes, and a backup writer. Database flags
 * travel as the text "true"/"false", while XML reads treat only "1" as true, so each format needs
 * its own matching reader and writer. The IsOldest flag is kept under the name is_favorite in
 * every format.
 */
package org.welvovan.mangawatchman.items.helper;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.net.URLEncoder;

import org.welvovan.mangawatchman.backup.BackUpCommandsWriter;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ChapterItemHelper
{
	/**
	 * Builds a fresh item and fills it from the cursor's current row; with a null cursor the item
	 * keeps whatever CreateChapterItem gave it.
	 */
	public static ChapterItem CreateChapterItemFromDb(Cursor cursor)
	{
		ChapterItem chItem = ChapterItem.CreateChapterItem();
		LoadDB(chItem, cursor);
		return chItem;
	}	
	
	/**
	 * Reads by position, so the query's columns must come in this order: id, manga id, title, an
	 * unread column 3, link, store dir, pages, date, the three flags, then the optional page
	 * index, start, end and report id.
	 */
	public static void LoadDB(ChapterItem chItem, Cursor cursor) 
	{
		if (cursor != null)
		{
			chItem.id = cursor.getLong(0);
			chItem.mangaId = cursor.getLong(1);
			chItem.Title =  cursor.getString(2);
			chItem.LinkDir =  cursor.getString(4);
			chItem.StoreDir =  cursor.getString(5);
			chItem.setPages( cursor.getString(6) );
			
			chItem.Date = cursor.getLong(7);

			// Flags are stored as text; parseBoolean gives true only for "true" in any letter
			// case, so null or "1" reads as false.
			chItem.IsRead = Boolean.parseBoolean( cursor.getString(8) );
			chItem.IsBookmark = Boolean.parseBoolean( cursor.getString(9) );
			chItem.IsOldest = Boolean.parseBoolean( cursor.getString(10) );
			chItem.setNoModify();
			int col_count = cursor.getColumnCount(); 
			// Shorter rows are accepted: with 12 to 14 columns only PageIndex is read, and with 15
			// or more the start, end and report ids are read too; fields not read keep their prior
			// values.
			if (col_count >= 12)
			{
				chItem.PageIndex = cursor.getInt(11);
				if (col_count >= 15)
				{
					chItem.StartDt = cursor.getLong(12);
					chItem.EndDt = cursor.getLong(13);
					chItem.ReportId = cursor.getLong(14);
				}
			}
		}
	}

	/**
	 * Fills every column for an insert or full update and also stamps the item with the given
	 * manga id; with null values nothing happens, not even the id assignment.
	 */
	public static void SaveDB(ChapterItem chItem, Long _manga_id, ContentValues values)
	{
		if (values!=null)
		{
			chItem.setNoModify();
			chItem.mangaId = _manga_id;
			values.put("manga_id", _manga_id);
			values.put("title", chItem.Title);
			values.put("date", chItem.Date);
			values.put("store_dir", chItem.StoreDir);
			values.put("dir", chItem.LinkDir);
			values.put("pages", chItem.getPages());
			// String.valueOf writes "true" or "false", the form LoadDB parses back.
			values.put("is_read", String.valueOf(chItem.IsRead));
			values.put("is_bookmark", String.valueOf(chItem.IsBookmark));
			values.put("is_favorite", String.valueOf(chItem.IsOldest));
			values.put("page_index", chItem.PageIndex);
			values.put("start_dt", chItem.StartDt);
			values.put("end_dt", chItem.EndDt);
			values.put("report_id", chItem.ReportId);
		}
	}

	/**
	 * Writes only the columns a download changes, so an update with these values leaves title,
	 * flags and reading position as they are.
	 */
	public static void SaveAfterDownloadDB(ChapterItem chItem, ContentValues values)
	{
		if (values!=null)
		{
			values.put("pages", chItem.getPages());
			values.put("start_dt", chItem.StartDt);
			values.put("end_dt", chItem.EndDt);
			values.put("report_id", chItem.ReportId);
		}
	}

	/**
	 * Every attribute must be present: getNamedItem returns null for a missing one, and the
	 * chained getNodeValue then throws NullPointerException; a non-numeric date, index or id
	 * throws NumberFormatException with the earlier fields already set.
	 */
	public static void LoadXML(ChapterItem chItem, Node node) throws NumberFormatException 
	{
		if (node != null)
		{	
			NamedNodeMap attrs = node.getAttributes();
			if (attrs != null)
			{
				chItem.setTitle( attrs.getNamedItem("title").getNodeValue() );
				chItem.Date = Long.parseLong( attrs.getNamedItem("date").getNodeValue() );
				chItem.StoreDir = attrs.getNamedItem("store_dir").getNodeValue();
				chItem.LinkDir = attrs.getNamedItem("dir").getNodeValue();
				
				chItem.setPages( attrs.getNamedItem("pages").getNodeValue());
				
				// Here a flag is true only for "1"; any other value is false, unlike the database
				// text form.
				chItem.IsRead = attrs.getNamedItem("is_read").getNodeValue().equals("1");
				chItem.IsBookmark  = attrs.getNamedItem("is_bookmark").getNodeValue().equals("1");
				chItem.IsOldest  = attrs.getNamedItem("is_favorite").getNodeValue().equals("1");
				
				chItem.PageIndex = Integer.parseInt( attrs.getNamedItem("page_index").getNodeValue() );
				chItem.StartDt = Long.parseLong( attrs.getNamedItem("start_dt").getNodeValue() );
				chItem.EndDt = Long.parseLong( attrs.getNamedItem("end_dt").getNodeValue() );
				chItem.ReportId = Long.parseLong( attrs.getNamedItem("report_id").getNodeValue() );
			}
		}
	}
	
	/**
	 * Writes the same keys as SaveDB except manga_id; only the title is URL-encoded, so spaces
	 * become "+" and reserved characters are percent-escaped, while dirs and pages are written as
	 * they are.
	 */
	public static void SaveInBackUp(ChapterItem chItem, BackUpCommandsWriter writer) throws IOException {
		writer.writeValue("title", URLEncoder.encode(chItem.Title));
		writer.writeValue("date", String.valueOf(chItem.Date));
		writer.writeValue("store_dir", chItem.StoreDir);
		writer.writeValue("dir", chItem.LinkDir);
		writer.writeValue("pages", chItem.getPages());
		writer.writeValue("is_read", chItem.IsRead);
		writer.writeValue("is_bookmark", chItem.IsBookmark);
		writer.writeValue("is_favorite", chItem.IsOldest);
		writer.writeValue("page_index", String.valueOf(chItem.PageIndex));
		writer.writeValue("start_dt", String.valueOf(chItem.StartDt));
		writer.writeValue("end_dt", String.valueOf(chItem.EndDt));
		writer.writeValue("report_id", String.valueOf(chItem.ReportId));
	}
}
