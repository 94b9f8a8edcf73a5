package com.bradetec.mf.common.config;

/**
 * The identity of a configuration element: its name (the config ID, such as "/a/b") and its
 * release version.
 */
public interface IElementIdentity {
	public String getName();

	public String getReleaseVersion();
}
