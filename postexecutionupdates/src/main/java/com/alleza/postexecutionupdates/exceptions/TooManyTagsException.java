/*
 * Checked exception that carries only a caller-supplied message, with no cause attached.
 */
package com.alleza.postexecutionupdates.exceptions;

public class TooManyTagsException extends Exception {
	private static final long serialVersionUID = 1L;

	public TooManyTagsException(final String message) {
		super(message);
	}
}
