/*
 * Operations for building CDS history: processing one transport record, saving through the type's
 * command, recording the outcome, and filling missing header fields.
 */
package br.gov.bradebex.esus.processamento;

import br.gov.bradebex.esus.exception.ProcessamentoHistoricoCdsException;
import br.gov.bradebex.esus.model.ProcessamentoHistoricoContext;

import java.util.List;

public interface ProcessamentoHistoricoCdsService {

	void processDto(ProcessamentoDto dto) throws ProcessamentoHistoricoCdsException;

	void processTransport(Object transport, Long idTipoOrigemDadoTransp, Long tipoAtendProfId, ProcessamentoHistoricoContext context);

	/**
	 * Each call adds one outcome record for the given transport id.
	 */
	void saveDadoProcessado(Long idDadoTransp, String mensagem);

	void posProcessAtendLocal(List<PosProcessDto> posProcessDtos) throws ProcessamentoHistoricoCdsException;

}
