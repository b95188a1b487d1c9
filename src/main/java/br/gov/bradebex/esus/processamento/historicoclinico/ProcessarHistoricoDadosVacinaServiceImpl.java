/*
 * Drives the incremental vaccination history load and its composite lookup index. start reads the
 * highest vaccination fact id and the stored VACINAS cursor. It hands ranges of at most
 * processamentoBatchSize ids to the vaccination command, which inserts each range and persists the
 * new cursor in its own transaction. createIndex adds an index over nu_uuid_ficha and
 * nu_cpf_cns_cidadao when the helper reports it missing, using DDL picked by the global database
 * type. deleteByUuids removes rows by form UUID.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import static br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosVacina.historicoDadosVacina;
import static br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico.processamentoHistorico;
import static br.ufsc.bridge.pec.model.relatorio.q4.QFatoVacinacao.fatoVacinacao;
import static java.lang.Boolean.FALSE;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.gov.bradebex.esus.user.services.ErpConstants;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.DAO;

import java.util.List;

import javax.persistence.PersistenceException;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ProcessarHistoricoDadosVacinaServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosVacinaServiceImpl.class);

	private final DAO dao;
	private final HistoricoQueryHelperServiceImpl historicoQueryHelperService;
	private final ProcessarHistoricoDadosVacinaCommand processarHistoricoDadosVacinaCommand;

	/**
	 * Not final, so it stays out of the generated constructor and Spring sets it by field
	 * injection after construction. It defaults to 100000 and must be positive for the loop to
	 * advance.
	 */
	@Value("${bridge.historico.processamento.batch-size:100000}")
	private Long processamentoBatchSize;

	private final String TABLE_NAME = "TB_HISTORICO_DADOS_VACINA";
	/**
	 * Also the name the existence checks look up, so renaming it changes which index is detected.
	 */
	private final String INDEX_NAME = "IN_HISTDADOSVACINA_UUIDCPFCNS";
	private final String createIndexQueryPostgres = "CREATE INDEX " + INDEX_NAME + "\n" + "ON " + TABLE_NAME + " USING btree\n" + "(nu_uuid_ficha ASC NULLS LAST, nu_cpf_cns_cidadao ASC NULLS LAST)";
	private final String createIndexQueryOracle = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + " (nu_uuid_ficha, nu_cpf_cns_cidadao)";

	public void start() throws IllegalStateException, PersistenceException {
		try {
			log.trace("Iniciado processo historico vacinas.");

			// Null when the vaccination fact table is empty, which skips the load.
			Long lastIdVacinacao = dao.queryFactory().select(fatoVacinacao.id.max()).from(fatoVacinacao).fetchOne();

			// Null when no progress row exists for VACINAS, which also skips the load.
			Long lastIdProcessed = dao.queryFactory()
					.select(processamentoHistorico.coUltimoRegistroProcessado)
					.from(processamentoHistorico)
					.where(processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.VACINAS))
					.fetchOne();

			if (lastIdVacinacao != null && lastIdProcessed != null) {
				while (lastIdProcessed < lastIdVacinacao) {
					// With cursor 0, maximum 100000 and batch 100000, the test 100000 < 100000 is
					// false. So one range from 0 to 100000 runs, and the loop stops because the
					// cursor then equals the maximum.
					var quantidadeDisponivelMaiorQueBatchSize = lastIdProcessed + processamentoBatchSize < lastIdVacinacao;
					var batchedLastIdProcessed= quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize : lastIdVacinacao;

					// Goes through the injected bean, so each batch gets its own transaction.
					// Earlier batches stay committed if a later one fails.
					this.processarHistoricoDadosVacinaCommand.execute(lastIdProcessed, batchedLastIdProcessed);

					lastIdProcessed = batchedLastIdProcessed;
				}
			} else {
				log.info("Não há nenhum registro a ser processado para a tabela do histórico de vacinas");
			}
			log.trace("Finalizado processamento historico vacinas");
		} catch (IllegalStateException | PersistenceException exception) {
			log.error("Erro ao tentar atualizar tabela  de vacinas do histórico: ", exception);
			// Rethrown unchanged after logging, so the caller still sees the failure.
			throw exception;
		}
	}

	/**
	 * The check and the DDL share one transaction. Only an explicit false from the helper triggers
	 * creation; null does not.
	 */
	@Transactional
	public void createIndex() throws IllegalStateException, PersistenceException {
		try {
			log.trace("Iniciado processo de criação de index para a tabela de vacinas do historico.");

			// After creating the index on PostgreSQL it returns early. If the index exists, it
			// falls through, the Oracle branch does not match, and only the final log runs. Other
			// database types create nothing.
			if (ErpConstants.databaseType.equals(DatabaseType.POSTGRES)) {
				if (FALSE.equals(historicoQueryHelperService.verifyIfIndexExistPostgres(INDEX_NAME))) {
					dao.createNativeQuery(createIndexQueryPostgres).executeUpdate();
					log.trace("Finalizado processo de criação de index para a tabela de vacinas do historico.");
					return;
				}
			}

			if (ErpConstants.databaseType.equals(DatabaseType.ORACLE)) {
				if (FALSE.equals(historicoQueryHelperService.verifyIfIndexExistOracle(INDEX_NAME))) {
					dao.createNativeQuery(createIndexQueryOracle).executeUpdate();
				}
			}
			log.trace("Finalizado processo de criação de index para a tabela de vacinas do historico.");
		} catch (IllegalStateException | PersistenceException exception) {
			log.error("Erro ao tentar criar index para a tabela de vacinas do histórico: ", exception);
			throw exception;
		}
	}

	/**
	 * Deletes rows whose form UUID is in the list, matching the leading column of the index above.
	 * The deleted-row count is discarded.
	 */
	public void deleteByUuids(List<String> uuids) {
		dao.queryFactory()
				.delete(historicoDadosVacina)
				.where(historicoDadosVacina.uuidFicha.in(uuids))
				.execute();
	}
}
