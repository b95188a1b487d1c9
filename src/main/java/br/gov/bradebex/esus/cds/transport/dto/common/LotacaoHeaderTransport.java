/*
 * When validated, a lotação fails if profissionalCNS or cnes is null, empty or only whitespace.
 * cboCodigo_2002 and ine may be null.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

/**
 * One lotação (professional, CBO, health unit and team) of a form's header.
 */
@Getter
@Setter
public class LotacaoHeaderTransport {

	@NotBlank
	private String profissionalCNS;
	private String cboCodigo_2002;
	@NotBlank
	private String cnes;
	private String ine;
}
