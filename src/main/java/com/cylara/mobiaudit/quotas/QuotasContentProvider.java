/*
 * Serves quota reports and quota saves through the ContentProvider query method. Each URI path
 * under one authority is registered with an integer code, and query switches on that code. It then
 * parses the string selectionArgs by position into ids and flags and calls one method of the
 * QuotaReportExporter built in the constructor. The selection string goes unchanged as the first
 * argument to every exporter call. Every outcome, including the null left by save operations and
 * by unmatched URIs, is wrapped in a QuotasCursor. Insert, update, delete and getType do nothing.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class QuotasContentProvider extends ContentProvider{

  /**
   * Match codes returned by uriMatcher and switched on in query; each must stay distinct, or two
   * paths would reach the same branch.
   */
  private final static int GET_VERSION = 1;
  private final static int GET_REPORT_DATA = 2;
  private final static int addToComplitionTargetsLocal = 3;
  private final static int GET_STRUCTURE_FOR_SAVE = 4;
  private final static int addToQuotaMatchesNotSynced = 5;
  private final static int getQuotaTables = 6;
  private final static int getQuotaTable = 7;
  private final static int getFamilies = 8;
  private final static int getQuotaCell = 9;
  private final static int getQuotaCellStatus = 10;
  private final static int getQuotaStatus = 11;
  private final static int getSamplePointStatus = 12;
  private final static int getQuotaCompleteDefinitionAndProgress = 13;

  /**
   * With NO_MATCH as the root code, an unregistered path makes match return -1, so no case in
   * query runs and an empty QuotasCursor is returned.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  /**
   * Created once per provider instance and shared by every query branch.
   */
  private final QuotaReportExporter exporter;

  static {
    // The path must equal the method name that QuotasJSStuff appends to the content URI, so
    // renaming either side breaks the match for that call.
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getVersion", GET_VERSION);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getReportData", GET_REPORT_DATA);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "addToComplitionTargetsLocal", addToComplitionTargetsLocal);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getStructureForSave", GET_STRUCTURE_FOR_SAVE);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "addToQuotaMatchesNotSynced", addToQuotaMatchesNotSynced);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getQuotaTables", getQuotaTables);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getQuotaTable", getQuotaTable);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getFamilies", getFamilies);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getQuotaCell", getQuotaCell);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getQuotaCellStatus", getQuotaCellStatus);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getQuotaStatus", getQuotaStatus);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getSamplePointStatus", getSamplePointStatus);
    uriMatcher.addURI("com.onyou.onyoumobile.quotasCP", "getQuotaCompleteDefinitionAndProgress", getQuotaCompleteDefinitionAndProgress);

  }

  public QuotasContentProvider() {
    this.exporter = new QuotaReportExporter();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {

    // Stays null for the two save branches and for unmatched URIs.
    String result = null;
    Long familyId = null;
    int uriType = uriMatcher.match(uri);
    switch (uriType) {
      case GET_VERSION:
        // Only the selection is used; QuotasJSStuff.getVersion sends a null argument array, so
        // this branch must not index selectionArgs.
        result = exporter.getStatusSummary(selection);
        break;
      case GET_REPORT_DATA:
        // The JavaScript side passes missing values as the text "null" or "undefined"; both map to
        // a null family id. Any other non-numeric text throws NumberFormatException.
        familyId = ("null".equals(selectionArgs[2]) || "undefined".equals(selectionArgs[2])) ? null : Long.parseLong(selectionArgs[2]);
        // Arguments arrive as client id, location id, family id; only the client id must be
        // numeric, and the location id is passed on as text.
        result = exporter.getSurveyQuotaReport(selection, Long.parseLong(selectionArgs[0]), selectionArgs[1], familyId);
        break;
      case addToComplitionTargetsLocal:
        // Only the exact text "true" sets the flag, so "True" or "1" both give false; the first
        // four arguments follow the order proto_ss, client, family, location.
        boolean mypointStatus = "true".equals(selectionArgs[4]);
        exporter.saveQuotaCounts(selection, selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3], mypointStatus);
        break;
      case GET_STRUCTURE_FOR_SAVE:
        // Argument 0 is parsed as a long and argument 1 as a nullable family id, so non-numeric
        // text other than "null" or "undefined" throws NumberFormatException.
        familyId = ("null".equals(selectionArgs[1]) || "undefined".equals(selectionArgs[1])) ? null : Long.parseLong(selectionArgs[1]);
        result = exporter.getQuotaReport(selection, Long.parseLong(selectionArgs[0]), familyId);
        break;
      case addToQuotaMatchesNotSynced:
        // The batch save returns nothing, so the cursor built below carries null.
        addToQuotaMatchesNotSynced(selection, selectionArgs);
        break;
      case getQuotaTables:
      {
        result = queryQuotaTables(selection, selectionArgs);
        break;
      }
      case getQuotaTable:
      {
        result = queryQuotaTable(selection, selectionArgs);
        break;
      }
      case getFamilies:
      {
        result = queryFamilies(selection, selectionArgs);
        break;
      }
      case getQuotaCell:
      {
        result = queryQuotaCell(selection, selectionArgs);
        break;
      }
      case getQuotaCellStatus:
      {
        result = queryQuotaCellStatus(selection, selectionArgs);
        break;
      }
      case getQuotaStatus:
      {
        result = queryQuotaStatus(selection, selectionArgs);
        break;
      }
      case getSamplePointStatus:
      {
        result = querySamplePointStatus(selection, selectionArgs);
        break;
      }
      case getQuotaCompleteDefinitionAndProgress:
      {
        result = queryCompleteDefinitionAndProgress(selection, selectionArgs);
        break;
      }
    }
    // The caller reads column 0 of the first row of this cursor as its whole answer.
    return new QuotasCursor(result);
  }

    /**
     * Client, location and family ids are all required numbers here; the text "null" throws
     * NumberFormatException rather than mapping to null.
     */
    private String queryCompleteDefinitionAndProgress(String selection, String[] selectionArgs) {
        long clientId = Long.parseLong(selectionArgs[0]);
        long locationId = Long.parseLong(selectionArgs[1]);
        long familyId = Long.parseLong(selectionArgs[2]);
        boolean forceRefresh = "true".equals(selectionArgs[3]);
        return exporter.getQuotaTableReport(selection, clientId, locationId, familyId, forceRefresh);
    }

    /**
     * Same argument layout as queryCompleteDefinitionAndProgress, but the result comes from
     * getProgressTotals.
     */
    private String querySamplePointStatus(String selection, String[] selectionArgs) {
        long clientId = Long.parseLong(selectionArgs[0]);
        long locationId = Long.parseLong(selectionArgs[1]);
        long familyId = Long.parseLong(selectionArgs[2]);
        boolean forceRefresh = "true".equals(selectionArgs[3]);
        return exporter.getProgressTotals(selection, clientId, locationId, familyId, forceRefresh);
    }

    /**
     * Example: {"5","9","3","undefined","null"} gives client 5, location 9, family 3, with a null
     * group index and a null question name.
     */
    private String queryQuotaStatus(String selection, String[] selectionArgs) {
        long clientId = Long.parseLong(selectionArgs[0]);
        long locationId = Long.parseLong(selectionArgs[1]);
        long familyId = Long.parseLong(selectionArgs[2]);
        // The group index and question name may be "null"/"undefined" and become null; the client,
        // location and family ids cannot.
        Long groupIndex = "null".equals(selectionArgs[3]) || "undefined".equals(selectionArgs[3]) ? null : Long.parseLong(selectionArgs[3]);
        String questionName = "null".equals(selectionArgs[4]) || "undefined".equals(selectionArgs[4]) ? null : selectionArgs[4];
        return exporter.getQuotaProgressList(selection, clientId, locationId, familyId, groupIndex, questionName);
    }

    /**
     * The quota id in argument 0 stays text; the family id in argument 1 must parse as a long.
     */
    private String queryQuotaCellStatus(String selection, String[] selectionArgs) {
        long familyId = Long.parseLong(selectionArgs[1]);
        return exporter.getQuotaCounts(selection, selectionArgs[0], familyId);
    }

    /**
     * QuotasJSStuff replaces "null", "undefined" and "current" with the survey's family name. If
     * that name is itself null, the concatenation sends the text "null", and this check turns it
     * back into null.
     */
    private String queryQuotaCell(String selection, String[] selectionArgs) {
        long clientId = Long.parseLong(selectionArgs[0]);
        long locationId = Long.parseLong(selectionArgs[1]);
        String cellName = selectionArgs[2];
        String familyName = ("undefined".equals(selectionArgs[3]) || "null".equals(selectionArgs[3]) || "current".equals(selectionArgs[3])) ? null : selectionArgs[3];
        return exporter.getQuotaCellDetail(selection, clientId, locationId, cellName, familyName);
    }

    /**
     * Only the client id in argument 0 is read, and it must be numeric.
     */
    private String queryFamilies(String selection, String[] selectionArgs) {
        long clientId = Long.parseLong(selectionArgs[0]);
        return exporter.getProtoSurveyFamilies(selection, clientId);
    }

    /**
     * The client id stays text, the family id may be null, and the table id in argument 2 is
     * required.
     */
    private String queryQuotaTable(String selection, String[] selectionArgs) {
        String clientId = selectionArgs[0];
        Long familyId = "null".equals(selectionArgs[1]) || "undefined".equals(selectionArgs[1]) ? null : Long.parseLong(selectionArgs[1]);
        long quotaTblId = Long.parseLong(selectionArgs[2]);
        return exporter.getQuotaCellNames(selection, clientId, familyId, quotaTblId);
    }

    /**
     * The client id is passed as text; the family id follows the same "null"/"undefined" rule as
     * the other family lookups.
     */
    private String queryQuotaTables(String selection, String[] selectionArgs) {
        String clientId = selectionArgs[0];
        Long familyId = "null".equals(selectionArgs[1]) || "undefined".equals(selectionArgs[1]) ? null : Long.parseLong(selectionArgs[1]);
        return exporter.getQuotaTables(selection, clientId, familyId);
    }

    /**
     * Expects six arguments in the order QuotasJSStuff.addToQuotaMatchesNotSynced sends them. All
     * ids stay text, and only argument 4 is converted, with exactly "true" meaning completed.
     */
    private void addToQuotaMatchesNotSynced(String selection, String[] selectionArgs) {
    String protoSS = selectionArgs[0];
    String clientID = selectionArgs[1];
    String familyID = selectionArgs[2];
    String locationID = selectionArgs[3];
    boolean completed = "true".equals(selectionArgs[4]);
    String assignedQuotas = selectionArgs[5];
    exporter.saveQuotaCountsBatch(selection, protoSS, clientID, familyID, locationID, completed, assignedQuotas);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    return 0;
  }

}
