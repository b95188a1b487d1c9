/*
 * Pairs each condition with a fixed Long id; getId returns it, whatever the declaration order.
 */
package br.ufsc.bridge.pec.model.enums;

/**
 * The maternal condition of a vaccinated citizen.
 */
public enum CondicaoMaternalEnum {
	GESTANTE(1L),
	PUERPERA(2L),
	NENHUMA(3L);

	private final Long id;

	CondicaoMaternalEnum(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
