package com.cylara.mobiaudit.database;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.util.StringUtil;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Opens one SQLCipher database per guid, where each dataset lives in its own table named by the
 * dataset guid. Schema version is 2.
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {

	private final String guid;
	
	public DatabaseHelper2 (Context context, String guid) {
		// The file name is the guid plus "rawDatasets", so deleteDatabase must derive the same
		// name to remove it.
		super(context, databaseFileName(guid), null, 2);
		this.guid = guid;
		
	}
	
	public static String dataColumnName(String columnName) {
		return "___DM___" + columnName;
	}
	
	@Override
  public void onCreate(SQLiteDatabase db) {
	 
  }
	
	/**
	 * Table layout: the dataset columns, then one "___DM___" data column per column but RecordID, then
	 * mobiauditDatasetStatus last. Columns are declared without types, so SQLite stores each value
	 * with the type it is given.
	 */
	public static void createTable(SQLiteDatabase db, String guid, ArrayList<Column> columns) {
		String s = "CREATE TABLE "+DatabaseHelper2.quoteIdentifier(guid)+" ( ";
		for (int i = 0; i < columns.size(); i++) {
			if (i != 0)s += " ,";
			s += DatabaseHelper2.quoteIdentifier(columns.get(i).getName());
		}				
		// Create column for history
		for (int i = 0; i < columns.size(); i++) {
			if ("RecordID".equals(columns.get(i).getName())) continue;
			s += " ," + DatabaseHelper2.quoteDataColumn(columns.get(i).getName());
		}
		s += ",mobiauditDatasetStatus)";
		db.execSQL(s);
	}
	
	/**
	 * Builds one literal INSERT: row holds the values of a single row, in the same order as
	 * columns. Only strings are quoted; other values are written through their toString form.
	 */
	public static void insertRows(SQLiteDatabase db, String guid, ArrayList<Column> columns, JSONArray row) throws JSONException {
		String s = "INSERT INTO " + DatabaseHelper2.quoteIdentifier(guid)+" ( ";
		for (int i = 0; i < columns.size(); i++) {
			if (i != 0)s += " ,";
			s += DatabaseHelper2.quoteIdentifier(columns.get(i).getName());
		}

		s += " ) VALUES (";
		for (int i = 0; i < row.length(); i++) {
			if (i > 0) s += ",";
			Object o = row.get(i);
			if (o instanceof String) {
				s += DatabaseHelper2.quoteValue((String)o);
			} else {
				s += o;
			}
		}
		s += " )";
		db.execSQL(s);
	}
	
	
	/**
	 * Counts rows in sqlite_master of any type with this name, so a matching index or view also
	 * counts.
	 */
	public static boolean tableExists(SQLiteDatabase db, String tableName) {
		Cursor cur = db.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[]{tableName});
		
		boolean exists = cur.getCount() == 1;
		cur.close();
		return exists;
	}
	
	public static void deleteDatabase(String dbGuid) {
		MobiAuditApplication.getAppContext().deleteDatabase(databaseFileName(dbGuid));
	}

  public static void dropTable(SQLiteDatabase db, String table) {
    db.execSQL("DROP TABLE " + DatabaseHelper2.quoteIdentifier(table));    
  }
	
	/**
	 * The key comes from the inbox of this helper's guid; opening fails if that inbox cannot be
	 * found.
	 */
	private String getPassword() {
		return InboxManager.getInstance().getInbox(this.guid).getDbPassResources();
	}
	
	private static String databaseFileName(String dbGuid) {
    return dbGuid + "rawDatasets";
  }
	
	private static String quoteIdentifier(String id) {
		return "\"" + id.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * SQLCipher's native libraries must be loaded before a database is opened.
	 */
	private void ensureDatabaseReady() {
		BaseApplication.initSqlCipher(MobiAuditApplication.getAppContext());
	}
	
	public SQLiteDatabase getReadableDb() {
		this.ensureDatabaseReady();
	  return this.getReadableDatabase(this.getPassword());
  }
	
	public SQLiteDatabase getWritableDb() {
		this.ensureDatabaseReady();
	  return this.getWritableDatabase(this.getPassword());
  }
		
	private static String quoteDataColumn(String id) {
		return "\"___DM___" + id.replace("\"", "\"\"") + "\"";
	}
	
	private static String quoteValue(String value) {
		return "'" + value.replace("'", "''") + "'";
	}
	
	
	
	@Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 1 to 2 is handled; any other version pair leaves the schema
		// untouched.
		if (oldVersion != 1 || newVersion != 2) {
			return;
		}

		// for each table update
		ArrayList<String> tables=new ArrayList<String>();
		try{
			// Table names are collected and the cursor closed before altering, so no cursor is
			// open while the schema changes. The database's own locale table holds no dataset.
			Cursor c=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>?", new String[]{"android_metadata"});
			
			  if (c.moveToFirst()) {
	        while ( !c.isAfterLast() ) {
	        	tables.add( c.getString(0) );
	            c.moveToNext();
	        }
	    }
		  c.close();
		  
			db.beginTransaction();
				
		  for (String table : tables) {
		  	// The status column is copied from the old "status" column, so every dataset table must
		  	// have one, or the upgrade throws.
		  	db.rawExecSQL("ALTER TABLE " + StringUtil.quote(escapeQuotes(table)) + " ADD COLUMN mobiauditDatasetStatus");
		  	db.rawExecSQL("UPDATE " + StringUtil.quote(escapeQuotes(table)) + " SET mobiauditDatasetStatus=status");
		  }
	  	
		  db.setTransactionSuccessful();
		  // The transaction is ended only after success; if a statement throws, it stays open.
		  db.endTransaction();
		}catch(Exception e){
			throw e;
		}
  }
	
	private String escapeQuotes(String str) {
		return str.replace("\"", "\"\"");
	}
	
}
