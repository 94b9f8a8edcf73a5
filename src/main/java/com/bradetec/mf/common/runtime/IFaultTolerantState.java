package com.bradetec.mf.common.runtime;

/**
 * The fault tolerant state of a container. A component may be called locally in states 0 and 2.
 */
public interface IFaultTolerantState {
	public static final short STATE_UNKNOWN = 0;
	public static final short STATE_STANDBY = 1;
	public static final short STATE_ACTIVE = 2;
	public static final String[] STATE_TEXT = new String[] { "Unknown", "Standby", "Active" };
}
