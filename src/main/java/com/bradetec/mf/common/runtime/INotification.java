package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.runtime.impl.ComponentIdentity;

import java.util.HashMap;

/**
 * A management notification. Its type is the category text, the subcategory and the event name
 * joined by '.', such as "system.state.Online".
 */
public interface INotification {
	public static final String[] CATEGORY_TEXT = new String[] { "system", "application" };
	public static final String[] SUBCATEGORY_TEXT = new String[] { "state", "log" };

	public ComponentIdentity getSourceIdentity();

	public String getType();

	public short getCategory();

	public String getSubCategory();

	public String getEventName();

	public int getSeverityLevel();

	/**
	 * @return the attributes, null when there are none
	 */
	public HashMap getAttributes();

	public void setAttribute(String name, Object value);
}
