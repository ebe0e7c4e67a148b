/*
 * A manga list that finds one by id, scanning in order; null when none matches.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;

public class MangaItems extends ArrayList<MangaItem> {
	private static final long serialVersionUID = 1L;

	public MangaItem getMangaById(long id) {
		for (MangaItem item : this)
			if (item.id == id)
				return item;
		return null;
	}
}
