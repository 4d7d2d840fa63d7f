/*
 * Gson-bound entry of the progress list, stored as quota progress.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class QuotaTarget {
    public long locationId;
    public long cellId;
    public long familyId;
    public long count;
}
