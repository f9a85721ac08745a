package com.alleza.postexecutionupdates.exceptions;

/**
 * Exception for unsupported steps.
 */
public class UnsupportedStepException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the step type that is treated as unsupported.
     */
    public static final String STEP_BACKGROUND = "Background";

    /**
     * Constructor which sets an informative message.
     *
     * @param message Infomative message.
     */
    public UnsupportedStepException(String message) {
        super(message);
    }
}
