/*
 * isAvaliado is a wrapper Boolean, so Lombok generates getIsAvaliado and setIsAvaliado, and the
 * bean property name stays isAvaliado. dataFimProblema stays null while it is unset.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A problem or condition evaluated in an attendance, with its evolution on the problem list.
 */
@Getter
@Setter
public class ProblemaCondicaoTransport {

	private String uuidProblema;
	private String uuidEvolucaoProblema;
	private Long coSequencialEvolucao;
	private String ciap;
	private String cid10;
	private Boolean isAvaliado;
	private Long situacao;
	private Date dataInicioProblema;
	private Date dataFimProblema;
}
