/*
 * Holds one character record read from a JDBC ResultSet and keeps its two string lists in a
 * one-line form. In that form each item is lowercased, wrapped in square brackets and joined to
 * the next by a comma. getListLine builds such a line and setListLine parses it back into a list.
 */
package org.welvovan.mangawatchman.items;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class CharacterItem {
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SUMMARY = "summary";
	public static final String KEY_COVER = "cover";
	public static final String KEY_COVER_FILE = "file";
	public static final String KEY_LINK = "link";
	public static final String KEY_SECOND_LIST = "second_list";
	public static final String KEY_MAIN_LIST = "manga_list";

	public long id = Long.MAX_VALUE;
	public String mangaId = "";
	public String name = "";
	public String summary = "";
	public String cover = "";
	public String file = "";
	public String link = "";
	public ArrayList<String> mainList = new ArrayList<String>();
	public ArrayList<String> secondList = new ArrayList<String>();

	public String getMainListLine() {
		return getListLine(mainList);
	}

	public String getSecondListLine() {
		return getListLine(secondList);
	}

	public void setMainListLine(String mainListLine) {
		setListLine(mainList, mainListLine);
	}

	public void setSecondListLine(String secondListLine) {
		setListLine(secondList, secondListLine);
	}

	/**
	 * Reads JDBC columns 1 to 6 in order. Name and summary are trimmed, and null text becomes
	 * empty for name, summary and cover, while link may stay null. secondList is not loaded here.
	 */
	public void load(ResultSet rs) throws SQLException {
		id = rs.getLong(1);
		name = rs.getString(2);
		summary = rs.getString(3);
		cover = rs.getString(4);
		link = rs.getString(5);
		setMainListLine(rs.getString(6));
		name = name == null ? "" : name.trim();
		summary = summary == null ? "" : summary.trim();
		cover = cover == null ? "" : cover;
	}

	public static CharacterItem getCharacterByLink(ArrayList<CharacterItem> characterItems, String link) {
		// Returns the first item whose non-null link equals the given one, or null.
		for (CharacterItem characterItem : characterItems)
			if (characterItem.link != null && characterItem.link.equals(link))
				return characterItem;
		return null;
	}

	public static String getListLine(ArrayList<String> list) {
		StringBuilder builder = new StringBuilder();
		for (String item : list) {
			if (builder.length() != 0)
				builder.append(",");
			// For the items "Foo" and "bar" the line is "[foo],[bar]".
			builder.append("[" + item.toLowerCase() + "]");
		}
		return builder.toString();
	}

	public static void setListLine(ArrayList<String> list, String line) {
		// The list is cleared first, so null or empty input leaves it empty. Otherwise the outer
		// brackets are cut off and each "],[" becomes a split marker, so "[foo],[bar]" gives foo
		// and bar.
		list.clear();
		if (line == null || line.equals(""))
			return;
		for (String item : line.substring(1, line.length() - 1)
				.replace("],[", "~~~").split("~~~"))
			list.add(item);
	}
}
