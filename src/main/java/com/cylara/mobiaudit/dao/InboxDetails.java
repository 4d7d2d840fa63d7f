/*
 * Holds, as public fields, the account and version details that arrive with an inbox. Most are
 * kept as the server's text; onboarding holds the nested onboarding answer.
 */
package com.cylara.mobiaudit.dao;

/**
 * The account details that come with an inbox.
 */
public class InboxDetails {

	public String language;
	public String quotasSupport;
	public String currentTime;
	public String login;
	public String email;
	public String dateReasonablyPastCriteria;
	public String fName;
	public String lName;
	public String versionCheckResult;
	public String versionCheckMessage;
	public int versionAtSync;
	public OnboardingResponse onboarding;
}
