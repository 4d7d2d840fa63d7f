/*
 * Gson-bound entry of the texts list, stored through insertQuestionText when a newer version
 * arrives.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class ObjectsFullText {
    public long protoId;
    public String language;
    public String localization;
    public String qustionName;
    public String answerName;
    public String questionText;
    public String answerText;
}
