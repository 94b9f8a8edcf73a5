package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.query.AttributeName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A component's attribute change handlers and the change in hand. setDelta or
 * setDeletedElementName records the change; fireAttributeChangeHandlers calls each handler whose
 * attribute the change touched; adjustHandlers calls those not yet called, drops the handlers of
 * a deleted element and forgets the change.
 */
public class ChangeRegistration {
	/**
	 * Maps an AttributeName to its handler.
	 */
	private HashMap m_handlers = new HashMap();
	private IDeltaElement m_delta;
	private String m_deletedElementName;
	/**
	 * Names whose handlers were already called for the change in hand.
	 */
	private HashSet m_fired = new HashSet();

	public synchronized void registerAttributeChangeHandler(AttributeName name, IAttributeChangeHandler handler) {
		m_handlers.put(name, handler);
	}

	public synchronized void unregisterAttributeChangeHandler(AttributeName name) {
		m_handlers.remove(name);
	}

	public synchronized void setDelta(IDeltaElement delta) {
		m_delta = delta;
		m_deletedElementName = null;
		m_fired.clear();
	}

	public synchronized void setDeletedElementName(String deletedElementName) {
		m_deletedElementName = deletedElementName;
		m_delta = null;
		m_fired.clear();
	}

	/**
	 * Calls the handlers whose attribute the change in hand touched: itemDeleted when the element
	 * or the attribute is gone, itemModified with the new value when it was added or changed. With
	 * markFired, each called handler is not called again for this change.
	 */
	public synchronized void fireAttributeChangeHandlers(boolean markFired) {
		Object[] entries = m_handlers.entrySet().toArray();
		for (int i = 0; i < entries.length; i++) {
			AttributeName name = (AttributeName) ((Map.Entry) entries[i]).getKey();
			IAttributeChangeHandler handler = (IAttributeChangeHandler) ((Map.Entry) entries[i]).getValue();
			if (m_fired.contains(name))
				continue;

			if (name.getElementName().equals(m_deletedElementName)) {
				handler.itemDeleted();
			} else if (m_delta != null && name.getElementName().equals(m_delta.getIdentity().getName())) {
				Object oldValue = getValue(m_delta.getOldAttributes(), name.getPath());
				Object newValue = getValue(m_delta.getAttributes(), name.getPath());
				if (oldValue == null ? newValue == null : oldValue.toString().equals(String.valueOf(newValue)))
					continue;
				if (newValue == null)
					handler.itemDeleted();
				else
					handler.itemModified(newValue);
			} else {
				continue;
			}
			if (markFired)
				m_fired.add(name);
		}
	}

	public synchronized void adjustHandlers() {
		fireAttributeChangeHandlers(true);
		if (m_deletedElementName != null) {
			Iterator names = m_handlers.keySet().iterator();
			while (names.hasNext()) {
				if (((AttributeName) names.next()).getElementName().equals(m_deletedElementName))
					names.remove();
			}
		}
		m_delta = null;
		m_deletedElementName = null;
		m_fired.clear();
	}

	private static Object getValue(IAttributeSet attributes, String[] path) {
		Object value = attributes;
		for (int i = 0; i < path.length; i++) {
			if (!(value instanceof IAttributeSet))
				return null;
			value = ((IAttributeSet) value).getAttribute(path[i]);
		}
		return value;
	}
}
