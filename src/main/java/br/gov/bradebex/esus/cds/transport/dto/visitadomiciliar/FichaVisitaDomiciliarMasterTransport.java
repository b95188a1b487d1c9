/*
 * Binds the visits in visitasDomiciliares to one single-professional header and form uuid.
 * Validation requires the header and a non-blank uuidFicha and cascades into the header, but not
 * into the list of visits.
 */
package br.gov.bradebex.esus.cds.transport.dto.visitadomiciliar;

import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FichaVisitaDomiciliarMasterTransport {

	@Valid
	@NotNull
	private UnicaLotacaoHeaderTransport headerTransport;
	private List<FichaVisitaDomiciliarChildTransport> visitasDomiciliares;
	@NotBlank
	private String uuidFicha;
	private Integer tpCdsOrigem;
}
