/*
 * Holds the Long id of a TipoCuidador row, so code can refer to it by name.
 */
package br.ufsc.bridge.pec.model.enums;

/**
 * Who cares for a citizen (TipoCuidador ids).
 */
public enum CuidadorDbEnum {
	NAO_POSSUI(11L);

	private final Long id;

	CuidadorDbEnum(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
