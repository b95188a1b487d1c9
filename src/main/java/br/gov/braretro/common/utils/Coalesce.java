/*
 * as returns the value unless it is null, and then the default.
 */
package br.gov.braretro.common.utils;

public final class Coalesce {

	private Coalesce() {
	}

	public static <T> T as(T valor, T padrao) {
		return valor != null ? valor : padrao;
	}
}
