/*
 * Gson-bound entry of completionTargets, stored row by row when a newer version arrives.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class CompletionTarget {
    public long locationId;
    public long targetId;
    public long target;
    public long countCompletedMe;
    public long countCompletedOveral;
    public long countCompletedByMeProject;
}
