/*
 * Tests notification subscription, re-delivery and local calls inside one booted container. Each
 * test boots TestComponent instances, drives them with invoke on the platform MBean server and
 * reads what they recorded from their Received attribute. Sleeps give subscriptions and
 * asynchronous dispatch time to take effect before anything is sent or checked. Re-delivery timing
 * depends on the two-second sync time that ContainerTestCase sets statically. The last case tests
 * NotificationHandlerDelegate's type matching directly, with no container.
 */
package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.management.Attribute;

import org.junit.Test;

/**
 * Notifications and calls between components of one container.
 */
public class NotificationTest extends ContainerTestCase {
	private static final String SRC = "Dom.ctr:ID=Src";

	@Test
	public void redeliversOnlineUntilOffline() throws Exception {
		// Captured before boot so that only threads created by this test count as leftovers at the
		// end.
		Set<Thread> before = executorThreads();
		// "AGENT MANAGER", with its space escaped, is a further TestComponent; the assertion below
		// checks that it recorded Src's Online state.
		boot(component("Src", true) + component("Sub", true) + "COMPONENTS.AGENT\\ MANAGER.CONFIG_REF=/components/test\n");
		invoke("Sub", "subscribe", new Object[] { SRC, "system.state.*" });
		// Lets the subscription reach Src before its state changes.
		Thread.sleep(500);
		invoke("Src", "stop", new Object[0]);
		invoke("Src", "start", new Object[0]);
		// 2800 ms is longer than the two-second re-delivery time: the start sends Online once and
		// it is re-delivered once, so the count is 2.
		Thread.sleep(2800);
		assertEquals(2, onlineCount());
		invoke("Src", "stop", new Object[0]);
		invoke("Src", "start", new Object[0]);
		invoke("Src", "stop", new Object[0]);
		Thread.sleep(2800);
		// The second start adds one Online, making 3; the final stop leaves Src offline, so
		// nothing is re-delivered during the wait.
		assertEquals(3, onlineCount());
		assertTrue(waitForReceived("AGENT MANAGER", "Offline from Sub").contains("system.state.Online from Src;"));

		// unloading ends the threads of its re-deliveries
		m_container.unloadComponent("Src");
		Set<Thread> left = executorThreads();
		// Polls up to 20 times, 100 ms apart, until every executor thread still alive was already
		// there before boot.
		for (int i = 0; i < 20 && !before.containsAll(left); i++) {
			Thread.sleep(100);
			left = executorThreads();
		}
		left.removeAll(before);
		assertTrue(left.toString(), left.isEmpty());
	}

	/**
	 * Executors built with the default thread factory name their threads "pool-N-thread-M".
	 */
	private static Set<Thread> executorThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("pool-"))
				threads.add(thread);
		return threads;
	}

	private int onlineCount() throws Exception {
		// The limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
		// number of matches even when the text ends in one.
		return ((String) m_server.getAttribute(name("Sub"), "Received")).split("Online from Src", -1).length - 1;
	}

	@Test
	public void dispatchesSubscribedTypesUntilUnsubscribed() throws Exception {
		boot(component("Src", true) + component("Sub", true));
		// Event "Pong" arrives as application.test.Pong, which matches neither entry, so only Ping
		// is recorded.
		invoke("Sub", "subscribe", new Object[] { SRC, "application.test.Ping,application.other.*" });
		Thread.sleep(500);
		invoke("Src", "event", new Object[] { "Pong" });
		invoke("Src", "event", new Object[] { "Ping" });
		assertEquals("application.test.Ping from Src;", waitForReceived("Sub", "Ping"));
		invoke("Sub", "unsubscribe", new Object[] { SRC });
		// After unsubscribing, the next Ping must leave Received unchanged.
		Thread.sleep(1500);
		invoke("Src", "event", new Object[] { "Ping" });
		Thread.sleep(500);
		assertEquals("application.test.Ping from Src;", m_server.getAttribute(name("Sub"), "Received"));
	}

	@Test
	public void keepsSubscriptionsAcrossReloadUntilTheyExpire() throws Exception {
		boot(component("Src", true) + component("Sub", true));
		invoke("Sub", "subscribe", new Object[] { SRC, "application.test.*" });
		Thread.sleep(500);
		// The subscription made before the reload must still deliver A afterwards.
		invoke("Src", "reload", new Object[0]);
		Thread.sleep(1000);
		invoke("Src", "event", new Object[] { "A" });
		waitForReceived("Sub", "A from Src");
		// Calls Src directly to renew Sub's subscription with a 200 ms lifetime; after the 400 ms
		// sleep it has expired, so B is not delivered.
		m_container.invokeLocal(SRC, "handleNotificationSubscription", new Object[] { "Dom.ctr:ID=Sub",
				new String[] { "application.test.*" }, new Long(200) }, new String[] { String.class.getName(),
				String[].class.getName(), Long.class.getName() });
		Thread.sleep(400);
		invoke("Src", "event", new Object[] { "B" });
		Thread.sleep(500);
		assertFalse(m_server.getAttribute(name("Sub"), "Received").toString().contains("B from Src"));

		// the same union of types is not subscribed again; a changed one is
		invoke("Sub", "subscribe", new Object[] { SRC, "application.test.*" });
		Thread.sleep(1200);
		invoke("Src", "event", new Object[] { "C" });
		invoke("Sub", "subscribe", new Object[] { SRC, "application.test.*,application.other.*" });
		Thread.sleep(1200);
		invoke("Src", "event", new Object[] { "D" });
		// C, sent while the repeated identical subscription left nothing live, must be missing; D,
		// sent after the widened subscription, must arrive.
		String received = waitForReceived("Sub", "D from Src");
		assertTrue(received, received.contains("D from Src") && !received.contains("C from Src"));
	}

	@Test
	public void callsLocalComponentsOneOrManyWithTimeout() throws Exception {
		boot(component("A", true) + component("B", true) + component("Caller", true));
		assertEquals("Hello x", invoke("Caller", "call", new Object[] { "Dom.ctr:ID=A", "hello", "x" }));
		// With greeting "slow", B's sleep lasts the full 3000 ms, longer than the 500 ms
		// collective timeout; A returns "slept" at once.
		m_server.setAttribute(name("B"), new Attribute("Greeting", "slow"));
		String status = (String) invoke("Caller", "callMany",
				new Object[] { "Dom.ctr:ID=A,Dom.ctr:ID=B", new Long(3000), new Long(500) });
		assertTrue(status, status.contains("Dom.ctr:ID=A=slept;") && status.contains("ID=B=InvokeTimeoutException;"));
	}

	@Test
	public void matchesTypesExactlyOrByTrailingStar() {
		NotificationHandlerDelegate delegate = new NotificationHandlerDelegate("Dom.ctr:ID=Sub");
		// A trailing "*" matches any type that starts with the part before it, and other entries
		// must match exactly: "application.test.Pin" and "system.log.Online" both fail. The 60000
		// ms timeout keeps the delegate unexpired.
		delegate.setHandledNotificationTypes(new String[] { "system.state.*", "application.test.Ping" });
		delegate.setNotificationSubscriptionTimeout(new Long(60000));
		assertTrue(delegate.handlesNotificationType("system.state.Online"));
		assertTrue(delegate.handlesNotificationType("application.test.Ping"));
		assertFalse(delegate.handlesNotificationType("application.test.Pin"));
		assertFalse(delegate.handlesNotificationType("system.log.Online"));
		assertFalse(delegate.hasExpired());
	}
}
