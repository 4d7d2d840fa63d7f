/*
 * Reads quota data from a per-profile QuotaDatabase, fetched from QuotasDatabaseCache, and turns
 * cursor rows into JSON strings. Some methods build the JSON by hand with JsonObject and
 * JsonArray; others fill a QuotaReportResult and serialize it with Gson. Each read method opens
 * one or two cursors, walks them, closes them and returns the text, and several group consecutive
 * rows that share a cell ID or GroupIndex into one nested object. fillStructure is the shared
 * helper that builds the cell structure for getQuotaReport and getSurveyQuotaReport. The two save
 * methods record completions: one inserts directly, the other replaces an instance's unsynced cell
 * matches inside a transaction.
 */
package com.cylara.mobiaudit.quotas;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportProgress;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportResult;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportTargets;
import com.cylara.mobiaudit.util.IntegerHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.Cursor;

/**
 * Has no fields; each method looks up its database by profileId on every call.
 */
public class QuotaReportExporter {

	// fills result.structure with quota cells and their definitions, returns the quota type
	private String fillStructure(long clientId, Long familyId, QuotaDatabase quotaDb, QuotaReportResult result, 
			String protoId, IntegerHolder ihl)
	{
		// Replaces any earlier structure on result; cells are appended in cursor order.
		result.structure = new ArrayList<CellStructure>();
		Cursor mystStruct = quotaDb.queryCellDefinitions(clientId, familyId.longValue(), protoId);
		String qType = null;
		CellStructure cellstruct = null;
		Integer hl = null;
		
		while(mystStruct.moveToNext()) {
			long cellId = mystStruct.getLong(mystStruct.getColumnIndex("QuotaStructureCellID"));
			// A new CellStructure starts only when the cell ID differs from the previous row, so
			// the rows of one cell must arrive consecutively; e.g. IDs 5,5,8 give two cells
			// holding two and one definitions, while 5,8,5 would give three cells.
			if (cellstruct==null || cellstruct.cellId!=cellId) {
				cellstruct = new CellStructure();
				cellstruct.cellId = cellId;
				
				// TypeID and IsHigherLevel are read from the first row only, and the values on
				// later rows are ignored.
				if (qType==null)
					qType = mystStruct.getString(mystStruct.getColumnIndex("TypeID"));
				
				if (hl==null) {
					hl = mystStruct.getInt(mystStruct.getColumnIndex("IsHigherLevel"));
					// The holder is optional, and getQuotaReport passes null; when given, it
					// receives the first cell's flag and stays unset if the cursor is empty.
					if (ihl!=null)
						ihl.value = hl;
				}
				
				cellstruct.name = mystStruct.getString(mystStruct.getColumnIndex("StructureCellName"));
				cellstruct.nameMax = mystStruct.getString(mystStruct.getColumnIndex("StructureCellNameMax"));
				cellstruct.groupIndex = mystStruct.getLong(mystStruct.getColumnIndex("GroupIndex"));
				cellstruct.cellDefinitions = new ArrayList<CellDefinition>();
				result.structure.add(cellstruct);
			}
			CellDefinition cell = new CellDefinition();
			cell.answerName = mystStruct.getString(mystStruct.getColumnIndex("AnswerObjectName"));
			cell.questionName = mystStruct.getString(mystStruct.getColumnIndex("QuestionObjectName"));
			cell.orderIndex = mystStruct.getLong(mystStruct.getColumnIndex("OrderIndex"));
			cell.horizontalIndex = mystStruct.getLong(mystStruct.getColumnIndex("HorizontalIndex"));
			// The text columns are read only when a protoId was passed to the query; with null,
			// answerText and questionText stay null.
			if (protoId!=null) {
				cell.answerText = mystStruct.getString(mystStruct.getColumnIndex("AnswerText"));
				cell.questionText = mystStruct.getString(mystStruct.getColumnIndex("QuestionText"));
			}
			cellstruct.cellDefinitions.add(cell);
		}
		mystStruct.close();
		// Null when no rows matched.
		return qType;
	}
	
	/**
	 * Returns only the version string of the profile's quota database.
	 */
	public String getStatusSummary(String profileId) {
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		return quotaDb.getVersion();
	}
	
	
	/**
	 * Builds an array of {id, name} objects, one per family row of the client; with no rows it
	 * returns "[]".
	 */
	public String getProtoSurveyFamilies(String profileId, long clientId)
	{
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		Cursor mystFamilies = quotaDb.queryFamiliesByClient(clientId);
		
		JsonArray arr = new JsonArray();
		while(mystFamilies.moveToNext()) {
			JsonObject o = new JsonObject();
			o.add("id", new JsonPrimitive(mystFamilies.getLong(mystFamilies.getColumnIndex("ProtoSurveyFamilyID"))));
			o.add("name", new JsonPrimitive(mystFamilies.getString(mystFamilies.getColumnIndex("ProtoSurveyFamilyName"))));
			arr.add(o);
		}
		mystFamilies.close();
		
		return arr.toString();
	}
	
