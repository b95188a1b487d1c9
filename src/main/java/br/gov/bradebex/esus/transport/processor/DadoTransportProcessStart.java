/*
 * Listens for the application-ready event and, unless disabled, runs the clinical history
 * synchronously and then asks the CDS history to begin in the background.
 */
package br.gov.bradebex.esus.transport.processor;

import br.gov.bradebex.esus.processamento.DadoTransportProcessStartHistoricoCds;
import br.gov.bradebex.esus.transport.processor.processors.IDadoTransportProcessStartHistoricoClinico;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import lombok.RequiredArgsConstructor;

/**
 * Runs the transport-data processors (the clinical history, then the CDS history in the
 * background) once the program is ready (switched off by
 * bridge.processamento.iniciar=false).
 */
@Component
@RequiredArgsConstructor
public class DadoTransportProcessStart {

	private final IDadoTransportProcessStartHistoricoClinico historicoClinico;

	private final DadoTransportProcessStartHistoricoCds historicoCds;

	/**
	 * Defaults to true when the property is absent.
	 */
	@Value("${bridge.processamento.iniciar:true}")
	private boolean iniciar;

	@EventListener(ApplicationReadyEvent.class)
	public void start() {
		if (iniciar) {
			// Blocks until the clinical history returns, so the CDS run starts only after it.
			historicoClinico.startSynchronousProcessing(new DadoTransportProcessNotify());
			// The returned Future is not kept, so a start refused because a run is already going
			// passes silently.
			historicoCds.start();
		}
	}

	/** Handed to a processor to report back to the start; the clinical history reports nothing. */
	public static class DadoTransportProcessNotify {
	}
}
