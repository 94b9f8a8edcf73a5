package com.bradetec.mf.framework;

/**
 * The process that hosts management components.
 */
public interface IContainer {
	public static final String NEWLINE = System.getProperty("line.separator");

	public boolean isBooted();

	public boolean isClosing();
}
