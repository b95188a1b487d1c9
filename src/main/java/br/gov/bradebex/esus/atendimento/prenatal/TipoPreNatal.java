/*
 * ProntuarioService compares problem CIAP codes against CIAP_W78 to decide pregnancy.
 */
package br.gov.bradebex.esus.atendimento.prenatal;

/**
 * Codes of prenatal care.
 */
public final class TipoPreNatal {

	/** CIAP2 of a pregnancy. */
	public static final String CIAP_W78 = "W78";

	private TipoPreNatal() {
	}
}
