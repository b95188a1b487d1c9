/*
 * The mouth part kinds, each with its stored id, and a lookup from that id.
 */
package br.gov.bradebex.esus.enums;

import java.util.Arrays;

/**
 * The kind of mouth part a dental evolution was done on (tb_tipo_parte_bucal).
 */
public enum TipoParteBucalEnum {
	ARCADA(1L),
	SEXTANTE(2L);

	private final Long id;

	TipoParteBucalEnum(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	/** Null when no constant has the id. */
	public static TipoParteBucalEnum getById(Long id) {
		// Compares the constant's id with equals, so a null argument simply matches nothing.
		// getById(2L) gives SEXTANTE.
		return Arrays.stream(values()).filter(t -> t.id.equals(id)).findFirst().orElse(null);
	}
}
