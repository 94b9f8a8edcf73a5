package com.bradetec.mf.framework;

import com.bradetec.mf.common.runtime.INotification;

/**
 * Receives the notifications it subscribed to.
 */
public interface INotificationHandler {
	public void handleNotification(INotification notification);
}
