package com.bradetec.mf.common.runtime;

/**
 * The state of one sub-component of a component.
 */
public interface ISubComponentState {
	public String getName();

	public String getType();

	public short getState();
}
