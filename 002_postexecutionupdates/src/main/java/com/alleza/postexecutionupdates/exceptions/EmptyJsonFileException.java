/*
 * Unchecked exception, a NullPointerException subtype, that only passes its message to the parent
 * constructor.
 */
package com.alleza.postexecutionupdates.exceptions;

public class EmptyJsonFileException extends NullPointerException {
    private static final long serialVersionUID = 1L;

    public EmptyJsonFileException (String message) {
        super(message);
    }
}
