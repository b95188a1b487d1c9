/*
 * Layout versions whose constant names encode dotted version numbers, compared part by part with a
 * version string.
 */
package br.ufsc.bridge.pec.backend.transport.version;

/**
 * The layout versions of the transport records, declared in version order.
 */
public enum TransportVersionEnum {
	V1_2_0,
	V2_0_0,
	V4_2_3,
	V4_4_4,
	V5_1_4,
	V5_5_0,
	V6_0_0,
	V6_1_0,
	V6_1_1,
	V6_2_0,
	V6_3_0,
	V6_3_9,
	V7_0_0,
	V7_1_0,
	V7_1_1,
	V7_1_2,
	V7_2_0,
	V7_2_1,
	V8_5_0,
	V8_6_0,
	V8_7_0;

	/** Compares this version with a version such as "8.7.0". */
	public int compararCom(String versao) {
		// V8_7_0 against "8.7" gives 0, since missing parts count as 0. Against "8.10.0" the
		// result is negative, because parts compare as numbers, not text.
		return compare(name().substring(1).split("_"), versao.split("\\."));
	}

	private static int compare(String[] a, String[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A part that is not a number makes Integer.parseInt throw NumberFormatException.
			int diferenca = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
			if (diferenca != 0) {
				return diferenca;
			}
		}
		return 0;
	}

}
