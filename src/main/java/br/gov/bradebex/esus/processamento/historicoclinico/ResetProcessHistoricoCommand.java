/*
 * Rebuilds the clinical-history processing state from scratch for nine data sources inside one
 * transaction. execute calls one reset per source, and each reset rewinds that source's checkpoint
 * row in tb_processamento_historico and then truncates its history table. Six of the resets first
 * drop an index, but only when the database reports that it exists. Index checks go through
 * HistoricoQueryHelperServiceImpl, and every statement runs as a native query on the shared DAO.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.gov.bradebex.esus.user.services.ErpConstants;
import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;
import br.ufsc.bridge.pec.data.DAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ResetProcessHistoricoCommand {
	
	private final DAO dao;
		
	/**
	 * Field-injected, unlike dao, which comes through the constructor; only dropIndex uses it.
	 */
	@Autowired
	private HistoricoQueryHelperServiceImpl historicoQueryHelperService;
		
	/**
	 * All nine resets run under one Spring transaction; resetFai, resetExames and
	 * resetProcedimentos have no index to drop.
	 */
	@Transactional
	public void execute(){
		
		resetProcedimentos();
		resetVacinas();
		resetFae();
		resetExames();
		resetTags();
		resetFai();
		resetFao();
		resetFad();
		resetFcc();
		
	}
	
	/**
	 * Removes every row of the named history table; each reset calls it last, after the checkpoint
	 * update.
	 */
	private void truncateTable(String tableName) {
		dao.createNativeQuery("TRUNCATE TABLE " + tableName).executeUpdate();
	}
	
	private void resetFad() {
		dropIndex("IN_HISTDADOSFAD_UUIDCPFCNS");
     	resetFonteHistoricoDados("co_seq_fat_atend_domiciliar","tb_fat_atendimento_domiciliar",FonteDadosHistoricoEnum.FAD.name());
     	truncateTable("TB_HISTORICO_DADOS_FAD");
	}
	
	private void resetFao() {
		dropIndex("IN_HISTDADOSFAO_UUIDCPFCNS");
     	resetFonteHistoricoDados("co_seq_fat_atnd_odonto_probl","tb_fat_atend_odonto_problemas",FonteDadosHistoricoEnum.FAO.name());
     	truncateTable("TB_HISTORICO_DADOS_FAO");
	}
	
	private void resetFai() {
     	resetFonteHistoricoDados("co_seq_fat_atend_ind_problemas","tb_fat_atd_ind_problemas",FonteDadosHistoricoEnum.FAI.name());
     	truncateTable("TB_HISTORICO_DADOS_FAI");
	}
	
	private void resetTags() {
		dropIndex("IN_HISTDADOSTAGS_UNICOREG");
		resetFonteHistoricoDados("co_seq_atend_prof","tb_atend_prof",FonteDadosHistoricoEnum.TAGS.name());
		truncateTable("TB_HISTORICO_DADOS_TAGS");
	}
	
	private void resetExames() {	
     	resetFonteHistoricoDados("co_seq_fat_atend_ind_proced","tb_fat_atd_ind_procedimentos",FonteDadosHistoricoEnum.EXAMES.name());
     	truncateTable("TB_HISTORICO_DADOS_EXAMES");
	}
	
	private void resetVacinas() {
		dropIndex("IN_HISTDADOSVACINA_UUIDCPFCNS");
     	resetFonteHistoricoDados("co_seq_fat_vacinacao","tb_fat_vacinacao",FonteDadosHistoricoEnum.VACINAS.name());
     	truncateTable("TB_HISTORICO_DADOS_VACINA");
	}
	

	
	private void resetFae() {
		dropIndex("IN_HISTDADOSFAE_UUID");
     	resetFonteHistoricoDados("co_seq_fat_avaliacao_elegibldd","tb_fat_avaliacao_elegibilidade",FonteDadosHistoricoEnum.FAE.name());
     	truncateTable("TB_HISTORICO_DADOS_FAE");
	}
	
	private void resetFcc() {
		dropIndex("IN_HISTORICODADOSFCC_UUID");
     	resetFonteHistoricoDados("co_seq_fat_cuidado_compartilhd","tb_fat_cuidado_compartilhado",FonteDadosHistoricoEnum.FCC.name());
     	truncateTable("TB_HISTORICO_DADOS_FCC");
	}
	
	private void resetProcedimentos() {
     	resetFonteHistoricoDados("co_seq_fat_proced_atend_proced","tb_fat_proced_atend_proced",FonteDadosHistoricoEnum.PROCEDIMENTOS.name());
     	truncateTable("TB_HISTORICO_DADOS_PROCED");
	}

	/**
	 * Sets the checkpoint of the row whose fonte_dados_historico equals the enum name to one below
	 * the smallest id in the source table, or to 0 when that table is empty and MIN yields NULL.
	 * For example, if MIN(co_seq_fat_vacinacao) is 500, the VACINAS row gets 499; with no rows it
	 * gets 0.
	 */
	private void resetFonteHistoricoDados(String colunaHistoricoDados, String tabelaOrigemDados, String fonteHistoricoDados){
		String queryString = "UPDATE tb_processamento_historico "
							+"SET co_ultimo_registro_processado = "
							+"(SELECT CASE "
							+"WHEN MIN("+colunaHistoricoDados+") IS NOT NULL "
							+"THEN MIN("+colunaHistoricoDados+") - 1 "
							+"ELSE 0 "
							+"END "
							+"FROM "+tabelaOrigemDados+") "
							+"WHERE fonte_dados_historico = "+"'"+fonteHistoricoDados+"'";
	
		dao.createNativeQuery(queryString).executeUpdate();

	}
	
	/**
	 * The && short-circuits, so only the existence check for the configured database type runs; on
	 * any type other than Oracle or Postgres, or when the check returns false, nothing is dropped.
	 */
	private void dropIndex(String indexName) {
		if ((ErpConstants.databaseType.equals(DatabaseType.ORACLE) && historicoQueryHelperService.verifyIfIndexExistOracle(indexName))
				|| (ErpConstants.databaseType.equals(DatabaseType.POSTGRES) && historicoQueryHelperService.verifyIfIndexExistPostgres(indexName))) {
			dao.createNativeQuery("DROP INDEX " + indexName).executeUpdate();
		}
	}

	public ResetProcessHistoricoCommand(final DAO dao) {
		this.dao = dao;
	}
}
