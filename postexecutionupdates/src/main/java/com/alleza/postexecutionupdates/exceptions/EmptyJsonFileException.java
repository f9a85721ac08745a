package com.alleza.postexecutionupdates.exceptions;

/**
 * Exception for empty JSON file.
 */
public class EmptyJsonFileException extends Exception {

    /**
     * Fixed version for serialization; change it only when the serialized form of this exception
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor which sets an informative message.
     *
     * @param message Infomative message.
     */
    public EmptyJsonFileException(String message) {
        super(message);
    }
}
