/*
 * Holds a user's details, filled through the setters and read through IUserInfo; a detail that is
 * never set stays null, which IUserInfo reads as a detail the account does not hold.
 */
package com.ibm.lwi.security.impl;

import com.ibm.lwi.security.interfaces.IUserInfo;

import java.awt.Image;

/**
 * Holds the details of a user account.
 */
public class UserInfoImpl implements IUserInfo {

	private String registeredName;
	private String fullName;
	private String description;
	private String email;
	/**
	 * Holds a decoded image, while the provider's getUserIcon returns raw bytes, so those bytes
	 * must become an Image before they are set.
	 */
	private Image icon;

	public String getRegisteredName() {
		return registeredName;
	}

	public void setRegisteredName(String registeredName) {
		this.registeredName = registeredName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}
}
