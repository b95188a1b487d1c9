/*
 * Maps a professional attendance type to the way its history header is shown.
 */
package br.gov.bradebex.esus.enums;

/**
 * How a history header is presented; tb_historico_cabecalho.co_tipo_apresentacao stores the ordinal.
 */
public enum HistoricoTipoAtendimentoOrigemEnum {

	/**
	 * The stored value is the ordinal, so these constants must not be reordered and new ones go at
	 * the end.
	 */
	CONSULTA,
	AVALIACAO_ELEGIBILIDADE,
	VACINACAO,
	VISITA_DOMICILIAR,
	FICHA_ZIKA;

	/**
	 * A null type gives null. Types with no case of their own, such as PRE_NATAL, fall back to
	 * CONSULTA, and ZIKA becomes FICHA_ZIKA. VISITA_DOMICILIAR is never returned here.
	 */
	public static HistoricoTipoAtendimentoOrigemEnum getByTipoAtendimento(TipoAtendimentoProfissionalEnum tipo) {
		if (tipo == null) {
			return null;
		}
		switch (tipo) {
		case AVALIACAO_ELEGIBILIDADE: return AVALIACAO_ELEGIBILIDADE;
		case VACINACAO: return VACINACAO;
		case ZIKA: return FICHA_ZIKA;
		default: return CONSULTA;
		}
	}
}
