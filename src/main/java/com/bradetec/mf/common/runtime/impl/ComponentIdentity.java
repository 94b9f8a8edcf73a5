/*
 * Pairs a component's CanonicalName with the identity of its configuration element, marking where
 * a notification came from.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;

import java.io.Serializable;

/**
 * Identifies the source of a notification: the component's name and its configuration.
 */
public class ComponentIdentity implements Serializable {
	private CanonicalName m_componentName;
	private IElementIdentity m_configIdentity;

	public ComponentIdentity(CanonicalName componentName, IElementIdentity configIdentity) {
		m_componentName = componentName;
		m_configIdentity = configIdentity;
	}

	/**
	 * Gives the "domain.container:ID=component" string. A null component name throws
	 * NullPointerException here.
	 */
	public String getCanonicalName() {
		return m_componentName.getCanonicalName();
	}

	public CanonicalName getComponentName() {
		return m_componentName;
	}

	public IElementIdentity getConfigIdentity() {
		return m_configIdentity;
	}
}
