package com.cylara.mobiaudit.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteCursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatasetDao {
	
	/**
	 * Shared by every instance; UTC and a fixed locale make readDate's text independent of the
	 * device's zone and language, so 0 ms becomes "1970-01-01 00:00:00".
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * All database access goes through this helper's getReadableDb and getWritableDb, which supply
	 * the dataset's password on each call.
	 */
	private DatabaseHelper2 dbHelper;
	
	public DatasetDao(DatabaseHelper2 dbHelper) {
		this.dbHelper = dbHelper;		
	}
	
	/**
	 * Converts one JSON object to ContentValues and throws DatasetException for any key that is
	 * not a column. With isQuote the keys are escaped and quoted for insert; updateRows passes
	 * false because it quotes the names itself when building its SET clause.
	 */
	private ContentValues toValues(List<Column> columns, JSONObject obj, boolean isQuote) throws JSONException {
		ContentValues values = new ContentValues();
		for (Iterator<String> i = obj.keys(); i.hasNext(); ) {
			String key = i.next();

			checkColumnExists(columns, key);

			// A JSON null is put directly as SQL NULL because obj.get would return
			// JSONObject.NULL, which putValue rejects as an unsupported type.
			if (obj.isNull(key)) {
				if (isQuote){
					key = StringUtil.quote(escapeName(key));
				}
				
				values.put(key, (String)null);
				continue;
			}

			putValue(values, key, obj.get(key), isQuote);
		}
		return values;
	}
	
	/**
	 * Does the same conversion without any column check and always quotes keys; only
	 * benchmarkInsert uses it.
	 */
	private ContentValues toValues(JSONObject values) throws JSONException {
		ContentValues cv = new ContentValues();
		for (Iterator<String> i = values.keys(); i.hasNext(); ) {
			String key = i.next();
			if (values.isNull(key)) {
				cv.put(StringUtil.quote(escapeName(key)), (String)null);
				continue;
			}
			
			Object value = values.get(key);
			
			this.putValue(cv, key, value, true);
		}
		return cv;
	}
	
	/**
	 * Returns Long, Double or String so callers see numbers as numbers. From Honeycomb on, the
	 * cursor reports the stored type. Before that, a non-SQLCipher cursor is probed with getInt
	 * and then getFloat, and an SQLCipher cursor is asked through isLong and isFloat. Nulls and
	 * blobs end in getString.
	 */
	private Object readCell(Cursor cur, int column) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int type = cur.getType(column);
			switch (type) {
				case Cursor.FIELD_TYPE_INTEGER:
					return cur.getLong(column);
				case Cursor.FIELD_TYPE_FLOAT:
					return cur.getDouble(column);
				default: // strings, blobs and nulls
					return cur.getString(column);
			}
		} else if (! (cur instanceof SQLiteCursor)) {
			try {
				return cur.getInt(column);
			} catch (Exception e) {}
			try {
				return cur.getFloat(column);
			} catch (Exception e) {}
			return cur.getString(column);
		} else {
			SQLiteCursor c = (SQLiteCursor) cur;

			//XXX How do we detect type of cell?
			if (c.isLong(column)) {
				return cur.getLong(column);
			} 
			
			if (c.isFloat(column)) {
				return cur.getDouble(column);
			} 

			return cur.getString(column);
		}
		
	}
	
	private String escapeIdentifier(String id) {
		return id.replace("\"", "\"\"");
	}
	
	/**
	 * Picks the ContentValues overload that matches the boxed type; a nested JSONObject, a
	 * JSONArray or any other type throws DatasetException.
	 */
	private void putValue(ContentValues cv, String key, Object value, boolean isQuote) {
		String keyname = key;
		if(isQuote){
			keyname = StringUtil.quote(escapeName(keyname));
		}
		
		if (value instanceof String) {
			cv.put(keyname, (String) value);
		} else if (value instanceof Short) {
			cv.put(keyname, (Short) value);
		} else if (value instanceof Long) {
			cv.put(keyname, (Long) value);
		} else if (value instanceof Double) {
			cv.put(keyname, (Double) value);
		} else if (value instanceof Integer) {
			cv.put(keyname, (Integer) value);
		} else if (value instanceof Boolean) {
			cv.put(keyname, (Boolean) value);
		} else if (value instanceof Float) {
			cv.put(keyname, (Float) value);
		} else if (value instanceof Byte) {
			cv.put(keyname, (Byte) value);
		} else {
			throw new DatasetException("Value type not supported!");
		}
	}
	
	/**
	 * SQLite parameters start at 1. A Boolean is bound as 1 or 0, as an inserted one is stored;
	 * values of any other type are never bound and stay NULL.
	 */
	private void bindArgs(SQLiteStatement query, List<Object> args) {
		if (args == null) return;

		final int len = args.size();
		for (int i = 1; i <= len; i++) {
			Object obj = args.get(i - 1);
			if (obj == null) {
				query.bindNull(i);
			} else if (obj instanceof Float || obj instanceof Double) {
				query.bindDouble(i, ((Number) obj).doubleValue());
			} else if (obj instanceof String) {
				query.bindString(i, (String) obj);
			} else if (obj instanceof Integer || obj instanceof Long) {
				long l = obj instanceof Integer ? (Integer) obj : (Long) obj;
				query.bindLong(i, l);
			} else if (obj instanceof Boolean) {
				query.bindLong(i, (Boolean) obj ? 1 : 0);
			}
		}
	}
	
	/**
	 * Compares names case-insensitively with Locale.US, so the result is the same under any device
	 * locale; a null list or name gives false. checkColumnExists, by contrast, needs an exact
	 * match.
	 */
	private boolean hasColumn(List<Column> columns, String propName){
		if (columns == null || propName == null) {
			return false;
		}
		
		for (Column column : columns){
			String lowerColName = column.getName().toLowerCase(Locale.US);
			if(propName.toLowerCase(Locale.US).equals(lowerColName)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Cells from index firstDataColumn onward are data columns that hold epoch milliseconds and
	 * are written as UTC text. Cell 0 is the status. For a D row, output stops after cell 1, so
	 * only the status and the first column are sent. Cells are joined with the unit separator,
	 * character 31.
	 */
	private String serializeRow(Cursor cursor, int firstDataColumn){
		String row = "";
		String datasetMStatusValue = null;
		for (int c = 0, cc = cursor.getColumnCount(); c < cc; c++) {
			Object cell;
			// exportChanges sets firstDataColumn to the column count plus one, because the status
			// takes index 0; every cell from there on is a millisecond time and is written as
			// text.
			if(c >= firstDataColumn){
				cell = readDate(cursor, c);
			}else{
				cell = readCell(cursor, c);
				if(c == 0 && cell instanceof String){
					datasetMStatusValue = (String) cell;
				}
				//D: delete
				if(c > 1 && "D".equals(datasetMStatusValue)){
				  break;
				}
			}
			
			// Add a unit separator
			if (c > 0) row += (char)31;
			
			// A null cell adds nothing, so it shows as an empty field between separators. For
			// example, status U, RecordID 5, a null Name and a data column of 0 give U, 5, an
			// empty field and 1970-01-01 00:00:00, joined by character 31.
			if (cell != null) row += cell;
			
		}
		return row;		
	}
	
	private String escapeName(String name){
		return name.replace("\"", "\"\"");
	}
	
	/**
	 * rows is a JSON array whose elements are either objects keyed by column name or arrays
	 * matched to columns by position; a parse error becomes a RuntimeException.
	 */
	private ArrayList<ContentValues> parseJsonRows(List<Column> columns, String rows){	

		ArrayList<ContentValues> rowsArray = new ArrayList<ContentValues>();
		try{
			// convert all inserted rows into ContentValues
			JSONArray jRows = new JSONArray(rows);
			int count = jRows.length();
			for(int i = 0; i < count; i++){
				ContentValues valObject;
				Object value = jRows.get(i);
				if(value instanceof JSONObject){
					valObject = toValues(columns, (JSONObject)value, true);
				}else if(value instanceof JSONArray){
					valObject = new ContentValues();
					JSONArray rowValues = (JSONArray)value;
					int len = rowValues.length();
					// Position j maps to columns.get(j). With RecordID already removed by
					// insertRows, ["a", 3] against Name and Qty puts "a" in Name and 3 in Qty.
					for(int j = 0; j < len; j++){
						if(rowValues.isNull(j)){
							valObject.put(StringUtil.quote(escapeName(columns.get(j).getName())), (String)null);
						}else{
							putValue(valObject, columns.get(j).getName(), rowValues.get(j), true);
						}
					}					
				}else{
					throw new DatasetException("Invalid values format!");
				}
				
				rowsArray.add(valObject);
			}
		}catch(JSONException e){
			throw new RuntimeException(e);
		}
		
		return rowsArray;
	}
	
	/**
	 * Reads the cell as epoch milliseconds; a null cell stays null, so serializeRow leaves that
	 * field empty.
	 */
	private String readDate(Cursor c, int column) {
		if (c.isNull(column)) return null;
		Date date = new Date(c.getLong(column));
		
		return dateFormat.format(date);

	}
	
	/**
	 * Matches names exactly and case-sensitively; an unknown key throws DatasetException that
	 * names the column.
	 */
	private void checkColumnExists(List<Column> columns, String columnName){
		for(Column c : columns){
			if(c.getName().equals(columnName)){
				return;
			}
		}
		
		throw new DatasetException("Invalid values - column name does not exist! " +columnName);
	}
	
	@JavascriptInterface
	private ArrayList<HashMap<String,Object>> dbExec(String sqlStatement) {
		return this.dbExec(sqlStatement, null);
	}

	/**
	 * Runs a query and returns one map per row, keyed by result column name and filled with
	 * readCell values. No rows gives an empty list, and any exception is printed and gives null.
	 */
	private ArrayList<HashMap<String,Object>> dbExec(String sqlStatement, Object[] args) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDb();
			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			Cursor c = args == null ? db.rawQuery(sqlStatement, (String[]) null) : db.rawQuery(sqlStatement, args);

			if (c.moveToFirst()) {
				int columns = c.getColumnCount();

				do {
					HashMap<String, Object> record = new HashMap<String, Object>();
					for (int i = 0; i < columns; i++) {
						Object columnValue = readCell(c, i);
						String columnName = c.getColumnName(i);
						record.put(columnName, columnValue);
					}
					data.add(record);
				} while (c.moveToNext());
			}
			c.close();

			return data;
		} catch (DatabaseObjectNotClosedException exception) {
			exception.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
		
	/**
	 * Times rowCount inserts of the same values into a freshly created testInsert table and
	 * returns the elapsed milliseconds.
	 */
	public long benchmarkInsert(String json, int rowCount) throws JSONException {
		JSONObject obj = new JSONObject(json);
		ContentValues cv = toValues(obj);
		
		Set<String> keys = new HashSet<String>();
		for(Map.Entry<String, Object> entry : cv.valueSet()) {
			keys.add(entry.getKey());
		}
		
		// The keys are collected before _ID is put into cv, so _ID is not listed twice in the
		// CREATE TABLE.
		String cols = org.apache.commons.lang3.StringUtils.join(keys, ",");

		SQLiteDatabase db = dbHelper.getWritableDb();
		try {
			db.execSQL("DROP TABLE IF EXISTS testInsert");
			db.execSQL("CREATE TABLE testInsert ( _ID, " + cols + ")");
			
			Date startTime = new Date();
			// The timing covers the whole transaction, commit included, because endTime is read
			// after endTransaction.
			db.beginTransaction();
			
			for(int i = 0; i < rowCount; i++) {
				// Only _ID changes between rows; every other value is reused from the same
				// ContentValues.
				cv.put("_ID", i);
				db.insertOrThrow("testInsert", null, cv);
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			Date endTime = new Date();
			
			return endTime.getTime() - startTime.getTime();
			
		} finally {
			// If an insert throws, the transaction is still open here, and ending it without
			// setTransactionSuccessful rolls it back.
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Serializes every row marked I, U or D, joining rows with character 30 and cells with
	 * character 31. Returns null when no row has a pending change.
	 */
	public String exportChanges(Resource dataset){		
		ArrayList<Column> columns = dataset.getColumns();
		ArrayList<String> cols = new ArrayList<String>();
		cols.add("mobiauditDatasetStatus");
		String s ="";
		for(Column column : columns) {
			cols.add("\""+escapeIdentifier(column.getName())+"\"");
		}
		
		// The status sits at index 0 and the dataset columns at 1 through size, so data columns
		// start at size + 1. With columns RecordID and Name, the query reads status, RecordID,
		// Name and ___DM___Name, and firstDataColumn is 3.
		int firstDataColumn = columns.size() + 1;
				
		for(Column column : columns) {
			if(column.getName().equals("RecordID")){
				continue;
			}else{
				cols.add("\""+escapeIdentifier(DatabaseHelper2.dataColumnName(column.getName()))+"\"");
			}
		}
			
		SQLiteDatabase db = dbHelper.getReadableDb();
		
		Cursor cur = db.query("\""+escapeIdentifier(dataset.getGuid()) + "\"", cols.toArray(new String[]{}), "mobiauditDatasetStatus in ('I','U','D')", 
				null, null, null, null);

		if( cur.moveToFirst() ) {
			boolean isFirst = true;
			do {
				if( !isFirst ) {
					s+= (char)30;
				}else {
					isFirst = false;
				}
				s+= this.serializeRow(cur, firstDataColumn);
			} while( cur.moveToNext() );
		}else{
			cur.close();
			// The database stays open: the helper shares it with other callers, and its owner closes it.
			return null;
		}
		cur.close();
		return s;
	}


	/**
	 * Returns the chosen columns of rows not marked D or T. propertyList is a comma-separated list
	 * of names, each checked case-insensitively; null, empty or * selects every dataset column.
	 * Filter values are passed as bound parameters, not written into the SQL.
	 */
	public ArrayList<HashMap<String, Object>> selectRows(Resource dataset, String propertyList,String filter) {
		List<Column> columns = dataset.getColumns();
		String tableName = dataset.getGuid();
		String columnList = null;

		String complexFilters = "";
		List<Object> args = new ArrayList<Object>();

		if (filter != null && !"".equals(filter)) {
			FilterBuilder builder = new FilterBuilder();
			builder.setUseParameters(true);
			builder.setColumns(columns);
			complexFilters = builder.build(filter);
			args = builder.getArgs();
		}

		// Rows marked D or T are treated as deleted and hidden. The filter is parenthesized, so an
		// OR inside it cannot bypass the status checks.
		String where = !"".equals(complexFilters) ? " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND (" + complexFilters + ")" : " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";
		
		if(propertyList != null)propertyList = propertyList.trim();
		if(propertyList != null && !propertyList.equals("*") && !propertyList.equals("")){
			String col[]=propertyList.split(",");
			for(int i=0;i<col.length;i++){
				String colName = col[i].trim();
				
				if(!hasColumn(columns, colName)){
					throw new ColumnNotFoundException("Column does not exist! Column: " + colName);
				}
				
				if(columnList == null){
					columnList = "\"" + escapeName( colName) + "\"";
				}else{
					columnList = columnList + ",\"" + escapeName( colName) + "\"";
				}
			}
		}else{
			// get all columns
			for(int i=0;i<columns.size();i++){
				final String colName = columns.get(i).getName();
				if(columnList == null){
					columnList = "\"" + escapeName( colName) + "\"";
				}else{
					columnList = columnList + ",\"" + escapeName( colName) + "\"";
				}
			}
		}
	
		String query = "select " + columnList + " from \"" + escapeIdentifier(tableName) + "\""+  where;
		return  this.dbExec(query, args == null ? new Object[0] : args.toArray());
	}
	
	/**
	 * Inserts all rows in one transaction, each with status I, so a failing row rolls back the
	 * whole batch.
	 */
	public void insertRows(Resource dataset, String values) {
		ArrayList<Column> columns = dataset.getColumns();
		// Remove column RecordID
		for(Column column: columns){
			if(column.getName().equals("RecordID")){
				columns.remove(column);
				break;
			}
		}
		
		ArrayList<ContentValues> rows = parseJsonRows(columns, values);
		
		SQLiteDatabase db = dbHelper.getWritableDb();
		try {
			db.beginTransaction();
			for(ContentValues value: rows){
				// put mobiauditDatasetStatus
				value.put("mobiauditDatasetStatus", "I");
				
				db.insertOrThrow("\"" + escapeIdentifier(dataset.getGuid()) + "\"", null, value);
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
	}	
	
	public int deleteRows(Resource resource, final String queryString) {
		ArrayList<Column> columns = resource.getColumns();
		String query = "";
		List<Object> args = new ArrayList<Object>() {{}};

		if (queryString != null && !"".equals(queryString)) {
			FilterBuilder builder = new FilterBuilder();
			builder.setUseParameters(true);
			builder.setColumns(columns);
			query = builder.build(queryString);
			args = builder.getArgs();
		}

		query = !"".equals(query) ? " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND (" + query + ")" : " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";

		String strSQL = "UPDATE \"" + escapeIdentifier(resource.getGuid()) + "\" SET mobiauditDatasetStatus = CASE mobiauditDatasetStatus WHEN 'I' THEN 'T' ELSE 'D' END " + query;
		
		SQLiteDatabase db = this.dbHelper.getWritableDb();
		SQLiteStatement statement = db.compileStatement(strSQL);
		this.bindArgs(statement, args);
		
		return statement.executeUpdateDelete();
	}	
	
	public int updateRows(Resource resource, String values, String queryString) {
		 ArrayList<Column> columns = resource.getColumns();
		 String query = "";
		 List<Object> args = new ArrayList<Object>();

		 if (queryString != null && !"".equals(queryString)) {
			 final FilterBuilder builder = new FilterBuilder();
			 builder.setUseParameters(true);
			 builder.setColumns(columns);
			 query = builder.build(queryString);
			 args = builder.getArgs();
		 }

		 query = !"".equals(query) ? " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND (" + query + ")" : " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";
	
		 List<Column> cols = resource.getColumns();
		 // Remove column RecordID
		 for(Column column: cols){
			 if(column.getName().equals("RecordID")){
				 cols.remove(column);
				 break;
			 }
		 }
		 
		 ContentValues cv = null;
		 try{
		 // Parse json
		 final JSONObject vObj = new JSONObject(values);
		 cv = toValues(columns,vObj, false);		 
		 }catch(Exception e){
			 throw new DatasetException("Error parsing values!",e);
		 }
		 // An empty object would give an empty SET list, so it is rejected.
		 if(cv == null || cv.size() == 0){
			 throw new DatasetException("Error parsing values!!");
		 }

		 Set<String> keys = new HashSet<String>();
		 for(Map.Entry<String, Object> entry : cv.valueSet()) {
			 keys.add(entry.getKey());
		 }
		
		 String columnNames[] = keys.toArray(new String[]{});
		 
		 String columnList = "";
		 // Add auto columns
		 Date now = new Date();
		 
		 List<Object> setArgs = new ArrayList<Object>();		 
				 
		 // Each key adds two assignments: the column and its data column. For example,
		 // {"Name":"x","Qty":null} can give "Name"=? , "___DM___Name"=? ,"Qty"= NULL,
		 // "___DM___Qty"=? with setArgs [x, now, now]. Key order follows the HashSet.
		 for(int c = 0; c < columnNames.length; c++){
			 String colname = columnNames[c];
			 if( !"".equals(columnList) ) columnList += ",";
			 // the data column always receives the modification time
			 if (cv.get(colname) == null) {
				 columnList += StringUtil.quote(escapeName(colname))+"= NULL, " + StringUtil.quote(escapeName(DatabaseHelper2.dataColumnName(colname))) + "=? ";
			 } else {
				 columnList += StringUtil.quote(escapeName(colname))+"=? , " + StringUtil.quote(escapeName(DatabaseHelper2.dataColumnName(colname))) + "=? ";
				 setArgs.add(cv.get(colname));
			 }

			 setArgs.add(now.getTime());
		 }

		 String strSQL = "UPDATE \"" + escapeIdentifier(resource.getGuid()) + "\" SET mobiauditDatasetStatus = CASE mobiauditDatasetStatus WHEN 'I' THEN 'I' ELSE 'U' END, " + columnList + " " + query;

		 SQLiteDatabase db = this.dbHelper.getWritableDb();
		 SQLiteStatement statement = db.compileStatement(strSQL);

		 ArrayList<Object> allArgs = new ArrayList<Object>();

		 // The SET placeholders come before the WHERE placeholders in the SQL, so their arguments
		 // must be bound first.
		 allArgs.addAll(setArgs);
		 allArgs.addAll(args);			

		 this.bindArgs(statement, allArgs);

		 return statement.executeUpdateDelete();
	}
	
	/**
	 * Builds the header line for exportChanges: Mode for the status, each column label, then the
	 * label plus _DM for every column but RecordID. This is the same order as the exported cells,
	 * joined by character 31.
	 */
	public String getColumnHeader(Resource dataset) {
		ArrayList<Column> cols = dataset.getColumns();
		ArrayList<String> header = new ArrayList<String>();
		header.add("Mode");
		
		for(Column col : cols) {
			header.add(""+col.getLabel());
		}
		
		for (Column col: cols) {
			if (col.getName().equals("RecordID")) continue;
			header.add(col.getLabel() + "_DM");
		}
		return org.apache.commons.lang3.StringUtils.join(header, (char)31);
	}

	public void purgeInserted(Resource dataset) {
		SQLiteDatabase db = this.dbHelper.getWritableDb();
		db.execSQL("DELETE FROM \"" + escapeIdentifier(dataset.getGuid()) + "\" WHERE mobiauditDatasetStatus='I'");
		
	}

}
