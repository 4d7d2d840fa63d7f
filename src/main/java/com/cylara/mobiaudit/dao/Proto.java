package com.cylara.mobiaudit.dao;

/**
 * A survey prototype (questionnaire) listed in the inbox.
 */
public class Proto {

	private String protoSurveyID;
	private String protoSurveyVersion;
	private String generationVersion;

	public String getProtoSurveyID() { return protoSurveyID; }
	public String getProtoSurveyVersion() { return protoSurveyVersion; }
	public String getGenerationVersion() { return generationVersion; }
}
