/*
 * Bridges java.time dates to java.util.Date, and delegates the noon conversion to EsusDataUtil.
 */
package br.ufsc.bridge.pec.backend.common.util;

import br.gov.braretro.common.utils.date.EsusDataUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	/** The start of the day in the system's time zone, or null for null. */
	public static Date asDate(LocalDate data) {
		// Gives midnight in the default zone. Where that zone skips midnight, atStartOfDay gives
		// the first valid time of the day.
		return data == null ? null : Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** The same day at 12:00:00.000, or null for null. */
	public static Date atNoon(Date data) {
		return EsusDataUtil.getMiddayDate(data);
	}
}
