/*
 * Holds one shared java.util.logging Logger, named after this package, which the notification
 * classes reach through Log.logger for their entering, exiting, throwing and warning records.
 */
package com.ibm.lwi.security.rolemanagers.os.notification;

import java.util.logging.Logger;

/**
 * Class to handle logging
 */
public class Log {

	final public static String _sccs_id = "@(#)96        1.2  src/lwi/security/com.ibm.lwi.security.rolemanagers.os/src/com/ibm/lwi/security/rolemanagers/os/notification/Log.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:08:50";

    /* Logger Reference */
    static Logger logger = Logger.getLogger(
            Log.class.getPackage().getName());
}
