package com.bradetec.mf.common;

/**
 * Unchecked exception of the management framework. A linked exception, when set, is the cause.
 */
public class MFRuntimeException extends RuntimeException {
	public MFRuntimeException() {
		super();
	}

	public MFRuntimeException(String message) {
		super(message);
	}

	public void setLinkedException(Throwable linkedException) {
		initCause(linkedException);
	}

	public Throwable getLinkedException() {
		return getCause();
	}
}
