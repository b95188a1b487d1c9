/*
 * Inserts one id range of FAD history rows with a native SQL script from the classpath, picked for
 * PostgreSQL or Oracle. It then records the upper bound of the range as the last processed id for
 * the FAD source, in the same transaction. The script is loaded on the first call and reused after
 * that.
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

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class ProcessarHistoricoDadosFadCommand {
  private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFadCommand.class);

  @Autowired
  private DAO dao;
  @Autowired
  private HistoricoQueryHelperServiceImpl historicoQueryHelperService;
  @Autowired
  private DatabaseInfo databaseInfo;

  private static final String RESOURCE_PATH_POSTGRES = "/sql/historico-clinico/fad/insert_tb_historico_dados_fad_postgres.sql";
  private static final String RESOURCE_PATH_ORACLE = "/sql/historico-clinico/fad/insert_tb_historico_dados_fad_oracle.sql";
  /**
   * Null until the first execute; after that it holds the script for the database type read at
   * that moment.
   */
  private String insertQueryString;

  @Transactional
  public void execute(Long lastIdProcessed, Long batchedLastIdProcessed)
      throws IllegalStateException, PersistenceException {

    // The script must bind the named parameters lastIdProcessed and batchedLastIdProcessed; how
    // the range bounds are compared is set in the SQL file.
    this.dao
      .createNativeQuery(getInsertQueryString())
      .setParameter("lastIdProcessed", lastIdProcessed)
      .setParameter("batchedLastIdProcessed", batchedLastIdProcessed)
      .executeUpdate();

    // Stored with the insert in one transaction, so on rollback the marker stays at the previous
    // bound and the range is processed again on the next run.
    historicoQueryHelperService.updateLastIdProcessed(batchedLastIdProcessed, FonteDadosHistoricoEnum.FAD);
  }

  private String getInsertQueryString() {
    if (this.insertQueryString == null) {
      this.insertQueryString = loadInsertQueryFromResource(this.databaseInfo.getDatabaseType());
    }

    return this.insertQueryString;
  }

  private String loadInsertQueryFromResource(DatabaseType databaseType) {
    // Every database type other than POSTGRES falls through to the Oracle script path.
    String resourcePath = databaseType.equals(DatabaseType.POSTGRES) ? RESOURCE_PATH_POSTGRES : RESOURCE_PATH_ORACLE;
    try (InputStream resourceAsStream = ProcessarHistoricoDadosFadCommand.class.getResourceAsStream(resourcePath)) {
      if (resourceAsStream == null) {
        // Turning a missing resource into an IOException sends it through the catch below, so
        // callers receive a RuntimeException with the cause attached.
        throw new IOException("Recurso não encontrado");
      }
      return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);

    } catch (IOException exception) {
      throw new RuntimeException("Erro ao ler o recurso", exception);
    }
  }
}
