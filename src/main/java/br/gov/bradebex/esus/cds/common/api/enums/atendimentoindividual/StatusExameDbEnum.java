/*
 * Two statuses with fixed ids, 1 for requested and 2 for evaluated, exposed through getId.
 */
package br.gov.bradebex.esus.cds.common.api.enums.atendimentoindividual;

/**
 * Whether an exam of an attendance was requested or evaluated in it.
 */
public enum StatusExameDbEnum {
	SOLICITADO(1L),
	AVALIADO(2L);

	private final Long id;

	StatusExameDbEnum(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
