/*
 * Stores quota structures, cells, targets, server progress and locally pending survey completions
 * in an encrypted SQLCipher database, and answers the quota and completion queries callers read
 * through returned cursors. The constructor opens one writable connection with the given password;
 * onCreate or onUpgrade runs inside that open call for schema version 11. Bulk refreshes are
 * bracketed by startTransaction and either commitTransaction or endTransactionIfActive, with
 * whole-table or per-structure deletes followed by inserts. Every plain insert goes through
 * insertRow, which turns a failed insert into an unchecked exception so a failing batch stops
 * before commit. Cursors returned by query methods stay open and are the caller's to close.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentValues;
import android.content.Context;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.BaseApplication;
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

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Owns a single connection opened at construction time; all reads, writes and transactions in the
 * class go through it, so transaction state is shared by every method.
 */
public class QuotaDatabase extends SQLiteOpenHelper {

    /**
     * Opened once in the constructor and reused by every method; nothing in this class closes it.
     */
    private final SQLiteDatabase mDB;


    /**
     * The file name is prefix + "quotas", so each distinct prefix gets its own database file.
     * Version 11 passed to super is what onUpgrade compares against when an older file is opened.
     */
    public QuotaDatabase(Context context, String prefix, String password) {
        super(context, prefix + "quotas", null, 11);
        // Runs before getWritableDatabase so that whatever setup it performs is done before the
        // encrypted file is first opened.
        BaseApplication.initSqlCipher(MobiAuditApplication.getAppContext());
        // Opening here, rather than lazily, means onCreate or onUpgrade has already run by the
        // time the constructor returns, and every later call can assume the current schema.
        this.mDB = getWritableDatabase(password);
    }



    /**
     * Android-style insert reports failure by returning -1 instead of throwing; this wrapper
     * converts that into a RuntimeException. Inside an open transaction the exception skips
     * commitTransaction, so a caller that then calls endTransactionIfActive rolls back the whole
     * batch. On success the new row id is returned.
     */
    public long insertRow(String table, String nullColumnHack, ContentValues values) {
        long result = mDB.insert(table, nullColumnHack, values);
        if (result == -1){
            throw new RuntimeException("There was an exception - go read it in Logcat (facepalm).");
        }
        return result;
    }





    /**
     * Reads the single row that onCreate seeds into QuotaSettings. The seeded value is the empty
     * string, so a database that has never had updateVersion called reports null, the same as when
     * the query yields no cursor.
     */
    public String getVersion() {
        Cursor cursor = mDB.query("QuotaSettings", new String[]{"version"}, null,null,null,null,null);
        if (cursor != null) {
            cursor.moveToFirst();
            String version = cursor.getString(0);
            cursor.close();
            // Maps the seeded empty value to null so callers can test for "no version stored" with
            // a single null check.
            if ("".equals(version)) return null;
            return version;
        } else {
            return null;
        }
    }

    /**
     * Lists, for one client, each distinct combination of structure type, structure id, group
     * index and cell names among cells that have at least one definition in the given family. A
     * cell with several definitions joins once per definition, and the GROUP BY collapses those
     * repeats into one row. Rows come ordered by structure id, then group index.
     */
    public Cursor queryStructureGroups(long clientId, long familyId) {
        return mDB.rawQuery("SELECT s.TypeID, s.QuotaStructureID , sc.GroupIndex, sc.Name, sc.NameMax " +
                "  FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd " +
                " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID "
                + " GROUP BY  s.TypeID, s.QuotaStructureID , sc.GroupIndex, sc.Name, sc.NameMax "
                + "ORDER BY s.QuotaStructureID , sc.GroupIndex ",
                new String[]{clientId+"", familyId+""});
    }


    /**
     * Returns per-cell targets and counts for one client, location and family. Count is the server
     * count from QuotaProgress (NULL when that table has no row for the cell), and CountMobile
     * counts only unsynced matches in state 'C'; COUNT over the LEFT JOIN gives 0, not NULL, for
     * cells with none. The optional groupIndex and questionObjectName each add a filter and a
     * bound parameter.
     */
    public Cursor queryCellProgress(long clientId, long locationId, long familyId, Long groupIndex, String questionObjectName) {
        String sql = "SELECT s.TypeID, sc.GroupIndex, sc.Name qcName, sc.NameMax qcNameMax, " +
                " ct.TargetMin Target, ct.TargetMax, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile " +
                " FROM QuotaStructureCells sc " +
                " INNER JOIN QuotaStructures s " +
                "   ON  s.QuotaStructureID=sc.QuotaStructureID AND s.MystClientID = cts.MystClientID " +
                "  INNER JOIN  CompletionTargetsStructure cts " +
                " INNER JOIN " +
                " QuotaTargets ct " +
                "   ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID "+
                ((questionObjectName!=null) ? " INNER JOIN QuotaStructureCellDefinitions scd " +
                        " ON scd.QuotaStructureID=s.QuotaStructureID AND scd.QuotaStructureCellID = sc.QuotaStructureCellID " : "") +
                " LEFT JOIN " +
                " QuotaProgress qp " +
                "   ON ct.MystLocationID = qp.MystLocationID AND sc.QuotaStructureCellID = qp.QuotaStructureCellID " +
                "   AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID " +
                " LEFT JOIN QuotaMatchesNotSynced mns " +
                "   ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID " +
                "   AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C'" +
                " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";
        // Each optional filter appends its own placeholder after the three fixed ones; the
        // parameter list below must be filled in the same order, client, location, family, then
        // group, then question, or values bind to the wrong columns.
        if (groupIndex!= null) {
            sql += " AND  sc.GroupIndex = ? ";
        } if (questionObjectName!= null) {
            // The scd alias used here exists only because the definitions join was added above
            // under the same null check, so the two conditions must stay in step.
            sql += " AND scd.QuestionObjectName=? ";
        }
        // Grouping per cell is what turns COUNT into a per-cell tally of unsynced matches;
        // ordering by group index keeps cells of one group together.
        sql +=
                " GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name, sc.NameMax, ct.TargetMin, ct.TargetMax, qp.Count " +
                " ORDER BY  sc.GroupIndex ";

        // Example: clientId 3, locationId 40, familyId 7, groupIndex 2 and no question name give
        // the four arguments "3", "40", "7", "2", matching the four placeholders in the assembled
        // SQL.
        List<String> params = new ArrayList<>();
        params.add(clientId + "");
        params.add(locationId + "");
        params.add(familyId + "");
        if (groupIndex!= null) {
            params.add(groupIndex+"");
        }
        if (questionObjectName!= null) {
            params.add(questionObjectName+"");
        }

        return mDB.rawQuery(sql, params.toArray(new String[params.size()]));
    }

