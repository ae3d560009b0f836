package com.ibm.lwi.security.interfaces;

import java.awt.Image;

/**
 * The details of a user account; a detail the account does not hold is null.
 */
public interface IUserInfo {

	String getRegisteredName();

	String getFullName();

	String getDescription();

	String getEmail();

	/**
	 * Null when the account has no icon.
	 */
	Image getIcon();
}
