package com.bradetec.mf.common.config;

/**
 * Tells that a name of the logical file system appeared (ELEMENT_ADDED) or vanished
 * (ELEMENT_DELETED).
 */
public interface INamingNotification {
	public String getName();

	public short getChangeType();
}
