/*
 * Guards the background run with a flag: start claims the flag and hands off to the async service,
 * and processFinished releases it.
 */
package br.gov.bradebex.esus.processamento;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ejb.AsyncResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Starts the CDS history processing in the background, one run at a time.
 */
@Component
public class DadoTransportProcessStartHistoricoCds {

	private static final Logger log = LoggerFactory.getLogger(DadoTransportProcessStartHistoricoCds.class);

	private final ProcessamentoHistoricoCdsAsyncService asyncService;
	/**
	 * Shared between threads; it stays true from a successful start until processFinished is
	 * called.
	 */
	private final AtomicBoolean emExecucao = new AtomicBoolean();

	public DadoTransportProcessStartHistoricoCds(@Lazy ProcessamentoHistoricoCdsAsyncService asyncService) {
		this.asyncService = asyncService;
	}

	/** Starts a run; false at once when one is still going. */
	public Future<Boolean> start() {
		if (!emExecucao.compareAndSet(false, true)) {
			return new AsyncResult<>(false);
		}
		log.info("Processamento do cds no histórico iniciado");
		return asyncService.start();
	}

	public void processFinished() {
		// If this is never called, every later start returns false.
		emExecucao.set(false);
	}
}
