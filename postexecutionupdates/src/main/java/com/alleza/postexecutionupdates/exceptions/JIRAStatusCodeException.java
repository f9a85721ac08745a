package com.alleza.postexecutionupdates.exceptions;

/**
 * Exception for JIRA status codes other than 200, 201, and 204.
 */
public class JIRAStatusCodeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The three codes named in the class comment as success; any other Jira response code is meant
     * to raise this exception.
     */
    public static final int OK_STATUS_CODE = 200;
    public static final int CREATED_STATUS_CODE = 201;
    public static final int NO_CONTENT_STATUS_CODE = 204;

    /**
     * Constructor which sets an informative message.
     *
     * @param message Infomative message.
     */
    public JIRAStatusCodeException(String message) {
        super(message);
    }
}
