/*
 * Gives each id its own database file, named by the id plus "datasets". Callers open it through
 * getWritableDb or getReadableDb, which call BaseApplication.initSqlCipher before every open. They
 * then use the static helpers: tableExists, dropTable, createTable, and insertRows, which adds one
 * JSON array per row in column order. Every table and column name passes through quoteIdentifier.
 */
package com.cylara.mobiaudit.database;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.model.InboxManager;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Opens one SQLCipher database per id (a profile, or a proto for the CSV tables of its script) holding plain
 * datasets, one table per dataset guid. The key is the one of the id's inbox; an id without an inbox opens
 * with no key.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private final String id;

	public DatabaseHelper(Context context, String id) {
		// Version 1 with empty onCreate and onUpgrade: tables come from createTable, so a new file
		// starts with none.
		super(context, databaseFileName(id), null, 1);
		this.id = id;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String databaseFileName(String id) {
		return id + "datasets";
	}

	private String getPassword() {
		// The inbox is looked up on every open, so the key always comes from the inbox as it
		// stands at that moment.
		Inbox inbox = InboxManager.getInstance().getInbox(id);
		return inbox == null ? "" : inbox.getDbPassResources();
	}

	public SQLiteDatabase getWritableDb() {
		BaseApplication.initSqlCipher(MobiAuditApplication.getAppContext());
		return getWritableDatabase(getPassword());
	}

	public SQLiteDatabase getReadableDb() {
		BaseApplication.initSqlCipher(MobiAuditApplication.getAppContext());
		return getReadableDatabase(getPassword());
	}

	public static void deleteProfileDatabase(String profileId) {
		MobiAuditApplication.getAppContext().deleteDatabase(databaseFileName(profileId));
	}

	public static boolean tableExists(SQLiteDatabase db, String table) {
		// The table name is bound as a parameter and compared exactly as stored.
		Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
		boolean exists = cur.getCount() > 0;
		cur.close();
		return exists;
	}

	public static void dropTable(SQLiteDatabase db, String table) {
		db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(table));
	}

	/**
	 * Columns get no declared type, so SQLite keeps each value with the type insertRows binds it
	 * with.
	 */
	public static void createTable(SQLiteDatabase db, String table, ArrayList<String> columnNames) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + quoteIdentifier(table) + " (");
		for (int i = 0; i < columnNames.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(quoteIdentifier(columnNames.get(i)));
		}
		db.execSQL(sql.append(")").toString());
	}

	/**
	 * Inserts one row whose values come in the table's column order.
	 */
	public static void insertRows(SQLiteDatabase db, String table, JSONArray row) throws JSONException {
		// Example: a row [1, 2.5, null, "a"] gives VALUES (?, ?, ?, ?) and binds long 1, double
		// 2.5, null and text "a"; bind indexes are 1-based, hence i + 1.
		StringBuilder sql = new StringBuilder("INSERT INTO " + quoteIdentifier(table) + " VALUES (");
		for (int i = 0; i < row.length(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		SQLiteStatement statement = db.compileStatement(sql.append(")").toString());
		for (int i = 0; i < row.length(); i++) {
			Object value = row.get(i);
			// isNull is tested first because org.json returns JSONObject.NULL for a null entry,
			// which is no Number and would otherwise be bound as the text "null".
			if (row.isNull(i)) {
				statement.bindNull(i + 1);
			} else if (value instanceof Integer || value instanceof Long) {
				statement.bindLong(i + 1, ((Number) value).longValue());
			} else if (value instanceof Number) {
				statement.bindDouble(i + 1, ((Number) value).doubleValue());
			} else {
				// Strings, booleans and nested JSON values are stored as their text.
				statement.bindString(i + 1, value.toString());
			}
		}
		statement.executeUpdateDelete();
		statement.close();
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
