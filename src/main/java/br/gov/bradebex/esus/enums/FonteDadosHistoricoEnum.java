/*
 * The history data sources. They are stored by name, so renaming a constant breaks the stored
 * rows.
 */
package br.gov.bradebex.esus.enums;

/**
 * The sources of the clinical history, one tb_processamento_historico row each (stored by name).
 */
public enum FonteDadosHistoricoEnum {
	PROCEDIMENTOS,
	VACINAS,
	FAE,
	EXAMES,
	TAGS,
	FAI,
	FAO,
	FAD,
	FCC
}
