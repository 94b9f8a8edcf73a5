package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.runtime.impl.CanonicalName;

import java.util.Map;

/**
 * The state of a hosted component, with its last error and the states of its sub-components.
 */
public interface IComponentState {
	public static final short STATE_UNKNOWN = 0;
	public static final short STATE_OFFLINE = 1;
	public static final short STATE_ONLINE = 2;
	public static final String[] STATE_TEXT = new String[] { "Unknown", "Offline", "Online" };

	public CanonicalName getComponentName();

	public short getState();

	public String getLastError();

	public int getLastErrorLevel();

	/**
	 * @return sub-component type to states, or null
	 */
	public Map getSubComponentStates();
}
