package com.ibm.lwi.security.interfaces;

/**
 * An OS account change, passed to the notification listeners.
 */
public interface INotificationEvent {

	/** Object type: a user account. */
	int USER = 1;
	/** Object type: a group. */
	int GROUP = 2;

	/** Event type: the object was added. */
	int ADDED = 1;
	/** Event type: the object was removed. */
	int REMOVED = 2;
	/** Event type: the object was changed. */
	int CHANGED = 3;

	/**
	 * @return the type of the changed object, USER or GROUP
	 */
	int getChangeType();

	/**
	 * @return the name of the changed object
	 */
	String getChangeInfo();

	/**
	 * @return the kind of change, ADDED, REMOVED or CHANGED
	 */
	int getEventType();
}
