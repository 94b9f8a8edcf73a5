/*
 * Stand-in for the object database's FatalException. The database cannot be had here; the agent
 * container only catches this exception to shut down, so nothing else is provided.
 */
package com.odi;

public class FatalException extends RuntimeException {
	public FatalException() {
		super();
	}

	public FatalException(String message) {
		super(message);
	}
}
