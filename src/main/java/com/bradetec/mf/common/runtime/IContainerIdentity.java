package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.config.IElementIdentity;

/**
 * Names a container: its domain, its own name and its configuration element.
 */
public interface IContainerIdentity {
	public String getDomainName();

	public String getContainerName();

	public IElementIdentity getConfigIdentity();
}
