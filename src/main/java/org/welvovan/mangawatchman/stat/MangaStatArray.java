/*
 * Totals one manga's reading time, for the current month and for all time, from its KIND_READ_TIME
 * stats; load must run before the getters give anything but 0.
 */
package org.welvovan.mangawatchman.stat;

import java.util.ArrayList;
import java.util.Calendar;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;

/**
 * The reading time of one manga: its KIND_READ_TIME stats, whose reserve is the manga's id.
 */
public class MangaStatArray {
	private final ApplicationEx app;
	public MangaItem manga;
	private long month = 0;
	private long allTime = 0;

	public MangaStatArray(ApplicationEx app, MangaItem manga) {
		this.app = app;
		this.manga = manga;
	}

	public void load() {
		month = 0;
		allTime = 0;
		// A manga without a saved id (Long.MAX_VALUE) keeps both totals at 0.
		if (manga == null || manga.id == Long.MAX_VALUE)
			return;
		Calendar now = Calendar.getInstance();
		ArrayList<StatItem> items = app.DBAdapter.getStat(StatItem.KIND_READ_TIME, 0, 0, manga.id);
		for (StatItem item : items) {
			allTime += item.period;
			// Stats keep the year less 1900, so 1900 is added back; both sides count months from
			// 0.
			if (item.year + 1900 == now.get(Calendar.YEAR) && item.month == now.get(Calendar.MONTH))
				month += item.period;
		}
	}

	public long getMonth() {
		return month;
	}

	public long getAllTime() {
		return allTime;
	}
}
