/*
 * Drives batched history processing for the FAE source and maintains the indexed table
 * TB_HISTORICO_DADOS_FAE. start() compares the highest id in QFatoAvaliacaoElegibilidade with the
 * last processed id stored for FonteDadosHistoricoEnum.FAE, and passes successive ranges to
 * ProcessarHistoricoDadosFaeCommand. That command's @Transactional execute is invoked through the
 * injected bean while start() itself is not transactional, so each range runs in its own
 * transaction. createIndex() builds a single-column uuid index on Postgres or Oracle when the
 * helper reports it missing. deleteByUuids() removes history rows by form uuid.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.gov.bradebex.esus.user.services.ErpConstants;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosFae;
import br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico;
import br.ufsc.bridge.pec.model.relatorio.q4.QFatoAvaliacaoElegibilidade;

import java.util.List;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@SuppressWarnings("checkstyle:LineLength")
public class ProcessarHistoricoDadosFaeServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFaeServiceImpl.class);

    @Autowired
    private DAO dao;

    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    @Autowired
    private ProcessarHistoricoDadosFaeCommand processarHistoricoDadosFaeCommand;

    /**
     * Range width per transaction, 100000 by default. A zero or negative value keeps the range end
     * from passing lastIdProcessed, and the loop in start() would then never terminate.
     */
    @Value("${bridge.historico.processamento.batch-size:100000}")
    private Long processamentoBatchSize;

    private final String TABLE_NAME = "TB_HISTORICO_DADOS_FAE";
    private final String INDEX_NAME = "IN_HISTDADOSFAE_UUID";

    /**
     * Single-column btree on nu_uuid_ficha; the Oracle form below indexes the same column without
     * NULLS LAST.
     */
    private final String createIndexQueryPostgres = "CREATE INDEX " + INDEX_NAME + "\n" +
            "ON " + TABLE_NAME + " USING btree\n" +
            "(nu_uuid_ficha ASC NULLS LAST)";

    private final String createIndexQueryOracle = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + " (nu_uuid_ficha)";

    public void start() throws IllegalStateException, PersistenceException {
        try {
            log.trace("Iniciado processo historico FAE");

            // Null when QFatoAvaliacaoElegibilidade is empty.
            Long lastIdFae = dao.queryFactory()
                    .select(QFatoAvaliacaoElegibilidade.fatoAvaliacaoElegibilidade.id.max())
                    .from(QFatoAvaliacaoElegibilidade.fatoAvaliacaoElegibilidade)
                    .fetchOne();

            // Stored progress for FAE; null when no processing row exists for this source.
            Long lastIdProcessed = dao.queryFactory().select(QProcessamentoHistorico.processamentoHistorico.coUltimoRegistroProcessado)
                    .from(QProcessamentoHistorico.processamentoHistorico)
                    .where(QProcessamentoHistorico.processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.FAE))
                    .fetchOne();

            // Either value null means no work: only an info line is logged.
            if (lastIdFae != null && lastIdProcessed != null) {

                while (lastIdProcessed < lastIdFae) {

                    // Example with batch 100000, stored id 500000 and maximum 520000: 600000 is
                    // not below 520000, so a single range (500000,520000) is executed and the loop
                    // ends.
                    boolean quantidadeDisponivelMaiorQueBatchSize = (lastIdProcessed + processamentoBatchSize) < lastIdFae;

                    Long batchedLastIdProcessed = quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize : lastIdFae;

                    // Each call commits separately. If a later range fails, earlier ranges and
                    // their recorded progress have already completed, so the next start() resumes
                    // after the last finished range.
                    processarHistoricoDadosFaeCommand.execute(lastIdProcessed, batchedLastIdProcessed);

                    // The next range starts at the previous upper bound, so consecutive ranges
                    // share their boundary value.
                    lastIdProcessed = batchedLastIdProcessed;
                }
            } else {
                log.info("Não há nenhum registro a ser processado para a tabela do histórico de FAE");
            }

            log.trace("Finalizado processo historico FAE");
        } catch (IllegalStateException | PersistenceException exception) {
            // Logs and rethrows these two types unchanged; other runtime exceptions bypass this
            // log.
            log.error("Erro ao tentar atualizar tabela de FAE do histórico: ", exception);
            throw exception;
        }
    }

    @Transactional
    public void createIndex() throws IllegalStateException, PersistenceException {
        try {
            log.trace("Iniciado processo de criação de index para a tabela de FAE do historico.");

            // Postgres returns early after creating the index. A null result from the existence
            // check is not Boolean.FALSE, so it suppresses creation. Database types other than
            // Postgres and Oracle reach the final trace with no DDL run.
            if (ErpConstants.databaseType.equals(DatabaseType.POSTGRES) &&
                    Boolean.FALSE.equals(historicoQueryHelperService.verifyIfIndexExistPostgres(INDEX_NAME))) {
                dao.createNativeQuery(createIndexQueryPostgres).executeUpdate();
                log.trace("Finalizado processo de criação de index para a tabela de FAE do historico.");
                return;
            }

            if (ErpConstants.databaseType.equals(DatabaseType.ORACLE) &&
                    Boolean.FALSE.equals(historicoQueryHelperService.verifyIfIndexExistOracle(INDEX_NAME))) {
                dao.createNativeQuery(createIndexQueryOracle).executeUpdate();
            }

            log.trace("Finalizado processo de criação de index para a tabela de FAE do historico.");

        } catch (IllegalStateException | PersistenceException exception) {
            log.error("Erro ao tentar criar index para a tabela de FAE do histórico: ", exception);
            throw exception;
        }
    }

    /**
     * Deletes FAE history rows whose uuidFicha appears in the list; the deleted-row count is not
     * returned.
     */
    public void deleteByUuids(List<String> uuids) {
        dao.queryFactory()
                .delete(QHistoricoDadosFae.historicoDadosFae)
                .where(QHistoricoDadosFae.historicoDadosFae.uuidFicha.in(uuids))
                .execute();
    }

}
