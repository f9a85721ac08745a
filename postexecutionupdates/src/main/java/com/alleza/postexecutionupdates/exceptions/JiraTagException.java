package com.alleza.postexecutionupdates.exceptions;

/**
 * A specific exception for when an issue with the JIRA tag encountered.
 */
public class JiraTagException extends Exception {

    /**
     * Fixed version for serialization; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * There should only be one JIRA tag per feature or scenario.
     */
    public static final int MAX_JIRA_TAGS = 1;

    /**
     * They JIRA tags should start with {@literal @}issue:.
     */
    public static final String JIRA_TAG_IDENTIFIER_PREFIX = "@issue:";

    /**
     * Constructor allowing creation of a JiraTagException with an informative message.
     *
     * @param message Infomative message.
     */
    public JiraTagException(String message) {
        super(message);
    }

    /**
     * Constructor allowing creation of a JiraTagException with an informative message and the Throwable causing exception.
     *
     * @param message Infomative message.
     * @param throwable Throwable causing this exception.
     */
    public JiraTagException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
