/*
 * Probes the datasource once, at construction, to record the database type and current schema.
 */
package br.ufsc.bridge.pec.data.database.model;

import br.gov.bradebex.esus.user.services.ErpConstants;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

/**
 * The configured database: its type, read from the connection, and the schema the program works in.
 */
@Component
public class DatabaseInfo {

	private final DatabaseType databaseType;
	private final String databaseSchema;

	public DatabaseInfo(DataSource dataSource) throws SQLException {
		// A connection is borrowed only for the probe and closed by try-with-resources. A failure
		// aborts bean creation with SQLException.
		try (Connection connection = dataSource.getConnection()) {
			String produto = connection.getMetaData().getDatabaseProductName();
			// The product name is matched case-insensitively, and every product whose name lacks
			// "oracle" is taken as POSTGRES.
			this.databaseType = produto.toLowerCase().contains("oracle") ? DatabaseType.ORACLE : DatabaseType.POSTGRES;
			this.databaseSchema = connection.getSchema();
		}
		// The type is also copied into the static ErpConstants.databaseType, which therefore holds
		// the value only after this bean is built.
		ErpConstants.databaseType = this.databaseType;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	public String getDatabaseSchema() {
		return databaseSchema;
	}
}
