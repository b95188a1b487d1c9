package br.ufsc.bridge.pec.backend.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	/** The start of the day in the system's time zone, or null for null. */
	public static Date asDate(LocalDate data) {
		return data == null ? null : Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
