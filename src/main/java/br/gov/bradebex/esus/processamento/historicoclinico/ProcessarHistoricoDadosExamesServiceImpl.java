/*
 * Loads the exam history incrementally. It reads the highest procedure fact id and the last
 * processed id stored for EXAMES, then calls the command for consecutive id ranges of at most the
 * batch size until the two meet. Each range commits in its own command transaction, so a failure
 * keeps the earlier ranges and the stored marker at the last finished bound. It also deletes exam
 * history rows by record UUID.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosExames;
import br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico;
import br.ufsc.bridge.pec.model.relatorio.atendimentoindividual.q4.QFatoAtendIndividualProcedimento;

import java.util.List;

import javax.persistence.PersistenceException;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProcessarHistoricoDadosExamesServiceImpl {

  private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosExamesServiceImpl.class);

  @Autowired
  private DAO dao;
  @Autowired
  private HistoricoQueryHelperServiceImpl historicoQueryHelperService;
  @Autowired
  private ProcessarHistoricoDadosExamesCommand processarHistoricoDadosExamesCommand;

  /**
   * Maximum width of one id range; it defaults to 100000 when the property is absent.
   */
  @Value("${bridge.historico.processamento.batch-size:100000}")
  private Long processamentoBatchSize;

  public void start() throws IllegalStateException, PersistenceException {
    try {
      log.trace("Iniciado processo historico exames.");

      // Null when the procedure fact table has no rows.
      Long lastIdExames = this.dao.queryFactory().select(QFatoAtendIndividualProcedimento.fatoAtendIndividualProcedimento.id.max())
          .from(QFatoAtendIndividualProcedimento.fatoAtendIndividualProcedimento).fetchOne();

      // Null when no processing row exists for EXAMES; QueryDSL's fetchOne throws if several rows
      // exist.
      Long lastIdProcessed = this.dao.queryFactory()
          .select(QProcessamentoHistorico.processamentoHistorico.coUltimoRegistroProcessado)
          .from(QProcessamentoHistorico.processamentoHistorico)
            .where(QProcessamentoHistorico.processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.EXAMES)
          ).fetchOne();

      // A missing marker row skips the load entirely instead of starting from zero.
      if (lastIdExames != null && lastIdProcessed != null) {
        while (lastIdProcessed < lastIdExames) {
          // Example: processed 0, max 250000, batch 100000 gives ranges ending at 100000, 200000
          // and then 250000, because 300000 is not below 250000.
          boolean quantidadeDisponivelMaiorQueBatchSize = ((lastIdProcessed + processamentoBatchSize) < lastIdExames);

          Long batchedLastIdProcessed = quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize
              : lastIdExames;

          this.processarHistoricoDadosExamesCommand.execute(lastIdProcessed, batchedLastIdProcessed);
          // The local bound advances only after the command commits, matching the value it stored.
          lastIdProcessed = batchedLastIdProcessed;
        }
      } else {
        log.info("Não há nenhum registro a ser processado para a tabela do histórico de exames");
      }

      log.trace("Finalizado processo historico exames");
    } catch (IllegalStateException | PersistenceException exception) {
      log.error("Erro ao tentar atualizar tabela de exames do histórico: ", exception);
      throw exception;
    }
  }

  /**
   * Removes rows whose uuidFicha is in the list; it has no transaction of its own and relies on
   * the caller's transaction.
   */
  public void deleteByUuids(List<String> uuids) {
    this.dao.queryFactory().delete(QHistoricoDadosExames.historicoDadosExames)
        .where(QHistoricoDadosExames.historicoDadosExames.uuidFicha.in(uuids))
        .execute();
  }
}
