/*
 * Pairs each sex with its Long code; the codes skip values, so IGNORADO has ordinal 2 but id 4,
 * and ordinal cannot stand in for getId.
 */
package br.ufsc.bridge.pec.model.enums;

/**
 * A citizen's recorded sex; the id is the code sent in the transports.
 */
public enum Sexo {
	MASCULINO(0L),
	FEMININO(1L),
	IGNORADO(4L);

	private final Long id;

	Sexo(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
