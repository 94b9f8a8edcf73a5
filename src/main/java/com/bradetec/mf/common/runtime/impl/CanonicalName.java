/*
 * Parses and builds component names of the form "domain.container:ID=component". Equality and
 * hashing use the rebuilt string, so two names are equal when their rebuilt strings match.
 */
package com.bradetec.mf.common.runtime.impl;

import java.io.Serializable;

/**
 * The name of a component, "domain.container:ID=component". A name whose container part equals
 * its component part ("domain.ID:ID=ID") names no real container.
 */
public class CanonicalName implements Serializable {
	private String m_domainName;
	private String m_containerName;
	private String m_componentName;

	public CanonicalName(String canonicalName) {
		// The domain is everything before the last dot of the part before ':', and the container
		// is what follows it. "dom.sub.ctr:ID=Hello" gives "dom.sub", "ctr" and "Hello".
		int colon = canonicalName.indexOf(':');
		String prefix = colon == -1 ? canonicalName : canonicalName.substring(0, colon);
		int dot = prefix.lastIndexOf('.');
		m_domainName = dot == -1 ? "" : prefix.substring(0, dot);
		m_containerName = prefix.substring(dot + 1);
		int id = canonicalName.indexOf("ID=", colon);
		// Without a colon or "ID=", the component equals the container, so "ctr" gives domain ""
		// and both container and component "ctr".
		m_componentName = (colon == -1 || id == -1) ? m_containerName : canonicalName.substring(id + 3);
	}

	public CanonicalName(String domainName, String containerName, String componentName) {
		m_domainName = domainName;
		m_containerName = containerName;
		m_componentName = componentName;
	}

	public String getDomainName() {
		return m_domainName;
	}

	public String getContainerName() {
		return m_containerName;
	}

	public String getComponentName() {
		return m_componentName;
	}

	public String getCanonicalName() {
		// An empty domain still yields a leading dot, as in ".ctr:ID=ctr", which parses back to
		// the same parts.
		return m_domainName + '.' + m_containerName + ":ID=" + m_componentName;
	}

	public boolean equals(Object object) {
		return (object instanceof CanonicalName) &&
				((CanonicalName) object).getCanonicalName().equals(getCanonicalName());
	}

	public int hashCode() {
		return getCanonicalName().hashCode();
	}

	public String toString() {
		return getCanonicalName();
	}
}
