package com.ibm.lwi.security.nativeproviders;

import java.util.logging.Logger;

/**
 * Class to handle logging
 */
public class Log {

    /* Logger Reference */
    static Logger logger = Logger.getLogger(
            Log.class.getPackage().getName());
}
