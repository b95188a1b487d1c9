/*
 * Binds the attendances in atendimentosIndividuais to one header and one form uuid, so all of them
 * share its lotações and date. No field here carries validation constraints.
 */
package br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual;

import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The individual attendance form (FAI) of a professional attendance.
 */
@Getter
@Setter
public class FichaAtendimentoIndividualMasterTransport {

	private VariasLotacoesHeaderTransport headerTransport;
	private String uuidFicha;
	private Integer tpCdsOrigem;
	private List<FichaAtendimentoIndividualChildTransport> atendimentosIndividuais;
}
