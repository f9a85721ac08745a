/*
 * Checked exception carrying only a message, with constants for the HTTP success codes 200, 201
 * and 204.
 */
package com.alleza.postexecutionupdates.exceptions;

public class UnexpectedJIRAStatusCodeException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int OK_STATUS_CODE = 200;
    public static final int CREATED_STATUS_CODE = 201;
    public static final int NO_CONTENT_STATUS_CODE = 204;

    public UnexpectedJIRAStatusCodeException(String ex) {
        super(ex);
    }
}
