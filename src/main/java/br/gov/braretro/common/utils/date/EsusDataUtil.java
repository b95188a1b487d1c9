/*
 * Date helpers built on Calendar in the JVM's default time zone. They move a date to the start,
 * end or middle of its day, and count whole weeks between two dates.
 */
package br.gov.braretro.common.utils.date;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class EsusDataUtil {

	private EsusDataUtil() {
	}

	/** The same day at 00:00:00.000 (inicio) or at 23:59:59.999. */
	public static Date normalizeTime(Date date, boolean inicio) {
		// Uses the default zone and locale, so day boundaries follow the machine's zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, inicio ? 0 : 23);
		cal.set(Calendar.MINUTE, inicio ? 0 : 59);
		cal.set(Calendar.SECOND, inicio ? 0 : 59);
		cal.set(Calendar.MILLISECOND, inicio ? 0 : 999);
		return cal.getTime();
	}

	/** The same day at 12:00:00.000; null stays null. */
	public static Date getMiddayDate(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		// Clearing to 00:00 first zeroes the minutes, seconds and milliseconds before the hour is
		// set to 12.
		cal.setTime(normalizeTime(date, true));
		cal.set(Calendar.HOUR_OF_DAY, 12);
		return cal.getTime();
	}

	/** Whole weeks from inicio to fim. */
	public static int getDiferencaEmSemanas(Date inicio, Date fim) {
		// The result truncates: 13 days give 1 week, and -13 days give -1, since integer division
		// rounds toward zero.
		return (int) TimeUnit.MILLISECONDS.toDays(fim.getTime() - inicio.getTime()) / 7;
	}
}
