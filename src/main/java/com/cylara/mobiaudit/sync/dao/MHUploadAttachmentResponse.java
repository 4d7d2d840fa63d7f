package com.cylara.mobiaudit.sync.dao;

/**
 * The media hub's answer to the last chunk of an upload.
 */
public class MHUploadAttachmentResponse {
    private String status;
    private String attachmentID;

    public String getStatus() {
        return status;
    }

    public String getAttachmentID() {
        return attachmentID;
    }

    @Override
    public String toString() {
        return "status=" + status + " attachmentID=" + attachmentID;
    }
}
