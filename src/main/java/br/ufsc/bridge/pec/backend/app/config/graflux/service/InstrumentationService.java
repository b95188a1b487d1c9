/*
 * Times a Kotlin function block and logs the elapsed milliseconds, and logs counter increments;
 * both go out at info level.
 */
package br.ufsc.bridge.pec.backend.app.config.graflux.service;

import kotlin.jvm.functions.Function0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Measurements of the program. No metrics server runs here, so each one is reported to the log.
 */
@Service
public class InstrumentationService {

	private static final Logger log = LoggerFactory.getLogger(InstrumentationService.class);

	/** Runs the block and logs how long it took; an exception of the block reaches the caller. */
	public <T> T executeMeasuring(String descricao, Function0<T> block) {
		// Wall-clock milliseconds. The finally block logs the duration even when the block throws.
		long inicio = System.currentTimeMillis();
		try {
			return block.invoke();
		} finally {
			log.info("{}: {} ms", descricao, System.currentTimeMillis() - inicio);
		}
	}

	/**
	 * Logs one increment per call, and no count is kept between calls.
	 */
	public void executeCountMeasuring(String descricao) {
		log.info("{}: +1", descricao);
	}
}
