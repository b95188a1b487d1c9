package br.gov.braretro.common.utils.date;

import java.util.Calendar;
import java.util.Date;

public final class EsusDataUtil {

	private EsusDataUtil() {
	}

	/** The same day at 00:00:00.000 (inicio) or at 23:59:59.999. */
	public static Date normalizeTime(Date date, boolean inicio) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, inicio ? 0 : 23);
		cal.set(Calendar.MINUTE, inicio ? 0 : 59);
		cal.set(Calendar.SECOND, inicio ? 0 : 59);
		cal.set(Calendar.MILLISECOND, inicio ? 0 : 999);
		return cal.getTime();
	}
}
