/*
 * Both lotações share one date and one municipality.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import java.util.Date;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

/**
 * Header of a form with a principal lotação and, in shared care, a second one.
 */
@Getter
@Setter
public class VariasLotacoesHeaderTransport {

	@Valid
	@NotNull
	private LotacaoHeaderTransport lotacaoFormPrincipal;
	@Valid
	private LotacaoHeaderTransport lotacaoFormAtendimentoCompartilhado;
	@NotNull
	private Date dataAtendimento;
	private String codigoIbgeMunicipio;
}
