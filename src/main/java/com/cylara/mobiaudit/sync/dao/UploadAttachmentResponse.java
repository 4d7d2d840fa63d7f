package com.cylara.mobiaudit.sync.dao;

import java.util.Map;

/**
 * The upload ticket of UploadAttachmentToMediaHub.asp: where to post the chunks and the form data
 * to send with them.
 */
public class UploadAttachmentResponse {
    private String uploadUrl;
    private Map<String, String> formData;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public Map<String, String> getFormData() {
        return formData;
    }
}
