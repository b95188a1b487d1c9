/*
 * Holds an IVCF-20 score with its date and one nullable Boolean per flag. For wrapper Booleans
 * Lombok generates getHasSgMarcha and setHasSgMarcha, so each bean property keeps its has prefix.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The clinical-functional vulnerability index (IVCF-20) of an attendance.
 */
@Getter
@Setter
public class IvcfTransport {

	private Integer resultado;
	private Date dataResultado;
	private Boolean hasSgIdade;
	private Boolean hasSgPercepcaoSaude;
	private Boolean hasSgAvdInstrumental;
	private Boolean hasSgAvdBasica;
	private Boolean hasSgCognicao;
	private Boolean hasSgHumor;
	private Boolean hasSgAlcancePreensaoPinca;
	private Boolean hasSgCapAerobicaMuscular;
	private Boolean hasSgMarcha;
	private Boolean hasSgContinencia;
	private Boolean hasSgVisao;
	private Boolean hasSgAudicao;
	private Boolean hasSgComorbidade;
}
