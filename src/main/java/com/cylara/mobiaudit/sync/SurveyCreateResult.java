package com.cylara.mobiaudit.sync;

/**
 * The answer of addSurvey.asp: whether the server created the instance, and its ids.
 */
public class SurveyCreateResult {
    private final boolean success;
    private final String instanceId;
    private final String versionId;

    public SurveyCreateResult(boolean success, String instanceId, String versionId) {
        this.success = success;
        this.instanceId = instanceId;
        this.versionId = versionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getVersionId() {
        return versionId;
    }
}
