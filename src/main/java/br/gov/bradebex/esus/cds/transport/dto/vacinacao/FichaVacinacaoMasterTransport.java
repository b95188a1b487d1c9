/*
 * Binds vaccination attendances to one single-professional header and form uuid. Validation
 * cascades into the header and requires uuidFicha to be non-blank. vacinacoes has no @Valid, so
 * validation does not reach into that list.
 */
package br.gov.bradebex.esus.cds.transport.dto.vacinacao;

import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FichaVacinacaoMasterTransport {

	@Valid
	@NotNull
	private UnicaLotacaoHeaderTransport headerTransport;
	private List<FichaVacinacaoChildTransport> vacinacoes;
	@NotBlank
	private String uuidFicha;
	private Integer tpCdsOrigem;
}