	public String getQuotaProgressList(String profileId, long clientId, long locationId,
			long familyId, Long groupIndex, String questionName) {
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		Cursor cur = quotaDb.queryCellProgress(clientId, locationId, familyId, groupIndex, questionName);
		
		JsonArray arr = new JsonArray();
		while(cur.moveToNext()) {
			JsonObject o = new JsonObject();
			o.add("q_type", new JsonPrimitive(cur.getString(cur.getColumnIndex("TypeID"))));
			o.add("tbl_idx", new JsonPrimitive(cur.getLong(cur.getColumnIndex("GroupIndex"))));
			o.add("qc_name", new JsonPrimitive(cur.getString(cur.getColumnIndex("qcName"))));
			String qcnm = cur.getString(cur.getColumnIndex("qcNameMax"));
			// A null NameMax is written as an explicit JSON null, so the key is present on every
			// entry.
			if (qcnm==null)
				o.add("qc_name_max", JsonNull.INSTANCE);
			else
				o.add("qc_name_max", new JsonPrimitive(qcnm));
			o.add("target", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Target"))));
			// Progress here is always the server count plus the on-device count.
			long cpCount = cur.getLong(cur.getColumnIndex("Count"))
					+ cur.getLong(cur.getColumnIndex("CountMobile"));
			o.add("progress", new JsonPrimitive(cpCount));
			arr.add(o);
		}
		cur.close();
		return arr.toString();
	}
	
	public String getProgressTotals(String profileId, long clientId,
			long locationId, long familyId, boolean sumOnDevice) {
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		Cursor cur = quotaDb.queryTargetProgress(clientId, locationId, familyId, sumOnDevice);
		// Only the first row is used; with no rows the method returns null rather than an empty
		// object.
		if (cur.moveToNext()) {
			JsonObject o = new JsonObject();
			o.add("target", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Target"))));
			// This key is spelled "Progress" with a capital P, so readers must use that exact
			// case.
			o.add("Progress", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Progress"))));
			cur.close();
			return o.toString();
		} else {
			cur.close();
			return null;
		}
	}
	
	public String getQuotaCellDetail(String profileId,
			long clientId, long locationId, String cellName, String familyName) {
		
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		Cursor cur = quotaDb.queryCellCounts(clientId, locationId, cellName, familyName);
		JsonObject ret = new JsonObject();
		// id, tbl_idx, target and progress come from the first row only, while the do-while adds
		// one question/answer pair to def for every row, the first included; with no rows the
		// result is "{}".
		if (cur.moveToNext()) {
			ret.add("id", new JsonPrimitive(cur.getLong(cur.getColumnIndex("QuotaStructureCellID"))));
			ret.add("tbl_idx", new JsonPrimitive(cur.getLong(cur.getColumnIndex("GroupIndex"))));
			ret.add("target", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Target"))));
			
			long cpCount = cur.getLong(cur.getColumnIndex("Count"))
					+ cur.getLong(cur.getColumnIndex("CountMobile"));
			ret.add("progress", new JsonPrimitive(cpCount));
			JsonArray arr = new JsonArray();
			ret.add("def", arr);
			do {
				JsonObject o = new JsonObject();
				o.add("q_name", new JsonPrimitive(cur.getString(cur.getColumnIndex("QuestionObjectName"))));
				o.add("a_name", new JsonPrimitive(cur.getString(cur.getColumnIndex("AnswerObjectName"))));
				arr.add(o);
			} while(cur.moveToNext());
		}
		
		cur.close();
		return ret.toString();
	}
	
	public String getQuotaReport(String profileId, long clientId, Long familyId) {
		
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		QuotaReportResult result = new QuotaReportResult();
		
		// No protoId and no holder are passed, so only cell names, indexes and object names are
		// filled; the returned type ID is discarded and Gson writes just the structure.
		fillStructure(clientId, familyId, quotaDb, result, null, null);
				
		Gson gson = new Gson();
		return gson.toJson(result);
	}
	
	
	/**
	 * returns information how close (by progress) we are to targets for this interview.
	 * Contains project, sp_id, sp_name, the quota structure, targets per cell and progress per family.
	 * Returns null when no matching survey is found.
	 */
	public String getSurveyQuotaReport(String profileId, long clientId, String locationId, Long familyId) {
		
		// prefer templates, otherwise fall back to a matching instance
		ArrayList<Survey> surveys = InboxManager.getInstance().getInbox(profileId).getSurveys();

		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		
		Survey s = null; 
		// The first matching template wins at once; otherwise each matching non-template
		// overwrites s, so the last one in inbox order is used. E.g. matches [A, B] give B, and
		// [A, template T, B] give T.
		for (Survey s1: surveys) {
			// IDs are compared as strings, so the survey getters must return the same decimal text
			// as the number.
			if (!(""+clientId).equals(s1.getClientID()))
				continue;
			if (!(""+locationId).equals(s1.getLocid()))
				continue;
			// A null familyId skips the family filter, so a survey of any family for the client
			// and location may match.
			if (familyId!=null && !(""+familyId).equals(s1.getFamilyID()))
				continue;
			if (s1.isTemplate()) {
				s = s1;
				break;
			} else {
				s = s1; // used only if no template matches
			}
		}
		
		if (s==null)
			return null;
		
		QuotaReportResult result = new QuotaReportResult();
		result.project = s.getClientNameUnescaped();
		result.sp_id = locationId;
		result.sp_name = s.getLocationName();
		
		if (familyId!=null) {
			// get definition
			IntegerHolder ihl = new IntegerHolder();
			result.typeId = fillStructure(clientId, familyId, quotaDb, result, s.getProtoId(), ihl);
			// Maps the first cell's IsHigherLevel to a Boolean: 1 gives true, any other value
			// false, and no rows leaves null, which is then passed on to queryQuotaStatus.
			result.ihl = ihl.value!=null ? ihl.value==1 : null;
			
			// targets per quota cell
			result.targets = new ArrayList<QuotaReportTargets>();
			Cursor mystTargets = quotaDb.queryQuotaStatus(clientId, familyId, s.getMystLocationID(), result.ihl);
			// Looked up once before the loop, since the column index is the same for every row.
			int idxCnt = mystTargets.getColumnIndex("CountInMobi");
			while(mystTargets.moveToNext()) {
				QuotaReportTargets t = new QuotaReportTargets();
				t.cell_id = mystTargets.getLong(mystTargets.getColumnIndex("QuotaStructureCellID"));
				// A null CountInMobi counts as 0; completed adds device and server completes, e.g.
				// 3 on the device and CountCompleted 10 give 13, with completedMobi keeping the 3.
				long inMob = mystTargets.isNull(idxCnt) ? 0 : mystTargets.getLong(idxCnt);
				t.completedMobi = inMob;
				t.completed = inMob + mystTargets.getLong(mystTargets.getColumnIndex("CountCompleted"));
				t.t_min = mystTargets.getLong(mystTargets.getColumnIndex("TargetMin"));
				t.t_max = mystTargets.getLong(mystTargets.getColumnIndex("TargetMax"));
				result.targets.add(t);
			}
			mystTargets.close();
		}
		
		// completes per family, including the counts on the device
		result.progress = new ArrayList<QuotaReportProgress>();
		// This runs even when familyId is null, so the progress list is filled while structure and
		// targets stay unset.
		Cursor cur = quotaDb.queryCompletionSummary(clientId, familyId, s.getMystLocationID());
		// Indexes of the nullable columns are fetched once, outside the loop.
		int idxMobi = cur.getColumnIndex("countInMobi");
		int idxHigh = cur.getColumnIndex("hlTarget");
		int idxHigh1 = cur.getColumnIndex("hlCompletes");
		while(cur.moveToNext()) {
			QuotaReportProgress p = new QuotaReportProgress();
			// inMob is added to each of the three completion figures so device completes appear in
			// all of them, e.g. inMob 2 and CountCompletedMe 5 give comp_by_you 7.
			long inMob = cur.isNull(idxMobi) ? 0 : cur.getLong(idxMobi);
			p.family = cur.getString(cur.getColumnIndex("ProtoSurveyFamilyName"));
			p.target = cur.getLong(cur.getColumnIndex("Target"));
			p.comp_by_you = inMob + cur.getLong(cur.getColumnIndex("CountCompletedMe"));
			p.comp_by_you_proj = inMob + cur.getLong(cur.getColumnIndex("CountCompletesByMeProject"));
			p.comp_sp = inMob + cur.getLong(cur.getColumnIndex("CountCompletedOveral"));
			p.completedMobi = inMob;
			// Suspended device interviews are reported as they are and are not added to any
			// completion figure.
			p.completedMobiSuspened = cur.getLong(cur.getColumnIndex("countInMobiSuspended"));
			// The higher-level figures stay null when their column is null; when present,
			// hlCompletes also includes inMob.
			p.hlTarget = cur.isNull(idxHigh) ? null : cur.getLong(idxHigh);
			p.hlCompletes = cur.isNull(idxHigh1) ? null : inMob + cur.getLong(idxHigh1);
			result.progress.add(p);
		}
		cur.close();
		
		Gson gson = new Gson();
		// Gson leaves out null fields by default, so structure, targets, typeId and ihl are absent
		// from the JSON when familyId is null.
		return gson.toJson(result);
	}
	
	/**
	 * Returns an array of {tbl_idx, q_count} objects, one per row, for one question in a family.
	 */
	public String getQuotaCounts(String profileId, String questionName, long familyId) {
		
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		Cursor cur = quotaDb.queryGroupQuestionCounts(questionName, familyId);
		
		JsonArray arr = new JsonArray();
		while(cur.moveToNext()) {
			JsonObject o = new JsonObject();
			o.add("tbl_idx", new JsonPrimitive(cur.getLong(cur.getColumnIndex("GroupIndex"))));
			o.add("q_count", new JsonPrimitive(cur.getLong(cur.getColumnIndex("q_count"))));
			arr.add(o);
		}
		cur.close();
		return arr.toString();
	}
	
	public String getQuotaTables(String profileId, String clientId, Long familyId) {
	
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		// clientId must be a numeric string or parseLong throws. A null familyId fails on unboxing.
		Cursor cur = quotaDb.queryStructureGroups(Long.parseLong(clientId), familyId.longValue());

		JsonObject arrTop = new JsonObject();
		if (cur.moveToNext()) {
			// q_type comes from the first row only; an empty cursor returns "{}" with no tables
			// key.
			arrTop.add("q_type", new JsonPrimitive(cur.getString(cur.getColumnIndex("TypeID"))));
			JsonArray arr = new JsonArray();
			arrTop.add("tables", arr);
			JsonObject obj = null;
			Long grp = null;
			JsonArray qArr = null;
			do {
				long idx = cur.getLong(cur.getColumnIndex("GroupIndex"));
				// Rows with the same GroupIndex must be consecutive, because each change opens a
				// new table; e.g. rows (1,A), (1,B with NameMax Bm), (2,C) give table 1 with
				// [A,B,Bm] and table 2 with [C].
				if (obj==null || grp != idx) {
					obj = new JsonObject();
					arr.add(obj);
					grp = idx;
					obj.add("tbl_idx", new JsonPrimitive(idx));
					qArr = new JsonArray();
					obj.add("q_cells", qArr);
				}
				qArr.add(cur.getString(cur.getColumnIndex("Name")));
				// NameMax is appended as its own entry right after Name, so q_cells is one flat
				// list mixing both.
				if (!cur.isNull(cur.getColumnIndex("NameMax")))
					qArr.add(cur.getString(cur.getColumnIndex("NameMax")));
			} while(cur.moveToNext());
		}
		
		cur.close();
		return arrTop.toString();
	}
	
	
	public String getQuotaCellNames(String profileId, String clientId, Long familyId, long groupIndex)
	{
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		// Produces the same flat Name/NameMax list as getQuotaTables, but for a single table and
		// without grouping.
		Cursor cur = quotaDb.queryStructuresByGroup(Long.parseLong(clientId), familyId, groupIndex);
		
		JsonArray arr = new JsonArray();
		while(cur.moveToNext()) {
			arr.add(cur.getString(cur.getColumnIndex("Name")));
			if (!cur.isNull(cur.getColumnIndex("NameMax")))
				arr.add(cur.getString(cur.getColumnIndex("NameMax")));
		}
		cur.close();
		return arr.toString();
	}
	
	// save counts
	public void saveQuotaCounts(String profileId, String instanceId,
			String clientId, String familyId, String locationId,
			boolean completed) {
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		// Writes one local completion record directly, with no transaction and no cell IDs.
		quotaDb.insertLocalCompletion(instanceId, clientId, familyId, locationId, completed);
	}
	
	
	public void saveQuotaCountsBatch(String profileId, String instanceId,
			String clientId, String familyId, String locationId,
			boolean completed, String cellIds) {
		
		// cellIds is expected to be a JSON array of numbers such as "[12,15]", parsed into Long
		// values.
		Type collectionType = new com.google.gson.reflect.TypeToken<ArrayList<Long>>(){}.getType();  
		Gson gson = new Gson();
        // A null or empty cellIds makes Gson return null, and the loop below then throws a
        // NullPointerException inside the transaction.
        ArrayList<Long> list = gson.fromJson(cellIds, collectionType);

		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		quotaDb.startTransaction();
		try {
			// Existing matches for the instance are deleted first, so saving the same instance
			// again replaces its cell list instead of adding to it; e.g. saving [12,15] and then
			// [15] leaves only 15.
			quotaDb.deleteUnsyncedMatch(instanceId);
			
			for (Long cellId: list)
				quotaDb.insertUnsyncedMatch(instanceId, locationId, cellId, familyId, completed);
			
			quotaDb.commitTransaction();
		} catch (Exception e) {
			// On any failure the transaction is ended without the commit call, so the delete and
			// inserts are not committed, and the exception is rethrown to the caller.
			quotaDb.endTransactionIfActive();
			throw e;
		}
	}
	
	
	/**
	 * quota targets. The main object holds q_type and tables; each table has tbl_idx and an array of q_cells
	 * with target, progress and, when known, the cell definition.
	 */
	public String getQuotaTableReport(String profileId, long clientId, long locationId, long familyId, boolean sumOnDevice) {
		
		// collect the definition of every quota cell first
		QuotaDatabase quotaDb = QuotasDatabaseCache.getInstance().getDatabase(profileId);
		Cursor cur = quotaDb.queryCellDefinitions(clientId, familyId, null);
		// Maps each cell ID to its question/answer pairs; unlike fillStructure, this groups by
		// key, so the rows need not be ordered by cell.
		HashMap<Long, JsonArray> cellDefs = new HashMap<Long, JsonArray>();
		while(cur.moveToNext()) {
			long cellId = cur.getLong(cur.getColumnIndex("QuotaStructureCellID"));
			JsonArray arr = cellDefs.get(cellId);
			if (arr==null) {
				arr = new JsonArray();
				cellDefs.put(cellId, arr);
			}
			JsonObject qobj = new JsonObject();
			qobj.add("q_name", new JsonPrimitive(cur.getString(cur.getColumnIndex("QuestionObjectName"))));
			qobj.add("a_name", new JsonPrimitive(cur.getString(cur.getColumnIndex("AnswerObjectName"))));
			arr.add(qobj);
		}
		cur.close();
		
		cur = quotaDb.queryTargetsWithCounts(clientId, locationId, familyId, sumOnDevice);
		
		JsonObject arrTop = new JsonObject();
		if (cur.moveToNext()) {
			arrTop.add("q_type", new JsonPrimitive(cur.getString(cur.getColumnIndex("TypeID"))));
			JsonArray arr = new JsonArray();
			arrTop.add("tables", arr);
			JsonObject obj = null;
			Long grp = null;
			JsonArray qArr = null;
			do {
				long idx = cur.getLong(cur.getColumnIndex("GroupIndex"));
				// Same grouping as getQuotaTables: each change of GroupIndex between consecutive
				// rows starts a new table object.
				if (obj==null || grp != idx) {
					grp = idx;
					obj = new JsonObject();
					obj.add("tbl_idx", new JsonPrimitive(idx));
					qArr = new JsonArray();
					obj.add("q_cells", qArr);
					arr.add(obj);
				}
				// set q_cell
				JsonObject qobj = new JsonObject();
				
				
				qobj.add("qc_name", new JsonPrimitive(cur.getString(cur.getColumnIndex("qcName"))));
				String qcnm = cur.getString(cur.getColumnIndex("qcNameMax"));
				if (qcnm!=null)
					qobj.add("qc_name_max", new JsonPrimitive(qcnm));
				else
					qobj.add("qc_name_max", JsonNull.INSTANCE);
				qobj.add("target", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Target"))));
				// CountMobile is added only when sumOnDevice is set, e.g. Count 7 and CountMobile
				// 2 give 7 without it and 9 with it.
				long cpCount = cur.getLong(cur.getColumnIndex("Count"));
				if (sumOnDevice)
					cpCount += cur.getLong(cur.getColumnIndex("CountMobile"));
				qobj.add("progress", new JsonPrimitive(cpCount));
				// def is left out for cells that had no definition rows, and one cell's array
				// object is shared by every row with that ID.
				JsonArray defs = cellDefs.get(cur.getLong(cur.getColumnIndex("QuotaStructureCellID")));
				if (defs!=null)
					qobj.add("def", defs);
				qArr.add(qobj);
			} while(cur.moveToNext());
		}
		
		cur.close();
		return arrTop.toString();
	}
}
