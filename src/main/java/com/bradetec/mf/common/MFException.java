package com.bradetec.mf.common;

/**
 * Checked exception of the management framework. A linked exception, when set, is the cause.
 */
public class MFException extends Exception {
	public MFException() {
		super();
	}

	public MFException(String message) {
		super(message);
	}

	public void setLinkedException(Throwable linkedException) {
		initCause(linkedException);
	}

	public Throwable getLinkedException() {
		return getCause();
	}
}
