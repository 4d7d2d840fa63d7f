/*
 * Gson-bound entry of a cell's cellDefinitions list, stored with its structure and cell ids.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class CellDefinition {
    public String questionName;
    public String answerName;
    public long orderIndex;
    public long familyId;
    public long horizontalIndex;
    public String questionText;
    public String answerText;
}
