/*
 * Collects the per-target results of one operation sent to many components, in three parallel
 * arrays sized at construction.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.ICollectiveOpStatus;

import java.io.Serializable;

/**
 * Filled by addResult, one entry per target.
 */
public class CollectiveOpStatus implements ICollectiveOpStatus, Serializable {
	private String[] m_componentNames;
	private Object[] m_returnValues;
	private Throwable[] m_throwables;
	private int m_count;

	public CollectiveOpStatus(int size) {
		m_componentNames = new String[size];
		m_returnValues = new Object[size];
		m_throwables = new Throwable[size];
	}

	/**
	 * Writes the next slot and advances the count. A call beyond the size given to the constructor
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void addResult(String componentName, Object returnValue, Throwable throwable) {
		m_componentNames[m_count] = componentName;
		m_returnValues[m_count] = returnValue;
		m_throwables[m_count++] = throwable;
	}

	public int getCount() {
		return m_count;
	}

	/**
	 * Indexes below getCount() hold recorded results; higher ones, up to the size, are still null.
	 */
	public String getComponentName(int index) {
		return m_componentNames[index];
	}

	public Object getReturnValue(int index) {
		return m_returnValues[index];
	}

	public Throwable getThrowable(int index) {
		return m_throwables[index];
	}
}
