/*
 * Names group ids that are compared against the Long in Procedimento.grupo.
 */
package br.ufsc.bridge.pec.model.procedimento;

/**
 * SIGTAP procedure groups (Procedimento.grupo).
 */
public enum GrupoProcedimentos {
	OFERTAS_CUIDADOS_INTEGRADOS(9L);

	private final Long id;

	GrupoProcedimentos(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
