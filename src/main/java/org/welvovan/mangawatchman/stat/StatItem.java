package org.welvovan.mangawatchman.stat;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalTypeUtils;

/**
 * One day's count of a kind of statistic: period holds the amount (reading time in ms, or chapters
 * read), reserve the manga's id when the stat is of one manga. year, month and day are those of
 * java.util.Date: year less 1900, month from 0. dateLong is the server's sync date, 0 when unsent.
 */
public class StatItem {
	public static final int KIND_READ_TIME = 1;
	public static final int KIND_CHAPTERS = 2;

	public static final String KEY_KIND = "kind";
	public static final String KEY_PERIOD = "period";
	public static final String KEY_YEAR = "year";
	public static final String KEY_MONTH = "month";
	public static final String KEY_DAY = "day";
	public static final String KEY_DATE = "date";
	public static final String KEY_RESERVE = "reserve";
	public static final String KEY_DATE_LONG = "date_long";

	public long id = Long.MAX_VALUE;
	public int kind;
	public long period;
	public int year;
	public int month;
	public int day;
	public long date;
	public int reserve;
	public long dateLong = 0;

	public StatItem() {
	}

	@SuppressWarnings("deprecation")
	public StatItem(int kind, Date date, long period, int reserve) {
		this.kind = kind;
		this.period = period;
		this.reserve = reserve;
		this.year = date.getYear();
		this.month = date.getMonth();
		this.day = date.getDate();
		this.date = date.getTime();
	}

	public void loadDb(Cursor c) {
		id = c.getLong(c.getColumnIndex("_id"));
		kind = c.getInt(c.getColumnIndex(KEY_KIND));
		period = c.getLong(c.getColumnIndex(KEY_PERIOD));
		year = c.getInt(c.getColumnIndex(KEY_YEAR));
		month = c.getInt(c.getColumnIndex(KEY_MONTH));
		day = c.getInt(c.getColumnIndex(KEY_DAY));
		date = c.getLong(c.getColumnIndex(KEY_DATE));
		reserve = GlobalTypeUtils.getIntDef(c.getString(c.getColumnIndex(KEY_RESERVE)), 0);
		int index = c.getColumnIndex(KEY_DATE_LONG);
		dateLong = index < 0 ? 0 : c.getLong(index);
	}

	public void saveDb(ContentValues values) {
		values.put(KEY_KIND, kind);
		values.put(KEY_PERIOD, period);
		values.put(KEY_YEAR, year);
		values.put(KEY_MONTH, month);
		values.put(KEY_DAY, day);
		values.put(KEY_DATE, date);
		values.put(KEY_RESERVE, String.valueOf(reserve));
		values.put(KEY_DATE_LONG, dateLong);
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put(KEY_KIND, kind).put(KEY_DATE, date).put(KEY_PERIOD, period)
				.put(KEY_RESERVE, reserve).put(KEY_DATE_LONG, dateLong);
	}

	/** The same stat: kind, day and manga. */
	public static final Comparator<StatItem> comparatorStats = new Comparator<StatItem>() {
		@Override
		public int compare(StatItem s1, StatItem s2) {
			int result = Integer.compare(s1.kind, s2.kind);
			if (result == 0)
				result = Integer.compare(s1.year * 400 + s1.month * 32 + s1.day, s2.year * 400 + s2.month * 32 + s2.day);
			if (result == 0)
				result = Integer.compare(s1.reserve, s2.reserve);
			return result;
		}
	};
}
