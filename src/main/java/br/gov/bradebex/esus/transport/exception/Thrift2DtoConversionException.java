/*
 * Checked exception carrying a message and a cause, so callers must catch or declare it.
 */
package br.gov.bradebex.esus.transport.exception;

public class Thrift2DtoConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public Thrift2DtoConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
