/*
 * Holds one sub-component's name, type and state, on top of the component name and configuration
 * identity kept by ComponentIdentity. All fields are set once here and only read afterwards.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.ISubComponentState;

/**
 * The state of one sub-component of a hosted component.
 */
public class SubComponentState extends ComponentIdentity implements ISubComponentState {
	private String m_name;
	private String m_type;
	private short m_state;

	public SubComponentState(CanonicalName componentName, IElementIdentity configIdentity, String name,
			String type, Short state) {
		super(componentName, configIdentity);
		m_name = name;
		m_type = type;
		// A null state throws NullPointerException here, because the Short is unboxed into the
		// primitive field.
		m_state = state.shortValue();
	}

	public String getName() {
		return m_name;
	}

	public String getType() {
		return m_type;
	}

	public short getState() {
		return m_state;
	}
}
