/*
 * Holds one project's id, name, instance count, closed flag and sample point count, filled through
 * setters. Projects sort by name, and getNameUnescaped gives the name passed through
 * StringUtil.decodeAndEncode.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtil;

public class Project implements Comparable<Project> {
	String id;
	String name;
	int instanceCount;
	boolean closed;
	int samplePoints;

	public Project() {

	}


	/**
	 * Plain case-sensitive String order on the raw name; a null name on this project throws
	 * NullPointerException here.
	 */
	public int compareTo(Project p) {
		return this.getName().compareTo(p.getName());
	}

	public String getId() {
		return id;
	}

	public int getInstanceCount() {
		return instanceCount;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Converted on each call; the stored name itself is not changed.
	 */
	public String getNameUnescaped() {
		return StringUtil.decodeAndEncode(name);
	}

	public int getSamplePoints() {
		return samplePoints;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInstanceCount(int instanceCount) {
		this.instanceCount = instanceCount;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setSamplePoints(int samplePoints) {
		this.samplePoints = samplePoints;
	}
}
