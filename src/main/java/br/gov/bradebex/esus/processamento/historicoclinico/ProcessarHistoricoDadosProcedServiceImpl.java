/*
 * Incrementally fills the procedure history from the procedure fact table, one id range at a time.
 * start reads the highest fact id and the stored cursor for the PROCEDIMENTOS source. It then
 * passes consecutive ranges of at most processamentoBatchSize ids to the command bean, advancing a
 * local cursor after each call. deleteByUuids removes history rows by form UUID and does not touch
 * the batching state.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import static br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosProcedimento.historicoDadosProcedimento;
import static br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico.processamentoHistorico;
import static br.ufsc.bridge.pec.model.relatorio.q4.QFatoProcedAtendProced.fatoProcedAtendProced;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.ufsc.bridge.pec.data.DAO;

import java.util.List;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProcessarHistoricoDadosProcedServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosProcedServiceImpl.class);

	@Autowired
	private DAO dao;
	@Autowired
	private HistoricoQueryHelperServiceImpl historicoQueryHelperService;
	@Autowired
	private ProcessarHistoricoDadosProcedCommand processarHistoricoDadosProcedCommand;
	/**
	 * Maximum number of ids per batch, 100000 unless the property is set. It must be positive, or
	 * the loop below never advances.
	 */
	@Value("${bridge.historico.processamento.batch-size:100000}")
	private Long processamentoBatchSize;

	public void start() throws IllegalStateException, PersistenceException {
		try {
			log.trace("Iniciado processo historico procedimento.");

			// SQL MAX over an empty table yields null, and the check below treats that as nothing
			// to process.
			Long lastIdProcedimento = dao.queryFactory().select(fatoProcedAtendProced.id.max())
					.from(fatoProcedAtendProced).fetchOne();

			// Cursor stored per history source. It is null when no progress row exists for
			// PROCEDIMENTOS, which also skips the load.
			Long lastIdProcessed = dao.queryFactory()
					.select(processamentoHistorico.coUltimoRegistroProcessado)
					.from(processamentoHistorico)
					.where(processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.PROCEDIMENTOS))
					.fetchOne();

			if (lastIdProcedimento != null && lastIdProcessed != null) {
				while (lastIdProcessed < lastIdProcedimento) {
					// With cursor 0, maximum 250000 and batch 100000, the bounds passed are 0 and
					// 100000, then 100000 and 200000, then 200000 and 250000. The last range is
					// clipped to the maximum so it never goes past it.
					var quantidadeDisponivelMaiorQueBatchSize = lastIdProcessed + processamentoBatchSize < lastIdProcedimento;
					var batchedLastIdProcessed = quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize : lastIdProcedimento;

					processarHistoricoDadosProcedCommand.execute(lastIdProcessed, batchedLastIdProcessed);

					// The loop ends only once this local cursor reaches the maximum.
					lastIdProcessed = batchedLastIdProcessed;
				}
			} else {
				log.info("Não há nenhum registro a ser processado para a tabela do histórico de procedimentos");
			}
			log.trace("Finalizado processo historico procedimento");
		} catch (IllegalStateException | PersistenceException exception) {
			// Logged and rethrown unchanged so the caller still sees the failure. Batches finished
			// before it are not undone here.
			log.error("Erro ao tentar atualizar tabela de procedimentos do histórico: ", exception);
			throw exception;
		}
	}

	/**
	 * Deletes history rows whose form UUID is in the given list and discards the affected-row
	 * count.
	 */
	public void deleteByUuids(List<String> uuids) {
		dao.queryFactory()
				.delete(historicoDadosProcedimento)
				.where(historicoDadosProcedimento.uuidFicha.in(uuids))
				.execute();
	}

}
