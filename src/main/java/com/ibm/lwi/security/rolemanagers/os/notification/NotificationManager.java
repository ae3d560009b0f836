package com.ibm.lwi.security.rolemanagers.os.notification;

import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.nativeproviders.LwiNativeProvider;
import com.ibm.lwi.security.rolemanagers.os.Msg;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <p>Manager class for notification listeners.  This will register the listeners
 * with a native method and spawn a thread to manage the notification. Then the
 * native code will transmit the event through 
 * {@link NotificationManager#handleNotificaion(int, int, String)} method call.</p>
 * 
 * The NotificationManager will use a pool of threads to transmit the events.
 *
 */
public class NotificationManager implements Runnable {
    final public static String _sccs_id = "@(#)99        1.2  src/lwi/security/com.ibm.lwi.security.rolemanagers.os/src/com/ibm/lwi/security/rolemanagers/os/notification/NotificationManager.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:08:52";
    
	//	List used to hold the listeners.
	private ArrayList<NotificationHandlerTask> listenerTasks;
	
	/**
	 * Volatile, although all writes happen under notificationLock.
	 */
	private volatile boolean closingNotification;
	private volatile boolean notificationIsRunning;
	private Object notificationLock;
	
	/*
	 * Create executer to launch on the tasks to transmit the events
	 */
	private static final Executor taskExecutor = Executors.newCachedThreadPool();
	
	/* Fully qualifed java class from which log messages are produced. */
    private static final String CLASS_NAME = NotificationManager.class.getName();


    public NotificationManager() {
		/*
		 * Initialize variables
		 */
    	listenerTasks = new ArrayList<NotificationHandlerTask>();
		closingNotification = false;
		notificationIsRunning = false;
		notificationLock = new Object();
	}

	/**
	 * Adds a notification listener receiving OS change notifications for which
	 * this object (the manager for which this object was generated) is an
	 * owner.
	 * 
	 * @param notificationListener the listener.
	 * @throws IllegalArgumentException
	 *             If the specified object is <code>null</code>.
	 */
	public void addNotificationListener(
			INotificationListener notificationListener)
			throws IllegalStateException, IllegalArgumentException {
        
        Log.logger.entering(CLASS_NAME, "addNotificationListener",
                notificationListener);
               
        if (notificationListener == null) {
            IllegalArgumentException exp = new IllegalArgumentException(
                    Msg.formatter.getString(Msg.NULL_NOTIFICATION_LISTENER_ERR));
            Log.logger.throwing(CLASS_NAME, "addNotificationListener", exp);
            throw exp;
        }

		// Checking the size, starting notification and adding the listener must happen under the
		// same lock, so that two first listeners cannot both start the native thread.
		synchronized (this.listenerTasks) {
			/*
			 * Check to see if we need to register for notification.
			 */
			if (this.listenerTasks.size() == 0) {
				// Start the notification if we do not have any listeners
				startNotification();
			}

			// Add the listener to the list and make sure it is not a duplicate.
			if (!this.containsListener(notificationListener)) {
				NotificationHandlerTask task = new NotificationHandlerTask(
						notificationListener);
				this.listenerTasks.add(task);
			} 
		}
        
        Log.logger.exiting(CLASS_NAME, "addNotificationListener");

	}

	/*
	 * Notification Native call will keep running so this method will need to
	 * spawn a thread to prevent blocking the client from using other API's.
	 * Then it will add the manager to the native code to send events to it.
	 */
	private void startNotification() {
        
        Log.logger.entering(CLASS_NAME, "startNotification");
        
		/*
		 * We want to synchronized this block of code in case we start / stop the
		 * notifications that fast.
		 */
		synchronized (this.notificationLock) {
			/*
			 * Create a new thread if we do not have one running.
			 */
			if (!notificationIsRunning) {
				// Set before the thread starts, so a second call arriving before the native
				// registration completes does not start another thread.
				notificationIsRunning = true;
				Thread notificationThread = new Thread(this);
                notificationThread.start();                
			} else if (this.closingNotification){
		           /*
	                 * If the notification task is running we know we are not closing it
	                 * So we prevent any native call race condition
	                 */
				// Do not stop the thread we need to restart the notification
				this.closingNotification = false;
				/*
				 * Tell the native code not to stop the notification
				 */
				LwiNativeProvider.stopNotificaion(closingNotification);
			}
		}
        
        Log.logger.exiting(CLASS_NAME, "startNotification");

	}
	
	private void stopNotification() {
        
        Log.logger.entering(CLASS_NAME, "stopNotification");
		/*
		 * We want to synchronized this block of code in case we start / stop the
		 * notifications that fast. This will make sure we do not have a java
		 * race condition when killing the native code
		 */
		synchronized (this.notificationLock) {
			// The flag is set before the native call, so a restart entering startNotification
			// afterwards sees it and reverses the stop.
			this.closingNotification = true;
			/*
			 * Tell the native code to stop the notification
			 */
			LwiNativeProvider.stopNotificaion(closingNotification);
		}
        
        Log.logger.exiting(CLASS_NAME, "stopNotification");

	}

	/*
	 * Remove an object implementing the <code>INotificationListener</code>
	 * interface for which this object is an owner.
	 */
	public void removeNotificationListener(
			INotificationListener notificationListener)
			throws NotificationListenerNotFoundException {

        Log.logger.entering(CLASS_NAME, "removeNotificationListener",
                notificationListener);
        
        boolean removed  = false;
		
        if (notificationListener == null) {

            NotificationListenerNotFoundException exp = new NotificationListenerNotFoundException(
                    Msg.formatter.getString(Msg.NULL_NOTIFICATION_LISTENER_ERR));
            Log.logger.throwing(CLASS_NAME, "removeNotificationListener", exp);
            throw exp;
        }
       		
		synchronized (this.listenerTasks) {

			// A null listener has already been rejected above, so an empty list always ends as not
			// found.
			if (this.listenerTasks.size() != 0) {
				removed = removeListener(notificationListener);
			}

			// Stops only when this call actually emptied the list, never when the listener was
			// already absent.
			if (removed && this.listenerTasks.size() == 0) {
				stopNotification();
			}
		}

        // Thrown after the lock has been released, so a failed removal does not change the
        // notification state.
        if (!removed) {
            NotificationListenerNotFoundException exp = new NotificationListenerNotFoundException(
                    Msg.formatter.getString(Msg.NOT_SUBSCRIBED_NOTIFICATION_LISTENER));
            Log.logger.throwing(CLASS_NAME, "removeNotificationListener", exp);
            throw exp;
        }
        
        Log.logger.exiting(CLASS_NAME, "removeNotificationListener");

	}

	/*
	 * Method to remove a listener from the collection
	 */
	private boolean removeListener(
			INotificationListener notificationListener) {
        
        Log.logger.entering(CLASS_NAME, "removeListener", notificationListener);
        
		NotificationHandlerTask task;
		for (int i = 0; i < listenerTasks.size(); i++) {
			task = listenerTasks.get(i);
			// Identity comparison matches containsListener, so equals-based duplicates are treated
			// as distinct listeners.
			if (task != null
					&& notificationListener == task.getListener()) {
				listenerTasks.remove(i);
                Log.logger.exiting(CLASS_NAME, "removeListener", "true");
				return true;
			}
		}
        Log.logger.exiting(CLASS_NAME, "removeListener", "false");
		return false;
	}

	/*
	 * Checks to see if a given listener is in the list.
	 */
	private boolean containsListener(
			INotificationListener notificationListener) {
        Log.logger.entering(CLASS_NAME, "containsListener", notificationListener);
        
		NotificationHandlerTask task;
		
		for (int i = 0; i < listenerTasks.size(); i++) {
			task = listenerTasks.get(i);
			if (task != null && notificationListener == task.getListener()) {
                Log.logger.exiting(CLASS_NAME, "containsListener", "true");
				return true;
			}
		}
        Log.logger.exiting(CLASS_NAME, "containsListener", "false");
		return false;
	}

	/*
	 * Run method that will start and wait on the native call. This thread will
	 * run while we have listeners that need events.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
        Log.logger.entering(CLASS_NAME, "run");
        
		// Blocks for as long as the native notification loop runs; it returns only after a stop or
		// a failure.
		boolean success = LwiNativeProvider.startNotificaion(this);
		
        if (!success) {
            RuntimeException exp = new RuntimeException(Msg.formatter.getString(Msg.START_NOTIFICATION_ERR));
            Log.logger.throwing(CLASS_NAME, "run", exp);
            // On failure, notificationIsRunning stays true and the lock block below is skipped, so
            // later calls to startNotification will not spawn a new thread.
            throw exp;
        }
		
		synchronized (this.notificationLock) {
			
			// Resets state under the lock so that a start racing with shutdown either sees the
			// loop still running or starts a new thread afterwards.
			if (!closingNotification) {
				// A start after the loop returned withdrew the stop: run the loop again.
				new Thread(this).start();
			} else {
				closingNotification = false;
				// Notification has terminated.
				// Clearing out the notifyer. 
				LwiNativeProvider.stopNotificaion(closingNotification);
				notificationIsRunning = false;
			}
		}

        Log.logger.exiting(CLASS_NAME, "run");

	}


	/**
	 * Method is called by the native code to send events to the interested
	 * listeners
	 * 
	 * @param eventType
	 * @param objectType
	 * @param objectName
	 */
	public void handleNotificaion(int eventType, int objectType,
			String objectName) {
		Log.logger.entering(CLASS_NAME, "handleNotificaion", new Object[] {
                "eventType: " + eventType, 
                "objectType: " + objectType, 
                "objectName: " + objectName});
		
		
		// A single event instance is shared by all listeners.
		INotificationEvent event = new NotificationEvent(eventType, objectType,
				objectName);
		
		synchronized (this.listenerTasks) {
			// Holding the list lock keeps removals from modifying the list during iteration;
			// execute only hands off the task, so the lock is not held while listeners run.
			for (NotificationHandlerTask task : listenerTasks) {
				// Each queued event is matched by one task run, so every run takes exactly one
				// event; the order in which they are delivered depends on the pool.
				task.addEvent(event);
				taskExecutor.execute(task);
			}
		}

		Log.logger.exiting(CLASS_NAME, "fireNotificationEvent");

	}

}