    /**
     * Returns every cell definition of a client's structures in one family, ordered by group index
     * then the definition's own order. The definition must belong to the same structure as its
     * cell. When filter is non-null the query is replaced by one that also returns QuestionText
     * and AnswerText, so callers should read columns by name, since positions differ between the
     * two forms.
     */
    public Cursor queryCellDefinitions(long clientId, long familyId, String filter) {
        String s = "SELECT sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name StructureCellName, sc.NameMax StructureCellNameMax, " +
                "scd.QuestionObjectName, scd.AnswerObjectName, scd.OrderIndex, scd.HorizontalIndex , s.IsHigherLevel "+
                "  FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd " +
                " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND s.QuotaStructureID=scd.QuotaStructureID " +
                " ORDER BY sc.GroupIndex, scd.OrderIndex";

        List<String> params = new ArrayList<>();
        params.add(clientId+"");
        params.add(familyId+"");

        // The filter is bound to tq.ProtoId, and the inner join on the text table drops any
        // definition without a matching question and answer text. The text table is keyed by
        // language as well, yet no language is filtered, so a definition with texts in two
        // languages returns two rows.
        if (filter!=null) {
            s = "SELECT sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name StructureCellName, sc.NameMax StructureCellNameMax, " +
                    "scd.QuestionObjectName, scd.AnswerObjectName, scd.OrderIndex, scd.HorizontalIndex, tq.QuestionText, tq.AnswerText , s.IsHigherLevel  "
                    +  " FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd, QuotaStructureCellDefinitionsText tq" +
                    " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND s.QuotaStructureID=scd.QuotaStructureID "+
                    " AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID " +
                    " AND tq.QuestionName = scd.QuestionObjectName AND scd.AnswerObjectName = tq.AnswerName  " +
                    " AND tq.ProtoId=? "  +
                    " ORDER BY sc.GroupIndex, scd.OrderIndex ";
            // Added last because tq.ProtoId is the third placeholder, after client id and family
            // id.
            params.add(filter);
        }
        return mDB.rawQuery(s ,params.toArray(new String[params.size()]));
    }

    /**
     * Finds cells whose Name or NameMax equals qcName for one client and location, with one row
     * per cell, question and answer, plus the cell's minimum target, server count and unsynced
     * completed count. With family non-null the rows are also limited to the family with that
     * name; the two SQL texts are otherwise the same. No ORDER BY is given, so row order is
     * whatever SQLite produces.
     */
    public Cursor queryCellCounts(long clientId, long locationId,
                                  String qcName, String family) {
        String sql;
        String[] args;
        if (family != null) {
            sql = "SELECT sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, "+
                    " ct.TargetMin Target, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile " +
                    " FROM QuotaStructureCells sc " +
                    " INNER JOIN  QuotaStructureCellDefinitions scd " +
                    "         ON sc.QuotaStructureID = scd.QuotaStructureID AND sc.QuotaStructureCellID = scd.QuotaStructureCellID "+
                    " INNER JOIN  CompletionTargetsStructure cts" +
                    "         ON  scd.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID" +
                    " INNER JOIN  QuotaTargets ct " +
                    "         ON sc.QuotaStructureCellID = ct.QuotaStructureCellID AND  scd.ProtoSurveyFamilyID =  ct.ProtoSurveyFamilyID " +
                    " INNER JOIN ProtoSurveyFamilies psf " +
                    "         ON psf.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID " +
                    " LEFT JOIN  QuotaProgress qp " +
                    " ON ct.MystLocationID = qp.MystLocationID AND scd.QuotaStructureCellID = qp.QuotaStructureCellID " +
                    "   AND scd.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID " +
                    " LEFT JOIN QuotaMatchesNotSynced mns " +
                    " ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID " +
                    "   AND scd.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C'" +
                    " WHERE (sc.Name = ? or sc.NameMax = ?) AND cts.MystClientID=? AND ct.MystLocationID=? "+
                         " AND psf.ProtoSurveyFamilyName=? "+
                    " GROUP BY sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, ct.TargetMin, qp.Count ";
            // qcName is bound twice because it is compared with both Name and NameMax; the family
            // name comes last to match the extra psf filter.
            args = new String[]{qcName, qcName ,clientId+"",locationId+"", family};
        } else {
            sql = "SELECT sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, "+
                    " ct.TargetMin Target, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile " +
                    " FROM QuotaStructureCells sc " +
                    " INNER JOIN  QuotaStructureCellDefinitions scd " +
                    "         ON sc.QuotaStructureID = scd.QuotaStructureID AND sc.QuotaStructureCellID = scd.QuotaStructureCellID "+
                    " INNER JOIN  CompletionTargetsStructure cts" +
                    "         ON  scd.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID" +
                    " INNER JOIN  QuotaTargets ct " +
                    "         ON sc.QuotaStructureCellID = ct.QuotaStructureCellID AND  scd.ProtoSurveyFamilyID =  ct.ProtoSurveyFamilyID " +
                    " INNER JOIN ProtoSurveyFamilies psf " +
                    "         ON psf.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID " +
                    " LEFT JOIN  QuotaProgress qp " +
                    " ON ct.MystLocationID = qp.MystLocationID AND scd.QuotaStructureCellID = qp.QuotaStructureCellID " +
                    "   AND scd.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID " +
                    " LEFT JOIN QuotaMatchesNotSynced mns " +
                    " ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID " +
                    "   AND scd.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C'" +
                    " WHERE (sc.Name = ? or sc.NameMax = ?) AND cts.MystClientID=? AND ct.MystLocationID=? "+
                    " GROUP BY sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, ct.TargetMin, qp.Count ";
            // Same arguments as the family branch without the trailing family name, since this SQL
            // has only four placeholders.
            args = new String[]{qcName, qcName ,clientId+"",locationId+""};
        }
        return mDB.rawQuery(sql, args);
    }

