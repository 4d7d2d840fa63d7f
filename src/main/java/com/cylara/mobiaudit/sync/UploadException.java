package com.cylara.mobiaudit.sync;

/**
 * The media hub refused an attachment upload (HTTP 500 with an error status).
 */
public class UploadException extends Exception {
    public UploadException(String message) {
        super(message);
    }
}
