package com.bradetec.mf.common.runtime;

/**
 * The outcome of one operation sent to many targets: for each target its return value or the
 * exception it gave.
 */
public interface ICollectiveOpStatus {
	public int getCount();

	public String getComponentName(int index);

	public Object getReturnValue(int index);

	public Throwable getThrowable(int index);
}
