/*
 * Gson-bound entry of locationGroupTargets, inserted as read.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class LocationGroupTarget {
    public long idx;
    public long targetId;
    public long target;
    public long completes;
}
