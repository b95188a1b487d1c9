/*
 * Binds the attendances in atendProcedimentos to one single-professional header and form uuid. No
 * field carries validation annotations, so a null header is not rejected here.
 */
package br.gov.bradebex.esus.cds.v630.dto.procedimento;

import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The procedures form of a professional attendance (layout 6.3.0).
 */
@Getter
@Setter
public class V630FichaProcedimentoMasterTransport {

	private UnicaLotacaoHeaderTransport headerTransport;
	private String uuidFicha;
	private Integer tpCdsOrigem;
	private List<V630FichaProcedimentoChildTransport> atendProcedimentos;
}
