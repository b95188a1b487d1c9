/*
 * The checked failure of CDS history processing, carrying a message and its cause.
 */
package br.gov.bradebex.esus.exception;

public class ProcessamentoHistoricoCdsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProcessamentoHistoricoCdsException(String message, Throwable cause) {
		super(message, cause);
	}
}
