/*
 * Holds one attachment's metadata as plain fields with getters and setters. It also works out a
 * MIME type for the file: first from the extension of the original name, then from the
 * attachment's kind.
 */
package com.cylara.mobiaudit.dao;

import android.webkit.MimeTypeMap;

/**
 * Metadata of one survey attachment (photo, video, audio), kept in the survey's attachment keys file.
 */
public class AttachmentImage {

	private String id;
	private String filename;
	private String originalName;
	private String qid;
	private String type;
	private boolean synced;
	private boolean deleted;
	private String password;
	private String attachmentPosition;
	private long fileSizeInBytes;
	/**
	 * Set when the object is built, in milliseconds since the epoch; setTimeCreated can replace it
	 * with a stored value.
	 */
	private long timeCreated = System.currentTimeMillis();
	/**
	 * Width and height are kept as text, not as numbers.
	 */
	private String surveyImageWidth;
	private String surveyImageHeight;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public String getOriginalName() { return originalName; }
	public void setOriginalName(String originalName) { this.originalName = originalName; }
	public String getQid() { return qid; }
	public void setQid(String qid) { this.qid = qid; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public boolean isSynced() { return synced; }
	public void setSynced(boolean synced) { this.synced = synced; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getAttachmentPosition() { return attachmentPosition; }
	public void setAttachmentPosition(String attachmentPosition) { this.attachmentPosition = attachmentPosition; }
	public long getFileSizeInBytes() { return fileSizeInBytes; }
	public void setFileSizeInBytes(long fileSizeInBytes) { this.fileSizeInBytes = fileSizeInBytes; }
	public long getTimeCreated() { return timeCreated; }
	public void setTimeCreated(long timeCreated) { this.timeCreated = timeCreated; }
	public String getSurveyImageWidth() { return surveyImageWidth; }
	public void setSurveyImageWidth(String surveyImageWidth) { this.surveyImageWidth = surveyImageWidth; }
	public String getSurveyImageHeight() { return surveyImageHeight; }
	public void setSurveyImageHeight(String surveyImageHeight) { this.surveyImageHeight = surveyImageHeight; }

	/**
	 * The MIME type of the original file name's extension, else the generic type of the attachment.
	 */
	public String getAttachmentMimeType() {
		// A null name is treated like a name with no extension.
		String name = originalName == null ? "" : originalName;
		// Takes the text after the last dot, in lower case, so "IMG_01.JPG" gives "jpg". A name
		// with no dot, or one ending in a dot such as "photo.", gives an empty extension.
		String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		// The platform map returns null for extensions it does not know and for an empty one.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mime != null) {
			return mime;
		}
		return type == null || "nosupported".equals(type) ? "application/octet-stream" : type + "/*";
	}
}
