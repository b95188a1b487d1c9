/*
 * Contract for a processor that finishes its work within the call and receives the starter's
 * notifier object.
 */
package br.gov.bradebex.esus.transport.processor.processors;

import br.gov.bradebex.esus.transport.processor.DadoTransportProcessStart;

/**
 * The clinical history build, run by DadoTransportProcessStart before its other processors.
 */
public interface IDadoTransportProcessStartHistoricoClinico {

	void startSynchronousProcessing(DadoTransportProcessStart.DadoTransportProcessNotify notifier);
}
