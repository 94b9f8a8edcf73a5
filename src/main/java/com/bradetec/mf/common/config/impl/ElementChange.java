package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;

/**
 * A change found in the configuration store, given to a component as an element change, a file
 * change or a naming notification.
 */
public class ElementChange implements IFSElementChange, INamingNotification {
	private short m_changeType;
	private IElement m_element;

	public ElementChange(short changeType, IElement element) {
		m_changeType = changeType;
		m_element = element;
	}

	public short getChangeType() {
		return m_changeType;
	}

	public IElement getElement() {
		return m_element;
	}

	public String getName() {
		return m_element.getIdentity().getName();
	}
}
