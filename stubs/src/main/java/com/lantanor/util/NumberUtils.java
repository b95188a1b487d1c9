// Stand-in for the outside utility library (can't be had here): the number conversion its
// callers use.
package com.lantanor.util;

public final class NumberUtils {

	private NumberUtils() {
	}

	/** The value as a Double, or null for null. */
	public static Double castToDouble(Number value) {
		return value == null ? null : value.doubleValue();
	}
}
