/*
 * Tests per-profile raw dataset storage. DatabaseHelper2 creates and fills a table, and DatasetDao
 * edits its rows as a survey would and exports the changes as unit-separated fields in
 * separator-delimited records. The tests also cover the upgrade of a version-1 database,
 * FilterBuilder's check of filter text, and the plain DatabaseHelper tables with their deletion.
 * The dataset helper leaves a two-row table "ds-1" with three typed columns.
 */
package com.cylara.mobiaudit.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Raw datasets kept per profile: the sync's tables, the survey script's edits, and the changes sent back. */
@RunWith(RobolectricTestRunner.class)
public class DatasetDaoTest {

    private static Resource dataset(Profile profile) throws Exception {
        // Loads the inbox before building the dataset's helper and tables.
        InboxManager.getInstance().ensureLoaded();
        Resource resource = new Gson().fromJson("{\"guid\":\"ds-1\",\"contentType\":\"dataset\"}", Resource.class);
        ArrayList<Column> columns = new ArrayList<Column>(Arrays.asList(
                new Column(11, "RecordID", "int"), new Column(12, "Name", "text"), new Column(13, "Qty", "int")));
        resource.setColumns(columns);
        DatabaseHelper2 helper = new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId());
        SQLiteDatabase db = helper.getWritableDb();
        DatabaseHelper2.createTable(db, "ds-1", columns);
        DatabaseHelper2.insertRows(db, "ds-1", columns, new JSONArray("[1, \"Apples\", 3]"));
        // The apostrophe in this name is matched later with a doubled quote inside a SQL string
        // literal.
        DatabaseHelper2.insertRows(db, "ds-1", columns, new JSONArray("[2, \"O'Neil pears\", 5]"));
        assertTrue(DatabaseHelper2.tableExists(db, "ds-1"));
        return resource;
    }

    @Test
    public void rowsAreEditedBySurveysAndTheirChangesExported() throws Exception {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        Resource resource = dataset(profile);
        DatasetDao dao = new DatasetDao(new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId()));

        // Rows may come keyed by column name or positionally without RecordID; two rows are added,
        // for four in total, and the column list stays at three.
        dao.insertRows(resource, "[{\"Name\":\"Kiwis\",\"Qty\":7}, [\"Plums\", 1]]");
        assertEquals(3, resource.getColumns().size());
        // Of Apples 3, O'Neil pears 5, Kiwis 7 and Plums 1, only pears and Kiwis have Qty >= 5 and
        // an "i" in the name.
        ArrayList<HashMap<String, Object>> rows = dao.selectRows(resource, "Name, Qty", "Qty >= 5 AND Name LIKE '%i%'");
        assertEquals(2, rows.size());
        assertEquals(1, dao.updateRows(resource, "{\"Qty\":4}", "Name = 'O''Neil pears'"));
        // A boolean written to an int column is stored as 1 and read back as Long 1.
        assertEquals(1, dao.updateRows(resource, "{\"Qty\":true}", "RecordID = 1"));
        assertEquals(1L, dao.selectRows(resource, "Qty", "RecordID = 1").get(0).get("Qty"));
        // Removes Apples and Kiwis, leaving pears and Plums.
        assertEquals(2, dao.deleteRows(resource, "RecordID = 1 OR Name = 'Kiwis'"));
        assertEquals(2, dao.selectRows(resource, "*", null).size());

        // The header is Mode, then the column ids, then _DM entries for 12 and 13, joined with
        // U+001F; records are separated by U+001E.
        assertEquals("Mode\u001f11\u001f12\u001f13\u001f12_DM\u001f13_DM", dao.getColumnHeader(resource));
        String[] changes = dao.exportChanges(resource).split("\u001e");
        assertEquals(3, changes.length);
        assertEquals("D\u001f1", changes[0]);
        // A limit of -1 keeps the empty trailing fields; the update record carries the RecordID,
        // the values, an empty field and a yyyy-MM-dd HH:mm:ss timestamp.
        String[] updated = changes[1].split("\u001f", -1);
        assertEquals(Arrays.asList("U", "2", "O'Neil pears", "4", ""), Arrays.asList(updated).subList(0, 5));
        assertTrue(updated[5].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        dao.purgeInserted(resource);
        SQLiteDatabase db = new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId()).getReadableDb();
        // A raw count with no status filter finds 3 rows after the purge, where selectRows
        // returned 2.
        Cursor all = db.rawQuery("SELECT mobiauditDatasetStatus FROM \"ds-1\"", (String[]) null);
        assertEquals(3, all.getCount());
        all.close();
    }

    @Test
    public void exportAndPurgeLeaveTheHelpersDatabaseOpenForItsOtherUsers() throws Exception {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        Resource resource = dataset(profile);
        DatabaseHelper2 helper = new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId());
        // This handle is taken before the DAO runs and is queried again at the end, so export and
        // purge must leave it open.
        SQLiteDatabase db = helper.getWritableDb();
        DatasetDao dao = new DatasetDao(helper);
        dao.insertRows(resource, "[[\"Kiwis\", 7]]");
        assertTrue(dao.exportChanges(resource).startsWith("I"));
        dao.purgeInserted(resource);
        // After the purge the inserted Kiwis row is gone and there are no changes left to export,
        // only the original two rows.
        assertNull(dao.exportChanges(resource));
        Cursor rows = db.rawQuery("SELECT * FROM \"ds-1\"", (String[]) null);
        assertEquals(2, rows.getCount());
        rows.close();
    }

    @Test
    public void aVersion1DatabaseIsUpgradedWithItsStatuses() throws Exception {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        // Builds a version-1 file with Android's own SQLite under the profile id plus
        // "rawDatasets", with the status kept in a column named status.
        android.database.sqlite.SQLiteDatabase v1 = MobiAuditApplication.getAppContext().openOrCreateDatabase(profile.getId() + "rawDatasets", 0, null);
        v1.execSQL("CREATE TABLE \"ds-1\" (Name, status)");
        v1.execSQL("INSERT INTO \"ds-1\" VALUES ('Apples', 'U')");
        v1.setVersion(1);
        v1.close();
        // Opening it through DatabaseHelper2 upgrades it, and the old 'U' is found in
        // mobiauditDatasetStatus.
        Cursor cursor = new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId()).getReadableDb()
                .rawQuery("SELECT mobiauditDatasetStatus FROM \"ds-1\"", (String[]) null);
        assertTrue(cursor.moveToFirst());
        assertEquals("U", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void filtersAcceptOnlyColumnsValuesAndOperators() throws Exception {
        FilterBuilder builder = new FilterBuilder();
        // With parameters on, values become ? placeholders and are collected in order by getArgs.
        builder.setUseParameters(true);
        builder.setColumns(Arrays.asList(new Column(1, "Name", "text"), new Column(2, "Qty", "int")));
        assertEquals("\"Name\" IN (?, ?) AND NOT (\"Qty\" > ? OR \"Qty\" IS NULL)",
                builder.build("name in ('a', 'b''c') and not (\"Qty\" > -2.5 or [Qty] is null)"));
        assertEquals(Arrays.asList("a", "b'c", -2.5), builder.getArgs());

        // The unknown column must raise ColumnNotFoundException; the statement separator, the
        // unclosed string, the unknown operator and the missing operand must raise another
        // DatasetException.
        for (String bad : new String[]{"Price = 1", "Name = 'x'; DROP TABLE t", "Name = 'x", "Name ~ 1", "Qty >"}) {
            try {
                builder.build(bad);
                fail(bad);
            } catch (DatasetException expected) {
                assertEquals(bad.startsWith("Price"), expected instanceof ColumnNotFoundException);
            }
        }
    }

    @Test
    public void plainDatasetTablesAreRebuiltAndQueried() throws Exception {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        // The plain helper keeps its tables in a separate database, named after the profile id
        // plus "datasets", with untyped columns.
        DatabaseHelper helper = new DatabaseHelper(MobiAuditApplication.getAppContext(), profile.getId());
        SQLiteDatabase db = helper.getWritableDb();
        DatabaseHelper.createTable(db, "ds-2", new ArrayList<String>(Arrays.asList("Code", "Label")));
        // A JSON null is stored as SQL NULL, so IS NULL finds the A1 row.
        DatabaseHelper.insertRows(db, "ds-2", new JSONArray("[\"A1\", null]"));
        DatabaseHelper.insertRows(db, "ds-2", new JSONArray("[\"B2\", \"Bread\"]"));
        Cursor cursor = helper.getReadableDb().rawQuery("SELECT Code FROM \"ds-2\" WHERE Label IS NULL", (String[]) null);
        assertTrue(cursor.moveToFirst());
        assertEquals("A1", cursor.getString(0));
        cursor.close();

        DatabaseHelper.dropTable(db, "ds-2");
        assertFalse(DatabaseHelper.tableExists(db, "ds-2"));
        helper.close();
        // The database file is deleted only after the helper has been closed.
        DatabaseHelper.deleteProfileDatabase(profile.getId());
        assertFalse(MobiAuditApplication.getAppContext().getDatabasePath(profile.getId() + "datasets").exists());
    }
}
