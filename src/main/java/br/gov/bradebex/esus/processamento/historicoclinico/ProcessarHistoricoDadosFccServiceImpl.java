/*
 * Coordinates the FCC history load from the fatoCuidadoCompartilhado table. start compares that
 * table's highest id with the stored FCC marker and hands each span of up to the batch size to the
 * command bean. The command's own transaction commits the slice and moves the marker, so progress
 * survives a failure in a later slice. createIndex adds a single-column index on nu_uuid_ficha
 * when it is missing, and deleteByUuids clears history rows for the given fichas.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.gov.bradebex.esus.user.services.ErpConstants;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosFcc;
import br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico;
import br.ufsc.bridge.pec.model.relatorio.cuidadocompartilhado.q4.QFatoCuidadoCompartilhado;

import java.util.List;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessarHistoricoDadosFccServiceImpl {

    private final static Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFccServiceImpl.class);

    @Autowired
    private DAO dao;

    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    @Autowired
    private ProcessarHistoricoDadosFccCommand processarHistoricoDadosFccCommand;

    /**
     * Each slice covers at most this many ids; with the default 100000, a marker of 0 and a max of
     * 250000 run as three slices ending at 100000, 200000 and 250000.
     */
    @Value("${bridge.historico.processamento.batch-size:100000}")
    private Long processamentoBatchSize;

    private final String TABLE_NAME = "TB_HISTORICO_DADOS_FCC";
    private final String INDEX_NAME = "IN_HISTORICODADOSFCC_UUID";
    /**
     * PostgreSQL btree on nu_uuid_ficha with nulls last; the Oracle statement below indexes the
     * same column with default ordering. Both use INDEX_NAME, which is also the name checked for
     * existence.
     */
    private final String createIndexQueryPostgres = "CREATE INDEX " +
            INDEX_NAME +
            "\n" +
            "    ON " +
            TABLE_NAME +
            " USING btree\n" +
            "    (nu_uuid_ficha ASC NULLS LAST)";

    private final String createIndexQueryOracle = "CREATE INDEX " +
            INDEX_NAME +
            " ON " +
            TABLE_NAME +
            " (nu_uuid_ficha)";

    public void start() throws IllegalStateException, PersistenceException {

        try {
            log.trace("Iniciado processo historico FCC");


            // Null for an empty source table, which skips the load.
            Long lastIdFcc = dao.queryFactory()
                    .select(QFatoCuidadoCompartilhado.fatoCuidadoCompartilhado.id.max())
                    .from(QFatoCuidadoCompartilhado.fatoCuidadoCompartilhado)
                    .fetchOne();

            // The stored FCC marker; if no row holds one, the result is null and nothing is
            // processed, so the marker row has to exist beforehand.
            Long lastIdProcessed = dao.queryFactory()
                    .select(QProcessamentoHistorico.processamentoHistorico.coUltimoRegistroProcessado)
                    .from(QProcessamentoHistorico.processamentoHistorico)
                    .where(QProcessamentoHistorico.processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.FCC))
                    .fetchOne();

            long batchedLastIdProcessed;

            if (lastIdFcc != null && lastIdProcessed != null) {
                // Stops once the marker reaches the max; the last slice is clipped to lastIdFcc,
                // so the marker never passes the source's highest id.
                while (lastIdProcessed < lastIdFcc) {
                    boolean quantidadeDisponivelMaiorQueBatchSize = lastIdProcessed + processamentoBatchSize < lastIdFcc;

                    batchedLastIdProcessed = quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize : lastIdFcc;

                    // Each call commits separately; a PersistenceException here leaves earlier
                    // slices, and the marker they set, in place.
                    processarHistoricoDadosFccCommand.execute(lastIdProcessed, batchedLastIdProcessed);

                    lastIdProcessed = batchedLastIdProcessed;
                }
            } else {
                log.info("Não há nenhum registro a ser processado para a tabela do histórico de FCC");
            }

            log.trace("Finalizado processamento historico FCC");
        } catch (IllegalStateException | PersistenceException exception) {
            log.error("Erro ao tentar atualizar tabela de FCC do histórico: ", exception);
            throw exception;
        }
    }

    /**
     * Chooses by ErpConstants.databaseType; a type that is neither POSTGRES nor ORACLE creates
     * nothing but still logs completion.
     */
    @Transactional
    public void createIndex() throws IllegalStateException, PersistenceException {

        try {
            log.trace("Iniciado processo de criação de index para a tabela de FCC do historico.");
            if (ErpConstants.databaseType.equals(DatabaseType.POSTGRES)) {
                // Creates the index only on an explicit false; a null answer counts as present.
                // When the index exists, execution falls through to the Oracle branch, which
                // cannot match on PostgreSQL.
                if (Boolean.FALSE.equals(historicoQueryHelperService.verifyIfIndexExistPostgres(INDEX_NAME))) {
                    dao.createNativeQuery(createIndexQueryPostgres).executeUpdate();

                    log.trace("Finalizado processo de criação de index para a tabela de FCC do historico.");
                    return;
                }
            }

            if (ErpConstants.databaseType.equals(DatabaseType.ORACLE)) {
                if (Boolean.FALSE.equals(historicoQueryHelperService.verifyIfIndexExistOracle(INDEX_NAME))) {
                    dao.createNativeQuery(createIndexQueryOracle).executeUpdate();
                }
            }

            log.trace("Finalizado processo de criação de index para a tabela de FCC do historico.");
        } catch (IllegalStateException | PersistenceException exception) {
            log.error("Erro ao tentar criar index para a tabela de FCC do histórico: ", exception);
            throw exception;
        }
    }

    public void deleteByUuids(List<String> uuids) {
        dao.queryFactory()
                .delete(QHistoricoDadosFcc.historicoDadosFcc)
                .where(QHistoricoDadosFcc.historicoDadosFcc.uuidFicha.in(uuids))
                .execute();
    }
}
