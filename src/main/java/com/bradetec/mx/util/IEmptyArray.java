/*
 * Supplies one shared zero-length array per element type so callers need not allocate their own;
 * an array of length zero has no elements to change, so one instance can serve every caller.
 */
package com.bradetec.mx.util;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Shared empty arrays, used for reflection calls and for typed toArray conversions.
 */
public interface IEmptyArray {
	public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	public static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * The four JMX info types match the parameter, attribute, operation and notification arrays
	 * that MBeanInfo works with.
	 */
	public static final MBeanParameterInfo[] EMPTY_PARAMETER_INFO_ARRAY = new MBeanParameterInfo[0];
	public static final MBeanAttributeInfo[] EMPTY_ATTRIBUTE_INFO_ARRAY = new MBeanAttributeInfo[0];
	public static final MBeanOperationInfo[] EMPTY_OPERATION_INFO_ARRAY = new MBeanOperationInfo[0];
	public static final MBeanNotificationInfo[] EMPTY_NOTIFICATION_INFO_ARRAY = new MBeanNotificationInfo[0];
}
