/*
 * Maps a start time to one of three shifts, each holding its exclusive upper hour.
 */
package br.gov.bradebex.esus.cds.common.api.enums.common;

import java.util.Calendar;
import java.util.Date;

/**
 * The shift of a form, by the hour it started: morning before noon, afternoon until 18h, then night.
 */
public enum CdsTurnoDbEnum {
	MANHA(1L, 12),
	TARDE(2L, 18),
	NOITE(3L, 24);

	private final Long id;
	private final int horaFim;

	CdsTurnoDbEnum(Long id, int horaFim) {
		this.id = id;
		this.horaFim = horaFim;
	}

	public Long getId() {
		return id;
	}

	/** Null for a null time. */
	public static CdsTurnoDbEnum getTurnoByHora(Date data) {
		if (data == null) {
			return null;
		}
		// The hour is read in the JVM's default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(data);
		int hora = cal.get(Calendar.HOUR_OF_DAY);
		// Constants are checked in declaration order, so each shift starts where the previous one
		// ends: 11:59 gives MANHA, 12:00 gives TARDE and 18:00 gives NOITE. HOUR_OF_DAY runs from
		// 0 to 23, always below 24, so a non-null time always finds a shift.
		for (CdsTurnoDbEnum turno : values()) {
			if (hora < turno.horaFim) {
				return turno;
			}
		}
		return null;
	}
}
