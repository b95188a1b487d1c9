/*
 * Checked exception raised when a decoded transport breaks its validation constraints.
 */
package br.gov.bradebex.esus.util.transport;

public class TransportValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransportValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
