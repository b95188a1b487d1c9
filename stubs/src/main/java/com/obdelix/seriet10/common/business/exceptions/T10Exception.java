// Stand-in for the outside framework's business exception (can't be had here): a checked
// exception with a message.
package com.obdelix.seriet10.common.business.exceptions;

public class T10Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public T10Exception(String message) {
		super(message);
	}
}
