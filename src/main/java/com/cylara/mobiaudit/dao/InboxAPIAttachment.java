/*
 * Carries one row of the server's attachment list. Gson fills the fields from the JSON keys named
 * in the annotations, and the accessors let other code read and change them. Every value except
 * the file size arrives as text, including the date and the image size, so callers must parse
 * those themselves.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the server's survey attachment list (dataset MailboxApiGetSurveysAttachments).
 */
public class InboxAPIAttachment {

	/**
	 * Each annotation gives the exact, case-sensitive JSON key. Renaming a Java field keeps the
	 * mapping, but changing an annotation stops that key from being read.
	 */
	@SerializedName("AttachmentID") private String attachmentID;
	@SerializedName("SurveyInstanceID") private String surveyInstanceID;
	@SerializedName("FileName") private String fileName;
	@SerializedName("FilePath") private String filePath;
	@SerializedName("FileExtension") private String fileExtension;
	@SerializedName("ContentType") private String contentType;
	@SerializedName("Password") private String password;
	@SerializedName("AttachmentPosition") private String attachmentPosition;
	@SerializedName("InternalIDFull") private String internalIDFull;
	@SerializedName("ProtoQuestionID") private String protoQuestionID;
	/**
	 * A long, so sizes above 2 GB fit. Because the class has a no-argument constructor, Gson
	 * leaves this at 0 when the key is missing, and leaves text fields null.
	 */
	@SerializedName("FileSizeInBytes") private long fileSizeInBytes;
	/**
	 * Kept as the server's text; nothing here turns it into a time.
	 */
	@SerializedName("DateAttached") private String dateAttached;
	@SerializedName("SurveyImageWidth") private String surveyImageWidth;
	@SerializedName("SurveyImageHeight") private String surveyImageHeight;

	public String getAttachmentID() { return attachmentID; }
	public void setAttachmentID(String attachmentID) { this.attachmentID = attachmentID; }
	public void setSurveyInstanceID(String surveyInstanceID) { this.surveyInstanceID = surveyInstanceID; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getFileExtension() { return fileExtension; }
	public void setFileExtension(String fileExtension) { this.fileExtension = fileExtension; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getAttachmentPosition() { return attachmentPosition; }
	public void setAttachmentPosition(String attachmentPosition) { this.attachmentPosition = attachmentPosition; }
	public String getInternalIDFull() { return internalIDFull; }
	public void setInternalIDFull(String internalIDFull) { this.internalIDFull = internalIDFull; }
	public String getProtoQuestionID() { return protoQuestionID; }
	public void setProtoQuestionID(String protoQuestionID) { this.protoQuestionID = protoQuestionID; }
	public long getFileSizeInBytes() { return fileSizeInBytes; }
	public void setFileSizeInBytes(long fileSizeInBytes) { this.fileSizeInBytes = fileSizeInBytes; }
	public String getDateAttached() { return dateAttached; }
	public void setDateAttached(String dateAttached) { this.dateAttached = dateAttached; }
	public String getSurveyImageWidth() { return surveyImageWidth; }
	public void setSurveyImageWidth(String surveyImageWidth) { this.surveyImageWidth = surveyImageWidth; }
	public String getSurveyImageHeight() { return surveyImageHeight; }
	public void setSurveyImageHeight(String surveyImageHeight) { this.surveyImageHeight = surveyImageHeight; }
}
