package com.bradetec.mf.common.config.query;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Names an attribute: the element that holds it and the path of attribute names that leads to it,
 * for example "/containers/ctr" and { "COMPONENTS", "Hello", "START" }.
 */
public class AttributeName implements Serializable {
	private String m_elementName;
	private String[] m_path;

	public AttributeName(String elementName, String[] path) {
		m_elementName = elementName;
		m_path = (String[]) path.clone();
	}

	public String getElementName() {
		return m_elementName;
	}

	public String[] getPath() {
		return (String[]) m_path.clone();
	}

	public boolean equals(Object object) {
		if (!(object instanceof AttributeName))
			return false;
		AttributeName other = (AttributeName) object;
		return m_elementName.equals(other.m_elementName) && Arrays.equals(m_path, other.m_path);
	}

	public int hashCode() {
		return m_elementName.hashCode() ^ Arrays.hashCode(m_path);
	}

	public String toString() {
		return m_elementName + Arrays.asList(m_path);
	}
}
