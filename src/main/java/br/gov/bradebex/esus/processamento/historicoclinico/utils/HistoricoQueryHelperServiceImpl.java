/*
 * Runs helper queries for history processing: whether a named index exists in the configured
 * schema, on Postgres or on Oracle, and writing a source's last processed id. Both index checks
 * treat a NoResultException as the index being absent.
 */
package br.gov.bradebex.esus.processamento.historicoclinico.utils;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.data.database.model.DatabaseInfo;
import br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico;

import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HistoricoQueryHelperServiceImpl {
	
	private static final Logger log = LoggerFactory.getLogger(HistoricoQueryHelperServiceImpl.class);
	
	private final DAO dao;
	private final DatabaseInfo databaseInfo;
	
	
	/**
	 * Postgres stores unquoted identifiers in lower case in pg_indexes, hence toLowerCase; the
	 * outer SELECT EXISTS yields one boolean row, which the cast reads directly.
	 */
	public boolean verifyIfIndexExistPostgres( String indexName ){
		String sqlQuery = "SELECT ( EXISTS ( SELECT * FROM pg_indexes "
				+ "WHERE indexname = '" + indexName.toLowerCase() + "' "
				+ "AND schemaname = '" + databaseInfo.getDatabaseSchema() + "'))";
		
		try{
			return (Boolean)dao.createNativeQuery(sqlQuery).getSingleResult();
		}catch( NoResultException nre ){
			return false;
		}
	}
	
	/**
	 * The CASE yields the string 'true' or 'false', which Boolean.parseBoolean converts;
	 * index_name is compared as given, so callers pass upper-case names.
	 */
	public boolean verifyIfIndexExistOracle( String indexName ){
		String sqlQuery = "SELECT CASE WHEN EXISTS (SELECT * FROM user_indexes "
						+	"WHERE index_name = '" + indexName + "' "
						+	"AND table_owner = '" + databaseInfo.getDatabaseSchema() + "')"
						+	"THEN 'true' ELSE 'false' END FROM DUAL";
		try{
			return Boolean.parseBoolean((String)dao.createNativeQuery(sqlQuery).getSingleResult());
		}catch(NoResultException nre ){
			return false;
		}
	}
	
	/**
	 * Writes, through a Querydsl update, the same checkpoint column that
	 * ResetProcessHistoricoCommand rewinds, on the row matching the given source.
	 */
	public void updateLastIdProcessed(Long lastIdProcessed, FonteDadosHistoricoEnum fonteDados) {
		dao.queryFactory()
			.update(QProcessamentoHistorico.processamentoHistorico)
				.set(QProcessamentoHistorico.processamentoHistorico.coUltimoRegistroProcessado,lastIdProcessed)
					.where(QProcessamentoHistorico.processamentoHistorico.fonteDadosHistorico.eq(fonteDados))
						.execute();
	}

	public HistoricoQueryHelperServiceImpl(final DAO dao, final DatabaseInfo databaseInfo) {
		this.dao = dao;
		this.databaseInfo = databaseInfo;
	}
}
