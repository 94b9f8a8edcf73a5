package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Attributes held in a map. A dotted properties key ("COMPONENTS.Hello.CONFIG_REF") makes nested
 * attribute sets.
 */
public class AttributeSet implements IAttributeSet, Serializable {
	private HashMap m_attributes = new HashMap();

	public Object getAttribute(String name) {
		return m_attributes.get(name);
	}

	public HashMap getAttributes() {
		return new HashMap(m_attributes);
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			m_attributes.remove(name);
		else
			m_attributes.put(name, value);
	}

	/**
	 * Puts a value under a dotted key, creating the nested sets on the way.
	 */
	void put(String key, String value) {
		int dot = key.indexOf('.');
		if (dot == -1) {
			m_attributes.put(key, value);
			return;
		}
		String name = key.substring(0, dot);
		Object nested = m_attributes.get(name);
		if (!(nested instanceof AttributeSet)) {
			nested = new AttributeSet();
			m_attributes.put(name, nested);
		}
		((AttributeSet) nested).put(key.substring(dot + 1), value);
	}

	/**
	 * Writes every value under its dotted key.
	 */
	void flatten(String prefix, Properties properties) {
		Iterator entries = m_attributes.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String key = prefix + entry.getKey();
			if (entry.getValue() instanceof AttributeSet) {
				((AttributeSet) entry.getValue()).flatten(key + '.', properties);
			} else {
				properties.setProperty(key, String.valueOf(entry.getValue()));
			}
		}
	}

	public String toString() {
		return m_attributes.toString();
	}
}
