/*
 * Extends LotacaoHeaderTransport, so its NotBlank rules on profissionalCNS and cnes still apply.
 * It adds a date that must be non-null when the object is validated.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import br.ufsc.bridge.metafy.Metafy;

import java.util.Date;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

/**
 * Header of a form made by one professional: the lotação with the attendance date and municipality.
 */
@Getter
@Setter
@Metafy
public class UnicaLotacaoHeaderTransport extends LotacaoHeaderTransport {

	@NotNull
	private Date dataAtendimento;
	private String codigoIbgeMunicipio;
}
