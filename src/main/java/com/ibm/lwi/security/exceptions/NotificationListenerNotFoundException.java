package com.ibm.lwi.security.exceptions;

/**
 * Thrown when a notification listener to be removed was never added.
 */
public class NotificationListenerNotFoundException extends Exception {

	/**
	 * Kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public NotificationListenerNotFoundException(String message) {
		super(message);
	}
}