    /**
     * Matches on the ClientID column stored by insertFamily. Rows with ClientID NULL, which is
     * what the 7-to-10 upgrade gives existing rows, never match until families are inserted again.
     */
    public Cursor queryFamiliesByClient(long clientID) {
        return mDB.rawQuery(" SELECT psf.ProtoSurveyFamilyID, psf.ProtoSurveyFamilyName FROM " +
                " ProtoSurveyFamilies psf " +
                " WHERE psf.ClientID=? ",
                new String[]{clientID+""});
    }

    /**
     * Lists a client's structures and their cell names in one group index for a family. Because
     * the group index is fixed by the WHERE clause, the GROUP BY leaves one row per structure and
     * name pair. A null family is bound as the text "null" through string concatenation.
     */
    public Cursor queryStructuresByGroup(long clientId, Long family, long groupIndex) {
        return mDB.rawQuery("SELECT s.QuotaStructureID, sc.Name, sc.NameMax "+
                "  FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd " +
                " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND sc.GroupIndex=?"
                + " GROUP BY  s.QuotaStructureID, sc.GroupIndex, sc.Name,  sc.NameMax "
                + " ORDER BY s.QuotaStructureID , sc.GroupIndex ",
                new String[]{clientId+"", family+"", groupIndex+""});
    }


    /**
     * Same joins and per-cell grouping as queryCellProgress without the optional filters, with
     * QuotaStructureCellID added to the selected columns. Parameters are client, location and
     * family in that order.
     */
    public Cursor queryTargetsWithCounts(long clientId, long locationId, long family, boolean progress) {


        List<String> params = new ArrayList<>();
        params.add(clientId + "");
        params.add(locationId + "");
        params.add(family + "");

        return mDB.rawQuery("SELECT s.TypeID, sc.GroupIndex, sc.QuotaStructureCellID, sc.Name qcName, sc.NameMax qcNameMax, "+
                " ct.TargetMin Target, ct.TargetMax,  qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile " +
                " FROM QuotaStructureCells sc " +
                " INNER JOIN QuotaStructures s " +
                "   ON  s.QuotaStructureID=sc.QuotaStructureID AND s.MystClientID = cts.MystClientID " +
                "  INNER JOIN  CompletionTargetsStructure cts" +
                " INNER JOIN " +
                " QuotaTargets ct " +
                "   ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID " +
                " LEFT JOIN " +
                " QuotaProgress qp " +
                "   ON ct.MystLocationID = qp.MystLocationID AND sc.QuotaStructureCellID = qp.QuotaStructureCellID " +
                "   AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID " +
                " LEFT JOIN QuotaMatchesNotSynced mns " +
                "   ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID " +
                "   AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C'" +
                " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? " +
                " GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name,  sc.NameMax, ct.TargetMin, ct.TargetMax, qp.Count" +
                " ORDER BY  sc.GroupIndex ", params.toArray(new String[params.size()]));


    }

    /**
     * Returns the completion target and its progress for a client, location and family. With
     * countNotSynced the local completed instances in CompletionTargetsLocal are added:
     * CountCompletedOveral 5 with two local 'C' rows gives Progress 7, and with no local rows
     * COUNT yields 0 so Progress stays 5. Without it, the server count is returned as is, with no
     * grouping.
     */
    public Cursor queryTargetProgress(long clientId, long locationId, long familyId, boolean countNotSynced){
        String sql;
        if (countNotSynced) {
            sql = " SELECT ct.target, (ct.CountCompletedOveral + COUNT(SurveyInstanceTempID)) Progress" +
                    " FROM CompletionTargetsStructure cts " +
                    " INNER JOIN CompletionTargets ct ON cts.TargetID=ct.TargetID " +
                    " LEFT JOIN  CompletionTargetsLocal ctl" +
                    "       ON ct.MystLocationID = ctl.MystLocationID AND ct.TargetID = ctl.TargetID AND ctl.SurveyInstancesCompletionState = 'C'" +
                    " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? " +
                    " GROUP BY ct.TargetID, ct.target, ct.CountCompletedOveral ";
        } else {
            sql = " SELECT ct.Target, ct.CountCompletedOveral Progress" +
                    " FROM CompletionTargetsStructure cts " +
                    " INNER JOIN CompletionTargets ct ON cts.TargetID=ct.TargetID " +
                    " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";
        }

        return mDB.rawQuery(sql, new String[]{clientId+"", locationId+"", familyId+""});

    }

