package com.bradetec.mf.comm;

/**
 * A call to another component had no answer in time.
 */
public class InvokeTimeoutException extends Exception {
	public InvokeTimeoutException(String message) {
		super(message);
	}
}
