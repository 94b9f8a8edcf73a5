package com.bradetec.mf.common.config;

/**
 * Told when the attribute it was registered for changes or goes away.
 */
public interface IAttributeChangeHandler {
	public void itemModified(Object newValue);

	public void itemDeleted();
}