    /**
     * The steps are not exclusive and run in order. Below 7 the schema is rebuilt from scratch. At
     * exactly 7 the location-group tables are added. From 7 to 10 the ClientID column is added to
     * ProtoSurveyFamilies (a rebuilt schema already has it). When raising the version in the
     * constructor, add a new step here for the new number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating discards every stored row, including unsynced matches and local
        // completions, so such data is lost when a file older than version 7 is opened.
        if (oldVersion < 7) {
            dropAllTables(db);
            onCreate(db);
        }

        // CREATE TABLE IF NOT EXISTS makes this step harmless if the tables already exist.
        if (oldVersion == 7 && newVersion > 7) {
            createLocationGroupTables(db);
        }

        // The lower bound of 7 keeps this step from running after the rebuild above; onCreate
        // already defines ClientID, and ALTER TABLE ADD COLUMN on an existing column would fail
        // with a duplicate-column error and abort the open.
        if (oldVersion >= 7 && oldVersion < 11) {
            addClientIdColumn(db);
        }

    }

    private void addClientIdColumn(SQLiteDatabase db) {
        // Existing family rows get NULL in the new column, so queryFamiliesByClient does not
        // return them until they are reinserted with a client id.
        db.rawExecSQL("ALTER TABLE ProtoSurveyFamilies ADD COLUMN ClientID BIGINT NULL;");
    }

    private void createLocationGroupTables(SQLiteDatabase db) {
        // Both tables have no primary key, so repeated inserts of the same group index and
        // location produce duplicate rows; deleteLocationGroups and deleteLocationGroupTargets
        // empty them before a refresh.
        db.rawExecSQL("CREATE TABLE IF NOT EXISTS MystLocationsGroups (\n" +
                "    Idx INT NOT NULL,\n" +
                "    LocationID INT NOT NULL\n" +
                "  );\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS MystLocationsGroupsTargets (\n" +
                "    Idx INT NOT NULL,\n" +
                "    TargetId INT NOT NULL,\n" +
                "    Target INT NOT NULL,\n" +
                "    Completes INT NOT NULL\n" +
                "  );\n" );
    }

    // removes every quota table so the schema can be created from scratch
    private void dropAllTables(SQLiteDatabase db) {
        // Lists the same sixteen tables that onCreate creates; the index on
        // QuotaStructureCellDefinitions goes with its table. A table added to onCreate must also
        // be added here, or a rebuild keeps it with its old contents because its CREATE uses IF
        // NOT EXISTS.
        db.rawExecSQL("DROP TABLE IF EXISTS QuotaSettings;\n" +
                "DROP TABLE IF EXISTS QuotaStructures;\n" +
                "DROP TABLE IF EXISTS QuotaStructureCells;\n" +
                "DROP TABLE IF EXISTS ProtoSurveyFamilies;\n" +
                "DROP TABLE IF EXISTS QuotaStructureCellDefinitions;\n" +
                "DROP TABLE IF EXISTS MystLocations;\n" +
                "DROP TABLE IF EXISTS QuotaTargets;\n" +
                "DROP TABLE IF EXISTS CompletionTargetsStructure;\n" +
                "DROP TABLE IF EXISTS CompletionTargets;\n" +
                "DROP TABLE IF EXISTS QuotaProgress;\n" +
                "DROP TABLE IF EXISTS QuotaMatchesNotSynced;\n" +
                "DROP TABLE IF EXISTS CompletionTargetsLocal;\n" +
                "DROP TABLE IF EXISTS QuotaStructureCellDefinitionsText;\n" +
                "DROP TABLE IF EXISTS HighLevelQuotaLocationTargets;\n" +
                "DROP TABLE IF EXISTS MystLocationsGroups;\n" +
                "DROP TABLE IF EXISTS MystLocationsGroupsTargets;\n");
    }

    /**
     * Creates the whole current schema as one multi-statement script, including the ClientID
     * column and the location-group tables that onUpgrade adds to older files separately.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS `QuotaSettings` (\n" +
                "   version VARCHAR(80)\n" +
                ");\n" +
                " INSERT INTO QuotaSettings (version) VALUES ('');\n" + // put it as row! so any update is UPDATE QuotaSettings SET version=?
                "CREATE TABLE IF NOT EXISTS `QuotaStructures` (\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  `TypeID` CHAR(1) NOT NULL,\n" +
                "  `IsHigherLevel` BIT NOT NULL DEFAULT 0,\n" +
                "  PRIMARY KEY (`QuotaStructureID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaStructureCells` (\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `Name` VARCHAR(255) NOT NULL,\n" +
                "  `NameMax` VARCHAR(255) NULL,\n" +
                "  `GroupIndex` TINYINT NOT NULL,\n" +
                "  PRIMARY KEY (QuotaStructureID, `QuotaStructureCellID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `ProtoSurveyFamilies` (\n" +
                "  ClientID BIGINT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyName` VARCHAR(128) NOT NULL,\n" +
                "  PRIMARY KEY (`ProtoSurveyFamilyID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaStructureCellDefinitions` (\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `QuestionObjectName` TEXT NOT NULL,\n" +
                "  `AnswerObjectName` VARCHAR(64) NOT NULL,\n" +
                "  `OrderIndex` SMALLINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `HorizontalIndex` SMALLINT NOT NULL,\n" +
                "  PRIMARY KEY (QuotaStructureID, `QuotaStructureCellID`, `QuestionObjectName`, `AnswerObjectName`, ProtoSurveyFamilyID));\n" +
                "\n" +
                "CREATE INDEX QuotaStructureCellDefinitions_idx ON QuotaStructureCellDefinitions(QuotaStructureID); \n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `MystLocations` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaTargets` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `TargetMin` INT NOT NULL,\n" +
                "  `TargetMax` INT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `QuotaStructureCellID`, `ProtoSurveyFamilyID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `CompletionTargetsStructure` (\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  `TargetName` VARCHAR(128) NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` INT NOT NULL,\n" +
                "  PRIMARY KEY (`TargetID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `CompletionTargets` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `Target` INT NOT NULL,\n" +
                "  `CountCompletedMe` INT NOT NULL,\n" +
                "  `CountCompletedOveral` INT NOT NULL,\n" +
                "  `CountCompletesByMeProject` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `TargetID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaProgress` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `Count` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `QuotaStructureCellID`, `ProtoSurveyFamilyID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaMatchesNotSynced` (\n" +
                "  `SurveyInstanceTempID` VARCHAR(10) NOT NULL,\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `SurveyInstancesCompletionState` CHAR(1) NULL,\n" +
                "  PRIMARY KEY (`SurveyInstanceTempID`, QuotaStructureCellID));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `CompletionTargetsLocal` (\n" +
                "  `SurveyInstanceTempID` VARCHAR(10) NOT NULL,\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `SurveyInstancesCompletionState` CHAR(1) NOT NULL,\n" +
                "  `TargetID` INT NULL,\n" +
                "  PRIMARY KEY (`SurveyInstanceTempID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `QuotaStructureCellDefinitionsText` (\n" +
                "  `ProtoId` BIGINT NOT NULL,\n" +
                "  `Language` CHAR(2) NOT NULL,\n" +
                "  `Localization` VARCHAR(2) NOT NULL,\n" +
                "  `QuestionName` TEXT NOT NULL,\n" +
                "  `AnswerName` VARCHAR(64) NOT NULL,\n" +
                "  `QuestionText` VARCHAR(2000) NOT NULL,\n" +
                "  `AnswerText` VARCHAR(2000) NOT NULL,\n" +
                "  PRIMARY KEY (ProtoId, `Language`, Localization, QuestionName, AnswerName ));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `HighLevelQuotaLocationTargets` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `Target` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `TargetID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS MystLocationsGroups (\n" +
                "    Idx INT NOT NULL,\n" +
                "    LocationID INT NOT NULL\n" +
                "  );\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS MystLocationsGroupsTargets (\n" +
                "    Idx INT NOT NULL,\n" +
                "    TargetId INT NOT NULL,\n" +
                "    Target INT NOT NULL,\n" +
                "    Completes INT NOT NULL\n" +
                "  );\n" ;

        // The script is passed as a single string containing many statements, so the CREATE and
        // INSERT statements run in the order written.
        db.rawExecSQL(sql);
    }

    /**
     * Pair every call with commitTransaction to keep the changes, or with endTransactionIfActive
     * to drop them.
     */
    public void startTransaction() {
        mDB.beginTransaction();
    }

