package com.cylara.mobiaudit.sync;

/**
 * One error of a sync, kept per profile id: the text shown to the user and the exception behind it.
 */
public class SyncError {
    private final String message;
    private final Exception exception;

    public SyncError(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
