/*
 * Rebuilds the clinical-history tables by running nine per-source processors in a fixed sequence,
 * each timed through the instrumentation service, with six of them followed by an index creation.
 * A status flag held by the status service is set false before any work and set true only after
 * every step returns. Any exception is logged rather than rethrown, and the flag is left false.
 * The same processors handle deletion by record UUIDs inside one transactional method, and a reset
 * command clears processing state.
 */
package br.gov.bradebex.esus.processamento;

import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosExamesServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosFadServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosFaeServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosFaiServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosFaoServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosFccServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosProcedServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosTagsServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosVacinaServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ResetProcessHistoricoCommand;
import br.gov.bradebex.esus.transport.processor.DadoTransportProcessStart;
import br.gov.bradebex.esus.transport.processor.processors.IDadoTransportProcessStartHistoricoClinico;
import br.ufsc.bridge.pec.backend.app.config.graflux.service.InstrumentationService;
import br.ufsc.bridge.pec.backend.integration.ProcessamentoHistoricoService;
import br.ufsc.bridge.pec.backend.integration.StatusProcessamentoHistoricoPecService;

import java.util.List;

import kotlin.Unit;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Primary
@RequiredArgsConstructor
public class ProcessamentoHistoricoClinicoServiceImpl implements ProcessamentoHistoricoService,
    IDadoTransportProcessStartHistoricoClinico {

  private static final Logger log = LoggerFactory.getLogger(ProcessamentoHistoricoClinicoServiceImpl.class);
  private final ProcessarHistoricoDadosProcedServiceImpl processarHistoricoDadosProcedService;
  private final ProcessarHistoricoDadosVacinaServiceImpl processarHistoricoDadosVacinaService;
  private final ProcessarHistoricoDadosFaeServiceImpl processarHistoricoDadosFaeService;
  private final ProcessarHistoricoDadosExamesServiceImpl processarHistoricoDadosExamesService;
  private final ProcessarHistoricoDadosTagsServiceImpl processarHistoricoDadosTagsService;
  private final ProcessarHistoricoDadosFaiServiceImpl processarHistoricoDadosFaiService;
  private final ProcessarHistoricoDadosFaoServiceImpl processarHistoricoDadosFaoService;
  private final ProcessarHistoricoDadosFadServiceImpl processarHistoricoDadosFadService;
  private final ProcessarHistoricoDadosFccServiceImpl processarHistoricoDadosFccService;
  private final StatusProcessamentoHistoricoPecService statusProcessamentoHistoricoPecService;
  private final InstrumentationService instrumentationService;

  private final ResetProcessHistoricoCommand resetProcessHistoricoCommand;

  @Override
  public void start() {
    try {
      log.trace("Iniciada atualização das tabelas do histórico");
      // Clearing the flag first means a run that stops partway never leaves behind a true value
      // from an earlier successful run.
      statusProcessamentoHistoricoPecService.setStatusProcessamentoHistorico(false);

      executeMeasuring("Processamento da tabela de procedimentos do histórico clínico", this.processarHistoricoDadosProcedService::start);

      executeMeasuring("Processamento da tabela de vacinas do histórico clínico",
          this.processarHistoricoDadosVacinaService::start);
      // Index creation runs outside executeMeasuring, so its time is not part of the measured
      // step, and it runs only if that table's load returned without throwing.
      this.processarHistoricoDadosVacinaService.createIndex();

      executeMeasuring("Processamento da tabela de FAEs do histórico clínico",
          this.processarHistoricoDadosFaeService::start);
      this.processarHistoricoDadosFaeService.createIndex();

      executeMeasuring("Processamento da tabela de exames do histórico clínico",
          this.processarHistoricoDadosExamesService::start);

      executeMeasuring("Processamento da tabela de tags do histórico clínico",
          this.processarHistoricoDadosTagsService::start);
      this.processarHistoricoDadosTagsService.createIndex();

      executeMeasuring("Processamento da tabela de FAIs do histórico clínico",
          this.processarHistoricoDadosFaiService::start);

      executeMeasuring("Processamento da tabela de FAOs do histórico clínico",
          this.processarHistoricoDadosFaoService::start);
      this.processarHistoricoDadosFaoService.createIndex();

      executeMeasuring("Processamento da tabela de FADs do histórico clínico",
          this.processarHistoricoDadosFadService::start);
      this.processarHistoricoDadosFadService.createIndex();

      executeMeasuring("Processamento da tabela de FCCs do histórico clínico",
          this.processarHistoricoDadosFccService::start);
      this.processarHistoricoDadosFccService.createIndex();

      // Reached only when all nine loads and all six index creations returned normally.
      statusProcessamentoHistoricoPecService.setStatusProcessamentoHistorico(true);
      log.trace("Finalizada atualização das tabelas do histórico");
    } catch (Exception exception) {
      // Failures stop the remaining steps and are swallowed here, so callers of start, including
      // startSynchronousProcessing, never see an exception; only the false flag and the error log
      // show it.
      statusProcessamentoHistoricoPecService.setStatusProcessamentoHistorico(false);
      log.error("Erro ao processar histórico clinico.", exception);
    }
  }

  /**
   * Adapts a Runnable to the instrumentation service, which takes a value-returning function;
   * Unit.INSTANCE is Kotlin's no-value result.
   */
  private void executeMeasuring(String descricao, Runnable runnable) {
    instrumentationService.executeMeasuring(descricao, () -> {
      runnable.run();
      return Unit.INSTANCE;
    });
  }

  /**
   * The flag is cleared only after the reset command succeeds; if the command throws, the catch
   * only logs, and the flag keeps whatever value it had.
   */
  public void resetProcessamentoHistorico() {
    try {
      resetProcessHistoricoCommand.execute();
      statusProcessamentoHistoricoPecService.setStatusProcessamentoHistorico(false);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * All nine deletes run under one transaction, so with Spring's default propagation a failure in
   * a later delete also rolls back the deletes already issued.
   */
  @Override
  @Transactional
  public void deleteByUuids(List<String> uuids) {
    processarHistoricoDadosProcedService.deleteByUuids(uuids);
    processarHistoricoDadosVacinaService.deleteByUuids(uuids);
    processarHistoricoDadosFaeService.deleteByUuids(uuids);
    processarHistoricoDadosExamesService.deleteByUuids(uuids);
    processarHistoricoDadosTagsService.deleteByUuids(uuids);
    processarHistoricoDadosFaiService.deleteByUuids(uuids);
    processarHistoricoDadosFaoService.deleteByUuids(uuids);
    processarHistoricoDadosFadService.deleteByUuids(uuids);
    processarHistoricoDadosFccService.deleteByUuids(uuids);
  }

  @Override
  public void startSynchronousProcessing(DadoTransportProcessStart.DadoTransportProcessNotify notifier) {
    this.start();
  }
}
