package com.ibm.lwi.security.rolemanagers.os.notification;

import com.ibm.lwi.security.interfaces.INotificationEvent;

/**
 * Notification event passed to the notification listeners.
 *
 */
public class NotificationEvent implements INotificationEvent {
    final public static String _sccs_id = "@(#)97        1.2  src/lwi/security/com.ibm.lwi.security.rolemanagers.os/src/com/ibm/lwi/security/rolemanagers/os/notification/NotificationEvent.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:08:51";
    
	/**
	 * Carries the object name exactly as passed in, which may be null; the event keeps no other
	 * copy of it.
	 */
	private final String info;
	private final int eType;
	private final int objectType;

	/* Fully qualifed java class from which log messages are produced. */
	private static final String CLASS_NAME = NotificationEvent.class.getName();

    /**
     * Create a new notification event
     * @param eventType
     * @param objectType Specified in INotificationEvent 
     * @param name The object name (i.e. the user string)
     */
	public NotificationEvent(int eventType, int objectType , String name) { 
        // Tracing is written before the fields are assigned, so it reports the raw arguments,
        // including a null name.
        Log.logger.entering(CLASS_NAME, "NotificationEvent", new Object[] {
                "eventType: " + eventType, 
                "objectType: " + objectType, 
                "name: " + name});
        
		info = name;
		eType = eventType;
		this.objectType = objectType;
		
        Log.logger.exiting(CLASS_NAME, "NotificationEvent");
	}
	
    /* (non-Javadoc)
     * @see com.ibm.lwi.security.interfaces.INotificationEvent#getChangeType()
     */
    public int getChangeType() {
        Log.logger.entering(CLASS_NAME, "getChangeType");
        
        // Returns the object type given to the constructor, not the event type; getEventType
        // supplies that.
        Log.logger.exiting(CLASS_NAME, "getChangeType", objectType);
        return objectType;
    }

    /* (non-Javadoc)
     * @see com.ibm.lwi.security.interfaces.INotificationEvent#getChangeInfo()
     */  
	public String getChangeInfo() {
        Log.logger.entering(CLASS_NAME, "getChangeInfo");
        
        Log.logger.exiting(CLASS_NAME, "getChangeInfo", info);
		return info;
	}
	
    /* (non-Javadoc)
     * @see com.ibm.lwi.security.interfaces.INotificationEvent#getEventType()
     */
	public int getEventType() {
        Log.logger.entering(CLASS_NAME, "getEventType");
        
        Log.logger.exiting(CLASS_NAME, "getEventType", eType);
		return eType;
	}

}
