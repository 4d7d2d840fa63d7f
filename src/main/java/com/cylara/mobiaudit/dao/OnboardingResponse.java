package com.cylara.mobiaudit.dao;

/**
 * The server's answer to the onboarding check.
 */
public class OnboardingResponse {

	private String status;
	public int versionAtSync;

	public String getStatus() { return status; }
}
