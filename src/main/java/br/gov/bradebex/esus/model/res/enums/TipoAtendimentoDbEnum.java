/*
 * Pairs each attendance kind with a fixed id and maps an id back to its constant.
 */
package br.gov.bradebex.esus.model.res.enums;

import java.util.Arrays;

/**
 * The kind of attendance (tb_atend_prof.tp_atend), with the ids the forms carry.
 */
public enum TipoAtendimentoDbEnum {
	/**
	 * The ids skip 3, so ordinal and id differ: ESCUTA_INICIAL_ORIENTACAO has ordinal 2 but id 4.
	 */
	CONSULTA_AGENDADA_PROGRAMADA(1L),
	CONSULTA_AGENDADA(2L),
	ESCUTA_INICIAL_ORIENTACAO(4L),
	CONSULTA_NO_DIA(5L),
	ATENDIMENTO_URGENCIA(6L);

	private final Long id;

	TipoAtendimentoDbEnum(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public static TipoAtendimentoDbEnum getEnumById(Long id) {
		// A linear search by Long.equals; getEnumById(3L) or a null id returns null.
		return Arrays.stream(values()).filter(t -> t.id.equals(id)).findFirst().orElse(null);
	}
}
