package com.ibm.lwi.security.interfaces;

import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;

/**
 * Delivers OS account change notifications to listeners.
 */
public interface INotificationService {

	/**
	 * Adds a listener; adding the same listener again has no effect.
	 * 
	 * @throws UnsupportedOperationException if notifications are not supported here
	 * @throws IllegalArgumentException if the listener is null
	 */
	void addNotificationListener(INotificationListener listener)
			throws UnsupportedOperationException, IllegalStateException,
			IllegalArgumentException;

	/**
	 * Removes a listener that was added before.
	 * 
	 * @throws UnsupportedOperationException if notifications are not supported here
	 * @throws IllegalStateException if no listener was ever added
	 * @throws NotificationListenerNotFoundException if the listener was not added
	 */
	void removeNotificationListener(INotificationListener listener)
			throws UnsupportedOperationException, IllegalStateException,
			NotificationListenerNotFoundException;
}
