/*
 * Holds only constants, a CIAP string and a CID10 row id; the private constructor blocks
 * instantiation.
 */
package br.gov.bradebex.esus.atendimento.puericultura;

/**
 * Codes of child care and pregnancy: the CDS CIAP of a child-care attendance and the id of the
 * microcephaly CID10 (Q02).
 */
public final class PuericulturaGestacaoCiapCidEnum {

	public static final String CIAP2_CDS_PUERICULTURA = "ABP004";
	public static final Long CID10_MICROCEFALIA = 2138L;

	private PuericulturaGestacaoCiapCidEnum() {
	}
}
