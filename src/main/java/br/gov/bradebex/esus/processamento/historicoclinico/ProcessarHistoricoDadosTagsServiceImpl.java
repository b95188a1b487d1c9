/*
 * Drives the incremental tags history load and maintains its lookup index. start compares the
 * highest professional attendance id with the stored TAGS cursor. It feeds ranges of at most
 * processamentoBatchSize ids to the tags command, which inserts each range and persists the new
 * cursor. createIndex adds a single-column index on co_unico_registro only when the helper reports
 * it missing, picking the DDL from the globally configured database type. deleteByUuids removes
 * tag rows by their unique record code.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import static br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional.atendimentoProfissional;
import static br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosTags.historicoDadosTags;
import static br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico.processamentoHistorico;
import static java.lang.Boolean.FALSE;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.gov.bradebex.esus.user.services.ErpConstants;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.DAO;

import java.util.List;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessarHistoricoDadosTagsServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosTagsServiceImpl.class);

	@Autowired
	private DAO dao;

	@Autowired
	private HistoricoQueryHelperServiceImpl historicoQueryHelperService;
	@Autowired
	private ProcessarHistoricoDadosTagsCommand processarHistoricoDadosTagsCommand;
	/**
	 * Maximum ids per batch, 100000 unless the property is set. It must be positive for the loop
	 * to advance.
	 */
	@Value("${bridge.historico.processamento.batch-size:100000}")
	private Long processamentoBatchSize;

	/**
	 * Per-instance constants used to build the DDL below. INDEX_NAME is also the name the
	 * existence checks look up, so changing it changes which index is detected.
	 */
	private final String TABLE_NAME = "TB_HISTORICO_DADOS_TAGS";
	private final String INDEX_NAME = "IN_HISTDADOSTAGS_UNICOREG";
	private final String createIndexQueryPostgres = "CREATE INDEX " + INDEX_NAME + "\n" + "ON " + TABLE_NAME + " USING btree\n" + "(co_unico_registro ASC NULLS LAST)";
	private final String createIndexQueryOracle = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + " (co_unico_registro)";

	public void start() throws IllegalStateException, PersistenceException {
		try {
			log.trace("Iniciado processo historico tags.");

			// Upper end of the work: the highest attendance id, or null when that table is empty.
			Long lastIdAtendProf = dao.queryFactory()
					.select(atendimentoProfissional.id.max())
					.from(atendimentoProfissional)
					.fetchOne();

			// Progress row for TAGS. A null here also skips the load.
			Long lastIdProcessed = dao.queryFactory()
					.select(processamentoHistorico.coUltimoRegistroProcessado)
					.from(processamentoHistorico)
					.where(processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.TAGS))
					.fetchOne();

			if (lastIdAtendProf != null && lastIdProcessed != null) {
				while (lastIdProcessed < lastIdAtendProf) {
					// With cursor 150000, maximum 180000 and batch 100000, the sum 250000 is not
					// below 180000. So a single range from 150000 to 180000 is processed, and the
					// loop ends.
					var quantidadeDisponivelMaiorQueBatchSize = lastIdProcessed + processamentoBatchSize < lastIdAtendProf;
					var batchedLastIdProcessed= quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize : lastIdAtendProf;

					// Called through the injected bean, so its transactional boundary applies per
					// batch. Each range commits on its own, and a later failure leaves earlier
					// ranges and their cursor updates in place.
					this.processarHistoricoDadosTagsCommand.execute(lastIdProcessed, batchedLastIdProcessed);

					lastIdProcessed = batchedLastIdProcessed;
				}
			} else {
				log.info("Não há nenhum registro a ser processado para a tabela do histórico de tags");
			}
			log.trace("Finalizado processo historico tags");
		} catch (IllegalStateException | PersistenceException exception) {
			// Logged and rethrown unchanged, so callers still receive the failure.
			log.error("Erro ao tentar atualizar tabela de tags do histórico: ", exception);
			throw exception;
		}
	}

	/**
	 * The check and the DDL run in one transaction. FALSE.equals matches only an explicit false
	 * from the helper, so a null answer creates nothing.
	 */
	@Transactional
	public void createIndex() throws IllegalStateException, PersistenceException {
		try {
			log.trace("Iniciado processo de criação de index para a tabela de tags do historico.");

			// The PostgreSQL path returns right after creating the index. When the index already
			// exists, it falls through to the Oracle check, which does not match, and only the
			// final log runs. Database types other than these two create nothing.
			if (ErpConstants.databaseType.equals(DatabaseType.POSTGRES)) {
				if (FALSE.equals(historicoQueryHelperService.verifyIfIndexExistPostgres(INDEX_NAME))) {
					dao.createNativeQuery(createIndexQueryPostgres).executeUpdate();

					log.trace("Finalizado processo de criação de index para a tabela de tags do historico.");
					return;
				}
			}

			if (ErpConstants.databaseType.equals(DatabaseType.ORACLE)) {
				if (FALSE.equals(historicoQueryHelperService.verifyIfIndexExistOracle(INDEX_NAME))) {
					dao.createNativeQuery(createIndexQueryOracle).executeUpdate();
				}
			}
			log.trace("Finalizado processo de criação de index para a tabela de tags do historico.");
		} catch (IllegalStateException | PersistenceException exception) {
			log.error("Erro ao tentar criar index para a tabela de tags do histórico: ", exception);
			throw exception;
		}
	}

	/**
	 * Filters on the unique record code rather than a form UUID, so the list must hold those
	 * codes. The deleted-row count is discarded.
	 */
	public void deleteByUuids(List<String> uuids) {
		dao.queryFactory()
				.delete(historicoDadosTags)
				.where(historicoDadosTags.coUnicoRegistro.in(uuids))
				.execute();
	}

}
