/*
 * The contract for writing a transport's CDS history headers, with the origin id and the
 * processing context passed along.
 */
package br.gov.bradebex.esus.command.save;

import br.gov.bradebex.esus.model.ProcessamentoHistoricoContext;

/**
 * Saves the CDS history headers of one transport.
 */
public interface SaveCommandHistoricoCds<T> {

	void save(T transport, Long idTipoOrigemDadoTransp, ProcessamentoHistoricoContext context);

	/** The form the processing calls; the professional attendance type is for commands that use it. */
	default void save(T transport, Long idTipoOrigemDadoTransp, Long tipoAtendProfId, ProcessamentoHistoricoContext context) {
		save(transport, idTipoOrigemDadoTransp, context);
	}
}
