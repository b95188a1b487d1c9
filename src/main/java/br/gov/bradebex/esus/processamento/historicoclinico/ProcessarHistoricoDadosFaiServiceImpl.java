/*
 * Drives batched history processing for the FAI source. start() reads the highest id in
 * QFatoAtendIndividualProblemas and the last processed id stored for FonteDadosHistoricoEnum.FAI,
 * then calls ProcessarHistoricoDadosFaiCommand once per id range until the stored id reaches that
 * maximum. Each call is a separate transaction, because the command's execute is @Transactional
 * and reached through the injected bean. deleteByUuids() removes history rows by form uuid. Unlike
 * the FAD and FAE services, this service builds no index.
 */
package br.gov.bradebex.esus.processamento.historicoclinico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;
import br.gov.bradebex.esus.processamento.historicoclinico.utils.HistoricoQueryHelperServiceImpl;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.historico.q4.QHistoricoDadosFai;
import br.ufsc.bridge.pec.model.historico.q4.QProcessamentoHistorico;
import br.ufsc.bridge.pec.model.relatorio.atendimentoindividual.q4.QFatoAtendIndividualProblemas;

import java.util.List;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("checkstyle:LineLength")
public class ProcessarHistoricoDadosFaiServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ProcessarHistoricoDadosFaiServiceImpl.class);

    @Autowired
    private DAO dao;

    @Autowired
    private HistoricoQueryHelperServiceImpl historicoQueryHelperService;

    @Autowired
    private ProcessarHistoricoDadosFaiCommand processarHistoricoDadosFaiCommand;

    /**
     * Maximum range width per command call, 100000 unless configured. It must be positive, or the
     * range end never exceeds lastIdProcessed and the loop below spins forever.
     */
    @Value("${bridge.historico.processamento.batch-size:100000}")
    private Long processamentoBatchSize;

    public void start() throws IllegalStateException, PersistenceException {
        try {
            log.trace("Iniciado processo historico FAI");

            // Null when the problems fact table has no rows.
            Long lastIdFai = dao.queryFactory()
                    .select(QFatoAtendIndividualProblemas.fatoAtendIndividualProblemas.id.max())
                    .from(QFatoAtendIndividualProblemas.fatoAtendIndividualProblemas)
                    .fetchOne();

            Long lastIdProcessed = dao.queryFactory().select(QProcessamentoHistorico.processamentoHistorico.coUltimoRegistroProcessado)
                    .from(QProcessamentoHistorico.processamentoHistorico)
                    .where(QProcessamentoHistorico.processamentoHistorico.fonteDadosHistorico.eq(FonteDadosHistoricoEnum.FAI))
                    .fetchOne();

            // A null maximum or missing progress row skips all work and only logs at info level.
            if (lastIdFai != null && lastIdProcessed != null) {
                while (lastIdProcessed < lastIdFai) {
                    // Example with batch 100000, stored id 40000 and maximum 140000: 140000 is not
                    // below 140000, so the range is capped at 140000 and one call covers
                    // (40000,140000).
                    boolean quantidadeDisponivelMaiorQueBatchSize = (lastIdProcessed + processamentoBatchSize) < lastIdFai;

                    Long batchedLastIdProcessed = quantidadeDisponivelMaiorQueBatchSize ? lastIdProcessed + processamentoBatchSize : lastIdFai;

                    // A failure here ends the loop; ranges already executed remain done, and the
                    // next start() resumes from the progress value stored by the command.
                    processarHistoricoDadosFaiCommand.execute(lastIdProcessed, batchedLastIdProcessed);

                    lastIdProcessed = batchedLastIdProcessed;
                }
            } else {
                log.info("Não há nenhum registro a ser processado para a tabela do histórico de FAI");
            }

            log.trace("Finalizado processamento historico FAI");

        } catch (IllegalStateException | PersistenceException exception) {
            // Logs and rethrows only these two exception types; other runtime exceptions propagate
            // without this message.
            log.error("Erro ao tentar atualizar tabela de FAI do histórico: ", exception);
            throw exception;
        }
    }

    /**
     * Deletes FAI history rows whose uuidFicha is in the list and discards the row count.
     */
    public void deleteByUuids(List<String> uuids) {
        dao.queryFactory()
                .delete(QHistoricoDadosFai.historicoDadosFai)
                .where(QHistoricoDadosFai.historicoDadosFai.uuidFicha.in(uuids))
                .execute();
    }

}
