/*
 * Drives batched history processing for the FAD source and maintains the indexed table
 * TB_HISTORICO_DADOS_FAD. start() reads the highest id in QFatoAtendimentoDomiciliar and the last
 * processed id stored for FonteDadosHistoricoEnum.FAD. It then hands consecutive id ranges to
 * ProcessarHistoricoDadosFadCommand until the stored id reaches that maximum. createIndex() builds
 * the uuid/cpf-cns index only on Postgres or Oracle, and only when the helper reports the index
 * absent. deleteByUuids() removes history rows by form uuid.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.gov.bradebex.esus.user.services.ErpConstants;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosFad;
import br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico;
import br.ufsc.bridge.pec.model.relatorio.atendimentodomiciliar.q4.QFatoAtendimentoDomiciliar;

import java.util.List;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@SuppressWarnings("checkstyle:LineLength")
public class ProcessarHistoricoDadosFadServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFadServiceImpl.class);

    @Autowired
    private DAO dao;

    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    @Autowired
    private ProcessarHistoricoDadosFadCommand processarHistoricoDadosFadCommand;

    /**
     * Width of each id range handed to the command, 100000 when the property is unset. It must be
     * positive: with zero, batchedLastIdProcessed would equal lastIdProcessed, so start() would
     * never advance and its loop would not end.
     */
    @Value("${bridge.historico.processamento.batch-size:100000}")
    private Long processamentoBatchSize;

    private final String TABLE_NAME = "TB_HISTORICO_DADOS_FAD";
    /**
     * The same name is used both to create the index and to ask the helper whether it already
     * exists, so the existence check and the two DDL strings stay consistent.
     */
    private final String INDEX_NAME = "IN_HISTDADOSFAD_UUIDCPFCNS";

    /**
     * Two-column btree with nu_uuid_ficha leading; the Oracle statement below uses the same column
     * order without the NULLS LAST options.
     */
    private final String createIndexQueryPostgres = "CREATE INDEX " + INDEX_NAME + "\n" +
            "    ON " + TABLE_NAME + " USING btree\n" +
            "    (nu_uuid_ficha ASC NULLS LAST, nu_cpf_cns_cidadao ASC NULLS LAST)";

    private String createIndexQueryOracle = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + " (nu_uuid_ficha, nu_cpf_cns_cidadao)";

    public void start() throws IllegalStateException, PersistenceException {
        try {
            log.trace("Iniciado processamento historico FAD");

            // Null when the fact table has no rows.
            Long lastIdFad = dao.queryFactory()
                    .select(QFatoAtendimentoDomiciliar.fatoAtendimentoDomiciliar.id.max())
                    .from(QFatoAtendimentoDomiciliar.fatoAtendimentoDomiciliar)
                    .fetchOne();

            // Null when no processing row exists for FAD; this stored value is where every run
            // resumes.
            Long lastIdProcessed = dao.queryFactory().select(QProcessamentoHistorico.processamentoHistorico.coUltimoRegistroProcessado)
                    .from(QProcessamentoHistorico.processamentoHistorico)
                    .where(QProcessamentoHistorico.processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.FAD))
                    .fetchOne();


            // If either value is null, nothing is processed and only an info line is logged. If
            // the stored id already equals or exceeds the maximum, the loop body never runs.
            if (lastIdFad != null && lastIdProcessed != null) {
                while (lastIdProcessed < lastIdFad) {
                    // Example with batch size 100000, stored id 0 and maximum 250000: ranges
                    // (0,100000) and (100000,200000) are produced. Then 300000 is not below
                    // 250000, so the last range is capped at (200000,250000) and the loop stops.
                    boolean quantidadeDisponivelMaiorQueBatchSize = (lastIdProcessed + processamentoBatchSize) < lastIdFad;

                    Long batchedLastIdProcessed = quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize : lastIdFad;

                    processarHistoricoDadosFadCommand.execute(lastIdProcessed, batchedLastIdProcessed);

                    // Advanced only after execute returns. If a batch throws, the loop is
                    // abandoned, and the next run re-reads the stored id instead of using this
                    // local value.
                    lastIdProcessed = batchedLastIdProcessed;
                }
            } else {
                log.info("Não há nenhum registro a ser processado para a tabela do histórico de FAD");
            }

            log.trace("Finalizado processamento historico FAD");

        } catch (IllegalStateException | PersistenceException exception) {
            // Only these two exception types get this log line, and both are rethrown unchanged;
            // other runtime exceptions propagate without it.
            log.error("Erro ao tentar atualizar tabela de FAD do histórico: ", exception);
            throw exception;
        }
    }

    @Transactional
    public void createIndex() throws IllegalStateException, PersistenceException {
        try {
            log.trace("Iniciado processo de criação de index para a tabela de FAD do historico.");


            // The Postgres branch returns early, so the Oracle check is never evaluated there.
            // Because of Boolean.FALSE.equals, a null answer from the helper counts as "exists"
            // and no index is created. Any other database type falls through to the final trace
            // without creating anything.
            if (ErpConstants.databaseType.equals(DatabaseType.POSTGRES) &&
                    Boolean.FALSE.equals(historicoQueryHelperService.verifyIfIndexExistPostgres(INDEX_NAME))) {
                dao.createNativeQuery(createIndexQueryPostgres).executeUpdate();
                log.trace("Finalizado processo de criação de index para a tabela de FAD do historico.");
                return;
            }

            if (ErpConstants.databaseType.equals(DatabaseType.ORACLE) &&
                    Boolean.FALSE.equals(historicoQueryHelperService.verifyIfIndexExistOracle(INDEX_NAME))) {
                dao.createNativeQuery(createIndexQueryOracle).executeUpdate();
            }


            log.trace("Finalizado processo de criação de index para a tabela de FAD do historico.");


        } catch (IllegalStateException | PersistenceException exception) {
            log.error("Erro ao tentar criar index para a tabela de FAD do histórico: ", exception);
            throw exception;
        }
    }

    /**
     * Removes history rows whose uuidFicha is in the given list; the affected-row count returned
     * by execute() is discarded.
     */
    public void deleteByUuids(List<String> uuids) {
        dao.queryFactory()
                .delete(QHistoricoDadosFad.historicoDadosFad)
                .where(QHistoricoDadosFad.historicoDadosFad.uuidFicha.in(uuids))
                .execute();
    }

}
