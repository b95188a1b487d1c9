/*
 * Holds the revision number and the intern of the record being processed. The history commands
 * receive it next to the transport.
 */
package br.gov.bradebex.esus.model;

import lombok.Getter;
import lombok.Setter;

/**
 * What the history commands know of the record being processed besides its transport.
 */
@Getter
@Setter
public class ProcessamentoHistoricoContext {

	private Integer numeroRevisao;
	private EstagiarioHistoricoCabecalhoDto estagiario;
}
