/*
 * Names the Long id of a TipoRegistroVacinacao row so callers avoid writing the bare number.
 */
package br.ufsc.bridge.pec.model.enums;

/**
 * The kind of a vaccination record (TipoRegistroVacinacao ids).
 */
public enum TipoRegistroVacinacaoDbEnum {
	APLICACAO(1L);

	private final Long id;

	TipoRegistroVacinacaoDbEnum(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
