/*
 * Gives each professional attendance type a stored id and finds a type from its id.
 */
package br.gov.bradebex.esus.enums;

import java.util.Arrays;

/**
 * The kind of a professional attendance (tb_tipo_atend_prof, tb_atend_prof.tp_atend_prof); the id is
 * the declaration order, from 1.
 */
public enum TipoAtendimentoProfissionalEnum {

	CONSULTA,
	ESCUTA_INICIAL,
	ATENDIMENTO_ODONTOLOGICO,
	ATENDIMENTO_DOMICILIAR,
	ATENDIMENTO_PROCEDIMENTO,
	OBSERVACAO,
	VACINACAO,
	AVALIACAO_ELEGIBILIDADE,
	PUERICULTURA,
	PRE_NATAL,
	PUERPERIO,
	ZIKA;

	/**
	 * The id comes from the position, so reordering or inserting constants changes every id after
	 * that point. For example, VACINACAO is 7.
	 */
	public Long getId() {
		return ordinal() + 1L;
	}

	/**
	 * getById(7L) gives VACINACAO. Null, 0 or 13 matches nothing and gives null.
	 */
	public static TipoAtendimentoProfissionalEnum getById(Long id) {
		return Arrays.stream(values()).filter(t -> t.getId().equals(id)).findFirst().orElse(null);
	}
}
