/*
 * Plain data holder grouping a report's identifying strings with its structure, targets and
 * progress lists.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

public class QuotaReportResult {
    public String project;
    public String sp_id;
    public String sp_name;
    public String typeId;
    public Boolean ihl;
    public List<CellStructure> structure;
    public List<QuotaReportTargets> targets;
    public List<QuotaReportProgress> progress;
}
