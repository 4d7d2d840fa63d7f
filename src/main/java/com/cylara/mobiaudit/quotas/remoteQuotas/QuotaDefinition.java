/*
 * Gson-bound quota structure; its cells are stored under its id.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

public class QuotaDefinition {
    public long id;
    public long clientId;
    public String type;
    public boolean hlq;
    public List<CellStructure> cells;
}
