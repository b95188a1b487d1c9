/*
 * Holds one citizen's home-care attendance as nullable wrapper fields with Lombok accessors, so an
 * answer that was never given stays null. It has no attendance date of its own, so the date comes
 * from the master form's header.
 */
package br.gov.bradebex.esus.cds.transport.dto.atendimentodomiciliar;

import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One attendance of a home-care attendance form.
 */
@Getter
@Setter
public class FichaAtendimentoDomiciliarChildTransport {

	private String cnsCidadao;
	private String cpfCidadao;
	private Boolean stCidadaoNaoPossuiCpf;
	private Long justificativaCidadaoNaoPossuiCpf;
	private Date dataNascimento;
	private Long sexo;
	private Long localAtendimento;
	private Long turno;
	private Long tipoAtendimento;
	private Long atencaoDomiciliarModalidade;
	private List<Long> condicoesAvaliadas;
	private List<String> procedimentos;
	private Long condutaDesfecho;
	/**
	 * Unlike the individual and dental attendances, this list starts as null rather than empty, so
	 * readers must check for null.
	 */
	private List<ProblemaCondicaoTransport> problemasCondicoes;
}
