package com.ibm.lwi.security.rolemanagers.os.notification;

import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.rolemanagers.os.Msg;

import java.util.LinkedList;
import java.util.logging.Level;

/**
 * Class to wrap an class implementing INotificationListener and then will
 * transmit the events to it.
 *
 */
public class NotificationHandlerTask implements Runnable {
    final public static String _sccs_id = "@(#)98        1.3  src/lwi/security/com.ibm.lwi.security.rolemanagers.os/src/com/ibm/lwi/security/rolemanagers/os/notification/NotificationHandlerTask.java, lwi_security, 53lwi811, 1127A_53lwi811 6/16/11 16:14:23";
    
	/* Fully qualifed java class from which log messages are produced. */
    private static String CLASS_NAME = NotificationHandlerTask.class.getName();

    /**
     * Guarded by its own lock, as the native thread adds events while pool threads run this task;
     * addEvent and run are called in matching pairs so that each run finds at least one queued event.
     */
    private LinkedList<INotificationEvent> events;
	private INotificationListener targetListener;

	/**
	 * Create a new Listener and initialize the event buffer
	 * @param listener Listener called when events are fired
	 */
	public NotificationHandlerTask(INotificationListener listener) {
        // The listener is kept as given; a null listener only fails later, inside run, where the
        // error is caught and logged.
        Log.logger.entering(CLASS_NAME, "NotificationHandlerTask", listener);
        
		targetListener = listener;
		events = new LinkedList<INotificationEvent>(); 
        
        Log.logger.exiting(CLASS_NAME, "NotificationHandlerTask");
	}

	/**
	 * Add an event to the queue
	 * @param event INotificationEvent object 
	 */
	public void addEvent(INotificationEvent event) {
        Log.logger.entering(CLASS_NAME, "addEvent", event);
        
		// Add event to the end of the event queue 
		synchronized (events) {
			events.addLast(event);
		}
        
        Log.logger.exiting(CLASS_NAME, "addEvent");
	}

	/*
	 * Run method of task added the the executor.  This method will
	 * get the first event from the queue and then transmit to the listener.
	 * (non-Javadoc)
	 */
	public void run() {
        Log.logger.entering(CLASS_NAME, "run");
        
        try {
            // Removes exactly one event per run. If the queue is empty, removeFirst throws, and
            // that exception is logged here like any listener failure rather than escaping into
            // the pool thread.
            INotificationEvent event;
            synchronized (events) {
                event = events.removeFirst();
            }
            targetListener.handleNotification(event);
        } catch (Throwable e) {
            Log.logger.logp(Level.WARNING,  CLASS_NAME, "run", 
                 Msg.formatter.getString(Msg.FAILED_TO_SEND_EVENT_TO_LISTENER_ERR), e);
        }
        
        Log.logger.exiting(CLASS_NAME, "run");

	}
	
	/**
	 * Returns the wrapped listener.
	 */
	protected INotificationListener getListener() {
        Log.logger.entering(CLASS_NAME, "getListener");
        Log.logger.exiting(CLASS_NAME, "getListener", targetListener);

        return targetListener;
	}

}
