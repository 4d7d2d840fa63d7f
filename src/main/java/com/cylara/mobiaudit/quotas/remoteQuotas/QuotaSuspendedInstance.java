/*
 * Gson-bound entry of suspendedInstances; targetId may be null.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class QuotaSuspendedInstance {
    public String instanceId;
    public long mystLocationId;
    public String state;
    public Long targetId;
}
