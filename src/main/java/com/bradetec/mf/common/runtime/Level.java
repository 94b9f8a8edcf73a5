/*
 * Maps severity names to small ints, which notifications, errors and log calls use.
 */
package com.bradetec.mf.common.runtime;

/**
 * Severity levels of errors, notifications and logged messages.
 */
public final class Level {
	public static final int UNKNOWN = 0;
	public static final int SEVERE = 1;
	public static final int ERROR = 2;
	public static final int WARNING = 3;
	public static final int INFO = 4;
	public static final int TRACE = 7;
	/**
	 * Indexed by level value: LEVEL_TEXT[INFO] is "INFO" and LEVEL_TEXT[TRACE] is "TRACE".
	 */
	public static final String[] LEVEL_TEXT = new String[] { "NONE", "SEVERE", "ERROR", "WARNING", "INFO", "CONFIG",
			"VERBOSE", "TRACE" };

	private Level() {
	}
}
