/*
 * Holds the server's description of one listed resource plus local state: the file name it is kept
 * under, whether filtering applies and its column list. When the inbox is refreshed, update copies
 * the server-owned fields from a freshly read copy onto the stored one. The column list is handed
 * out as a copy, so callers can prune it without touching the stored one.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.database.Column;

import java.util.ArrayList;

/**
 * A file or dataset that the inbox lists for the surveys of a profile.
 */
public class Resource {

	private String guid;
	private String contentType;
	private String nodeTypeGUID;
	private String filename;
	private String originalFilename;
	private String downloadPath;
	private String lastModified;
	private String lastDateTimeRawDataSetDataIsModified;
	private String lastDateTimeRawDataSetSecurityIsModified;
	private String lastDateTimeSchemaIsModified;
	private boolean hasFiltering;
	private ArrayList<Column> columns;

	public String getGuid() { return guid; }
	public String getContentType() { return contentType; }
	public String getNodeTypeGUID() { return nodeTypeGUID; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public String getOriginalFilename() { return originalFilename; }
	public String getDownloadPath() { return downloadPath; }
	public String getLastModified() { return lastModified; }
	public String getLastDateTimeRawDataSetDataIsModified() { return lastDateTimeRawDataSetDataIsModified; }
	public void setLastDateTimeRawDataSetDataIsModified(String value) { this.lastDateTimeRawDataSetDataIsModified = value; }
	public String getLastDateTimeRawDataSetSecurityIsModified() { return lastDateTimeRawDataSetSecurityIsModified; }
	public void setLastDateTimeRawDataSetSecurityIsModified(String value) { this.lastDateTimeRawDataSetSecurityIsModified = value; }
	public String getLastDateTimeSchemaIsModified() { return lastDateTimeSchemaIsModified; }
	public void setLastDateTimeSchemaIsModified(String value) { this.lastDateTimeSchemaIsModified = value; }
	public boolean isHasFiltering() { return hasFiltering; }
	public void setHasFiltering(boolean hasFiltering) { this.hasFiltering = hasFiltering; }

	/**
	 * A copy: callers remove columns from it.
	 */
	public ArrayList<Column> getColumns() {
		// Returns null when no columns were set; otherwise a new list over the same Column
		// objects, so only the list is separate and the columns themselves are shared.
		return columns == null ? null : new ArrayList<Column>(columns);
	}

	public void setColumns(ArrayList<Column> columns) {
		// Keeps the caller's list itself, so later changes to that list show through here.
		this.columns = columns;
	}

	/**
	 * Takes the fields the server owns from the server's copy; the local file name and columns stay.
	 */
	public void update(Resource remote) {
		// guid, filename, hasFiltering and columns are left untouched, so the resource keeps its
		// identity and local state while taking the remote timestamps; remote must not be null.
		contentType = remote.contentType;
		nodeTypeGUID = remote.nodeTypeGUID;
		originalFilename = remote.originalFilename;
		downloadPath = remote.downloadPath;
		lastModified = remote.lastModified;
		lastDateTimeRawDataSetDataIsModified = remote.lastDateTimeRawDataSetDataIsModified;
		lastDateTimeRawDataSetSecurityIsModified = remote.lastDateTimeRawDataSetSecurityIsModified;
		lastDateTimeSchemaIsModified = remote.lastDateTimeSchemaIsModified;
	}
}
