/*
 * Boots this container with Caller and an AGENT MANAGER component, and starts container ctr2,
 * which hosts Remote, in a second JVM on the same registry port. Every remote call goes through
 * Caller.call, which uses the context's invoke with a 3000 ms timeout. The test checks a remote
 * call, the naming binding of ctr2, a remote subscription, and then how two kinds of failure
 * surface through the MBeanException.
 */
package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.common.MFException;

import javax.management.MBeanException;

import org.junit.Test;

/**
 * Calls and notifications between this container and one in a second JVM.
 */
public class RemoteTest extends ContainerTestCase {
	private static final String REMOTE = "Dom.ctr2:ID=Remote";

	@Test
	public void callsAndSubscribesAcrossContainers() throws Exception {
		boot(component("Caller", true) + "COMPONENTS.AGENT\\ MANAGER.CONFIG_REF=/components/test\n");
		Process process = startProcess(containerElement("ctr2", component("Remote", true)));
		try {
			Object answer = null;
			// Retries up to 100 times, 200 ms apart; answer stays null while the call fails.
			for (int i = 0; i < 100 && answer == null; i++) {
				Thread.sleep(200);
				try {
					answer = invoke("Caller", "call", new Object[] { REMOTE, "hello", "x" });
				} catch (MBeanException e) {
					// not booted yet
				}
			}
			assertEquals("Hello x", answer);
			// Once ctr2 has booted, its container is bound in the naming context under "Dom.ctr2".
			assertTrue(m_container.getInitialContext().lookup("Dom.ctr2") instanceof ContainerImpl.IRemoteContainer);
			assertTrue(waitForReceived("AGENT MANAGER", "Online from Remote").contains("system.state.Online from Remote"));

			invoke("Caller", "subscribe", new Object[] { REMOTE, "application.test.*" });
			// Gives the subscription time to reach Remote before Remote sends its event.
			Thread.sleep(1000);
			invoke("Caller", "call", new Object[] { REMOTE, "event", "Ping" });
			assertEquals("application.test.Ping from Remote;", waitForReceived("Caller", "Ping"));

			// setGreeting is not among the operations TestComponent describes, so the remote call
			// fails.
			assertCallFails("setGreeting", MFException.class);
			process.destroy();
			process.waitFor();
			// Once the second JVM is gone, the same call ends in a communication timeout.
			assertCallFails("hello", InvokeTimeoutCommsException.class);
		} finally {
			process.destroyForcibly();
		}
	}

	/**
	 * Compares the cause's class when there is a cause and the target exception's class otherwise:
	 * an MFException that wraps an InvokeTimeoutCommsException yields the latter.
	 */
	private void assertCallFails(String operation, Class exception) throws Exception {
		try {
			invoke("Caller", "call", new Object[] { REMOTE, operation, "x" });
			fail();
		} catch (MBeanException e) {
			// the component's call wraps what is not an MFException into one
			Throwable t = e.getTargetException();
			assertEquals(exception, (t.getCause() == null ? t : t.getCause()).getClass());
		}
	}
}
