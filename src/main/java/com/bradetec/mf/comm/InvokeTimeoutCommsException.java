package com.bradetec.mf.comm;

/**
 * A call to another component timed out because the connection to its container failed.
 */
public class InvokeTimeoutCommsException extends InvokeTimeoutException {
	public InvokeTimeoutCommsException(String message) {
		super(message);
	}
}
