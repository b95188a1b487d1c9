/*
 * Contract for starting the CDS history run off the caller's thread.
 */
package br.gov.bradebex.esus.processamento;

import java.util.concurrent.Future;

public interface ProcessamentoHistoricoCdsAsyncService {

	Future<Boolean> start();

}
