package com.ibm.lwi.security.utils;

import java.util.ResourceBundle;

/**
 * <p>
 * Gives the texts of a message bundle by their keys.
 * </p>
 * 
 */
public class Formatter {

	private final ResourceBundle bundle;

	/**
	 * @param bundle the bundle that holds the messages
	 */
	public Formatter(ResourceBundle bundle) {
		// The bundle is not checked here; a null bundle fails only at the first getString.
		this.bundle = bundle;
	}

	/**
	 * Returns the bundle's text for the key; a key the bundle does not hold throws
	 * MissingResourceException.
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}
}
