/*
 * Bridge between a survey page's script and the Android app: every method marked
 * @JavascriptInterface can be called from the page, and most of them pass the call on to the
 * owning SurveyActivity, InboxManager, AttachmentStore or AuditFileStore. The page reads survey
 * and prototype XML in chunks through a reader, buffer and counter that are shared between calls.
 * It can query CSV resources directly or load them into the profile's SQL database, and it can
 * drive pickers, dialogs, media, recording and location requests. Slower queries run in AsyncTasks
 * and report back through executeOSMCallback under a numeric id. The survey's life ends through
 * finish, discard or screenOut, and manualDestroy detaches the object from its activity.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.audio.AudioPlayer;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.CustomPropertyMapping;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.InboxAPICustomProperty;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.InstanceCustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.database.Column;
import com.cylara.mobiaudit.database.DatabaseHelper;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.AuditFileStore;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SessionLogger;
import com.cylara.mobiaudit.model.i18n.Language;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.script.ScriptCallFormatter;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.util.DateFormatter;
import com.cylara.mobiaudit.util.GeoUtil;
import com.cylara.mobiaudit.util.SecureFileStore;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.StringUtil;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteCursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobiAuditJSStuff {

	public final static String UTF8_BOM = "\uFEFF";
	/**
	 * Reader for the survey or prototype XML being sent to script in chunks. getSurveyXML or
	 * getProtoXML opens it when reads is zero, and getXMLHasMoreInStream closes it and sets it to
	 * null once input runs out.
	 */
	private InputStreamReader XMLStream;
	private final static String TAG = MobiAuditJSStuff.class.getName();
	/**
	 * Chunk size in chars, not bytes, because it sizes a char buffer for a Reader: 512 * 1024 =
	 * 524288 characters per chunk.
	 */
	private final static int BUFFER_SIZE = 512 * 1024; 
	/**
	 * Holds the current chunk. countRead is the number of valid chars in it, and the XML getters
	 * return exactly buf[0..countRead).
	 */
	private char[] buf;
	private int countRead;
	private SurveyActivity surveyActivity;
	private AudioPlayer audioPlayer = null;
	/**
	 * Set by the first finish() call, so the close sequence runs once per bridge object.
	 */
	private boolean finishedCalled;
	/**
	 * Tells dbInsertRow whether the target table exists yet. dbLoadCSV resets it before each load,
	 * and createTable sets it.
	 */
	boolean dbTableCreated = false;
	SharedPreferences sharedPreferences;
	private LocalizationManager strings; 
	/**
	 * Count of chunks read from the open stream; zero means no stream is in progress, so the next
	 * XML getter opens one. getSurveyXML, getProtoXML and getXMLHasMoreInStream all share this
	 * counter, the stream and the buffer, so one document must be read to its end before the other
	 * is started.
	 */
	private int reads=0;
	
	
	/**
	 * The completion listener forwards the end of playback to the activity and keeps a reference
	 * to it until manualDestroy removes the listener.
	 */
	public MobiAuditJSStuff(final SurveyActivity activity) {
		super();
		surveyActivity = activity;
		audioPlayer = new AudioPlayer();		
		audioPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				activity.notifyPlaybackFinished(mp);
			}
		});
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		strings = LocalizationManager.getInstance();
	}

	/**
	 * Multiplier that getDistanceFromCurrentLocation applies to the value returned by
	 * GeoUtil.distanceToLatLng.
	 */
	public final static double METERS_IN_MILE = 1609.34;

	
	DecimalFormat df = new DecimalFormat("#.##");

	
	/**
	 * Result of toAxisAngle: the angle in radians, from 0 to π, and the axis components x, y and
	 * z.
	 */
	class AxisAngle {
        double x;
        double y;
        double z;
        
        double angle;
		
        public AxisAngle(double angle, double axisX, double axisY, double axisZ)
        {
        	this.angle = angle;
        	this.x = axisX;
        	this.y = axisY;
        	this.z = axisZ;
        }
		
	}
	
	
	/**
	 * Reads the first nine values as a row-major 3x3 matrix, with index i going to row i/3 and
	 * column i%3, and converts it to an axis and an angle. A nearly symmetric matrix means the
	 * angle is 0 or 180 degrees, where the general formula would divide by almost zero, so those
	 * cases are handled first.
	 */
	public AxisAngle toAxisAngle(float[] rotationMatrix)
	{
		float[][] m = new float[3][3]; //rotation matrix
		for (int i = 0; i<9; i++)
			m[i/3][i%3] = rotationMatrix[i];
		
		double angle,x,y,z; // variables for result
		double epsilon = 0.01; // margin to allow for rounding errors
		double epsilon2 = 0.1; // margin to distinguish between 0 and 180 degrees

		// When each off-diagonal pair is equal within 0.01, the antisymmetric part is near zero,
		// so the matrix is either the identity or a half turn.
		if (Math.abs(m[0][1]-m[1][0])< epsilon
			    && Math.abs(m[0][2]-m[2][0]) < epsilon
			    && Math.abs(m[1][2]-m[2][1])< epsilon) {

			// singularity found
			//	      first check for identity matrix which must have +1 for all terms
			//	       in leading diagonaland zero in other terms
			if (Math.abs(m[0][1]+m[1][0]) < epsilon2 
					&& Math.abs(m[0][2]+m[2][0]) < epsilon2 
					&& Math.abs(m[1][2]+m[2][1]) < epsilon2 
					&& Math.abs(m[0][0]+m[1][1]+m[2][2]-3) < epsilon2) {
				
				// Identity case: the trace is 1+1+1 = 3 and the angle is 0. Any axis is valid
				// here, and (1,0,0) is returned.
				return new AxisAngle(0,1,0,0);
			}
			// otherwise this singularity is angle = 180
			angle = Math.PI;
			// For a half turn, the diagonal gives the squares of the axis components, for example
			// xx = (m00+1)/2, and the off-diagonal sums give the products xy, xz and yz. The
			// largest square is taken as the root so that the later divisions divide by the
			// biggest value. Example: a half turn about z has diagonal (-1,-1,1), so zz = 1, z = 1
			// and x = y = 0.
			double xx = (m[0][0]+1)/2.0f;
			double yy = (m[1][1]+1)/2.0f;
			double zz = (m[2][2]+1)/2.0f;
			double xy = (m[0][1]+m[1][0])/4.0f;
			double xz = (m[0][2]+m[2][0])/4.0f;
			double yz = (m[1][2]+m[2][1])/4.0f;
			if ((xx > yy) && (xx > zz)) { // m[0][0] is the largest diagonal term
				// If even the largest square is below epsilon, a fixed axis is used, with two
				// components of 0.7071, since 0.7071² × 2 ≈ 1.
				if (xx< epsilon) {
					x = 0;
					y = 0.7071;
					z = 0.7071;
				} else {
					x = Math.sqrt(xx);
					y = xy/x;
					z = xz/x;
				}
			} else if (yy > zz) { // m[1][1] is the largest diagonal term
				if (yy< epsilon) {
					x= 0.7071;
					y = 0;
					z = 0.7071;
				} else {
					y = Math.sqrt(yy);
					x = xy/y;
					z = yz/y;
				}	
			} else { // m[2][2] is the largest diagonal term so base result on this
				if (zz< epsilon) {
					x= 0.7071;
					y = 0.7071;
					z = 0;
				} else {
					z = Math.sqrt(zz);
					x = xz/z;
					y = yz/z;
				}
			}
			
			return new AxisAngle(angle,x,y,z);
		}
		
		// as we have reached here there are no singularities so we can handle normally
		double s = Math.sqrt((m[2][1] - m[1][2])*(m[2][1] - m[1][2])
				+(m[0][2] - m[2][0])*(m[0][2] - m[2][0])
				+(m[1][0] - m[0][1])*(m[1][0] - m[0][1])); // used to normalise
		// prevent divide by zero
		if (Math.abs(s) < 0.001) {
			s=1; 
		}
		// General case: angle = acos((trace − 1)/2), and the axis is the antisymmetric part
		// divided by its length s. Example: a 90-degree turn about z, with rows (0,-1,0), (1,0,0),
		// (0,0,1), gives trace 1, angle acos(0) = π/2, s = 2 and axis (0,0,1).
		angle = Math.acos(( m[0][0] + m[1][1] + m[2][2] - 1)/2.0f);
		x = (m[2][1] - m[1][2])/s;
		y = (m[0][2] - m[2][0])/s;
		z = (m[1][0] - m[0][1])/s;
		
		return new AxisAngle(angle,x,y,z);
	}

	/**
	 * Passes the page's survey XML to AuditFileStore.writeSurvey for the activity's current
	 * profile and survey ids.
	 */
	@JavascriptInterface
	public void setSurveyXML(String data)
	{
		Survey survey = InboxManager.getInstance().getInbox(surveyActivity.profileId).getSurveyById(surveyActivity.surveyId);
		
		AuditFileStore.writeSurvey(getProfileId(), getSurveyId(), data);
	}
	
	/**
	 * Sets the flag on the inbox's copy of the survey and then logs the change. A logging failure
	 * is printed and ignored, but a failure to find the survey is passed back to the caller. The
	 * inbox isn't saved here.
	 */
	@JavascriptInterface
	public void setShouldSubmitOnCompleted(boolean shouldSubmit)
	{
		Survey survey;
		try
		{
			InboxManager inm = InboxManager.getInstance();
			survey = inm.getInbox(surveyActivity.profileId).getSurveyById(surveyActivity.surveyId);
			survey.setShouldSubmitOnCompleted(shouldSubmit);
			
			try
			{
				AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "DONE", "Setting completed to " + shouldSubmit);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}
		
	/**
	 * Ends the session logger's session for this profile and survey; errors are printed and not
	 * reported to script.
	 */
	@JavascriptInterface
	public void saveSessionData()
	{
		try
		{
			SessionLogger.endSession(surveyActivity.profileId, surveyActivity.surveyId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void putSessionAction(String action, String parameterData)
	{
		SessionLogger.logEvent(action, parameterData);
	}
	
	/**
	 * Copies every field of the record, in column order, into a new array sized to that record, so
	 * rows of different widths keep their own lengths.
	 */
	private String[] CSVRecordToArray(CSVRecord rec)
	{
		int count = rec.size();
		String[] customProps = new String[count];
		
		for(int i = 0; i < count; i++)
		{
			customProps[i] = rec.get(i);
		}
		
		return customProps;
	}
	
	
	/**
	 * Returns a profile resource's CSV rows as a JSON array of string arrays, optionally filtered.
	 * filters is a JSON object that maps a column index to a required value, and a row is kept
	 * only if every listed column equals its value exactly. For example, {"0":"A","2":"x"} keeps
	 * rows whose first field is A and whose third field is x. An unknown resource or any error,
	 * including a filter index past the end of a row, gives an empty string.
	 */
	@JavascriptInterface
	public String readCSVResource(String resourceName, String filters)
	{
		try
		{
			Set<Entry<Integer, String>> dbFilters = null;
			
			if(filters != null && !filters.equals(""))
			{

				// The TypeToken makes Gson turn the JSON object's string keys into Integer keys,
				// so every key must be numeric.
				HashMap<Integer, String> result = new Gson().fromJson(filters, new TypeToken<HashMap<Integer, String>> () { }.getType());
				dbFilters = result.entrySet();
			}
			
			Profile profile = surveyActivity.survey.getProfile();
			InboxManager inboxManager = InboxManager.getInstance();
			Inbox inbox = inboxManager.getInbox(profile.getId());
			Resource resource = inbox.getResource(resourceName);
			
			if (resource == null)
				return "";
			
			FileInputStream stream = StorageFiles.openInputStream("/" + resource.getFilename());
			// Two header names are given explicitly and the header record isn't skipped, so the
			// file's first line comes back as data like any other row. Quoting is off and a
			// backslash escapes the next character.
			CSVFormat format = CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\');
			format = format.withQuote(null);
			format = format.withQuoteMode(QuoteMode.NONE);

			// BOMInputStream removes a leading byte-order mark that it detects and reports it; the
			// charset of that mark is then used, and UTF-8 otherwise.
			BOMInputStream bomInputStream = new BOMInputStream(stream);
			ByteOrderMark bom = bomInputStream.getBOM();
			String charsetName = "UTF-8";
			if (bom != null) {
				charsetName = bom.getCharsetName();
			}

			InputStreamReader bufferedReader = new InputStreamReader(bomInputStream, charsetName);
			CSVParser parser = new CSVParser(bufferedReader, format, 0, 0); 

			ArrayList<String[]> records = new ArrayList<String[]>();
			
			boolean skip = false;
			
			for(CSVRecord rec : parser)
			{
				if(dbFilters != null && dbFilters.size() != 0)
				{
					skip = false;
					
					for (Entry<Integer, String> filter : dbFilters)
					{
						if(!rec.get(filter.getKey()).equals(filter.getValue()))
						{
							skip = true;
							break;
						}
					}
					
					if(skip)
						continue;
					
					records.add(CSVRecordToArray(rec));
				}
				else
				{
					records.add(CSVRecordToArray(rec));		
				}
			}

			parser.close();
			return new Gson().toJson(records);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Creates tableName with one TEXT column for each value in the first row, named ROW0, ROW1 and
	 * so on; three values give the columns ROW0, ROW1 and ROW2. Only the number of params matters,
	 * not their contents. The flag is set first, so later rows of the same load don't try to
	 * create the table again.
	 */
	private void createTable(SQLiteDatabase db, String tableName, String[] params)
	{
		dbTableCreated = true;
	
		Log.d("", "DB: create table");
		
		// tableName is pasted into the statement as given, so it must already be a valid SQL
		// identifier.
		String statement = "CREATE TABLE " + tableName + " ( ";
		
		boolean skipComma = true;
		int j = 0;
		for(String param : params)
		{
			if(skipComma == false)
				statement += " , ";
				
			skipComma = false;
			
			statement += "ROW" + j + " TEXT ";
			j++;
		}
		
		statement += " )";
		db.execSQL(statement);
		
		Log.d("", "DB: create table done");
	}
	
	/**
	 * Doubles every single quote so the value stays inside its quoted literal: it's becomes it''s.
	 */
	private String dbEscape(String input)
	{
		return input.replace("'", "''");
	}
	
	/**
	 * Inserts one row with every value as quoted text, first creating the table from this row if
	 * dbTableCreated is false. The statement has no column list, so SQLite rejects a row whose
	 * value count differs from the table's column count.
	 */
	private void dbInsertRow(SQLiteDatabase db, String tableName, String[] params)
	{
		if(dbTableCreated != true)
			createTable(db, tableName, params);
		
		String statement = "INSERT INTO " + tableName + " VALUES ( ";
		
		boolean skipComma = true;
		
		for(String param : params)
		{
			statement = (skipComma == true ? statement+" '" : statement+" , '")+dbEscape(param)+"'";	
			skipComma = false;
		}
		
		statement += " )";
		db.execSQL(statement);
	}
	
	/**
	 * Loads the filtered CSV rows of a resource into tableName in the profile's database inside
	 * one transaction. It returns "ok" on success, or an empty string for a missing resource or
	 * any error. Filters work as in readCSVResource. The table is created from the first row that
	 * is kept, so that row sets the column count, and if no row is kept no table is created. If
	 * tableName already exists, the CREATE fails and the whole load is rolled back.
	 */
	@JavascriptInterface
	public String dbLoadCSV(String resourceName, String dsfFilters, String tableName)
	{
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		FileInputStream stream = null;
		
		try
		{
			Log.d("", "DB: load csv called");
			
			Set<Entry<Integer, String>> dbFilters = null;
			
			if(dsfFilters != null && !dsfFilters.equals(""))
			{
				HashMap<Integer, String> result = new Gson().fromJson(dsfFilters, new TypeToken<HashMap<Integer, String>> () { }.getType());
				dbFilters = result.entrySet();
			}
						
			Profile profile = surveyActivity.survey.getProfile();
			InboxManager inboxManager = InboxManager.getInstance();
			Inbox inbox = inboxManager.getInbox(profile.getId());
			Resource resource = inbox.getResource(resourceName);
			
			if (resource == null)
				return "";
			
			stream = StorageFiles.openInputStream("/" + resource.getFilename());
			CSVFormat format = CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\');
			format = format.withQuote(null);
			format = format.withQuoteMode(QuoteMode.NONE);
			
			BOMInputStream bomInputStream = new BOMInputStream(stream);
			ByteOrderMark bom = bomInputStream.getBOM();
			String charsetName = "UTF-8";
			if (bom != null) {
				charsetName = bom.getCharsetName();
			} 

			InputStreamReader bufferedReader = new InputStreamReader(bomInputStream, charsetName);

			CSVParser parser = new CSVParser(bufferedReader, format, 0, 0); 

			ArrayList<String[]> records = new ArrayList<String[]>();

			Log.d("", "DB: file ready for read");
			
			// A helper is opened for this profile on each call, and the finally block closes both
			// the helper and the database.
			dbHelper = new DatabaseHelper(MobiAuditApplication.getAppContext(), getProfileId());
            			
			Log.d("", "DB: ready to open db");
			
			db = dbHelper.getWritableDb();
			
			Log.d("", "DB: db opened, starting load");
			
			// One transaction around all inserts makes the load all-or-nothing: it commits only
			// when setTransactionSuccessful has been reached.
			db.beginTransaction();

			boolean skip = false;
					
			// Reset so that the first kept row of this load creates the table; without the reset,
			// a second load through the same object would skip table creation.
			dbTableCreated = false;
			
			for(CSVRecord rec : parser)
			{
				if(dbFilters != null && dbFilters.size() != 0)
				{
					skip = false;
					
					for (Entry<Integer, String> filter : dbFilters)
					{
						if(!rec.get(filter.getKey()).equals(filter.getValue()))
						{
							skip = true;
							break;
						}
					}
					
					if(skip)
						continue;
					
					dbInsertRow(db, tableName, CSVRecordToArray(rec));
				}
				else
				{
					dbInsertRow(db, tableName, CSVRecordToArray(rec));
				}
			}

			parser.close();
			
			Log.d("", "DB: load done");
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			Log.d("", "DB: transaction commited");
			
			return "ok";
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(stream);
			
			// a failed load rolls back what it wrote, and the database closes without a transaction open
			if(db != null && db.inTransaction())
				db.endTransaction();
			
			if(db != null)
				db.close();
			Log.d("", "DB: db closed");
			
			if(dbHelper != null)
				dbHelper.close();
			Log.d("", "DB: dbHelper closed");
		}
		
		return "";
	}
	
	/**
	 * Runs sqlExpr as a query on the profile's database and returns every row as a JSON array of
	 * arrays. Values keep their SQLite type where it can be read: integers become Long, floats
	 * become Double, and everything else, NULL included, goes through getString. Errors are
	 * printed and give an empty string.
	 */
	@JavascriptInterface
	public String dbExec(String sqlExpr)
	{
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		
		try
		{
			dbHelper = new DatabaseHelper(MobiAuditApplication.getAppContext(), getProfileId());
			db = dbHelper.getReadableDb();
			
			List<Object[]> results = new ArrayList<Object[]>();
			
			Cursor cursor = db.rawQuery(sqlExpr, null);
			
			if (cursor.moveToFirst()) 
		    {
		        int columnCount = cursor.getColumnCount();
		        do 
		        {
		            Object[] rowArray = new Object[columnCount];
		            for (int i=0; i<columnCount; i++) 
		            {
		            	// Cursor.getType exists from API 11. Older versions fall back to the
		            	// SQLCipher cursor's own type checks, or, for any other cursor, to trying
		            	// int, then float, then string.
		            	if (Build.VERSION.SDK_INT >= 11) 
						{
		            		int type = cursor.getType(i);
		            		
		            		if(type == Cursor.FIELD_TYPE_INTEGER)
		            			rowArray[i] = cursor.getLong(i);
		            		else if(type == Cursor.FIELD_TYPE_FLOAT)
		            			rowArray[i] = cursor.getDouble(i);
		            		else
		            			rowArray [i] = cursor.getString(i);
						}
		            	else
		            	{
		           			if(cursor instanceof SQLiteCursor)
		           			{
		           				SQLiteCursor sqliteCursor = ((SQLiteCursor)cursor);
		           				
		           				if(sqliteCursor.isLong(i))
		           					rowArray[i] = cursor.getLong(i);
		           				else if(sqliteCursor.isFloat(i))
		           					rowArray[i] = cursor.getDouble(i);
		           				else
		           					rowArray [i] = cursor.getString(i);
		           			}
		           			else
		           			{
		           				// Each getter is tried in turn, and the first one that doesn't
		           				// throw provides the value.
		           				try{ rowArray [i] = cursor.getInt(i); } catch (Exception e) { try { rowArray [i] = cursor.getFloat(i); }catch (Exception e2) {  rowArray [i] = cursor.getString(i); }}
		           			}
		            	}
		            }
		              
		            results.add(rowArray);
		        } 
		        while (cursor.moveToNext());
		    }
			
			cursor.close();
			db.close();
			
			return new Gson().toJson(results);
			
		}
		catch (DatabaseObjectNotClosedException e)
		{
			e.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(db != null)
					db.close();
				
				if(dbHelper != null)
					dbHelper.close();	
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return "";
	}
	
	/**
	 * Sends the survey XML to script in chunks of up to BUFFER_SIZE chars. The first call, while
	 * reads is zero, opens the file, decrypting it through SecureFileStore when the application is
	 * encrypted, and reads the first chunk; any later call just returns the chunk last loaded by
	 * getXMLHasMoreInStream. Script therefore calls this once and then alternates
	 * getXMLHasMoreInStream with this method until that returns false. Example: a 1,200,000-char
	 * file arrives as chunks of 524288, 524288 and 151424 chars.
	 */
	@JavascriptInterface
	public String getSurveyXML()
	{
		String responseString = "";

		if(reads == 0)
		{
			if((MobiAuditApplication.getInstance()).isEncrypted())
			{
				try {
					XMLStream = new InputStreamReader(SecureFileStore.decryptStream(AuditFileStore.openSurveyStream(getProfileId(), getSurveyId())), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else
			{
				XMLStream = AuditFileStore.openSurveyReader(getProfileId(), getSurveyId());
			}
			
			buf = new char[BUFFER_SIZE];
			try 
			{
				countRead = XMLStream.read(buf);
				// An empty file gives an empty string without counting a read, so reads stays
				// zero.
				if (countRead == -1) {
					return responseString;
				}
				if (countRead < BUFFER_SIZE) {
					buf[countRead] = 0;
				}
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
			reads++;
		}

		responseString=	new String(buf, 0, countRead);
		
		if (countRead < BUFFER_SIZE)
		{
			Log.i(TAG, "last peace");
		}

		return responseString;
	}

	/**
	 * Loads the next chunk into buf for the following getSurveyXML or getProtoXML call, and
	 * returns true while characters keep arriving. At end of input, or on a read error, it closes
	 * the stream and resets reads and buf, so the next XML request starts a new stream from the
	 * beginning. With no stream open it returns false at once.
	 */
	@JavascriptInterface
	public boolean getXMLHasMoreInStream()
	{
		if (XMLStream == null)
			return false;

		try 
		{
			countRead = XMLStream.read(buf);
			if (countRead > 0)
			{
				if (countRead < BUFFER_SIZE)
				{
					buf[countRead] = 0;
				}
			
				reads++;
				return true;
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			XMLStream.close();
			XMLStream = null;
			reads = 0;
			buf = null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Returns baseName if no saved attachment's original name, without its extension, equals it;
	 * otherwise it returns the first free name among baseName_1, baseName_2 and so on. Example:
	 * with photo.jpg and photo_1.png stored, photo gives photo_2. Deleted attachments remain in
	 * the loaded map and so still count as taken.
	 */
	public static String getFirstFreeAttachmentName(String baseName, String profileId, String surveyId)
	{
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
		HashMap<String, AttachmentImage> attachments = attachmentStore.loadAttachments(profileId, surveyId);
		Set<Entry<String, AttachmentImage>> attachmentsSet = attachments.entrySet();
		int suffix = 0;
		String newName;
		String nameSuffix;

		while (true)
		{
			if (suffix > 0)
			{
				nameSuffix = "_" + suffix;
			}
			else
			{
				nameSuffix = "";
			}

			newName = baseName + "" + nameSuffix;
			suffix++;

			if (!attachmentNameTaken(newName, attachmentsSet))
			{
				return newName;
			}
		}
	}

	/**
	 * Compares name with each original name cut at its last dot, so report.v2.pdf takes the name
	 * report.v2 but not report. A null set means no name is taken.
	 */
	private static boolean attachmentNameTaken(String name, Set<Entry<String, AttachmentImage>> existingAttachments)
	{
		if (existingAttachments == null)
		{
			return false;
		}
		else
		{
			// attachments without an original name are not treated as taking the name; a name without
			// a dot is compared whole
			for(Entry<String, AttachmentImage> attachment : existingAttachments)
			{
				String originalName = attachment.getValue().getOriginalName();
			
				if (originalName != null)
				{
					if (originalName.substring(0, originalName.lastIndexOf('.') < 0 ? originalName.length() : originalName.lastIndexOf('.')).equals(name))
						return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Alert title and button text are only passed on to the activity, which uses them for its own
	 * alerts.
	 */
	@JavascriptInterface
	public void setAlertTitle(String title)
	{
		surveyActivity.setAlertTitle(title);
	}

	@JavascriptInterface
	public void setAlertOkButton(String title)
	{
		surveyActivity.setAlertButton(title);
	}

	/**
	 * Stores the callback text on the activity; clearOnVolumeKeyCallback resets it to an empty
	 * string, not null.
	 */
	@JavascriptInterface
	public void setOnVolumeKeyCallback(String callback) {
		surveyActivity.volumeKeyCallback = callback;
	}
	
	@JavascriptInterface
	public void clearOnVolumeKeyCallback() 
	{
		surveyActivity.volumeKeyCallback = "";
	}

	/**
	 * Only stores the callback text on the activity; unlike the swipe setters, nothing is sent to
	 * the page.
	 */
	@JavascriptInterface
	public void setOrientationChangeCallback(String callback)
	{
		surveyActivity.orientationCallback = callback;
	}
	
	@JavascriptInterface
	public void setBackButtonPressedCallback(String callback)
	{
		surveyActivity.backButtonCallback = callback;
	}

	/**
	 * Stores the callback on the activity and also assigns it to swipes.onSwipeRight in the page.
	 * StringUtil.escapeUnicode together with the page-side unescape carries the text safely
	 * through a double-quoted JavaScript literal. The assignment runs on the UI thread because
	 * WebView calls bridge methods on a background thread.
	 */
	@JavascriptInterface
	public void setOnSwipeRightCallback(final String callback)
	{
		surveyActivity.swipeRightCallback = callback;
		
		surveyActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				surveyActivity.evaluateJs("swipes.onSwipeRight=unescape(\""+StringUtil.escapeUnicode(callback)+"\")");
			}
		});
	}

	/**
	 * Returns a LocationWithDistance as JSON. Status is -2, with no location, when there is no
	 * latest fix; status is -1, with the location, when the survey has no target coordinates;
	 * otherwise the result holds the location and the distance. The distance is GeoUtil's value
	 * times METERS_IN_MILE, made non-negative, so 0.5 becomes 804.67.
	 */
	@JavascriptInterface
	public String getDistanceFromCurrentLocation()
	{  
		LocationWithDistance result = new LocationWithDistance();
		Gson gson = new Gson();

		Location loc = MobiAuditApplication.getInstance().geoBroker.getLatestLocation();
		if(loc == null)
		{
			// no current location
			result.setStatus(-2);
			return gson.toJson(result);
		} 
		else
		{
			result.setLocation(loc);
		}

		LatLng addrLatLng = surveyActivity.survey.getLatLng();
		if(addrLatLng == null)
		{
			// no target address
			result.setStatus(-1);
			return gson.toJson(result);
		}

		double locationDistance = GeoUtil.distanceToLatLng(loc, addrLatLng);
		result.setDistance(Math.abs(locationDistance * METERS_IN_MILE));

		return gson.toJson(result);
	}

	/**
	 * Does the same as setOnSwipeRightCallback, but for swipes.onSwipeLeft.
	 */
	@JavascriptInterface
	public void setOnSwipeLeftCallback(final String callback)
	{
		surveyActivity.swipeLeftCallback = callback;
		surveyActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				surveyActivity.evaluateJs("swipes.onSwipeLeft=unescape(\""+StringUtil.escapeUnicode(callback)+"\")");
			}
		});
	}

	@JavascriptInterface
	public void hideSoftKeyboard()
	{
		surveyActivity.hideKeyboard();
	}
	
	@JavascriptInterface
	public void showLoadingDialog(final String text)
	{
		surveyActivity.showProgress(text);
	}
	
	@JavascriptInterface
	public void hideLoadingDialog()
	{
		surveyActivity.dismissProgress();
	}
	
	/**
	 * Changes only the activity's survey object; the inbox isn't saved here.
	 */
	@JavascriptInterface
	public void incrementSuspendCounter()
	{
		surveyActivity.survey.incrementSuspendCount();
	}
	
	@JavascriptInterface
	public boolean isWebdebuggingEnabled()
	{
		return MobiAuditApplication.isDebuggable();
	}
	
	@JavascriptInterface
	public String getCommentReturnValue()
	{
		return surveyActivity.commentValue;
	}
	
	/**
	 * Plays the attachment stored under randid from external storage, at the data directory plus
	 * its file name. An unknown randid leaves file null, and the call throws before anything
	 * plays. The end of playback reaches the activity through the listener set in the constructor.
	 */
	@JavascriptInterface
	public void playAudio(String randid)
	{
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
		HashMap<String, AttachmentImage> atts = attachmentStore.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage file = atts.get(randid);

		audioPlayer.setSource(Environment.getExternalStorageDirectory() + "/" +
				MobiAuditApplication.getDataDirectory() + file.getFilename());

		audioPlayer.start();
	}

	@JavascriptInterface
	public void stopAudio()
	{
		audioPlayer.stop();
	}
	
	/**
	 * Starts the video player activity from a JSON object that needs a non-empty filePath;
	 * optional keys override the defaults below. It returns null on every path. A key of the wrong
	 * type throws a JSONException, which is printed, and then no activity starts. The player's
	 * result comes back to the activity under request code 10101.
	 */
	@JavascriptInterface
	public String playVideo(final String data)
	{
		try
		{
			JSONObject videoObject = new JSONObject(data);
			
			if (!videoObject.has("filePath") || videoObject.getString("filePath") == null || videoObject.getString("filePath").isEmpty())
			{
				Log.e(TAG, "MobiAudit video player called without filePath!");
				return null;
			}
			
			final String filePath = videoObject.getString("filePath");
			final Intent intent = new Intent(surveyActivity, VideoPlayerActivity.class);

			Log.i(TAG, "MobiAudit video player filePath: " + filePath);

			// default values
			int startTime = 0;
			boolean showMediaController = true;
			boolean shouldHaveFF = true;
			boolean canBeStopped = true;
			boolean showInFullScreen = true;
			boolean showInImmersiveMode = true;
			boolean showLoading = true;
			String callback = null;
			String whatToDoInTheEnd = "closeActivity";

			// actual values
			if (videoObject.has("startTime"))
			{
				startTime = videoObject.getInt("startTime");
				Log.i(TAG, "MobiAudit video player startTime: " + startTime);
			}
			if (videoObject.has("showMediaController"))
			{
				showMediaController = videoObject.getBoolean("showMediaController");
				Log.i(TAG, "MobiAudit video player showMediaController: " + showMediaController);
			}
			if (videoObject.has("shouldHaveFF"))
			{
				shouldHaveFF = videoObject.getBoolean("shouldHaveFF");
				Log.i(TAG, "MobiAudit video player shouldHaveFF: " + shouldHaveFF);
			}
			if (videoObject.has("canBeStopped"))
			{
				canBeStopped = videoObject.getBoolean("canBeStopped");
				Log.i(TAG, "MobiAudit video player canBeStopped: " + canBeStopped);
			}
			if (videoObject.has("showInFullScreen"))
			{
				showInFullScreen = videoObject.getBoolean("showInFullScreen");
				Log.i(TAG, "MobiAudit video player showInFullScreen: " + showInFullScreen);
			}
			if (videoObject.has("showInImmersiveMode"))
			{
				showInImmersiveMode = videoObject.getBoolean("showInImmersiveMode");
				Log.i(TAG, "MobiAudit video player showInImmersiveMode: " + showInImmersiveMode);
			}
			if (videoObject.has("showLoading"))
			{
				showLoading = videoObject.getBoolean("showLoading");
				Log.i(TAG, "MobiAudit video player showLoading: " + showLoading);
			}
			if (videoObject.has("callback"))
			{
				callback = videoObject.getString("callback");
				Log.i(TAG, "MobiAudit video player callback: " + callback);
			}
			if (videoObject.has("whatToDoInTheEnd"))
			{
				whatToDoInTheEnd = videoObject.getString("whatToDoInTheEnd");
				Log.i(TAG, "MobiAudit video player whatToDoInTheEnd: " + whatToDoInTheEnd);
			}

			intent.putExtra("startTime", startTime);
			intent.putExtra("filePath", filePath);
			intent.putExtra("showMediaController", showMediaController);
			intent.putExtra("shouldHaveFF", shouldHaveFF);
			intent.putExtra("canBeStopped", canBeStopped);
			intent.putExtra("showInFullScreen", showInFullScreen);
			intent.putExtra("showInImmersiveMode", showInImmersiveMode);
			intent.putExtra("showLoading", showLoading);
			intent.putExtra("callback", callback);
			intent.putExtra("whatToDoInTheEnd", whatToDoInTheEnd);
			
			surveyActivity.startActivityForResult(intent, 10101);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens the activity's time picker at the current hour (0–23) and minute.
	 */
	@JavascriptInterface
	public void showTimePicker(final String callback)
	{
		final Calendar c = Calendar.getInstance();
		showTimePicker(callback, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
	
	@JavascriptInterface
	public void showTimePicker(final String callback, final int hours, final int minute)
	{
		surveyActivity.showTimePicker(callback, hours, minute);
	}

	/**
	 * Opens the date picker at today's date. Calendar.MONTH is zero-based, so January is passed as
	 * 0.
	 */
	@JavascriptInterface
	public void showDatePicker(final String callback)
	{
		final Calendar c = Calendar.getInstance();
		showDatePicker(callback, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@JavascriptInterface
	public void showDatePicker(final String callback, final int year, final int month, final int day)
	{
		surveyActivity.showDatePicker(callback, year, month, day);
	}

	/**
	 * Parses a JSON array of GeoLocation and gives it to InboxManager for this survey. Malformed
	 * JSON is logged together with its text, and nothing is stored.
	 */
	@JavascriptInterface
	public void setGeoLocations(final String json)
	{
		try
		{
			Gson gson = new Gson();
			ArrayList<GeoLocation> locations = gson.fromJson(json, new TypeToken<ArrayList<GeoLocation>>() {}.getType());

			InboxManager.getInstance().putGeoLocations(getProfileId(), getSurveyId(), locations);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			Log.e(TAG, json);
		}
	}
	
	/**
	 * Gson serialises a null list as the text null.
	 */
	@JavascriptInterface
	public String getGeoLocationsJSON()
	{
		InboxManager inbox = InboxManager.getInstance();
		ArrayList<GeoLocation> list = inbox.getGeoLocations(getProfileId(), getSurveyId());
		
		Gson gson = new Gson();
		return gson.toJson(list);
	}
	
	/**
	 * Returns the stored attachment-keys text unchanged, or an empty string if reading it fails.
	 */
	@JavascriptInterface
	public String getAttachmentKeysJSON()
	{
		try
		{
			AttachmentStore attachmentStore = AttachmentStore.getInstance();
			String skeys = attachmentStore.readAttachmentKeys(surveyActivity.profileId, surveyActivity.surveyId);
			
			Log.i(TAG, "SAK: " + skeys);
			
			return skeys;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
	}
	
	@JavascriptInterface
	public void setAttachmentKeysJSON(final String json)
	{
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
		attachmentStore.writeAttachmentKeys(surveyActivity.profileId, surveyActivity.surveyId, json);
	}

	@JavascriptInterface
	public String getImageThumb(final String randid)
	{
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
		String path = attachmentStore.getThumbnailPath(surveyActivity.profileId, surveyActivity.surveyId, randid);
		
		Log.i(TAG, "SAK: req " + randid);

		return path;
	}

	/**
	 * Soft-deletes the attachment: it stays in the saved map with its deleted flag set. The
	 * survey's hasAttachments then becomes true only if some entry is still not deleted, and its
	 * image count drops by one. An unknown randid throws before anything is saved.
	 */
	@JavascriptInterface
	public void deleteImage(final String randid)
	{
		AttachmentStore attachmentStore = AttachmentStore.getInstance();
		HashMap<String, AttachmentImage> attachments = attachmentStore.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage file = attachments.get(randid);
		file.setDeleted(true);
		attachmentStore.saveAttachments(surveyActivity.profileId, surveyActivity.surveyId, attachments);

		//reflect changes in related objects
		Survey survey = surveyActivity.survey;
		Set<String> set = attachments.keySet();
		boolean hasAttachments = false;
		for (String key : set) {
			AttachmentImage attachment = attachments.get(key); 
			if (!attachment.isDeleted()) {
				hasAttachments = true;
				break;
			}
		}
		survey.setHasAttachments(hasAttachments);
		survey.addToImageCount(-1);
	}
	
	/**
	 * Keys are written unquoted, so the text is a JavaScript object literal, not strict JSON. A
	 * fix with time 0 gets the current time instead, so timestamp is never 0.
	 */
	public String locationToJSON(Location loc)
	{
		String s = "{";
		s+="latitude:"+loc.getLatitude()+",";
		s+="longitude:"+loc.getLongitude()+",";
		s+="accuracy:"+loc.getAccuracy()+",";
		s+="timestamp:"+ (loc.getTime() == 0 ? System.currentTimeMillis() : loc.getTime());
		s+="}";
		return s;
	}
	
	/**
	 * Returns null, not an empty string, when no fix is available.
	 */
	@JavascriptInterface
	public String getLocation()
	{
		MobiAuditApplication app = MobiAuditApplication.getInstance();
		Location loc = app.geoBroker.getLatestLocation();
		if (loc == null) {
			return null;
		}
		return locationToJSON(loc);
	}

	/**
	 * Only starts the request; the activity delivers the outcome later under callbackId.
	 */
	@JavascriptInterface
	public void getAccurateLocationFix(final int callbackId, final int accuracy, final int timeoutSeconds)
	{
		surveyActivity.requestLocationFix(callbackId, accuracy, timeoutSeconds);
	}

	@JavascriptInterface
	public String getVersionCode()
	{
		int versionCode = MobiAuditApplication.getVersionCode();
		return "" + versionCode;
	}
	
	/**
	 * Errors while starting the scan are printed and not reported to script.
	 */
	@JavascriptInterface
	public void scanBarcode(final String maskHint)
	{
		try
		{
			surveyActivity.startBarcodeScan(maskHint);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The image picker and the audio attachment keep their name template between calls, so both
	 * are reset to null here; otherwise a template left by captureAttachmentWithName would still
	 * apply.
	 */
	@JavascriptInterface
	public void captureImage(final String successCallback, String failCallback, String questionId)
	{
		surveyActivity.imagePicker.setNameTemplate(null); 
		surveyActivity.audioAttachment.setNameTemplate(null); 
		surveyActivity.showFileChooser(successCallback, failCallback, questionId);
	}

	/**
	 * The same template goes to both objects, so whichever kind of file the user picks is named
	 * from it.
	 */
	@JavascriptInterface
	public void captureAttachmentWithName(final String successCallback, String failCallback, String questionId, String nameTemplate)
	{
		surveyActivity.imagePicker.setNameTemplate(nameTemplate);
		surveyActivity.audioAttachment.setNameTemplate(nameTemplate);
		surveyActivity.showFileChooser(successCallback, failCallback, questionId);
	}

	@JavascriptInterface
	public void captureAudio(final String randid, final String currentAudioPath, final String qid)
	{
	}

	@JavascriptInterface
	public String getAudioMeta(String randid)
	{
		return surveyActivity.audioAttachment.getMetadata(randid);
	}

	/**
	 * Shows a three-button dialog built from a JSON configuration; each missing key falls back to
	 * its own name as the text, and callback falls back to console.log. The message is rendered as
	 * HTML, and the dialog can't be cancelled, so it closes only through a button. The chosen
	 * button is passed as a string: with callback onPick, the neutral button runs
	 * onPick("neutral").
	 */
	@JavascriptInterface
	public void confirmThreeOptions(final String configuration)
	{
		try
		{
			JSONObject params = new JSONObject(configuration);

			String title = params.optString("title", "title");
			String message = params.optString("message", "message");
			String positive = params.optString("positive", "positive");
			String neutral = params.optString("neutral", "neutral");
			String negative = params.optString("negative", "negative");
			final String callback = params.optString("callback", "console.log");

			AlertDialog.Builder builder = new AlertDialog.Builder(surveyActivity, R.style.AlertDialogStyle);

			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String result;

					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							result = "positive";
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							result = "negative";
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							result = "neutral";
							break;
						default:
							result = null;
							break;
					}

					// The page is called on the UI thread. For an unexpected button value, result
					// is null and the call receives the text "null".
					surveyActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							surveyActivity.evaluateJs(callback + "(\"" + result + "\")");

						}
					});
					dialog.dismiss();
				}
			};

			builder
				.setMessage(Html.fromHtml(message))
				.setCancelable(false)
				.setTitle(title)
				.setNegativeButton(negative, click)
				.setPositiveButton(positive, click)
				.setNeutralButton(neutral, click);
			AlertDialog dialog = builder.create();

			dialog.show();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the view state, telling AuditFileStore whether the profile uses the second encrypted
	 * file format.
	 */
	@JavascriptInterface
	public String getViewState()
	{
		return AuditFileStore.readViewState(getProfileId(), getSurveyId(), surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
	}
	
	@JavascriptInterface
	public void appendViewState(final String item)
	{
		AuditFileStore.appendViewState(getProfileId(), getSurveyId(), item, surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
	}
	
	/**
	 * Deletes the stored state and then appends the new value, so afterwards the store holds only
	 * newViewState.
	 */
	@JavascriptInterface
	public void overwriteViewState(final String newViewState)
	{
		AuditFileStore.deleteViewState(getProfileId(), getSurveyId());
		AuditFileStore.appendViewState(getProfileId(), getSurveyId(), newViewState, surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
	}
	
	/**
	 * Returns the strings "true" and "false" instead of a boolean, as isPlannedDatePassed and
	 * isStartDatePassed also do, so script must compare text.
	 */
	@JavascriptInterface
	public String isInPracticeMode()
	{
		if (surveyActivity.isPracticeMode()) {
			return "true";
		}

		return "false";
	}
	
	
	@JavascriptInterface
	public String isPlannedDatePassed()
	{
		if (surveyActivity.survey.isPlannedDatePassed()) {
			return "true";
		}

		return "false";
	}
	
	@JavascriptInterface
	public boolean isQuotasSupport() 
	{
		return InboxManager.getInstance().getInbox(getProfileId()).isQuotasSupport();
	}
	
	/**
	 * Changes the flag and saves the inbox straight away.
	 */
	@JavascriptInterface
	public void setLoadPredefinedOnly(boolean isLoadPredefinedOnly) 
	{
		surveyActivity.survey.setLoadPredefinedOnly(isLoadPredefinedOnly);
		InboxManager.getInstance().saveInbox(getProfileId());
	}

	@JavascriptInterface
	public boolean isLoadPredefinedOnly()
	{
		return surveyActivity.survey.isLoadPredefinedOnly();
	}
	
	@JavascriptInterface
	public String isStartDatePassed()
	{
		if (surveyActivity.survey.isStartDatePassed()) {
			return "true";
		}

		return "false";
	}
	
	@JavascriptInterface
	public String getProfileId()
	{
		return surveyActivity.profileId;
	}
	
	@JavascriptInterface
	public String getTempleteSurveyId()
	{
		return surveyActivity.survey.getTempleteSurveyId();
	}
	
	/**
	 * Returns an empty string, not an empty JSON array, when the survey has no mappings.
	 */
	@JavascriptInterface
	public String getCustomPropertiesMapping() {
		List<CustomPropertyMapping> customPropsMapping = surveyActivity.survey.getCustomPropertyMapping();
		
		if(customPropsMapping == null || customPropsMapping.size() == 0)
		{
			return "";
		}
		
		Gson gson = new Gson();

		return gson.toJson(customPropsMapping);
	}
	
	/**
	 * Runs in the background and answers through executeOSMCallback under osmID, with either true
	 * and a JSON array of attachment records, or false and a stack trace. jsonParam is a
	 * comma-separated list of ids; each id is looked up first as a server survey id and then as a
	 * local one. Unknown ids and surveys without attachments are skipped. Every stored attachment
	 * is included, deleted ones too.
	 */
	@JavascriptInterface
	public void getAttachments(final int osmID, String jsonParam)
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			public String result;
			public Exception error;
			
			@Override
			protected Void doInBackground(Void... params) 
			{			
				try
				{
					InboxManager inMgr = InboxManager.getInstance();
					Inbox inbox = inMgr.getInbox(getProfileId());
					
					HashMap<String, Survey> surveymapServer = inbox.getSurveysByServerSurveyId();
					HashMap<String, Survey> surveymapLocal = inbox.getSurveysById();
					
					// An empty list is treated as an error and reported through the failure
					// callback, not as an empty array.
					if(jsonParam == null || "".equals(jsonParam))
						throw new Exception("Invalid argument!");
					
					String[] surveyCustomIds = jsonParam.split(",");
					List<InboxAPIAttachment> totalAttachments = new ArrayList<InboxAPIAttachment>();
	
					for(String serverId : surveyCustomIds)
					{
						// serverId could mean we need to get the survey by localid
						Survey survey = surveymapServer.get(serverId);
						
						if(survey == null)
							survey = surveymapLocal.get(serverId);
						
						if(survey == null)
							continue;
						 
						AttachmentStore attachStore = AttachmentStore.getInstance();
						HashMap<String, AttachmentImage> attachments = attachStore.loadAttachments(getProfileId(),survey.getId());
							
						if (attachments == null || attachments.size() == 0)
						{
							continue;							
						}
						
						for (AttachmentImage image : attachments.values())
						{
							InboxAPIAttachment attachment = new InboxAPIAttachment();
							attachment.setSurveyInstanceID(survey.getServerID());
							attachment.setAttachmentID(image.getId());
							
							String originalName = image.getOriginalName();
							String originalNameWithoutExt = originalName;
							String fileExtension = "";

							// The name is split at its last dot only when the first dot isn't at
							// index 0: photo.2.jpg gives photo.2 and jpg, while .hidden keeps its
							// whole name and gets no extension. A null original name throws and
							// fails the whole request.
							if(originalName.indexOf('.') > 0)
							{
								originalNameWithoutExt = originalName.substring(0, originalName.lastIndexOf('.'));
								fileExtension = originalName.substring(originalName.lastIndexOf('.') + 1);
							}
							
							attachment.setFileName(originalNameWithoutExt);
							attachment.setFilePath(image.getOriginalName());
							attachment.setContentType(image.getAttachmentMimeType());
							attachment.setPassword(image.getPassword());
							attachment.setAttachmentPosition(image.getAttachmentPosition());
							attachment.setInternalIDFull(image.getQid());
							attachment.setProtoQuestionID(image.getQid());
							attachment.setFileSizeInBytes(image.getFileSizeInBytes());
							attachment.setFileExtension(fileExtension);

							// A creation time of 0 leaves DateAttached unset.
							if (image.getTimeCreated() != 0)
							{
								attachment.setDateAttached(DateFormatter.formatServerDate(new Date(image.getTimeCreated())));
							}

							attachment.setSurveyImageWidth(image.getSurveyImageWidth());
							attachment.setSurveyImageHeight(image.getSurveyImageHeight());

							totalAttachments.add(attachment);
						}
					}
					
					result = new Gson().toJson(totalAttachments);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}

				return null;
			}
					
			// onPostExecute runs on the UI thread, where the page callback can be evaluated.
			@Override
			protected void onPostExecute(Void nothing) 
			{	
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, result);
			}
		};
	
		// From API 11, AsyncTask.execute runs tasks one at a time, so the thread pool executor
		// lets this task run alongside others started through the bridge.
		if(Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		}
		else
		{
			task.execute();	
		}
	}
	

	/**
	 * Works like getAttachments, but ids are local survey ids only, and each instance property
	 * becomes an InboxAPICustomProperty tagged with the id it was requested under. Property ids
	 * are parsed with Integer.parseInt, so a single non-numeric id fails the whole request.
	 */
	@JavascriptInterface
	public void getCustomProperties(final int osmID, String jsonParam)
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			public String result;
			public Exception error;
			
			@Override
			protected Void doInBackground(Void... params) 
			{			
				try
				{
					InboxManager inMgr = InboxManager.getInstance();
					Inbox inbox = inMgr.getInbox(getProfileId());
					HashMap<String, Survey> surveymap = inbox.getSurveysById();
					
					if(jsonParam == null || "".equals(jsonParam))
						throw new Exception("Invalid argument!");
					
					String[] surveyCustomIds = jsonParam.split(",");
					List<InboxAPICustomProperty> totalCustomProperties = new ArrayList<InboxAPICustomProperty>();

					for(String surveyCID : surveyCustomIds)
					{
						Survey survey = surveymap.get(surveyCID);
						
						if (survey == null)
							continue;
						
						List<InstanceCustomProperty> customProperties = survey.getInstanceCustomProperties();
						if (customProperties != null && customProperties.size() != 0)
	                    {
							for (InstanceCustomProperty property : customProperties)
	                        {
	                            totalCustomProperties.add(new InboxAPICustomProperty(Integer.parseInt(property.getId()), property.getValue(), surveyCID, property.getName()));
	                        }
	                    }
					}
					
					result = new Gson().toJson(totalCustomProperties);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}

				return null;
			}
					
			@Override
			protected void onPostExecute(Void nothing) 
			{	
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, result);
			}
		};
	
		if(Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		}
		else
		{
			task.execute();	
		}
	}
	
	/**
	 * Applies a JSON array of {propertyID, value} updates to the in-memory survey. The first base
	 * property with that id gets the value, and the instance property with that id is updated or,
	 * if missing, added with its name from the mapping, which is null when unmapped. The inbox
	 * isn't saved here. Updates are applied in order, so a malformed entry stops the loop and
	 * earlier entries stay applied.
	 */
	@JavascriptInterface
	public void updateCustomProperties(String jsonParam)
	{
		try
		{
			JSONArray updateProps = new JSONArray(jsonParam);
			
			List<CustomProperty> baseSurveyProps = surveyActivity.survey.getCustomProperties();
			List<InstanceCustomProperty> instanceProps = surveyActivity.survey.getInstanceCustomProperties();
			
			// a survey without any custom properties has no lists: the updates start its instance list
			if(instanceProps == null)
			{
				instanceProps = new ArrayList<InstanceCustomProperty>();
				surveyActivity.survey.setInstanceCustomProperties(instanceProps);
			}
			
			//list used to retrieve the name of the property
			List<CustomPropertyMapping> mappingProps = surveyActivity.survey.getCustomPropertyMapping();
			// Maps each property id to its name, so newly added instance properties are named.
			HashMap<String, String> customMapping = new HashMap<String, String>();
			
			if(mappingProps != null)
			for(CustomPropertyMapping cm : mappingProps)
			{
				customMapping.put(cm.getPropertyId(), cm.getPropertyName());
			}
			
			
			for(int i = 0; i < updateProps.length(); i++)
			{
				JSONObject cprop = updateProps.getJSONObject(i);
				String propertyId = cprop.getString("propertyID"); // id of the changed property
				String value = cprop.getString("value");
				
				InstanceCustomProperty updatedProp = null; 
				
				if(baseSurveyProps != null)
				for(CustomProperty cp : baseSurveyProps)
				{
					if(cp.getId() != null && cp.getId().equals(propertyId))
					{
						cp.setValue(value);
						break;
					}
				}
				
				// look for the property in the instance props
				boolean cpFound = false;
				
				for(InstanceCustomProperty cp : instanceProps)
				{
					if(cp.getId() != null && cp.getId().equals(propertyId))
					{
						cpFound = true;
						cp.setValue(value);
						updatedProp = cp;
						break;
					}
				}
				
				// if we didn't find the property in the instance set 
				// to add it now
				if(!cpFound)
				{
					updatedProp = new InstanceCustomProperty();
					updatedProp.setId(propertyId);
					updatedProp.setValue(value);
					updatedProp.setName(customMapping.get(propertyId));
					
					instanceProps.add(updatedProp);
				}
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Allows one recording at a time, held in the activity's sPollingTask. Without audio
	 * permission it asks for it and returns false, so script has to call again once permission is
	 * granted. A start while a recorder exists is logged and refused. The recorder's error
	 * listener and any start failure clear sPollingTask, so a later start can succeed. The method
	 * is synchronized, so two bridge calls can't both pass the null check.
	 */
	@JavascriptInterface
	public synchronized boolean startAudioRecording(String filename)
	{
		if(!this.surveyActivity.audioPermissions.isGranted())
		{
			this.surveyActivity.audioPermissions.check();
			return false;
		}
		
		if (surveyActivity.sPollingTask != null)
		{
			Log.d("", "SAR: js start -- already recording?!!?");
			AuditLog.appendEntry(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Already recording. Filename requested: " + filename);
			return false;
		}
		else
		{
			try
			{
				surveyActivity.sPollingTask = new SurveyAudioRecorder(surveyActivity.survey, filename);

				surveyActivity.sPollingTask.setErrorListener(new OnErrorListener()
				{
					@Override
					public void onError(MediaRecorder recorder, int what, int extra)
					{
						AuditLog.appendEntry(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Error during recording: " + what + " " + extra);
						surveyActivity.sPollingTask = null;
					}
				});

				return surveyActivity.sPollingTask.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AuditLog.appendEntry(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Error on start. " + ExceptionUtils.getStackTrace(e));
				// clear polling task if caught exception
				surveyActivity.sPollingTask = null;
				return false;
			}
		}
	}

	/**
	 * sPollingTask is cleared whether or not stop succeeds, so a failed stop doesn't block the
	 * next start.
	 */
	@JavascriptInterface
	public void stopAudioRecording()
	{
		try
		{
			if (surveyActivity.sPollingTask != null)
			{
				surveyActivity.sPollingTask.stop();
				surveyActivity.sPollingTask = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AuditLog.appendEntry(getProfileId(), surveyActivity.survey.getIdForLogs(), "A RECORD", "Error on stop. " + ExceptionUtils.getStackTrace(e));
			// clear polling task if caught exception
			surveyActivity.sPollingTask = null;
		}
	}

	/**
	 * Opens the resource file from external storage in another app, chosen by the file's content
	 * type. It returns false if the resource is unknown or no app can handle it.
	 */
	@JavascriptInterface
	public boolean viewResource(String resourceName) {
		Profile profile = surveyActivity.survey.getProfile();
		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInbox(profile.getId());
		Resource resource = inbox.getResource(resourceName);

		if (resource == null)
			return false;

		Uri path = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/" + resource.getFilename()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, resource.getContentType());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			surveyActivity.startActivity(intent);
			return true;
		} catch(ActivityNotFoundException e)
		{
			return false;
		}
	}

	@JavascriptInterface
	public String getUILanguage()
	{
		Language lang = LocalizationManager.getInstance().getCurrent();

		if (lang == null)
			return null;

		return lang.getCode();
	}

	@JavascriptInterface
	public String getApplicationUID()
	{
		return MobiAuditApplication.getInstance().getTempSurveyId();
	}
	
	@JavascriptInterface
	public String getUserAgent()
	{
		return MobiAuditApplication.getUserAgent();
	}
	
	@JavascriptInterface
	public int getSDKInt()
	{
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Returns the locale's language code in lower case, or an empty string when none is set.
	 */
	@JavascriptInterface
	public String getUsersLanguage() {
		LocaleSettings lcs = LocaleSettings.getInstance();
		String locale = lcs.getLanguageCode();
		if (locale != null) {
			locale = locale.toLowerCase(Locale.US);
		} else {
			locale = "";
		}
		
		return locale;
	}

	/**
	 * Falls back to the key itself when there is no translation, so script still gets some text
	 * back.
	 */
	@JavascriptInterface
	public String getStringInLang(String key, String language)
	{
		String result = strings.getString(key, language);
		return (result != null ? result : key);
	}
	
	@JavascriptInterface
	public String getStringFromRes(String key)
	{
		String result = strings.getString(key);
		return (result != null ? result : key);
	}
	
	@JavascriptInterface
	public String getTheme()
	{
		return "";
	}
	
	/**
	 * Defaults to swipes when the preference has never been set.
	 */
	@JavascriptInterface
	public String getSurveyNavigationMode()
	{
		return (sharedPreferences.getBoolean("pref_swipes", true) ? "swipes" : "buttons");
	}
	
	/**
	 * Builds a reduced inbox for script: a new Inbox holding this profile's details and only the
	 * current survey, wrapped in an InboxFile with the profile's geo location map and serialised
	 * with Gson. The real inbox isn't changed.
	 */
	@JavascriptInterface
	public String getInboxJSON()
	{
		InboxManager man = InboxManager.getInstance();
		Inbox inbox = man.getInbox(surveyActivity.profileId);
		Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
		
		InboxFile inboxFile = new InboxFile();
		Inbox pInbox = new Inbox();
		inboxFile.setGeoLocations(man.getOrCreateGeoMap(surveyActivity.profileId));
		
		pInbox.setInboxDetails(inbox.getInboxDetails());
		
		pInbox.surveys.add(survey);
		inboxFile.setInboxJSONLocal(pInbox);
		
		return new Gson().toJson(inboxFile);
	}
	
	@JavascriptInterface
	public String getInboxDetails()
	{
		InboxManager man = InboxManager.getInstance();
		Inbox inbox = man.getInbox(surveyActivity.profileId);
		InboxDetails details = inbox.getInboxDetails();
		
		return new Gson().toJson(details);
	}

	/**
	 * Returns the resource's metadata as JSON, not the file's contents, or an empty string when
	 * the resource is unknown.
	 */
	@JavascriptInterface
	public String getResource(final String resourceName)
	{
		Profile profile = surveyActivity.survey.getProfile();
		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInbox(profile.getId());
		Resource resource = inbox.getResource(resourceName);

		if(resource == null)
			return "";

		String resourceStr = new Gson().toJson(resource);

		if(resourceStr == null)
			return "";

		return resourceStr;
	}
	
	@JavascriptInterface
	public String getResources() {

		Profile profile = surveyActivity.survey.getProfile();
		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInbox(profile.getId());
		ArrayList<Resource> resources = inbox.getResources();

		if(resources == null)
			return "";

		String resourceStr = new Gson().toJson(resources);

		if(resourceStr == null)
			return "";

		return resourceStr;
	}
	
	@JavascriptInterface
	public String getShopperLogin()
	{
		return InboxManager.getInstance().getInbox(surveyActivity.profileId).getInboxDetails().login;
	}
	
	@JavascriptInterface
	public String getSurveyDisplayMode()
	{
		return sharedPreferences.getString("pref_survey_display", surveyActivity.getString(R.string.pref_survey_display_default));
	}
	
	@JavascriptInterface
	public String getSurveyId()
	{
		return surveyActivity.surveyId;
	}

	@JavascriptInterface
	public void debugSync()
	{
		SyncManager.getInstance().startSync(true);
	}
	
	@JavascriptInterface
	public String formatDateString(String dateStr)
	{
		return DateFormatter.formatDate(DateFormatter.parseDate(dateStr));
	}

	@JavascriptInterface
	public String formatTimeString(String dateStr)
	{
		return DateFormatter.formatTime(DateFormatter.parseTime(dateStr));
	}
	
	@JavascriptInterface
	public String getUsername()
	{
		return surveyActivity.survey.getProfile().getUsername();
	}

	@JavascriptInterface
	public String getStartUtcAsLocalString()
	{
		return DateFormatter.toLocalString(surveyActivity.survey.getStartUtcDate());
	}

	@JavascriptInterface
	public String getContentProviderURL()
	{
		return MobiAuditApplication.getContentUriBase();
	}
	
	/**
	 * Returns a content URI for themeUpdate.css with a new random UUID as its query on each call,
	 * so the URL always differs and a cached copy isn't reused.
	 */
	@JavascriptInterface
	public String getThemeCss()
	{
		String themeCssFile = MobiAuditApplication.getDataDirectory() + "themeUpdate.css";
		File dst = new File(Environment.getExternalStorageDirectory(), themeCssFile);
		UUID uuid = UUID.randomUUID();
		return MobiAuditApplication.getContentUriBase() + dst.getPath() + "?" + uuid.toString();
	}
	
	@JavascriptInterface
	public String getShopperEmail()
	{
		return InboxManager.getInstance().getInbox(surveyActivity.profileId).getInboxDetails().email;
	}
	
	@JavascriptInterface
	public String getReasonablyPastDateCriteria()
	{
		return InboxManager.getInstance().getInbox(surveyActivity.profileId).getInboxDetails().dateReasonablyPastCriteria;
	}
	
	/**
	 * Joins first and last name with a space; a missing part appears as the text null.
	 */
	@JavascriptInterface
	public String getShopperName()
	{
		InboxDetails details = InboxManager.getInstance().getInbox(surveyActivity.profileId).getInboxDetails(); 
		return details.fName + " " + details.lName;
	}

	@JavascriptInterface
	public String getAppDir()
	{
		return MobiAuditApplication.getDataDirectory();
	}
	
	@JavascriptInterface
	public String getProtoId()
	{
		return surveyActivity.protoId;
	}
	
	/**
	 * Uses the same chunked protocol as getSurveyXML, for the prototype file named by protoId. It
	 * shares reads, XMLStream and buf with getSurveyXML, so survey and prototype can't be read at
	 * the same time: a call made while the other document is in progress returns that document's
	 * current chunk.
	 */
	@JavascriptInterface
	public String getProtoXML()
	{
		String responseString = "";
		if(reads == 0)
		{
			if ((MobiAuditApplication.getInstance()).isEncrypted())
			{
				try {
					XMLStream = new InputStreamReader(SecureFileStore.decryptStream(AuditFileStore.openProtoStream(getProfileId(), getProtoId())), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else
			{
				XMLStream = AuditFileStore.openProtoReader(getProfileId(), getProtoId());
			}
			
			
			buf = new char[BUFFER_SIZE];
			try 
			{
				countRead = XMLStream.read(buf);
				if (countRead == -1) {
					return responseString;
				}
				if (countRead < BUFFER_SIZE) {
					buf[countRead] = 0;
				}
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
			
			reads++;
		}
		
		responseString=	new String(buf, 0, countRead);
		
		if (countRead < BUFFER_SIZE)
		{
			Log.i(TAG, "last peace");
		}

		return responseString;
	}

	/**
	 * A value that isn't an integer is printed, and the count stays as it was.
	 */
	@JavascriptInterface
	public void setWarningsCount(final String value)
	{
		try
		{
			surveyActivity.survey.setWarnings(Integer.parseInt(value));	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@JavascriptInterface
	public String getSurveyParameter()
	{
		return surveyActivity.getSurveyParam();
	}
	
	/**
	 * Stops the survey's active and total timers before writing the inbox, so the saved times run
	 * up to this moment.
	 */
	@JavascriptInterface
	public void saveInbox()
	{
		surveyActivity.survey.activeTimeStop();
		surveyActivity.survey.totalTimeStop();
		InboxManager.getInstance().saveInbox(getProfileId());
	}


	/**
	 * Serialises every survey in the profile's inbox in the background and sends the JSON through
	 * the osmID callback.
	 */
	@JavascriptInterface
	public void getSurveys(final int osmID)
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			public String result;
			public Exception error;
			
			@Override
			protected Void doInBackground(Void... params) 
			{			
				try
				{
					InboxManager inMgr = InboxManager.getInstance();
					Inbox inbox = inMgr.getInbox(getProfileId());
					
					ArrayList<Survey> surveys = inbox.getSurveys();
	
					result = new Gson().toJson(surveys);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}

				return null;
			}
					
			@Override
			protected void onPostExecute(Void nothing) 
			{	
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, result);
			}
		};
		
		if(Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		}
		else
		{
			task.execute();	
		}
	}

	/**
	 * Throws instead of returning null, so the dataset tasks below report an unknown resource
	 * through their failure callback.
	 */
	private Resource checkResourceExists(String resourceName) throws Exception
	{
		InboxManager in = InboxManager.getInstance();
		Inbox inbox = in.getInbox(surveyActivity.profileId);
		Resource resource = inbox.getResource(resourceName);
	
		if(resource == null)
			throw new Exception("No such resource.");
		
		return resource;
	}

	/**
	 * Calls the data store's benchmarkInsert with the record count and returns the resulting id as
	 * JSON through the callback.
	 */
	@JavascriptInterface
	public void rawDatasetTestInsert(int osmID, final String resourceId, int records)
	{
		AsyncTask<Void, Void, Void> dbaccess = new AsyncTask<Void, Void, Void>()
		{
			public String result;
			public Exception error;
			
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					long id = surveyActivity.getDataStore().benchmarkInsert(resourceId, records);
					result = new Gson().toJson(id);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}
	
				return null;
			}
	
			@Override
			protected void onPostExecute(Void nothing) 
			{
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, result);
			}
		};

		if(Build.VERSION.SDK_INT >= 11)
		{
			dbaccess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			dbaccess.execute();	
		}
	}

	/**
	 * Selects rows of the resource's dataset through the activity's data store, using the given
	 * columns and filter. The result goes to the callback as a JSON array of maps from column to
	 * value.
	 */
	@JavascriptInterface
	public void rawDatasetSelect(int osmID, final String resourceName, final String columns, final String filterDsf)
	{
		AsyncTask<Void, Void, Void> dbaccess = new AsyncTask<Void, Void, Void>()
		{
			public String result;
			public Exception error;
			
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					Resource resource = checkResourceExists(resourceName);
					ArrayList<HashMap<String, Object>> selected = surveyActivity.getDataStore().selectRows(resource, columns, filterDsf);
					result = new Gson().toJson(selected);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}
	
				return null;
			}
	
			@Override
			protected void onPostExecute(Void nothing) 
			{
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, result);
			}
		};

		if(Build.VERSION.SDK_INT >= 11)
		{
			dbaccess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			dbaccess.execute();	
		}
	}

	/**
	 * Returns the resource's column names as a JSON array, in the order of its column list.
	 */
	@JavascriptInterface
	public void rawDatasetGetColumns(int osmID, final String resourceId)
	{
		AsyncTask<Void, Void, Void> dbaccess = new AsyncTask<Void, Void, Void>()
		{
			public String result;
			public Exception error;
						
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					Resource resource = checkResourceExists(resourceId);
					
					ArrayList<Column> columns = resource.getColumns();
					
					ArrayList<String> cnames = new ArrayList<String>();
					
					for(Column c : columns)
					{
						cnames.add(c.getName());
					}
					
					result = new Gson().toJson(cnames);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}
	
				return null;
			}
	
			@Override
			protected void onPostExecute(Void nothing) 
			{
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, result);
			}
		};

		if(Build.VERSION.SDK_INT >= 11)
		{
			dbaccess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			dbaccess.execute();	
		}
	}

	/**
	 * Inserts dataSetRow into the resource's dataset and reports true on success.
	 */
	@JavascriptInterface
	public void rawDatasetInsert(int osmID, final String resourceId, final String dataSetRow)
	{
		AsyncTask<Void, Void, Void> dbaccess = new AsyncTask<Void, Void, Void>()
		{
			public String result;
			public Exception error;
						
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					Resource resource = checkResourceExists(resourceId);
					surveyActivity.getDataStore().insertRows(resource, dataSetRow);
					result = new Gson().toJson(true);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}
	
				return null;
			}
	
			@Override
			protected void onPostExecute(Void nothing) 
			{
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, result);
			}
		};

		if(Build.VERSION.SDK_INT >= 11)
		{
			dbaccess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			dbaccess.execute();	
		}
	}

	/**
	 * resultValue, the integer returned by updateRows, goes to the callback as it is rather than
	 * as JSON text.
	 */
	@JavascriptInterface
	public void rawDatasetUpdate(int osmID, final String resourceId, final String filterDsf, final String newData)
	{
		AsyncTask<Void, Void, Void> dbaccess = new AsyncTask<Void, Void, Void>()
		{
			public Integer resultValue;
			public Exception error;
						
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					Resource resource = checkResourceExists(resourceId);
					resultValue = surveyActivity.getDataStore().updateRows(resource, newData, filterDsf);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}
	
				return null;
			}
	
			@Override
			protected void onPostExecute(Void nothing) 
			{
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, resultValue);
			}
		};

		if(Build.VERSION.SDK_INT >= 11)
		{
			dbaccess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			dbaccess.execute();	
		}
	}

	/**
	 * As with rawDatasetUpdate, the integer returned by deleteRows goes to the callback unchanged.
	 */
	@JavascriptInterface
	public void rawDatasetDelete(int osmID, final String resourceId, final String filterDsf)
	{
		AsyncTask<Void, Void, Void> dbaccess = new AsyncTask<Void, Void, Void>()
		{
			public Integer resultValue;
			public Exception error;
						
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					Resource resource = checkResourceExists(resourceId);
					resultValue = surveyActivity.getDataStore().deleteRows(resource, filterDsf);
				}
				catch(Exception ex)
				{
					this.error = ex;
				}
	
				return null;
			}
	
			@Override
			protected void onPostExecute(Void nothing) 
			{
				if(this.error != null)
					executeOSMCallback(osmID, false, ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(osmID, true, resultValue);
			}
		};

		if(Build.VERSION.SDK_INT >= 11)
		{
			dbaccess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			dbaccess.execute();	
		}
	}

	/**
	 * If the inbox now holds a different Survey object under this id than the one the activity is
	 * editing, the activity's object is put back into that list slot, so saving the inbox writes
	 * the activity's changes.
	 */
	@JavascriptInterface
	public void restoreSurvey()
	{
		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInbox(surveyActivity.profileId);
		Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
		
		if(surveyActivity.survey != survey)
		{
			int index = inbox.surveys.indexOf(survey);
			inbox.surveys.set(index, surveyActivity.survey);
			Log.w(TAG, "restoreSurvey(): BLACK MAGIC has been cast!");
		}
	}

	/**
	 * Appends a tagged entry to this survey's audit log.
	 */
	@JavascriptInterface
	public void writeToBlackBox(String tag, String text)
	{
		AuditLog.appendEntry(getProfileId(), surveyActivity.survey.getIdForLogs(), tag, text);
	}
	
	/**
	 * Logs the screen-out, then on the UI thread counts it, saves the inbox and discards the
	 * survey without a discard timestamp. The count goes to the template survey, which is marked
	 * saved, when this survey is or was temporary, has a non-empty template id and isn't practice;
	 * otherwise it goes to this survey.
	 */
	@JavascriptInterface
	public void screenOut() 
	{
		AuditLog.appendEntry(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "SCREENOUT", "Survey is screened out.");
		
		surveyActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				try 
				{
					if ((surveyActivity.survey.isTemp() || surveyActivity.survey.wasTemp()) && surveyActivity.survey.getTempleteSurveyId() != null && !surveyActivity.survey.isPractice() && !"".equals(surveyActivity.survey.getTempleteSurveyId())) 
					{
						Survey surveyTemp = InboxManager.getInstance().getInbox(getProfileId()).getSurveyById(surveyActivity.survey.getTempleteSurveyId());
						surveyTemp.addScreenOut();
						surveyTemp.saved = true;
					}
					else
					{
						surveyActivity.survey.addScreenOut();
					}
	
					saveInbox();
					discardSurvey(false);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Resets or removes the current survey, depending on its kind. Practice surveys are left
	 * alone. A survey that is or was temporary is removed from the inbox, which is then saved, and
	 * its files are deleted. Any other survey stays in the inbox but is cleared: parsed XML, geo
	 * locations, attachments (soft-deleted), mapped custom property values, work and warnings are
	 * reset, and it is marked saved. Errors are printed.
	 */
	public void discardSurvey(boolean pushTimestamp)
	{
		try
		{
			InboxManager inboxManager = InboxManager.getInstance();
			
			if(surveyActivity.survey.isPractice())
			{
				return;
			}
			else if(surveyActivity.survey.isTemp() ||  surveyActivity.survey.wasTemp())
			{
				Survey s = surveyActivity.survey;
				
				// Only a survey that has stopped being temporary goes onto the profile's discarded
				// list, and the profiles are saved at once.
				if(s.isTemp() == false)
				{
					s.getProfile().discardedAdd(s.getServerID());
					ProfileManager.getInstance().save();
				}
					
				Inbox inbox = inboxManager.getInbox(getProfileId());
				
				inbox.removeSurvey(s);
				
				saveInbox();
				s.deleteSurveyFiles();
			}
			else
			{
				Survey s = surveyActivity.survey;

				s.setParsedXML("");
				
				inboxManager.putGeoLocations(getProfileId(), getSurveyId(), new ArrayList<GeoLocation>());
				
				AttachmentStore attachStore = AttachmentStore.getInstance();
				HashMap<String, AttachmentImage> attachmentMap = attachStore.loadAttachments(s.getProfile(), s);
				Set<String> keys = attachmentMap.keySet();
				
				for(String key : keys.toArray(new String[]{}))
				{
					AttachmentImage attachment = attachmentMap.get(key);
					attachment.setDeleted(true);
				}

				attachStore.saveAttachments(s.getProfile(), s, attachmentMap);
				s.hasAttachments = false;
				
				// delete custom properties
				List<CustomPropertyMapping> mappings = s.getCustomPropertyMapping();
				
				// Only base properties that appear in the mapping are cleared; unmapped ones keep
				// their values.
				if(mappings != null)
				{
					HashSet<String> mappedPropertyIds = new HashSet<String>();
					
					for(CustomPropertyMapping mapping : mappings)
					{
						mappedPropertyIds.add(mapping.getPropertyId());
					}
						
					List<CustomProperty> baseProps = s.getCustomProperties();
					
					if(baseProps != null)
					{
						for(CustomProperty baseProp : baseProps)
						{
							if(mappedPropertyIds.contains(baseProp.getId()))
							{
								baseProp.setValue("");
							}
						}
					}
				}
				
				s.setWork(null);
				s.setWarnings(0);
				s.setSaved(true);
				
				// Only discard() passes true; screenOut passes false, so a screen-out doesn't add
				// a discard entry.
				if(pushTimestamp)
				{
					s.addDiscard();
				}
				
				saveInbox();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs the discard first, then clears the survey on the UI thread with a discard timestamp.
	 */
	@JavascriptInterface
	public void discard() 
	{
		AuditLog.appendEntry(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "DISCARD", "Survey is discarded.");
		surveyActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				discardSurvey(true);
			}
			
		});
	}

	/**
	 * Sets result code 3452 with the survey and profile ids but doesn't finish the activity; the
	 * result is delivered when the activity finishes.
	 */
	@JavascriptInterface
	public void decline()
	{
		Intent intent = new Intent();
		intent.putExtra("EXTRAKEY_SURVEY_ID", surveyActivity.surveyId);
		intent.putExtra("EXTRAKEY_PROFILE_ID", surveyActivity.profileId);
		surveyActivity.setResult(3452, intent);
	}

	/**
	 * Records on the activity which survey to open next, then runs the normal finish sequence.
	 */
	@JavascriptInterface
	public void openSurvey(String surveyId, String parameter, boolean practice)
	{
		surveyActivity.setSurveyResult(surveyId, parameter, practice);
		finish();
	}

	/**
	 * Finishes the activity directly, skipping the recording stop, logging and sync that finish()
	 * performs.
	 */
	@JavascriptInterface
	public void testCrash()
	{
		surveyActivity.finish();
	}

	/**
	 * Opens the text box activity for a value. skipHeartbeat also serves as a busy flag: while it
	 * is set, further text box requests are ignored, and this call sets it before starting the
	 * activity. options is a JSON object whose missing keys default to rule type 0, empty done and
	 * hint strings, and multi-line input. The edited text comes back under request code 34448 and
	 * goes to textBoxCallback.
	 */
	@JavascriptInterface
	public void textBox(final String value, final String title, final String callback, final String options)
	{
		surveyActivity.runOnUiThread(new Runnable() {

			@Override
			@SuppressLint("NewApi")
			public void run() {
				try
				{
					if (surveyActivity.skipHeartbeat)
					{
						return;
					}

					String json = options != null && !"".equals(options) ? options : "{}";
					JSONObject params = new JSONObject(json);

					surveyActivity.skipHeartbeat = true;
					surveyActivity.textBoxCallback = callback;

					Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
					intent.putExtra("EXTRAKEY_VALUE", value);
					intent.putExtra("EXTRAKEY_TITLE", title);
					intent.putExtra("EXTRAKEY_RULETYPE", params.optInt("ruleType", 0));
					intent.putExtra("EXTRAKEY_STRING_DONE", params.optString("doneString", ""));
					intent.putExtra("EXTRAKEY_STRING_HINT", params.optString("hintString", ""));
					intent.putExtra("EXTRAKEY_SINGLE_LINE", params.optBoolean("singleLine", false));

					SurveyActivity.sInstance = surveyActivity;

					surveyActivity.startActivityForResult(intent, 34448);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same as textBoxAtC with both offsets set to zero.
	 */
	@JavascriptInterface
	public void textBoxAt(int x, int y, int width, int height, String value, String title, int ruleType, String callback, String doneString, String hintString)
	{
		textBoxAtC(x, y, width, height, 0, 0, value, title, ruleType, callback, doneString, hintString);
	}

	/**
	 * Like textBox, but settings arrive as separate arguments instead of JSON, and there is no
	 * single-line option.
	 */
	@JavascriptInterface
	public void textBoxAtC(int x, int y, int width, int height, int offsetX, int offsetY, final String value, final String title, final int ruleType, final String callback,
			final String doneString, final String hintString)
	{
		surveyActivity.runOnUiThread(new Runnable() {

			@Override
			@SuppressLint("NewApi")
			public void run() {
				try
				{
					if (surveyActivity.skipHeartbeat)
					{
						return;
					}

					surveyActivity.skipHeartbeat = true;
					surveyActivity.textBoxCallback = callback;

					Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
					intent.putExtra("EXTRAKEY_VALUE", value);
					intent.putExtra("EXTRAKEY_TITLE", title);
					intent.putExtra("EXTRAKEY_RULETYPE", ruleType);
					intent.putExtra("EXTRAKEY_STRING_DONE", doneString);
					intent.putExtra("EXTRAKEY_STRING_HINT", hintString);

					SurveyActivity.sInstance = surveyActivity;

					surveyActivity.startActivityForResult(intent, 34448);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Formats a call to the page-side callback registered under osmId with the given values and
	 * evaluates it in the page. The async tasks call it from onPostExecute, which runs on the UI
	 * thread.
	 */
	public void executeOSMCallback(int osmId, Object... params)
	{
		surveyActivity.evaluateJs(ScriptCallFormatter.formatCall(osmId, params));
	}
	
	/**
	 * Closes the survey once: after the first call, the guard makes later calls return early,
	 * though clearNotClosedDetection still runs each time unless the activity is restarting.
	 * Recording is stopped first. A practice survey is logged, its files are deleted, it is
	 * removed from the inbox, the inbox is saved and the result is set to 3455; otherwise the
	 * close is logged. A sync then starts, and the activity is finished on the UI thread. Being
	 * synchronized, it can't overlap startAudioRecording.
	 */
	@JavascriptInterface
	public synchronized void finish()
	{
		if (!surveyActivity.restarting)
			surveyActivity.clearNotClosedDetection();
		if (finishedCalled)
			return;
		
		finishedCalled = true;
		
		stopAudioRecording();
		
		try
		{
			// if we were practicing, we should delete surveys files
			if (surveyActivity.isPracticeMode()){
				InboxManager inboxManager = InboxManager.getInstance();
				Inbox inbox = inboxManager.getInbox(getProfileId());
				Survey survey = inbox.getSurveyById(getSurveyId());
				
				AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "PR END", "Practice ended.");

				survey.deleteSurveyFiles();
				inbox.surveys.remove(survey);
				inboxManager.saveInbox(getProfileId());
				
				surveyActivity.setResult(3455);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			if (surveyActivity.isPracticeMode() != true)
			{
				AuditLog.appendEntry(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "CLOSE", "Survey saved locally.");	
			}
			
			SyncManager.getInstance().startSync((String)null);
				
			surveyActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideLoadingDialog();

                    surveyActivity.returningFromHeartbeat = true;

                    if (!surveyActivity.restarting)
                    {
                    	SurveyActivity.sActive = false;
                    }
                    
                    surveyActivity.finish();
                }
                
            });
			
			audioPlayer.stop();	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes the completion listener and the activity reference; after this, any bridge method
	 * that touches the activity throws a NullPointerException.
	 */
	public void manualDestroy()
	{
		audioPlayer.setOnCompletionListener(null);
		
		surveyActivity = null;
	}
}
