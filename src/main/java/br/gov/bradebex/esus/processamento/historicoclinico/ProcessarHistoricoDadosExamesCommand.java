/*
 * Inserts one id range of exam history rows by running a native SQL script read from the
 * classpath, picked for PostgreSQL or Oracle, and then stores the range's upper bound as the last
 * processed id for the EXAMES source. Both statements run in one transaction, so the inserted rows
 * and the progress marker commit or roll back together. The script text is cached on the instance
 * after the first load.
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
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ProcessarHistoricoDadosExamesCommand {

  private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosExamesCommand.class);

  @Autowired
  private DAO dao;
  @Autowired
  private HistoricoQueryHelperServiceImpl historicoQueryHelperService;
  @Autowired
  private DatabaseInfo databaseInfo;

  private static final String RESOURCE_PATH_POSTGRES = "/sql/historico-clinico/exames/insert_tb_historico_dados_exames_postgres.sql";
  private static final String RESOURCE_PATH_ORACLE = "/sql/historico-clinico/exames/insert_tb_historico_dados_exames_oracle.sql";
  /**
   * Null until the first execute; after that it holds the script for the database type read at
   * that moment.
   */
  private String insertQueryString;

  @Transactional
  public void execute(Long lastIdProcessed, Long batchedLastIdProcessed)
      throws IllegalStateException, PersistenceException {

    // The script must declare the named parameters lastIdProcessed and batchedLastIdProcessed;
    // whether each bound is inclusive is decided by the SQL file.
    this.dao
      .createNativeQuery(getInsertQueryString())
      .setParameter("lastIdProcessed", lastIdProcessed)
      .setParameter("batchedLastIdProcessed", batchedLastIdProcessed)
      .executeUpdate();

    // Storing the new bound in the same transaction means a rerun after a failure starts again
    // from the last committed bound.
    historicoQueryHelperService.updateLastIdProcessed(batchedLastIdProcessed, FonteDadosHistoricoEnum.EXAMES);
  }

  private String getInsertQueryString() {
    if (this.insertQueryString == null) {
      this.insertQueryString = loadInsertQueryFromResource(this.databaseInfo.getDatabaseType());
    }

    return this.insertQueryString;
  }

  private String loadInsertQueryFromResource(DatabaseType databaseType) {
    // Any database type other than POSTGRES gets the Oracle script.
    String resourcePath = databaseType.equals(DatabaseType.POSTGRES) ? RESOURCE_PATH_POSTGRES : RESOURCE_PATH_ORACLE;
    try (InputStream resourceAsStream = ProcessarHistoricoDadosExamesCommand.class.getResourceAsStream(resourcePath)) {
      if (resourceAsStream == null) {
        // A missing resource is raised as an IOException so it goes through the same wrapping as a
        // read error; callers then receive an unchecked RuntimeException.
        throw new IOException("Recurso não encontrado");
      }
      return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);

    } catch (IOException exception) {
      throw new RuntimeException("Erro ao ler o recurso", exception);
    }
  }
}
