/*
 * Since the ordinal is the code, inserting or reordering constants changes the stored values.
 */
package br.ufsc.bridge.pec.model.enums;

/**
 * The situation of a problem; stored by ordinal, which is also the code sent in the transports.
 */
public enum SituacaoProblemaEnum {
	ATIVO,
	LATENTE,
	RESOLVIDO
}
