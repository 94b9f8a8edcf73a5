package com.bradetec.mf.common.config;

import java.util.HashMap;

/**
 * A set of named attributes. A value is a String or a nested IAttributeSet.
 */
public interface IAttributeSet {
	/**
	 * @return the value, or null when there is no such attribute
	 */
	public Object getAttribute(String name);

	/**
	 * @return a copy of the name to value map
	 */
	public HashMap getAttributes();

	/**
	 * Sets a value; null removes the attribute.
	 */
	public void setAttribute(String name, Object value);
}
