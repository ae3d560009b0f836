package com.ibm.lwi.security.interfaces;

/**
 * The details of a group.
 */
public interface IGroupInfo {

	String getRegisteredName();

	/**
	 * May be null; the Linux provider never supplies one.
	 */
	String getDescription();
}
