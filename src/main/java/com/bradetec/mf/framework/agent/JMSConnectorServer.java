package com.bradetec.mf.framework.agent;

/**
 * Constants of the management connector.
 */
public final class JMSConnectorServer {
	/**
	 * Milliseconds a queued notification or attribute request stays deliverable.
	 */
	public static final long NOTIFICATION_TTL = 30 * 1000;

	private JMSConnectorServer() {
	}
}
