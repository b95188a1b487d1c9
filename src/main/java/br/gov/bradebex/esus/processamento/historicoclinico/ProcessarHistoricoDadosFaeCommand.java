/*
 * Runs one batch of FAE history processing. It executes a native SQL script read from the
 * classpath, binding the named parameters lastIdProcessed and batchedLastIdProcessed, and then
 * records batchedLastIdProcessed as the stored progress for FonteDadosHistoricoEnum.FAE. Both
 * steps happen inside a single @Transactional call, issued once per range by the FAE service loop.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.ufsc.bridge.pec.data.DAO;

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
public class ProcessarHistoricoDadosFaeCommand {

    private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFaeCommand.class);

    @Autowired
    private DAO dao;

    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    private static final String RESOURCE_PATH = "/sql/historico-clinico/insert_tb_historico_dados_fae.sql";

    /**
     * Read once during class initialization. A missing or unreadable script throws a
     * RuntimeException at that point, which the JVM surfaces as ExceptionInInitializerError, and
     * the class cannot be used afterward.
     */
    private static final String INSERT_QUERY_STRING = getInsertQueryFromResource();

    @Transactional
    public void execute(Long lastIdProcessed, Long batchedLastIdProcessed) throws IllegalStateException, PersistenceException {
        dao.createNativeQuery(INSERT_QUERY_STRING)
                .setParameter("lastIdProcessed", lastIdProcessed)
                .setParameter("batchedLastIdProcessed", batchedLastIdProcessed)
                .executeUpdate();

        // Runs only after executeUpdate returns normally, so a failing insert leaves the recorded
        // progress where it was.
        historicoQueryHelperService.updateLastIdProcessed(batchedLastIdProcessed, FonteDadosHistoricoEnum.FAE);
    }

    private static String getInsertQueryFromResource() {
        try (InputStream resourceAsStream = ProcessarHistoricoDadosFaeCommand.class.getResourceAsStream(RESOURCE_PATH)) {

            // getResourceAsStream returns null rather than throwing for an absent path; converting
            // that to IOException lets the one catch below wrap both cases the same way.
            if (resourceAsStream == null) {
                throw new IOException("Recurso não encontrado");
            }

            return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new RuntimeException("Erro ao ler o recurso", exception);
        }
    }
}
