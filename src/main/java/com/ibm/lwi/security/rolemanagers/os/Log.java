/*
 * Holds the one logger, named after the package, that the package's classes share to trace method
 * entry, exit and thrown exceptions.
 */
package com.ibm.lwi.security.rolemanagers.os;

import java.util.logging.Logger;

public class Log {
	public static final String _sccs_id = "@(#)45        1.5  src/lwi/security/com.ibm.lwi.security.rolemanagers.os/src/com/ibm/lwi/security/rolemanagers/os/Log.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:08:48";
	
	/** Package level to enable other logging */
    static Logger logger = Logger.getLogger("com.ibm.lwi.security.rolemanagers.os");
}
