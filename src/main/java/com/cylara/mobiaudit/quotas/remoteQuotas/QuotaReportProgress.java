/*
 * Plain data holder of progress figures per family; hlTarget and hlCompletes may be null.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class QuotaReportProgress {
    public String family;
    public long target;
    public long comp_by_you;
    public long comp_by_you_proj;
    public long comp_sp;
    public long completedMobi;
    public long completedMobiSuspened;
    public Long hlTarget;
    public Long hlCompletes;
}
