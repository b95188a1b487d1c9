/*
 * Builds one QueryDSL SQL factory at construction and hands out queries and update wrappers from
 * it, all running on the Spring transaction's connection.
 */
package br.gov.bradebex.esus.sql.query;

import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.database.model.DatabaseInfo;

import com.querydsl.sql.Configuration;
import com.querydsl.sql.OracleTemplates;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.stereotype.Component;

/**
 * QueryDSL-SQL over the connection of the running transaction.
 */
@Component
public class SQLContext {

	private final SQLQueryFactory queryFactory;

	public SQLContext(DataSource dataSource, DatabaseInfo databaseInfo) {
		// Any database type other than ORACLE, including null, gets the PostgreSQL dialect
		// templates.
		Configuration configuration = new Configuration(DatabaseType.ORACLE.equals(databaseInfo.getDatabaseType())
				? new OracleTemplates() : new PostgreSQLTemplates());
		// The transaction-aware proxy makes each statement reuse the connection bound to the
		// current Spring transaction, so these statements commit or roll back with it.
		this.queryFactory = new SQLQueryFactory(configuration, new TransactionAwareDataSourceProxy(dataSource));
	}

	public SQLQuery<?> newQuery() {
		return queryFactory.query();
	}

	public SQLUpdateWrapper update(RelationalPath<?> table) {
		return new SQLUpdateWrapper(queryFactory.update(table));
	}
}
