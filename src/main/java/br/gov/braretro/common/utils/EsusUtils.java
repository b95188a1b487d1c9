package br.gov.braretro.common.utils;

public final class EsusUtils {

	private EsusUtils() {
	}

	/** "S", "SIM" and "true" (any case) are true, other text false; null stays null. */
	public static Boolean stringToBoolean(String valor) {
		if (valor == null) {
			return null;
		}
		return "S".equalsIgnoreCase(valor) || "SIM".equalsIgnoreCase(valor) || Boolean.parseBoolean(valor);
	}
}