    /**
     * endTransaction commits only because setTransactionSuccessful is called first; ending without
     * that mark rolls back, which is what endTransactionIfActive relies on.
     */
    public void commitTransaction() {
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
    }

    /**
     * Deletes the rows whose QuotaStructureID equals the argument. insertCellStructure and
     * insertCellDefinition store their structureId argument in that same column, so the three deletes
     * clear one structure's rows.
     */
    public void deleteStructures(long structureId) {
        mDB.delete("QuotaStructures", "QuotaStructureID = ?", new String[]{ structureId+"" });
    }

    public void deleteCells(long structureId) {
        mDB.delete("QuotaStructureCells", "QuotaStructureID = ?", new String[]{ structureId+"" });
    }

    public void deleteCellDefinitions(long structureId) {
        mDB.delete("QuotaStructureCellDefinitions", "QuotaStructureID = ?", new String[]{ structureId+"" });
    }

    /**
     * No WHERE clause, so families of every client are removed; the other whole-table deletes
     * below work the same way for their tables.
     */
    public void deleteFamilies() {
        mDB.delete("ProtoSurveyFamilies", null, null);
    }

    public void deleteCompletionTargetsStructure() {
        mDB.delete("CompletionTargetsStructure", null, null);
    }

    public void deleteQuotaTargets() {
        mDB.delete("QuotaTargets", null, null);
    }

    public void deleteCompletionTargets() {
        mDB.delete("CompletionTargets", null, null);
    }

    public void deleteQuotaProgress() {
        mDB.delete("QuotaProgress", null, null);
    }

    /**
     * Ends the transaction without marking it successful, so the pending changes are rolled back.
     * The inTransaction check lets error paths call this unconditionally, because ending a
     * transaction when none is open is an error.
     */
    public void endTransactionIfActive() {
        if (mDB.inTransaction())
            mDB.endTransaction();
    }

    /**
     * structureId is stored as QuotaStructureID, which is the value deleteCells uses to remove these
     * rows.
     */
    public void insertCellStructure(long structureId, CellStructure structure) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", structureId);
        values.put("QuotaStructureCellID", structure.cellId);
        values.put("Name", structure.name);
        values.put("NameMax", structure.nameMax);
        values.put("GroupIndex", structure.groupIndex);

