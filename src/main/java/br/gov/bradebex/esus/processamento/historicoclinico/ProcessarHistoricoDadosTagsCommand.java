/*
 * Runs one batch of the tags history load. It executes a native insert read from a classpath SQL
 * script with the two id bounds bound, then records the upper bound as the TAGS cursor. The script
 * is read once, when the class is initialized, and every instance shares it.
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
public class ProcessarHistoricoDadosTagsCommand {

    private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosTagsCommand.class);

    @Autowired
    private DAO dao;
    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    private static final String RESOURCE_PATH = "/sql/historico-clinico/insert_tb_historico_dados_tags.sql";

    /**
     * Loaded during static initialization. If the resource is absent or unreadable, the
     * RuntimeException surfaces as an ExceptionInInitializerError and the class cannot be used at
     * all.
     */
    @SuppressWarnings("java:S1192")
    private static final String INSERT_QUERY_STRING = getInsertQueryFromResource();

    /**
     * The insert and the cursor update both run under the transaction opened for this call. If the
     * insert throws, the cursor update is never reached, so the stored cursor stays at the last
     * completed range.
     */
    @Transactional
    public void execute(Long lastIdProcessed, Long batchedLastIdProcessed) throws IllegalStateException, PersistenceException {
        // The script must declare the named parameters lastIdProcessed and batchedLastIdProcessed,
        // or binding fails.
        dao.createNativeQuery(INSERT_QUERY_STRING)
                .setParameter("lastIdProcessed", lastIdProcessed)
                .setParameter("batchedLastIdProcessed", batchedLastIdProcessed)
                .executeUpdate();

        historicoQueryHelperService.updateLastIdProcessed(batchedLastIdProcessed, FonteDadosHistoricoEnum.TAGS);
    }

    private static String getInsertQueryFromResource() {
        try (InputStream resourceAsStream = ProcessarHistoricoDadosTagsCommand.class.getResourceAsStream(RESOURCE_PATH)) {
            // getResourceAsStream returns null for a missing path instead of throwing, so this
            // sends that case down the same IOException path as a read failure.
            if (resourceAsStream == null) throw new IOException("Recurso não encontrado");
            return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new RuntimeException("Erro ao ler o recurso", exception);
        }
    }

}
