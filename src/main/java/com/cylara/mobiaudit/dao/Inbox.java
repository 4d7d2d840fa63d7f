/*
 * Keeps a profile's surveys, survey prototypes and resources in lists and builds maps and sets
 * keyed by id on request. Each call returns a new map or set, so changing it leaves the inbox as
 * it was, but the Survey, Proto and Resource objects inside are the same ones the inbox holds.
 * Replacing surveys or protos through the map setters puts them in the map's iteration order.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The inbox of a profile as the server sends it (GetInbox.asp) and as it is kept in the profile's data file.
 */
public class Inbox {

	public ArrayList<Survey> surveys = new ArrayList<Survey>();
	public ArrayList<Proto> protos = new ArrayList<Proto>();
	private ArrayList<Resource> resources = new ArrayList<Resource>();
	/**
	 * Starts as an empty object rather than null.
	 */
	public InboxDetails inboxDetails = new InboxDetails();
	private String dbPassResources;
	private boolean quotasSupport;

	public ArrayList<Survey> getSurveys() {
		return surveys;
	}

	public void setSurveys(HashMap<String, Survey> surveysByKey) {
		surveys = new ArrayList<Survey>(surveysByKey.values());
	}

	public Survey getSurveyById(String id) {
		for (Survey survey : surveys) {
			// Surveys without an id are skipped, and a null id matches nothing.
			if (survey.getId() != null && survey.getId().equals(id)) {
				return survey;
			}
		}
		return null;
	}

	public HashMap<String, Survey> getSurveysById() {
		HashMap<String, Survey> map = new HashMap<String, Survey>();
		for (Survey survey : surveys) {
			// When ids repeat, the last survey in list order wins; a survey with no id goes under
			// the null key.
			map.put(survey.getId(), survey);
		}
		return map;
	}

	public HashMap<String, Survey> getSurveysByServerSurveyId() {
		HashMap<String, Survey> map = new HashMap<String, Survey>();
		for (Survey survey : surveys) {
			map.put(survey.getServerID(), survey);
		}
		return map;
	}

	public Set<String> getSurveyServerIds() {
		// Copies the key set, so later changes to the result do not affect the map.
		return new HashSet<String>(getSurveysByServerSurveyId().keySet());
	}

	public Set<String> getSurveyIds() {
		return new HashSet<String>(getSurveysById().keySet());
	}

	public void removeSurvey(Survey survey) {
		surveys.remove(survey);
	}

	public HashMap<String, Proto> getProtoById() {
		HashMap<String, Proto> map = new HashMap<String, Proto>();
		for (Proto proto : protos) {
			// Null entries in the list are skipped.
			if (proto != null) {
				map.put(proto.getProtoSurveyID(), proto);
			}
		}
		return map;
	}

	public Set<String> getProtoIds() {
		return new HashSet<String>(getProtoById().keySet());
	}

	public void setProtos(HashMap<String, Proto> protosById) {
		protos = new ArrayList<Proto>(protosById.values());
	}

	public ArrayList<Resource> getResources() {
		return resources;
	}

	/**
	 * The resource with this guid or this original file name.
	 */
	public Resource getResource(String nameOrId) {
		for (Resource resource : resources) {
			// A resource matches on either its guid or its original file name; the first match in
			// list order is returned.
			if (nameOrId.equals(resource.getGuid()) || nameOrId.equals(resource.getOriginalFilename())) {
				return resource;
			}
		}
		return null;
	}

	public HashMap<String, Resource> getResourcesKeysWithDate() {
		HashMap<String, Resource> map = new HashMap<String, Resource>();
		for (Resource resource : resources) {
			map.put(resource.getGuid(), resource);
		}
		return map;
	}

	public void addResource(Resource resource) {
		// Removes any resource already held under the same guid before adding, so adding a newer
		// copy of guid "a" replaces the old one and puts the new one at the end of the list.
		resources.remove(getResourcesKeysWithDate().get(resource.getGuid()));
		resources.add(resource);
	}

	public void removeResource(Resource resource) {
		resources.remove(resource);
	}

	public String getDbPassResources() {
		return dbPassResources;
	}

	public boolean isQuotasSupport() {
		return quotasSupport;
	}

	public void setQuotasSupport(boolean quotasSupport) {
		this.quotasSupport = quotasSupport;
	}

	public InboxDetails getInboxDetails() {
		return inboxDetails;
	}

	public void setInboxDetails(InboxDetails inboxDetails) {
		this.inboxDetails = inboxDetails;
	}
}
