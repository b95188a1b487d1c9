/*
 * Copies one slice of source records into the FAO history table by running a native insert read
 * from a classpath SQL file, then records the slice's upper id as the FAO progress marker. The SQL
 * text is chosen by database type: the PostgreSQL file, or the Oracle file for any other type. It
 * is read as UTF-8 once and cached in the bean for later calls. A caller passes the previous
 * marker and the slice's end, and the insert and the marker update share one Spring transaction,
 * so they commit or roll back together.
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
public class ProcessarHistoricoDadosFaoCommand {

    private final static Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFaoCommand.class);

    @Autowired
    private DAO dao;

    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    @Autowired
    private DatabaseInfo databaseInfo;

    private static final String RESOURCE_PATH_POSTGRES = "/sql/historico-clinico/fao/insert_tb_historico_dados_fao_postgres.sql";
    private static final String RESOURCE_PATH_ORACLE = "/sql/historico-clinico/fao/insert_tb_historico_dados_fao_oracle.sql";

    /**
     * Null until the first execute, which reads the resource and stores its text here; later calls
     * reuse it without touching the classpath.
     */
    private String insertQueryString;

    @Transactional
    public void execute(Long lastIdProcessed, Long batchedLastIdProcessed) throws IllegalStateException, PersistenceException {

        // Both ids are bound by name, so the script must declare :lastIdProcessed and
        // :batchedLastIdProcessed; JPA rejects an unknown parameter name with an
        // IllegalArgumentException.
        dao.createNativeQuery(getInsertQueryString())
                .setParameter("lastIdProcessed", lastIdProcessed)
                .setParameter("batchedLastIdProcessed", batchedLastIdProcessed)
                .executeUpdate();

        // Runs after the insert so the marker only moves past rows whose insert succeeded; an
        // exception from either call rolls both back.
        historicoQueryHelperService.updateLastIdProcessed(batchedLastIdProcessed, FonteDadosHistoricoEnum.FAO);
    }

    private String getInsertQueryString() {
        if (insertQueryString == null) {
            insertQueryString = loadInsertQueryFromResource(databaseInfo.getDatabaseType());
        }
        return insertQueryString;
    }

    private String loadInsertQueryFromResource(DatabaseType databaseType) {
        String resourcePath;
        // Any type other than POSTGRES, not just Oracle, falls to the Oracle script.
        if (databaseType.equals(DatabaseType.POSTGRES)) {
            resourcePath = RESOURCE_PATH_POSTGRES;
        } else {
            resourcePath = RESOURCE_PATH_ORACLE;
        }

        try (InputStream resourceAsStream = ProcessarHistoricoDadosFaoCommand.class.getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null rather than throwing when the path is absent. This
            // turns that into an IOException, which the catch below wraps in an unchecked
            // RuntimeException that leaves execute.
            if (resourceAsStream == null) {
                throw new IOException("Recurso não encontrado");
            }
            return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new RuntimeException("Erro ao ler o recurso", exception);
        }
    }

}
