package com.bradetec.mf.comm.jms;

/**
 * Constants of durable subscriptions.
 */
public final class DurableConnector {
	/**
	 * Milliseconds a notification subscription lives without renewal, twice the renewal interval.
	 */
	public static final long DURABLE_SUBSCRIPTION_TTL = 60 * 1000;

	private DurableConnector() {
	}
}
