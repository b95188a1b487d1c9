/*
 * Lists the origins of history headers, each with its stored id and, for external ones, the form's
 * tpCdsOrigem code. It also answers which ids are local and which external origin a code stands
 * for.
 */
package br.gov.bradebex.esus.enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Where a history header comes from (tb_historico_cabecalho.co_origem_atendimento). PEC and AD are
 * made in this installation and have their attendance here; the others come from outside, by the
 * form's tpCdsOrigem (1 CDS, 2 PEC of another installation, 3 third-party system).
 */
public enum OrigemDadosEnum {

	PEC(1L, null),
	AD(2L, null),
	CDS(3L, 1),
	PEC_EXTERNO(4L, 2),
	SISTEMA_TERCEIRO(5L, 3);

	private final Long id;
	private final Integer tpCdsOrigem;

	OrigemDadosEnum(Long id, Integer tpCdsOrigem) {
		this.id = id;
		this.tpCdsOrigem = tpCdsOrigem;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Keeps the constants without a tpCdsOrigem, which gives [1, 2] (PEC and AD).
	 */
	public static Collection<Long> getLocalIdList() {
		return Arrays.stream(values()).filter(o -> o.tpCdsOrigem == null).map(OrigemDadosEnum::getId).collect(Collectors.toList());
	}

	/** The external origin of a form's tpCdsOrigem; CDS when the code is unknown. */
	public static Long getOrigemExternoByTpCdsOrigem(Integer tpCdsOrigem) {
		// Matching is by equals. A code of 2 gives 4 (PEC_EXTERNO), while null or an unlisted code
		// such as 7 matches nothing and gives CDS's 3.
		return Arrays.stream(values()).filter(o -> o.tpCdsOrigem != null && o.tpCdsOrigem.equals(tpCdsOrigem))
				.findFirst().orElse(CDS).getId();
	}
}
