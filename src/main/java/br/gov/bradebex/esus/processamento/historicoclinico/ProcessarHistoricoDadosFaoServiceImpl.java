/*
 * Drives the FAO history load. start reads the highest id in fatoAtendOdontoProblemas and the
 * stored FAO progress marker, then calls the command bean in slices of at most the configured
 * batch size until the marker reaches that id. execute is transactional on a separate bean and
 * start is not, so each slice commits on its own, and a failure keeps the slices already done.
 * createIndex adds a two-column lookup index on the history table when the current database lacks
 * it, and deleteByUuids removes history rows by ficha UUID.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.gov.bradebex.esus.user.services.ErpConstants;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosFao;
import br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico;
import br.ufsc.bridge.pec.model.relatorio.atendimentoodontologico.q4.QFatoAtendOdontoProblemas;

import java.sql.SQLException;
import java.util.List;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessarHistoricoDadosFaoServiceImpl {

    private final static Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFaoServiceImpl.class);

    @Autowired
    private DAO dao;

    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    @Autowired
    private ProcessarHistoricoDadosFaoCommand processarHistoricoDadosFaoCommand;

    /**
     * Largest id span per slice; 100000 when the property is unset, and the FCC loader reads the
     * same key.
     */
    @Value("${bridge.historico.processamento.batch-size:100000}")
    private Long processamentoBatchSize;

    private final String TABLE_NAME = "TB_HISTORICO_DADOS_FAO";
    private final String INDEX_NAME = "IN_HISTDADOSFAO_UUIDCPFCNS";
    /**
     * PostgreSQL form: a btree on nu_uuid_ficha then nu_cpf_cns_cidadao, with nulls sorted last in
     * both columns. The Oracle form below builds the same two-column index with default ordering
     * under the same INDEX_NAME that is checked for existence.
     */
    private final String createIndexQueryPostgres = "CREATE INDEX " +
            INDEX_NAME +
            "\n" +
            "    ON " +
            TABLE_NAME +
            " USING btree\n" +
            "    (nu_uuid_ficha ASC NULLS LAST, nu_cpf_cns_cidadao ASC NULLS LAST)";

    private final String createIndexQueryOracle = "CREATE INDEX " +
            INDEX_NAME +
            " ON " +
            TABLE_NAME +
            " (nu_uuid_ficha, nu_cpf_cns_cidadao)";

    public void start() throws IllegalStateException, PersistenceException {

        try {
            log.trace("Iniciado processo historico FAO");


            // max() over an empty table yields null, which the check below treats as nothing to
            // do.
            Long lastIdFao = dao.queryFactory()
                    .select(QFatoAtendOdontoProblemas.fatoAtendOdontoProblemas.id.max())
                    .from(QFatoAtendOdontoProblemas.fatoAtendOdontoProblemas)
                    .fetchOne();

            // Null when no progress row exists for FAO; the loop is then skipped rather than
            // starting from zero, so a marker row must already exist.
            Long lastIdProcessed = dao.queryFactory()
                    .select(QProcessamentoHistorico.processamentoHistorico.coUltimoRegistroProcessado)
                    .from(QProcessamentoHistorico.processamentoHistorico)
                    .where(QProcessamentoHistorico.processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.FAO))
                    .fetchOne();

            long batchedLastIdProcessed;

            if (lastIdFao != null && lastIdProcessed != null) {
                // Worked example with batch 100000, marker 250000 and max 430000: the first pass
                // sends (250000, 350000). Next, 450000 is not below 430000, so the second pass
                // sends (350000, 430000) and the loop ends. A marker equal to or above the max
                // runs no slice.
                while (lastIdProcessed < lastIdFao) {
                    // Strictly less: when marker plus batch equals the max exactly, the max itself
                    // is chosen, which gives the same bound.
                    boolean quantidadeDisponivelMaiorQueBatchSize = lastIdProcessed + processamentoBatchSize < lastIdFao;

                    batchedLastIdProcessed = quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize : lastIdFao;

                    processarHistoricoDadosFaoCommand.execute(lastIdProcessed, batchedLastIdProcessed);

                    // Moves the local marker to the value execute just stored, so the next slice
                    // starts where this one ended.
                    lastIdProcessed = batchedLastIdProcessed;
                }
            } else {
                log.info("Não há nenhum registro a ser processado para a tabela do histórico de FAO");
            }

            log.trace("Finalizado processamento historico FAO");
        } catch (IllegalStateException | PersistenceException exception) {
            log.error("Erro ao tentar atualizar tabela de FAO do histórico: ", exception);
            throw exception;
        }
    }

    /**
     * Reads the type from ErpConstants.databaseType, not from the DatabaseInfo bean the command
     * uses. On PostgreSQL with the index absent, it creates the index and returns early. If the
     * index already exists, control falls to the Oracle check, which cannot match, and ends at the
     * same log line.
     */
    @Transactional
    public void createIndex() throws SQLException, IllegalStateException, PersistenceException {

        try {
            log.trace("Iniciado processo de criação de index para a tabela de FAO do historico.");
            if (ErpConstants.databaseType.equals(DatabaseType.POSTGRES)) {
                // Boolean.FALSE.equals treats a null answer like true, so the index is only
                // created on an explicit false.
                if (Boolean.FALSE.equals(historicoQueryHelperService.verifyIfIndexExistPostgres(INDEX_NAME))) {
                    dao.createNativeQuery(createIndexQueryPostgres).executeUpdate();

                    log.trace("Finalizado processo de criação de index para a tabela de FAO do historico.");
                    return;
                }
            }
            if (ErpConstants.databaseType.equals(DatabaseType.ORACLE)) {
                if (Boolean.FALSE.equals(historicoQueryHelperService.verifyIfIndexExistOracle(INDEX_NAME))) {
                    dao.createNativeQuery(createIndexQueryOracle).executeUpdate();
                }
            }

            log.trace("Finalizado processo de criação de index para a tabela de FAO do historico.");
        } catch (IllegalStateException | PersistenceException exception) {
            log.error("Erro ao tentar criar index para a tabela de FAO do histórico: ", exception);
            throw exception;
        }
    }


    public void deleteByUuids(List<String> uuids) {
        dao.queryFactory()
                .delete(QHistoricoDadosFao.historicoDadosFao)
                .where(QHistoricoDadosFao.historicoDadosFao.uuidFicha.in(uuids))
                .execute();
    }

}
