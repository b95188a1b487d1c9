/*
 * Runs one batch of FAI history processing. It executes a database-specific native SQL script with
 * the bounds lastIdProcessed and batchedLastIdProcessed, and then records batchedLastIdProcessed
 * as progress for FonteDadosHistoricoEnum.FAI, all within one @Transactional call. The script text
 * is loaded on the first execute and kept in an instance field, choosing the Postgres or Oracle
 * resource from databaseInfo. A missing script therefore fails the first batch instead of failing
 * at class load.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.data.database.model.DatabaseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.persistence.PersistenceException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@SuppressWarnings("checkstyle:LineLength")
public class ProcessarHistoricoDadosFaiCommand {

    private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFaiCommand.class);

    @Autowired
    private DAO dao;

    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    @Autowired
    private DatabaseInfo databaseInfo;

    private static final String RESOURCE_PATH_POSTGRES = "/sql/historico-clinico/fai/insert_tb_historico_dados_fai_postgres.sql";

    private static final String RESOURCE_PATH_ORACLE = "/sql/historico-clinico/fai/insert_tb_historico_dados_fai_oracle.sql";

    /**
     * Null until the first execute; afterwards it holds the script for the database type seen at
     * that moment and is never reloaded.
     */
    private String insertQueryString;

    @Transactional
    public void execute(Long lastIdProcessed, Long batchedLastIdProcessed) throws IllegalStateException, PersistenceException {

        dao.createNativeQuery(getInsertQueryString())
                .setParameter("lastIdProcessed", lastIdProcessed)
                .setParameter("batchedLastIdProcessed", batchedLastIdProcessed)
                .executeUpdate();

        historicoQueryHelperService.updateLastIdProcessed(batchedLastIdProcessed, FonteDadosHistoricoEnum.FAI);
    }

    /**
     * Loads on first use and returns the cached text on later calls. The field is not volatile or
     * synchronized, so two concurrent first calls may each read the resource.
     */
    private String getInsertQueryString() {
        if (insertQueryString == null) {
            insertQueryString = loadInsertQueryFromResource(databaseInfo.getDatabaseType());
        }

        return insertQueryString;
    }

    private String loadInsertQueryFromResource(DatabaseType databaseType) {
        // Only POSTGRES selects the Postgres script; every other type, not just ORACLE, gets the
        // Oracle script.
        String resourcePath = databaseType.equals(DatabaseType.POSTGRES) ? RESOURCE_PATH_POSTGRES : RESOURCE_PATH_ORACLE;

        try (InputStream resourceAsStream = ProcessarHistoricoDadosFaiCommand.class.getResourceAsStream(resourcePath)) {

            // getResourceAsStream yields null for an absent path; raising IOException routes it
            // through the same wrapping catch as read errors.
            if (resourceAsStream == null) {
                throw new IOException("Recurso não encontrado");
            }

            return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Thrown inside the @Transactional execute, so the batch aborts before any progress is
            // recorded.
            throw new RuntimeException("Erro ao ler o recurso", exception);
        }
    }
}
