package com.alleza.postexecutionupdates.exceptions;

/**
 * Exception for insufficient privileges on Jira for the user associated with provided credentials.
 */
public class InsufficientPrivilegesException extends Exception {

    /**
     * Fixed version for serialization; change it only when the serialized form changes
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor which sets an informative message.
     *
     * @param message Infomative message.
     */
    public InsufficientPrivilegesException(String message) {
        super(message);
    }
}
