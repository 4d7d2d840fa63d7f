/*
 * Gson-bound entry of completionTargetsStructure, inserted as read.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class CompTargetsDef {
    public long id;
    public long clientId;
    public String name;
    public long familyId;
}
