package com.cylara.mobiaudit.model;

/**
 * A profile's inbox file could not be read.
 */
public class InboxManagerFileReadException extends RuntimeException {

    public InboxManagerFileReadException(Exception cause) {
        super(cause);
    }
}
