/*
 * Holds a script's id, name, instance count and its first Survey instance, filled through setters.
 * Scripts sort by raw name.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtil;

public class Script implements Comparable<Script> {
	String id;
	String name;
	int instances;
	private Survey firstInstance;

	public int compareTo(Script p) {

		return this.getName().compareTo(p.getName());
	}

	public Survey getFirstInstance() {
		return firstInstance;
	}

	public String getId() {
		return id;
	}

	public int getInstances() {
		return instances;
	}

	public String getName() {
		return name;
	}
	
	public String getNameUnescaped() {
		// The name passes through decodeAndEncode twice, the second pass working on the output of
		// the first.
		return StringUtil.decodeAndEncode(StringUtil.decodeAndEncode(getName()));
	}

	public boolean isWithOneInstanceThatIsNotTemplate() {
		// The && checks the count first, so firstInstance is only dereferenced when there is
		// exactly one instance and must be set in that case.
		return this.getInstances() == 1 && !getFirstInstance().isTemplate();
	}

	public void setFirstInstance(Survey firstInstance) {
		this.firstInstance = firstInstance;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInstances(int instances) {
		this.instances = instances;
	}

	public void setName(String name) {
		this.name = name;
	}
}
