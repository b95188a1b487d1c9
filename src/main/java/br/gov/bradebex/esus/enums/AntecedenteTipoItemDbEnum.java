/*
 * The item kinds a citizen's history item can have.
 */
package br.gov.bradebex.esus.enums;

/**
 * The kind of an item of a citizen's history (tb_antecedente_item.tp_antecedente_item).
 */
public enum AntecedenteTipoItemDbEnum {
	GESTACAO,
	PARTO
}
