/*
 * Captures a component's state, its last error with that error's level, and its sub-component
 * states. These sit on top of the name and configuration identity from ComponentIdentity, and the
 * constructor sets every field once.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IComponentState;

import java.util.Map;

/**
 * The state of a hosted component at one moment.
 */
public class ComponentState extends ComponentIdentity implements IComponentState {
	private short m_state;
	private String m_lastError;
	private int m_lastErrorLevel;
	private Map m_subComponentStates;

	public ComponentState(CanonicalName componentName, IElementIdentity configIdentity, short state,
			String lastError, int lastErrorLevel, Map subComponentStates) {
		super(componentName, configIdentity);
		m_state = state;
		m_lastError = lastError;
		m_lastErrorLevel = lastErrorLevel;
		m_subComponentStates = subComponentStates;
	}

	public short getState() {
		return m_state;
	}

	public String getLastError() {
		return m_lastError;
	}

	public int getLastErrorLevel() {
		return m_lastErrorLevel;
	}

	public Map getSubComponentStates() {
		return m_subComponentStates;
	}

	public String toString() {
		// Indexes STATE_TEXT by state, so an online component named "dom.ctr:ID=Hello" prints
		// "dom.ctr:ID=Hello=Online". A state outside 0 to 2 throws.
		return getCanonicalName() + '=' + STATE_TEXT[m_state];
	}
}
