package com.ibm.lwi.security.interfaces;

/**
 * Receives the OS account change notifications; implemented by the caller of the library.
 */
public interface INotificationListener {

	/**
	 * Called once for each change, on a thread of the notification pool.
	 * 
	 * @param event the change
	 */
	void handleNotification(INotificationEvent event);
}
