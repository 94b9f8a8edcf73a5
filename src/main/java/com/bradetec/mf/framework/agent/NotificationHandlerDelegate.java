package com.bradetec.mf.framework.agent;

/**
 * A component subscribed to an MBean's notifications: its destination name, the types it wants
 * and how long the subscription lives without renewal.
 */
public class NotificationHandlerDelegate {
	private String m_destination;
	private String[] m_notificationTypes = new String[0];
	private Long m_notificationSubscriptionTimeout;
	private long m_subscriptionTime = System.currentTimeMillis();

	NotificationHandlerDelegate(String destination) {
		m_destination = destination;
	}

	String getDestination() {
		return m_destination;
	}

	void setHandledNotificationTypes(String[] notificationTypes) {
		m_notificationTypes = notificationTypes;
	}

	/**
	 * Also renews the subscription from now.
	 */
	void setNotificationSubscriptionTimeout(Long notificationSubscriptionTimeout) {
		m_notificationSubscriptionTimeout = notificationSubscriptionTimeout;
		m_subscriptionTime = System.currentTimeMillis();
	}

	long getNotificationSubscriptionTimeout() {
		return m_notificationSubscriptionTimeout.longValue();
	}

	boolean hasExpired() {
		return System.currentTimeMillis() - m_subscriptionTime > m_notificationSubscriptionTimeout.longValue();
	}

	/**
	 * Matches a type exactly, or by a trailing "*": the parts before the character that precedes
	 * the star must be equal, so "system.state.*" matches "system.state.Online".
	 */
	boolean handlesNotificationType(String notificationType) {
		for (int i = 0; i < m_notificationTypes.length; i++) {
			String type = m_notificationTypes[i];
			if (type.equals(notificationType))
				return true;
			int index = type.indexOf('*');
			if (type.endsWith("*") && notificationType.length() >= index &&
					type.substring(0, index - 1).equals(notificationType.substring(0, index - 1)))
				return true;
		}
		return false;
	}
}
