/*
 * Text-to-Boolean helper: "SIM", "N" and an empty string all give false, because only the single
 * letter matches.
 */
package br.gov.braretro.common.utils;

public final class EsusUtils {

	private EsusUtils() {
	}

	/** "S" (any case) is true, other text false; null stays null. */
	public static Boolean stringToBoolean(String valor) {
		if (valor == null) {
			return null;
		}
		return "S".equalsIgnoreCase(valor);
	}
}
