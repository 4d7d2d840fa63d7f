/*
 * Gson-bound entry of targets; targetMax may be null, unlike targetMin.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class QuotaTargetDefnition {
    public long locationId;
    public long cellId;
    public long familyId;
    public long targetMin;
    public Long targetMax;
}
