/*
 * The dose frequency kinds, each with its stored id.
 */
package br.gov.bradebex.esus.enums;

/**
 * How the dose frequency of a prescribed medicine is given.
 */
public enum TipoFrequenciaDbEnum {
	INTERVALO(2L);

	private final Long id;

	TipoFrequenciaDbEnum(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
