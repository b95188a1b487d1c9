/*
 * Declares constants only, without an id field, so a code can come only from name or ordinal.
 */
package br.ufsc.bridge.pec.model.enums;

/**
 * A citizen's gender identity, when recorded.
 */
public enum IdentidadeGeneroDbEnum {
	HOMEM_TRANSEXUAL,
	MULHER_TRANSEXUAL,
	TRAVESTI,
	OUTRO
}
