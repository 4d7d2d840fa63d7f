/*
 * Parses the quota JSON with Gson into QuotaDocument and compares its version with the stored one.
 * Only a new version makes it rewrite the tables. Old structures, cells and cell definitions are
 * deleted per stored id, then each table is cleared and refilled from its list, and the version is
 * written last. All writes sit in one database transaction, committed at the end and ended in
 * finally on every path.
 */
package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.ObjectsFullText;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaSuspendedInstance;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;
import com.google.gson.Gson;

import java.util.List;

/**
 * Stores the answer of GetQuotas.asp in the profile's quota database. The answer is a JSON object
 * holding the quota version and, when the server has a newer one than the version sent, the lists
 * below, named as the remoteQuotas classes name their fields. An answer with the version the
 * database already holds changes nothing; a newer one replaces the quota tables in one transaction.
 */
public class QuotaSync {

    /**
     * Gson target for one locationGroups entry: a group index and the location ids it covers,
     * stored as one row per id.
     */
    static class LocationGroup {
        long idx;
        List<Long> locationIds;
    }

    /**
     * Gson binds by field name, so these names must match the JSON keys. A list absent from the
     * JSON stays null.
     */
    static class QuotaDocument {
        String version;
        List<QuotaFamilie> families;
        List<QuotaDefinition> structures;
        List<CompTargetsDef> completionTargetsStructure;
        List<CompletionTarget> completionTargets;
        List<QuotaTargetDefnition> targets;
        List<QuotaTarget> progress;
        List<ObjectsFullText> texts;
        List<QuotaSuspendedInstance> suspendedInstances;
        List<LocationGroup> locationGroups;
        List<LocationGroupTarget> locationGroupTargets;
    }

    private final QuotaDatabase db;

    public QuotaSync(Profile profile, QuotaDatabase db) {
        this.db = db;
    }

    public void run(String quotasJsonString) {
        // No answer text means nothing changes.
        if (quotasJsonString == null)
            return;
        QuotaDocument doc = new Gson().fromJson(quotasJsonString, QuotaDocument.class);
        // Empty text parses to null. Malformed JSON throws here, before any transaction starts, so
        // the tables stay untouched.
        if (doc == null || doc.version == null || doc.version.equals(db.getVersion()))
            return;

        db.startTransaction();
        try {
            // Every stored structure id is removed with its cells and cell definitions before the
            // new structures go in.
            for (Long id : db.listStructureIds()) {
                db.deleteStructures(id);
                db.deleteCells(id);
                db.deleteCellDefinitions(id);
            }
            if (doc.structures != null) {
                // For example, a definition with two cells of three definitions each makes 1 + 2 +
                // 6 = 9 inserts. The cells and definitions are keyed by def.id and cell.cellId.
                for (QuotaDefinition def : doc.structures) {
                    db.insertQuotaDefinition(def);
                    if (def.cells == null)
                        continue;
                    for (CellStructure cell : def.cells) {
                        db.insertCellStructure(def.id, cell);
                        if (cell.cellDefinitions == null)
                            continue;
                        for (CellDefinition cd : cell.cellDefinitions)
                            db.insertCellDefinition(def.id, cell.cellId, cd);
                    }
                }
            }
            // Each table is cleared even when its list is absent, so a missing list leaves that
            // table empty.
            db.deleteFamilies();
            if (doc.families != null)
                for (QuotaFamilie f : doc.families)
                    db.insertFamily(f);
            db.deleteCompletionTargetsStructure();
            if (doc.completionTargetsStructure != null)
                for (CompTargetsDef d : doc.completionTargetsStructure)
                    db.insertCompletionTargetsDef(d);
            db.deleteQuotaTargets();
            if (doc.targets != null)
                for (QuotaTargetDefnition t : doc.targets)
                    db.insertQuotaTarget(t);
            db.deleteCompletionTargets();
            if (doc.completionTargets != null)
                for (CompletionTarget t : doc.completionTargets)
                    db.insertCompletionTarget(t);
            db.deleteQuotaProgress();
            if (doc.progress != null)
                for (QuotaTarget t : doc.progress)
                    db.insertQuotaProgress(t);
            db.deleteCellTexts();
            if (doc.texts != null)
                for (ObjectsFullText t : doc.texts)
                    db.insertQuestionText(t);
            db.deleteSuspendedInstances();
            if (doc.suspendedInstances != null)
                for (QuotaSuspendedInstance s : doc.suspendedInstances)
                    db.insertSuspendedInstance(s);
            db.deleteLocationGroups();
            // Writes one row per location id: idx 2 with ids [4, 7] gives (2, 4) and (2, 7). Each
            // group needs a non-null locationIds list.
            if (doc.locationGroups != null)
                for (LocationGroup g : doc.locationGroups)
                    for (Long locationId : g.locationIds)
                        db.insertLocationGroup(g.idx, locationId);
            db.deleteLocationGroupTargets();
            if (doc.locationGroupTargets != null)
                for (LocationGroupTarget t : doc.locationGroupTargets)
                    db.insertLocationGroupTarget(t);
            // the server's counts now hold the matches this device sent
            db.deleteUnsyncedMatches();
            // Written inside the transaction, so the new version is stored only together with the
            // new tables.
            db.updateVersion(doc.version);
            db.commitTransaction();
        } finally {
            // Runs after a commit and after an exception alike, so no transaction is left open.
            db.endTransactionIfActive();
        }
    }
}
