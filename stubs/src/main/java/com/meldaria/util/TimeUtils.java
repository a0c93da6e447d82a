package com.meldaria.util;

import java.sql.Timestamp;
import java.util.Calendar;

/** Stand-in of the ERP host's date utility (not the host's own code): only what the plug-in calls. */
public class TimeUtils {

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** The same day at 00:00:00.000. */
	public static Timestamp clearTime(Timestamp ts) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ts.getTime());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Whole days from t2 to t1 (positive when t1 is later). With considerarHora false both dates
	 * are taken at the start of their day.
	 */
	public static int getDifference(Timestamp t1, Timestamp t2, boolean considerarHora) {
		long a = considerarHora ? t1.getTime() : clearTime(t1).getTime();
		long b = considerarHora ? t2.getTime() : clearTime(t2).getTime();
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(a);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(b);
		// offsets keep a daylight-saving change from losing a day
		long ms = (a + c1.get(Calendar.ZONE_OFFSET) + c1.get(Calendar.DST_OFFSET)) - (b + c2.get(Calendar.ZONE_OFFSET) + c2.get(Calendar.DST_OFFSET));
		return (int) (ms / 86400000L);
	}

	/** The last millisecond of the month of the given instant. */
	public static long getMonthEnd(long instante) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(instante);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}
}
