/*
 * Carries a management event as a JMX notification whose type string is built from a category,
 * sub-category and event name. The three parts stay readable on their own, and a source identity
 * and named attributes can be attached after construction.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;

import java.util.HashMap;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * A management notification that is also a JMX notification, so it reaches both components and
 * JMX listeners.
 */
public class MFNotification extends Notification implements INotification {
	private short m_category;
	private String m_subCategory;
	private String m_eventName;
	private int m_severityLevel;
	/**
	 * getAttributes returns this map itself, so callers and setAttribute work on the same map; a
	 * repeated name replaces the earlier value.
	 */
	private HashMap m_attributes = new HashMap();
	private ComponentIdentity m_sourceIdentity;

	public MFNotification(ObjectName source, short category, String subCategory, String eventName, int severityLevel) {
		// Category is an index into CATEGORY_TEXT, so a value outside that array throws
		// ArrayIndexOutOfBoundsException; the sequence number is always 0.
		super(CATEGORY_TEXT[category] + '.' + subCategory + '.' + eventName, source, 0);
		m_category = category;
		m_subCategory = subCategory;
		m_eventName = eventName;
		m_severityLevel = severityLevel;
	}

	/**
	 * Joins the type parts of an MBeanNotificationInfo with '.'.
	 */
	public static String getType(String[] typeParts) {
		// {system, state, Online} gives system.state.Online; an empty array gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < typeParts.length; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(typeParts[i]);
		}
		return sb.toString();
	}

	public ComponentIdentity getSourceIdentity() {
		return m_sourceIdentity;
	}

	public void setSourceIdentity(ComponentIdentity sourceIdentity) {
		m_sourceIdentity = sourceIdentity;
	}

	public short getCategory() {
		return m_category;
	}

	public String getSubCategory() {
		return m_subCategory;
	}

	public String getEventName() {
		return m_eventName;
	}

	public int getSeverityLevel() {
		return m_severityLevel;
	}

	public HashMap getAttributes() {
		return m_attributes;
	}

	public void setAttribute(String name, Object value) {
		m_attributes.put(name, value);
	}
}
