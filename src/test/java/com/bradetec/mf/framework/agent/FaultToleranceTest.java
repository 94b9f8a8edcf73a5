/*
 * Checks how a BACKUP container behaves beside its PRIMARY peer. The primary runs in a second JVM
 * started through startProcess on the same registry port, and the test waits until it has bound
 * its component. It then boots the backup in this JVM and reads AGENT and component attributes
 * through the platform MBean server. After the primary is killed, it polls until the backup's
 * fault tolerance is active and checks that the backup's own Svc now answers. A second case boots
 * a backup whose peer is not running.
 */
package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IFaultTolerantState;

import java.rmi.registry.LocateRegistry;

import javax.management.Attribute;
import javax.management.RuntimeOperationsException;

import org.junit.Test;

/**
 * A BACKUP container in this JVM and its PRIMARY peer in a second one.
 */
public class FaultToleranceTest extends ContainerTestCase {
	/**
	 * Both roles name "prim" as their peer; each test appends the role and a newline.
	 */
	private static final String FT = "FAULT_TOLERANT_PEER=prim\nFAULT_TOLERANT_ROLE=";

	@Test
	public void backupIsStandbyUntilThePrimaryIsGone() throws Exception {
		Process primary = startProcess(containerElement("prim", component("Svc", true) + FT + "PRIMARY\n"));
		try {
			// Polls up to 100 times, 200 ms apart, until the primary's registry on m_port has
			// bound "Dom.Svc"; the loop ends without failing if it never appears.
			for (int i = 0; i < 100; i++) {
				try {
					LocateRegistry.getRegistry("localhost", m_port).lookup("Dom.Svc");
					break;
				} catch (Exception e) {
					Thread.sleep(200);
				}
			}
			boot(component("Svc", true) + component("Caller", false) + FT + "BACKUP\n");
			assertEquals(new Short(IFaultTolerantState.STATE_STANDBY), m_server.getAttribute(name("AGENT"),
					"FaultTolerantState"));
			assertEquals(new Short(IComponentState.STATE_OFFLINE), m_server.getAttribute(name("Svc"), "State"));
			// The standby Svc gets its own greeting, so "Hello x" shows the primary answered and
			// "Backup x" shows the backup did.
			m_server.setAttribute(name("Svc"), new Attribute("Greeting", "Backup"));
			try {
				invoke("Svc", "start", new Object[0]);
				fail();
			} catch (RuntimeOperationsException e) {
				assertEquals("Cannot start component when the container is Standby", e.getMessage());
			}
			assertEquals("Hello x", invoke("Caller", "call", new Object[] { "Dom.Svc:ID=Svc", "hello", "x" }));

			primary.destroy();
			primary.waitFor();
			// Waits up to about ten seconds for the backup to take over.
			for (int i = 0; i < 100 && !m_container.getContainerFT().isActive(); i++)
				Thread.sleep(100);
			assertEquals(new Short(IComponentState.STATE_ONLINE), m_server.getAttribute(name("Svc"), "State"));
			assertEquals("Backup x", invoke("Caller", "call", new Object[] { "Dom.Svc:ID=Svc", "hello", "x" }));
			invoke("Svc", "stop", new Object[0]);
			invoke("Svc", "start", new Object[0]);
		} finally {
			// Runs in finally so the second JVM is killed even after a failed assertion.
			primary.destroyForcibly();
		}
	}

	@Test
	public void backupWithoutPeerBootsActive() throws Exception {
		boot(component("Svc", true) + FT + "BACKUP\n");
		assertEquals(new Short(IFaultTolerantState.STATE_ACTIVE), m_server.getAttribute(name("AGENT"),
				"FaultTolerantState"));
		assertEquals(new Short(IComponentState.STATE_ONLINE), m_server.getAttribute(name("Svc"), "State"));
	}
}
