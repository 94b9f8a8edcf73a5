/*
 * Stores a container's domain name, container name and configuration element identity exactly as
 * the constructor receives them, with no parsing.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IContainerIdentity;

import java.io.Serializable;

/**
 * The identity of a container, read from its configuration element.
 */
public class ContainerIdentity implements IContainerIdentity, Serializable {
	private String m_domainName;
	private String m_containerName;
	private IElementIdentity m_configIdentity;

	public ContainerIdentity(String domainName, String containerName, IElementIdentity configIdentity) {
		m_domainName = domainName;
		m_containerName = containerName;
		m_configIdentity = configIdentity;
	}

	public String getDomainName() {
		return m_domainName;
	}

	public String getContainerName() {
		return m_containerName;
	}

	/**
	 * The returned identity carries the configuration element's name and release version.
	 */
	public IElementIdentity getConfigIdentity() {
		return m_configIdentity;
	}
}
