/*
 * One cell of a quota structure, holding its own cell definitions list.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

public class CellStructure {
    public long cellId;
    public String name;
    public String nameMax;
    public long groupIndex;
    public List<CellDefinition> cellDefinitions;
}
