/*
 * Runs one batch of the vaccination history load. It executes a native insert bound to the two id
 * bounds, then stores the upper bound as the VACINAS cursor. The insert comes from a PostgreSQL or
 * Oracle script, chosen by the database type that DatabaseInfo reports. The script is read from
 * the classpath on the first execute and kept in an instance field for later calls.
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
public class ProcessarHistoricoDadosVacinaCommand {

	private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosVacinaCommand.class);

	@Autowired
	private DAO dao;
	@Autowired
	private HistoricoQueryHelperServiceImpl historicoQueryHelperService;
	@Autowired
	private DatabaseInfo databaseInfo;

	private static final String RESOURCE_PATH_POSTGRES = "/sql/historico-clinico/vacina/insert_tb_historico_dados_vacina_postgres.sql";
	private static final String RESOURCE_PATH_ORACLE = "/sql/historico-clinico/vacina/insert_tb_historico_dados_vacina_oracle.sql";

	/**
	 * Null until the first execute. After that it holds the script for the database type seen at
	 * that time and is never reloaded.
	 */
	@SuppressWarnings("java:S2696")
	private String insertQueryString;

	/**
	 * The insert and the cursor update share this call's transaction. An exception from the insert
	 * stops the method before the cursor moves.
	 */
	@Transactional
	public void execute(Long lastIdProcessed, Long batchedLastIdProcessed) throws IllegalStateException, PersistenceException {
		// The script must declare the named parameters lastIdProcessed and batchedLastIdProcessed.
		dao.createNativeQuery(getInsertQueryString())
				.setParameter("lastIdProcessed", lastIdProcessed)
				.setParameter("batchedLastIdProcessed", batchedLastIdProcessed)
				.executeUpdate();

		historicoQueryHelperService.updateLastIdProcessed(batchedLastIdProcessed, FonteDadosHistoricoEnum.VACINAS);
	}

	private String getInsertQueryString() {
		// Because loading is lazy, a missing or unreadable script fails on the first execute, not
		// at startup. There is no locking, so concurrent first calls may each read the file.
		if (insertQueryString == null) insertQueryString = loadInsertQueryFromResource(databaseInfo.getDatabaseType());
		return insertQueryString;
	}

	private String loadInsertQueryFromResource(DatabaseType databaseType) {
		// Any type other than POSTGRES, Oracle included, gets the Oracle script.
		String resourcePath = databaseType.equals(DatabaseType.POSTGRES) ? RESOURCE_PATH_POSTGRES : RESOURCE_PATH_ORACLE;
		try (InputStream resourceAsStream = ProcessarHistoricoDadosVacinaCommand.class.getResourceAsStream(resourcePath)) {
			// A null stream means the path was not found. It is wrapped in the same
			// RuntimeException as a read error.
			if (resourceAsStream == null) throw new IOException("Recurso não encontrado");
			return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			throw new RuntimeException("Erro ao ler o recurso", exception);
		}
	}

}
