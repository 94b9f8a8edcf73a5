/*
 * Stand-in for the object database's SessionException. The database cannot be had here; the agent
 * container only catches this exception to shut down, so nothing else is provided.
 */
package com.odi;

public class SessionException extends RuntimeException {
	public SessionException() {
		super();
	}

	public SessionException(String message) {
		super(message);
	}
}
