/*
 * Loads the package's message bundle once into a shared Formatter and defines the message keys
 * that callers pass to it. Callers use these keys to build the text of the exceptions they throw.
 */
package com.ibm.lwi.security.rolemanagers.os;

import com.ibm.lwi.security.utils.Formatter;

import java.util.ResourceBundle;

/**
 * <p>
 * This class contains the code to refer to the diagnostic messages of the
 * package com.ibm.lwi.security.rolemanagers.os .
 * </p>
 * 
 */
public class Msg {
	public static final String _sccs_id = "@(#)46        1.5  src/lwi/security/com.ibm.lwi.security.rolemanagers.os/src/com/ibm/lwi/security/rolemanagers/os/Msg.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:08:48";

	public static Formatter formatter = null;

	static {
        // Initialize Formatter object for one time
        ResourceBundle rb = ResourceBundle
                    .getBundle("com.ibm.lwi.security.rolemanagers.os.nls.ExternalMessages");
        // The static block runs on first use of Msg, so formatter is set before any caller reads
        // it. If the bundle cannot be found, getBundle throws MissingResourceException and Msg
        // fails to initialize.
        formatter = new Formatter(rb);
	}
	
	
	/**
	 * Each constant is a key into the ExternalMessages bundle, not the message text.
	 * OSRoleManagerFragment passes these keys to formatter.getString to build its exception
	 * messages.
	 */
	public static final String ILLEGAL_USER_NAME_EXP = "ALR1100W_ILLEGAL_USER_NAME_EXP";
	public static final String ILLEGAL_GROUP_NAME_EXP = "ALR1101W_ILLEGAL_GROUP_NAME_EXP";
	public static final String NULL_NOTIFICATION_MGR = "ALR1105E_NULL_NOTIFICATION_MGR";
	public static final String NULL_NOTIFICATION_LISTENER_ERR = "ALR1102E_NULL_NOTIFICATION_LISTENER_ERR";
	public static final String NOT_SUBSCRIBED_NOTIFICATION_LISTENER = "ALR1103E_NOT_SUBSCRIBED_NOTIFICATION_LISTENER";
	public static final String START_NOTIFICATION_ERR = "ALR1104E_START_NOTIFICATION_ERR";
	public static final String FAILED_TO_SEND_EVENT_TO_LISTENER_ERR = "ALR1106E_FAILED_TO_SEND_EVENT_TO_LISTENER_ERR";
}