        // The primary key is (QuotaStructureID, QuotaStructureCellID), so inserting a cell already
        // present makes insertRow throw; clearing the structure with deleteCells first avoids
        // that.
        insertRow("QuotaStructureCells", null, values);
    }

    /**
     * structureId is stored as QuotaStructureID. The family column is taken from
     * definition.familyId.
     */
    public void insertCellDefinition(long structureId, long cellId, CellDefinition definition) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", structureId);
        values.put("QuotaStructureCellID", cellId);
        values.put("QuestionObjectName", definition.questionName);
        values.put("AnswerObjectName", definition.answerName);
        values.put("OrderIndex", definition.orderIndex);
        values.put("ProtoSurveyFamilyID", definition.familyId);
        values.put("HorizontalIndex", definition.horizontalIndex);
        // The primary key spans structure, cell, question, answer and family, so the same question
        // and answer may appear once per cell and family.
        insertRow("QuotaStructureCellDefinitions", null, values);
    }

    /**
     * TargetID is the primary key, one row per completion target. insertLocalCompletion looks a
     * target up by client and family in this table, and the progress and summary queries join
     * CompletionTargets to it by TargetID.
     */
    public void insertCompletionTargetsDef(CompTargetsDef def) {
        ContentValues values = new ContentValues();
        values.put("TargetID", def.id);
        values.put("MystClientID", def.clientId);
        values.put("TargetName", def.name);
        values.put("ProtoSurveyFamilyID", def.familyId);
        insertRow("CompletionTargetsStructure", null, values);
    }

    /**
     * Keyed by location and target, so each location holds at most one row per target.
     */
    public void insertCompletionTarget(CompletionTarget target) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", target.locationId);
        values.put("TargetID", target.targetId);
        values.put("Target", target.target);
        values.put("CountCompletedMe", target.countCompletedMe);
        values.put("CountCompletedOveral", target.countCompletedOveral);
        values.put("CountCompletesByMeProject", target.countCompletedByMeProject);
        insertRow("CompletionTargets", null, values);
    }

    /**
     * No key restricts a location to one group; a location inserted under two group indexes makes
     * queryCompletionSummary return one row per group for that location.
     */
    public void insertLocationGroup(long idx, long locationId) {
        ContentValues values = new ContentValues();
        values.put("Idx", idx);
        values.put("LocationID", locationId);
        insertRow("MystLocationsGroups", null, values);
    }

    public void insertLocationGroupTarget(LocationGroupTarget targetDef) {
        ContentValues values = new ContentValues();
        values.put("Idx", targetDef.idx);
        values.put("TargetId", targetDef.targetId);
        values.put("Target", targetDef.target);
        values.put("Completes", targetDef.completes);
        insertRow("MystLocationsGroupsTargets", null, values);
    }

    /**
     * Stored under the same question and answer names that queryCellDefinitions joins on, together
     * with ProtoId which that query's filter argument matches.
     */
    public void insertQuestionText(ObjectsFullText text) {
        ContentValues values = new ContentValues();
        values.put("ProtoId", text.protoId);
        values.put("Language", text.language);
        values.put("Localization", text.localization);
        values.put("QuestionName", text.qustionName);
        values.put("AnswerName", text.answerName);
        values.put("QuestionText", text.questionText);
        values.put("AnswerText", text.answerText);
        insertRow("QuotaStructureCellDefinitionsText", null, values);
    }

    /**
     * The type is turned into a string with + "" because TypeID is a CHAR(1) column.
     */
    public void insertQuotaDefinition(QuotaDefinition def) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", def.id);
        values.put("MystClientID", def.clientId);
        values.put("TypeID", def.type + "");
        values.put("IsHigherLevel", def.hlq);
        insertRow("QuotaStructures", null, values);
    }

    public void insertFamily(QuotaFamilie def) {
        ContentValues values = new ContentValues();
        values.put("ClientID", def.clientId);
        values.put("ProtoSurveyFamilyID", def.id);
        values.put("ProtoSurveyFamilyName", def.name);
        insertRow("ProtoSurveyFamilies", null, values);
    }

    /**
     * Writes the state exactly as given. SurveyInstanceTempID is the primary key, so an id already
     * present makes insertRow throw, unlike insertLocalCompletion, which replaces.
     */
    public void insertSuspendedInstance(QuotaSuspendedInstance instance) {
        ContentValues values = new ContentValues();
        values.put("SurveyInstanceTempID", instance.instanceId);
        values.put("MystLocationID", instance.mystLocationId);
        values.put("SurveyInstancesCompletionState", instance.state);
        values.put("TargetID", instance.targetId);

        insertRow("CompletionTargetsLocal", null, values);
    }

    /**
     * Stores the server-side count that the cell queries read as Count or CountCompleted; the
     * primary key is location, cell and family.
     */
    public void insertQuotaProgress(QuotaTarget target) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", target.locationId);
        values.put("QuotaStructureCellID", target.cellId);
        values.put("ProtoSurveyFamilyID", target.familyId);
        values.put("Count", target.count);

        insertRow("QuotaProgress", null, values);
    }

    /**
     * TargetMax is a nullable column, so a target without an upper bound can be stored.
     */
    public void insertQuotaTarget(QuotaTargetDefnition target) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", target.locationId);
        values.put("QuotaStructureCellID", target.cellId);
        values.put("ProtoSurveyFamilyID", target.familyId);
        values.put("TargetMin", target.targetMin);
        values.put("TargetMax", target.targetMax);

        insertRow("QuotaTargets", null, values);
    }

    /**
     * No WHERE clause, so every row of QuotaSettings is updated; onCreate leaves exactly one row.
     * An empty string written here reads back from getVersion as null.
     */
    public void updateVersion(String version) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        mDB.update("QuotaSettings", values, null, null);
    }

    /**
     * true is stored as 'C' and false as 'S'; the progress queries count only 'C' rows. The key is
     * instance id plus cell, so one instance may match several cells, but matching the same cell
     * twice throws.
     */
    public void insertUnsyncedMatch(String id, String locationId, Long cellId,
                                    String familyId,  boolean state) {
        ContentValues values = new ContentValues();
        values.put("SurveyInstanceTempID", id);
        values.put("MystLocationID", locationId);
        values.put("QuotaStructureCellID", cellId);
        values.put("ProtoSurveyFamilyID", familyId);
        values.put("SurveyInstancesCompletionState", state? "C" : "S");

        insertRow("QuotaMatchesNotSynced", null, values);
    }

    /**
     * Records one local completion against the completion target of the given client and family.
     * If no target exists for that pair the call returns without writing anything.
     */
    public void insertLocalCompletion(String id, String clientId, String familyId,
                                      String locationId, boolean state) {
        Cursor cursor = mDB.query("CompletionTargetsStructure", new String[]{"TargetID"},
                "MystClientID = ? AND ProtoSurveyFamilyID = ? ", new String[]{clientId, familyId},
                null, null, null );
        // moveToNext takes the first row; if several targets share a client and family, one of
        // them is used, with no ORDER BY fixing which.
        if (!cursor.moveToNext()) {
            cursor.close();
            return;
        }
        long targetId = cursor.getLong(cursor.getColumnIndex("TargetID"));
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("SurveyInstanceTempID", id);
        values.put("MystLocationID", locationId);
        values.put("SurveyInstancesCompletionState", state? "C" : "S");
        values.put("TargetID", targetId);

        // Replacing on conflict lets the same instance be saved again: an instance first stored as
        // 'S' and later saved with state true ends up as a single 'C' row instead of failing on
        // the duplicate key.
        insertReplace("CompletionTargetsLocal", null, values);
    }

    /**
     * CONFLICT_REPLACE deletes any row that clashes on a unique key before inserting the new one;
     * a -1 result still throws as in insertRow.
     */
    public long insertReplace(String table, String nullColumnHack, ContentValues values) {
        long result = mDB.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (result == -1){
            throw new RuntimeException("There was an exception - go read it in Logcat (facepalm).");
        }
        return result;
    }



    /**
     * Removes the instance's matches for every cell at once, since rows are keyed by instance id
     * plus cell.
     */
    public void deleteUnsyncedMatch(String completionId) {
        mDB.delete("QuotaMatchesNotSynced", "SurveyInstanceTempID = ?", new String[]{ "" + completionId });
    }

    /**
     * Returns the completion summary for one location, which is passed as locationId: the target, the
     * server-side counts, and the local counts of completed ('C') and suspended ('S') instances.
     * countInMobi and countInMobiSuspended are null, not 0, when no local rows exist, since they
     * come from aggregated subqueries that are LEFT JOINed. hlTarget and hlCompletes are null when
     * the location is in no location group. When familyId is null, the rows cover every family of the
     * client.
     */
    public Cursor queryCompletionSummary(long clientId, Long familyId, String locationId) {
        Cursor c;
        if (familyId != null) {
            String sql = " SELECT psf.ProtoSurveyFamilyName, ct.Target, ct.CountCompletedMe, ct.CountCompletedOveral, " +
                    "ct.CountCompletesByMeProject,  ctlo.countInMobi, ctlo2.countInMobiSuspended, " +
                    "lgt.Target hlTarget, lgt.Completes hlCompletes " +
                    " FROM CompletionTargetsStructure cts " +
                    "   INNER JOIN  CompletionTargets ct ON cts.TargetID = ct.TargetID " +
                    "   INNER JOIN  ProtoSurveyFamilies psf ON cts.ProtoSurveyFamilyID = psf.ProtoSurveyFamilyID " +
                    "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobi " +
                    "               FROM CompletionTargetsLocal ctl " +
                    "               WHERE  ctl.MystLocationID= ? AND ctl.SurveyInstancesCompletionState = 'C' " +
                    "  GROUP BY ctl.MystLocationID, ctl.TargetID ) ctlo ON ctlo.TargetID = ct.TargetID AND " +
                    " ct.MystLocationID = ctlo.MystLocationID " +
                    "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobiSuspended " +
                    "               FROM CompletionTargetsLocal ctl " +
                    "               WHERE  ctl.MystLocationID= ?  AND ctl.SurveyInstancesCompletionState = 'S'" +
                    " GROUP BY ctl.MystLocationID, ctl.TargetID) ctlo2 ON ctlo2.TargetID = ct.TargetID AND " +
                        " ct.MystLocationID = ctlo2.MystLocationID " +
                        "  LEFT JOIN MystLocationsGroups lg ON lg.LocationID = ct.MystLocationID" +
                        "  LEFT JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = ct.TargetID" +
                    " WHERE cts.MystClientID = ?  AND ct.MystLocationID = ? " +
                    " AND cts.ProtoSurveyFamilyID = ? ";
            // locationId fills three placeholders, in this order: the 'C' subquery, the 'S' subquery,
            // then the outer location filter after the client id.
            c = mDB.rawQuery(sql,  new String[]{locationId + "", locationId + "", clientId + "", locationId + "", familyId + ""});
        } else {
            // Same summary query without the family filter, so one row comes back per family of
            // the client that has a target at this location; the four arguments follow the same
            // order without the trailing family id.
            c = mDB.rawQuery(" SELECT psf.ProtoSurveyFamilyName, ct.Target, ct.CountCompletedMe, ct.CountCompletedOveral, " +
                            "ct.CountCompletesByMeProject,  ctlo.countInMobi, ctlo2.countInMobiSuspended, " +
                            "lgt.Target hlTarget, lgt.Completes hlCompletes " +
                            " FROM CompletionTargetsStructure cts " +
                            "   INNER JOIN  CompletionTargets ct ON cts.TargetID = ct.TargetID " +
                            "   INNER JOIN  ProtoSurveyFamilies psf ON cts.ProtoSurveyFamilyID = psf.ProtoSurveyFamilyID " +
                            "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobi " +
                            "               FROM CompletionTargetsLocal ctl " +
                            "               WHERE  ctl.MystLocationID= ? AND ctl.SurveyInstancesCompletionState = 'C' " +
                            "  GROUP BY ctl.MystLocationID, ctl.TargetID ) ctlo ON ctlo.TargetID = ct.TargetID AND " +
                            " ct.MystLocationID = ctlo.MystLocationID " +
                            "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobiSuspended " +
                            "               FROM CompletionTargetsLocal ctl " +
                            "               WHERE  ctl.MystLocationID= ?  AND ctl.SurveyInstancesCompletionState = 'S'" +
                            " GROUP BY ctl.MystLocationID, ctl.TargetID) ctlo2 ON ctlo2.TargetID = ct.TargetID AND " +
                        " ct.MystLocationID = ctlo2.MystLocationID " +
                        "  LEFT JOIN MystLocationsGroups lg ON lg.LocationID = ct.MystLocationID" +
                        "  LEFT JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = ct.TargetID" +
                            " WHERE cts.MystClientID = ?  AND ct.MystLocationID = ? ",
                    new String[]{locationId + "", locationId + "", clientId + "", locationId + ""});
        }
        return c;
    }

    /**
     * Returns per-cell targets with completed and unsynced counts for a family. With
     * countUnmatched the counts are summed over every location that shares a location group with
     * tempLocationId, while unsynced matches are counted for tempLocationId only. Otherwise only
     * that location's own rows are returned. A null countUnmatched throws NullPointerException on
     * unboxing.
     */
    public Cursor queryQuotaStatus(long clientId, Long familyId, String tempLocationId, Boolean countUnmatched) {
        String sql;
        Cursor c;
        // Example: location 10 and location 11 are in group 1, and cell 5 has server counts 3 and
        // 4 with equal targets, so one row shows CountCompleted 7. Cells whose targets differ
        // between the two locations split into separate rows through the GROUP BY, and a location
        // in no group returns no rows.
        if (countUnmatched) {
            sql = "SELECT qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax, sum(ifnull(qp.Count, 0))  CountCompleted, " +
                    " sum( mns.CountInMobi ) CountInMobi" +
                    " FROM QuotaStructures s " +
                    "   INNER JOIN  QuotaStructureCells sc ON s.QuotaStructureID=sc.QuotaStructureID " +
                    " INNER JOIN  MystLocationsGroups lg ON lg.LocationID = ? " +
                    " INNER JOIN  MystLocationsGroups lg2 ON lg.Idx = lg2.Idx " +
                    "   INNER JOIN  QuotaTargets qt ON sc.QuotaStructureCellID = qt.QuotaStructureCellID AND qt.MystLocationID =  lg2.LocationID " +
                    "   LEFT JOIN  QuotaProgress qp ON sc.QuotaStructureCellID =  qp.QuotaStructureCellID AND " +
                    " qt.MystLocationID = qp.MystLocationID AND qt.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  " +

                    " LEFT JOIN (SELECT ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID, COUNT(SurveyInstanceTempID) CountInMobi " +
                    "              FROM QuotaMatchesNotSynced " +
                    " WHERE SurveyInstancesCompletionState = 'C' AND MystLocationID = ? AND ProtoSurveyFamilyID = ? " +
                    "                   GROUP BY ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID) mns " +
                    "       ON qt.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND qt.MystLocationID = mns.MystLocationID AND qt.QuotaStructureCellID = mns.QuotaStructureCellID " +
                    " WHERE s.MystClientID=? AND qt.ProtoSurveyFamilyID = ? " +
                    " GROUP BY qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax ";
            // Order follows the placeholders: location for the lg join, location and family for
            // the unsynced subquery, then client and family for the outer WHERE.
            c = mDB.rawQuery(sql,new String[]{tempLocationId + "", tempLocationId + "", familyId + "", clientId + "",  familyId + ""});
        } else {
            // ifnull turns a missing server count into 0, while CountInMobi stays NULL for cells
            // with no unsynced completed matches.
            sql = "SELECT qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax, ifnull(qp.Count, 0)  CountCompleted, " +
                    " mns.CountInMobi " +
                    " FROM QuotaStructures s " +
                    "   INNER JOIN  QuotaStructureCells sc ON s.QuotaStructureID=sc.QuotaStructureID " +
                    "   INNER JOIN  QuotaTargets qt ON sc.QuotaStructureCellID = qt.QuotaStructureCellID " +
                    "   LEFT JOIN  QuotaProgress qp ON sc.QuotaStructureCellID =  qp. QuotaStructureCellID AND " +
                    " qt.MystLocationID = qp.MystLocationID AND qt.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  " +
                    " LEFT JOIN (SELECT ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID, COUNT(SurveyInstanceTempID) CountInMobi " +
                    "              FROM QuotaMatchesNotSynced " +
                    " WHERE SurveyInstancesCompletionState = 'C' AND MystLocationID = ? AND ProtoSurveyFamilyID = ? " +
                    "                   GROUP BY ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID) mns " +
                    "       ON qt.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND qt.MystLocationID = mns.MystLocationID AND qt.QuotaStructureCellID = mns.QuotaStructureCellID " +
                    " WHERE s.MystClientID=? AND qt.MystLocationID = ? AND qt.ProtoSurveyFamilyID = ? ";
            // Location and family fill the subquery first, then client, location and family fill
            // the outer WHERE.
            c = mDB.rawQuery(sql, new String[]{tempLocationId + "", familyId + "", clientId + "", tempLocationId + "", familyId + ""});
        }
        return c;
    }

    /**
     * Returns the id of every stored structure; these are the values the per-structure delete
     * methods take. A null cursor yields an empty list.
     */
    public List<Long> listStructureIds() {
        Cursor c = mDB.query("QuotaStructures", new String[]{"QuotaStructureID"}, null, null, null, null, null);
        List<Long> result = new ArrayList<>();
        if (c == null) return result;
        while (c.moveToNext()) {
            result.add(c.getLong(c.getColumnIndex("QuotaStructureID")));
        }
        c.close();
        return result;
    }

    public void deleteCellTexts() {
        mDB.delete("QuotaStructureCellDefinitionsText", null, null);
    }

    /**
     * Also removes the rows written by insertLocalCompletion, so local completion counts in the
     * summary and progress queries drop to zero or NULL.
     */
    public void deleteSuspendedInstances() {
        mDB.delete("CompletionTargetsLocal", null, null);
    }

    /**
     * For each group index that has a cell defining questionName in the family, picks the highest
     * cell id among those cells and counts the distinct questions defined on that one cell.
     * Example: cells 4 and 9 in group 1 both define question Q, cell 9 is chosen, and if it also
     * defines R the row is group 1 with q_count 2.
     */
    public Cursor queryGroupQuestionCounts(String questionName, long familyId) {

        String sql =
                " SELECT c.GroupIndex, count( distinct cnt.QuestionObjectName) q_count FROM ( " +
                "           SELECT MAX( cd.QuotaStructureCellID ) maxCellID, c.GroupIndex " +
                "            FROM QuotaStructureCellDefinitions cd " +
                "              INNER JOIN QuotaStructureCells c" +
                "                 ON c.QuotaStructureCellID = cd.QuotaStructureCellID" +
                "            WHERE cd.QuestionObjectName = ? and  cd.ProtoSurveyFamilyID=? " +
                "           GROUP BY c.GroupIndex" +
                "     ) cd" +
                "    INNER JOIN QuotaStructureCells c" +
                "       ON c.QuotaStructureCellID = cd.maxCellID AND c.GroupIndex = cd.GroupIndex" +
                "    INNER JOIN QuotaStructureCellDefinitions cnt" +
                "       ON cnt.QuotaStructureCellID = c.QuotaStructureCellID and  ProtoSurveyFamilyID=? " +
                "  group by c.GroupIndex ";
        // The family id is bound twice, once for the inner selection of cells and once for the
        // definitions being counted on the chosen cell.
        return mDB.rawQuery(sql, new String[]{questionName, familyId + "", familyId + ""});
    }

    /**
     * Clears every unsynced match for all instances, unlike deleteUnsyncedMatch, which removes one
     * instance.
     */
    public void deleteUnsyncedMatches() {
        mDB.delete("QuotaMatchesNotSynced", null, null);
    }

    public void deleteLocationGroups() {
        mDB.delete("MystLocationsGroups", null, null);
    }

    /**
     * Emptied separately from deleteLocationGroups; the two tables are linked only by Idx, so
     * clearing just one leaves rows in the other that the group joins in queryCompletionSummary
     * and queryQuotaStatus still match.
     */
    public void deleteLocationGroupTargets() {
        mDB.delete("MystLocationsGroupsTargets", null, null);
    }
}
