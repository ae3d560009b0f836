/*
 * Holds a group's registered name and description, filled through the setters and read through
 * IGroupInfo; a field that is never set stays null.
 */
package com.ibm.lwi.security.impl;

import com.ibm.lwi.security.interfaces.IGroupInfo;

/**
 * Holds the details of a group.
 */
public class GroupInfoImpl implements IGroupInfo {

	private String registeredName;
	private String description;

	public String getRegisteredName() {
		return registeredName;
	}

	public void setRegisteredName(String registeredName) {
		this.registeredName = registeredName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
