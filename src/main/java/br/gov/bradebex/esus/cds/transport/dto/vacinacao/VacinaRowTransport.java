/*
 * Holds one applied vaccine as codes and strings. stRegistroAnterior, stAplicadoExterior and
 * stPesquisaClinica are nullable Booleans, so an answer that was never set is null.
 */
package br.gov.bradebex.esus.cds.transport.dto.vacinacao;

import lombok.Getter;
import lombok.Setter;

/**
 * One vaccine applied in a vaccination attendance.
 */
@Getter
@Setter
public class VacinaRowTransport {

	private Long imunobiologico;
	private Long estrategiaVacinacao;
	private Long grupoAtendimento;
	private Long dose;
	private Long viaAdministracao;
	private Long localAplicacao;
	private String fabricante;
	private String coRndsFabricante;
	private String lote;
	private Boolean stRegistroAnterior;
	/**
	 * This is a Long rather than a Date, so ThriftPropertyConverter never applies its Date step to
	 * it. It is cast to the thrift field's numeric width like any other number.
	 */
	private Long dataRegistroAnterior;
	private Boolean stAplicadoExterior;
	private String cboPrescritorCodigo2002;
	private String cid10MotivoIndicacao;
	private Boolean stPesquisaClinica;
	private String anvisaNumeroRegistro;
	private String anvisaProtocoloEstudo;
	private String anvisaProtocoloVersao;
	private String uuidRnds;
}
