package org.welvovan.mangawatchman.helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.stat.StatItem;

/**
 * The reading statistics in t_stats: one row a day of the chapters read, and the reading time
 * of this month, this year and all time, as the sync server takes them.
 */
public class StatListening {
	public static boolean PrefAllowStatCount = true;

	private final ApplicationEx app;

	public StatListening(ApplicationEx app) {
		this.app = app;
	}

	/** Counts one more chapter read today; a changed day row is sent to the server again. */
	public void incChapters() {
		if (!PrefAllowStatCount)
			return;
		StatItem today = new StatItem(StatItem.KIND_CHAPTERS, new Date(), 1, 0);
		ArrayList<StatItem> items = new ArrayList<StatItem>();
		for (StatItem item : app.DBAdapter.getStat(StatItem.KIND_CHAPTERS, today.year, 0, 0))
			if (StatItem.comparatorStats.compare(item, today) == 0) {
				item.period++;
				item.dateLong = 0;
				today = item;
			}
		items.add(today);
		app.DBAdapter.insertStats(items);
	}

	public long getMonth() {
		return getReadTime(true, true);
	}

	public long getYear() {
		return getReadTime(true, false);
	}

	public long getAllTime() {
		return getReadTime(false, false);
	}

	long getReadTime(boolean thisYear, boolean thisMonth) {
		Calendar now = Calendar.getInstance();
		long result = 0;
		for (StatItem item : app.DBAdapter.getStat(StatItem.KIND_READ_TIME, 0, 0, 0))
			if ((!thisYear || item.year + 1900 == now.get(Calendar.YEAR))
					&& (!thisMonth || item.month == now.get(Calendar.MONTH)))
				result += item.period;
		return result;
	}
}
