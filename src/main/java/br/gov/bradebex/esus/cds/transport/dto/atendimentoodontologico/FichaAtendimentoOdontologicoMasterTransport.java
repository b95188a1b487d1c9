/*
 * Binds the attendances in atendimentosOdontologicos to one header and one form uuid, so they
 * share its lotações and date. The list is null until it is set, and no field here is validated.
 */
package br.gov.bradebex.esus.cds.transport.dto.atendimentoodontologico;

import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The dental attendance form of a professional attendance.
 */
@Getter
@Setter
public class FichaAtendimentoOdontologicoMasterTransport {

	private VariasLotacoesHeaderTransport headerTransport;
	private String uuidFicha;
	private Integer tpCdsOrigem;
	private List<FichaAtendimentoOdontologicoChildTransport> atendimentosOdontologicos;
}
