/*
 * Sets a single processed flag held in the first status row, and creates that row when the table
 * is empty.
 */
package br.ufsc.bridge.pec.backend.integration;

import static br.ufsc.bridge.pec.model.historico.q4.QStatusProcessamentoHistorico.statusProcessamentoHistorico;

import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.historico.StatusProcessamentoHistorico;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the clinical history's ready flag in tb_status_processamento_historico.
 */
@Service
@RequiredArgsConstructor
public class StatusProcessamentoHistoricoPecService {

	private final DAO dao;

	@Transactional
	public void setStatusProcessamentoHistorico(boolean processado) {
		// fetchFirst takes one row with no ordering, so the table is treated as holding a single
		// status.
		StatusProcessamentoHistorico status = dao.queryFactory().selectFrom(statusProcessamentoHistorico).fetchFirst();
		if (status == null) {
			status = new StatusProcessamentoHistorico();
			// The new row is persisted before the flag is set. It is managed, so the change made
			// below is flushed when the transactional method commits.
			dao.persist(status);
		}
		status.setProcessado(processado);
	}
}
