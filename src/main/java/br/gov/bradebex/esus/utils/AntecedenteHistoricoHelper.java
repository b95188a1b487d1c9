/*
 * Static lookup of one antecedent item by its kind within a list of history items.
 */
package br.gov.bradebex.esus.utils;

import br.gov.bradebex.esus.enums.AntecedenteTipoItemDbEnum;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteItem;

import java.util.List;

public final class AntecedenteHistoricoHelper {

	private AntecedenteHistoricoHelper() {
	}

	/** The first item of the kind; null when there is none. */
	public static AntecedenteItem get(List<AntecedenteItem> itens, AntecedenteTipoItemDbEnum tipo) {
		// Kinds are compared with ==. A null list gives null, and among duplicates the earliest in
		// list order wins.
		return itens == null ? null : itens.stream().filter(item -> tipo == item.getTipo()).findFirst().orElse(null);
	}
}
