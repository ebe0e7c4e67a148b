package org.welvovan.mangawatchman.helpers;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.stat.StatItem;

/**
 * The reading statistics in t_stats: one row a day of the chapters read, and of each manga's reading
 * time, which the reader times; the reading time of this month, this year and all time, as the sync
 * server takes them.
 */
public class StatListening {
	public static boolean PrefAllowStatCount = true;

	private final ApplicationEx app;
	private MangaItem readManga;
	private long readSince;

	public StatListening(ApplicationEx app) {
		this.app = app;
	}

	/** Counts one more chapter read today. */
	public void incChapters() {
		addToDay(StatItem.KIND_CHAPTERS, 1, 0);
	}

	/** The reader shows the manga's pages from now on. */
	public void startReading(MangaItem manga) {
		readManga = manga;
		readSince = SystemClock.elapsedRealtime();
	}

	/** The reader stops showing them: the time since startReading goes to today's reading time of the manga. */
	public void stopReading() {
		if (readManga != null)
			addToDay(StatItem.KIND_READ_TIME, SystemClock.elapsedRealtime() - readSince, readManga.id == Long.MAX_VALUE ? 0 : (int) readManga.id);
		readManga = null;
	}

	/** Adds to today's row of the kind and manga (reserve); a changed day row is sent to the server again. */
	void addToDay(int kind, long amount, int reserve) {
		if (!PrefAllowStatCount)
			return;
		StatItem today = new StatItem(kind, new Date(), amount, reserve);
		ArrayList<StatItem> items = new ArrayList<StatItem>();
		for (StatItem item : app.DBAdapter.getStat(kind, today.year, 0, reserve))
			if (StatItem.comparatorStats.compare(item, today) == 0) {
				item.period += amount;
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
