/*
 * Each constant carries a fixed Long id, 1 to 4 in declaration order, exposed through getId.
 */
package br.gov.bradebex.esus.atendimento.puericultura;

/**
 * The kind of breastfeeding recorded in a child-care attendance.
 */
public enum TipoAleitamentoMaterno {
	EXCLUSIVO(1L),
	PREDOMINANTE(2L),
	COMPLEMENTADO(3L),
	INEXISTENTE(4L);

	private final Long id;

	TipoAleitamentoMaterno(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
