/*
 * Ties the home-care attendances in atendimentosDomiciliares to one header and one form uuid, so
 * every attendance shares that header's lotações and date. The list stays null until it is set.
 */
package br.gov.bradebex.esus.cds.transport.dto.atendimentodomiciliar;

import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The home-care attendance form of a professional attendance.
 */
@Getter
@Setter
public class FichaAtendimentoDomiciliarMasterTransport {

	private VariasLotacoesHeaderTransport headerTransport;
	private String uuidFicha;
	private Integer tpCdsOrigem;
	private List<FichaAtendimentoDomiciliarChildTransport> atendimentosDomiciliares;
}
