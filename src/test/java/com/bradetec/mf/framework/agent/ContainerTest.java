/*
 * Boots a container from generated configuration and drives its components through the MBean
 * server and the container object. The tests check states, metadata, attribute reads and writes,
 * trace output, exception mapping, notification delivery, scheduled tasks, error levels and
 * reload, unload and close. ExceptionMapper is also called directly. One test runs the container
 * in a child JVM reached over remote JMX and checks its exit code. Trace output is read by
 * swapping System.out around a Runnable.
 */
package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.runtime.IComponentState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * The container core: hosting, describing, attributes, operations, listeners, tasks, errors,
 * reload and unload, through a container booted in this JVM.
 */
public class ContainerTest extends ContainerTestCase {
	@Test
	public void hostsConfiguredComponents() throws Exception {
		boot(component("Hello", true) + component("Idle", false));
		assertTrue(m_server.isRegistered(name("AGENT")));
		assertEquals(new Short(IComponentState.STATE_ONLINE), m_server.getAttribute(name("Hello"), "State"));
		assertEquals(new Short(IComponentState.STATE_OFFLINE), m_server.getAttribute(name("Idle"), "State"));
		IComponentState[] states = (IComponentState[]) m_server.getAttribute(name("AGENT"), "ComponentStates");
		// Two components are configured, yet three states are returned, and Hello's is at index 1;
		// another entry or a change of order breaks these asserts.
		assertEquals(3, states.length);
		assertEquals("Dom.ctr:ID=Hello", states[1].getComponentName().getCanonicalName());
	}

	@Test
	public void describesComponentAndAgent() throws Exception {
		boot(component("Hello", true));
		MBeanInfo info = m_server.getMBeanInfo(name("Hello"));
		assertEquals(ComponentMBean.class.getName(), info.getClassName());
		// These counts and the first operation are fixed by the component's MBean info, so adding
		// an attribute, operation or notification type means updating them.
		assertEquals(15, info.getAttributes().length);
		assertEquals("reload", info.getOperations()[0].getName());
		assertEquals(2, info.getNotifications().length);

		MBeanInfo agent = m_server.getMBeanInfo(name("AGENT"));
		for (MBeanOperationInfo operation : agent.getOperations())
			assertFalse(operation.getName().equals("reload"));
		List types = new ArrayList();
		for (MBeanNotificationInfo notification : agent.getNotifications())
			types.add(String.join(".", notification.getNotifTypes()));
		assertEquals("[system.state.Online, system.state.Startup]", types.toString());
	}

	@Test
	public void readsFrameworkAndComponentAttributes() throws Exception {
		boot(component("Hello", true));
		assertEquals("/components/test", m_server.getAttribute(name("Hello"), "ConfigID"));
		assertEquals(TestComponent.class.getName(), m_server.getAttribute(name("Hello"), "Classname"));
		assertEquals("1.0", m_server.getAttribute(name("Hello"), "ReleaseVersion"));
		assertTrue(((String) m_server.getAttribute(name("Hello"), "Classpath")).endsWith("target/test-classes/"));
		String agentClasspath = (String) m_server.getAttribute(name("AGENT"), "Classpath");
		assertTrue(agentClasspath, agentClasspath.contains(Agent.class.getProtectionDomain().getCodeSource().getLocation()
				.toExternalForm()));
		assertEquals("Hello", m_server.getAttribute(name("Hello"), "Greeting"));
		// getAttributes leaves out the unknown name, so one of two comes back. getAttributeValues
		// keeps positions and puts null where a name is unknown.
		assertEquals(1, m_server.getAttributes(name("Hello"), new String[] { "Greeting", "Missing" }).size());
		Object[] values = (Object[]) m_container.invokeLocal("Dom.ctr:ID=Hello", "getAttributeValues",
				new Object[] { new String[] { "Missing", "StateString" } }, AbstractMBean.GET_ATTRIBUTE_VALUES_SIGNATURE);
		assertArrayEquals(new Object[] { null, "Online" }, values);
	}

	@Test
	public void writesAttributesWithTypeCheckAndTrace() throws Exception {
		boot(component("Hello", true));
		// Mask 3 turns on the trace of attribute writes, which captureOutput then reads from
		// System.out.
		m_server.setAttribute(name("Hello"), new Attribute("TraceMask", new Integer(3)));
		String log = captureOutput(new Runnable() {
			public void run() {
				try {
					m_server.setAttribute(name("Hello"), new Attribute("Greeting", "Hi"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(log, log.contains("Set attribute [Greeting]") && log.contains("Original value = Hello"));
		assertEquals("Hi World", invoke("Hello", "hello", new Object[] { "World" }));
		try {
			// An Integer for the String attribute is refused with MBeanException, and the earlier
			// value Hi stays.
			m_server.setAttribute(name("Hello"), new Attribute("Greeting", new Integer(1)));
			fail();
		} catch (MBeanException e) {
			assertEquals("Hi", m_server.getAttribute(name("Hello"), "Greeting"));
		}
		String[] set = (String[]) m_container.invokeLocal("Dom.ctr:ID=Hello", "setAttributes", new Object[] {
				new String[] { "Greeting", "Received" }, new Object[] { "Hey", "x" } }, AbstractMBean.SET_ATTRIBUTES_SIGNATURE);
		// Only names actually written come back, so Received is not set by this call.
		assertArrayEquals(new String[] { "Greeting" }, set);
	}

	@Test
	public void invokesOperationsAndMapsExceptions() throws Exception {
		boot(component("Hello", true));
		// Mask 5 traces operations with their parameters and return value.
		m_server.setAttribute(name("Hello"), new Attribute("TraceMask", new Integer(5)));
		String log = captureOutput(new Runnable() {
			public void run() {
				try {
					assertEquals("Hello World", invoke("Hello", "hello", new Object[] { "World" }));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(log, log.contains("Operation invoked [hello], details...") && log.contains("params[0] = World")
				&& log.contains("return = Hello World"));
		try {
			// Each kind maps as ExceptionMapper does. The checked one arrives inside
			// MBeanException, and state as RuntimeOperationsException with its message. An Integer
			// argument matches no hello operation, so it gives ReflectionException.
			invoke("Hello", "fail", new Object[] { "checked" });
			fail();
		} catch (MBeanException e) {
			assertEquals(MFException.class, e.getTargetException().getClass());
		}
		try {
			invoke("Hello", "fail", new Object[] { "state" });
			fail();
		} catch (RuntimeOperationsException e) {
			assertEquals("state failure", e.getMessage());
		}
		try {
			invoke("Hello", "hello", new Object[] { new Integer(1) });
			fail();
		} catch (ReflectionException e) {
			assertTrue(e.getMessage().contains("Unknown operation"));
		}
	}

	@Test
	public void mapsExceptionsByKind() throws Exception {
		// With both flags false, a runtime exception outside the mapped kinds and an Error both
		// return without throwing.
		ExceptionMapper.throwMappedException(new NullPointerException(), false, false);
		ExceptionMapper.throwMappedException(new Error(), false, false);
		// Paired by index: NullPointerException to RuntimeMBeanException, Error to
		// RuntimeErrorException, Exception to MBeanException, and IllegalArgumentException to
		// RuntimeOperationsException. ReflectionException, a JMException, is thrown as it is.
		Throwable[] thrown = new Throwable[] { new NullPointerException(), new Error(), new Exception(),
				new IllegalArgumentException(), new ReflectionException(new Exception()) };
		Class[] mapped = new Class[] { RuntimeMBeanException.class, RuntimeErrorException.class, MBeanException.class,
				RuntimeOperationsException.class, ReflectionException.class };
		for (int i = 0; i < thrown.length; i++) {
			try {
				ExceptionMapper.throwMappedException(thrown[i], true, true);
				fail();
			} catch (Exception e) {
				assertEquals(mapped[i], e.getClass());
			}
		}
	}

	@Test
	public void deliversNotificationsToFilteredListeners() throws Exception {
		boot(component("Hello", true));
		final List received = new ArrayList();
		NotificationListener listener = new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				synchronized (received) {
					received.add(notification.getType() + '/' + handback);
					received.notifyAll();
				}
			}
		};
		NotificationFilter onlyPing = new NotificationFilter() {
			public boolean isNotificationEnabled(Notification notification) {
				return notification.getType().endsWith("Ping");
			}
		};
		// The filter passes only types ending in Ping, and the handback h is appended to each
		// recorded type.
		m_server.addNotificationListener(name("Hello"), listener, onlyPing, "h");
		invoke("Hello", "event", new Object[] { "Pong" });
		invoke("Hello", "event", new Object[] { "Ping" });
		// Blocks until the listener records one notification; its notifyAll wakes this wait, and
		// the loop rechecks after each wakeup or 5-second timeout.
		synchronized (received) {
			while (received.isEmpty())
				received.wait(5000);
		}
		m_server.removeNotificationListener(name("Hello"), listener, onlyPing, "h");
		invoke("Hello", "event", new Object[] { "Ping" });
		// A third Ping goes out after removal; the pause lets any delivery arrive before checking
		// that the list still holds only the first Ping and no Pong.
		Thread.sleep(300);
		assertEquals("[application.test.Ping/h]", received.toString());
	}

	@Test
	public void tracesNotificationsSentToHandlersExceptLoggedMessages() throws Exception {
		boot(component("Hello", true) + component("Sub", true));
		// Under the matching in NotificationHandlerDelegate, this pattern's star sits at index 17,
		// so any type whose first 16 characters are application.test matches.
		invoke("Sub", "subscribe", new Object[] { "Dom.ctr:ID=Hello", "application.test.*" });
		m_server.setAttribute(name("Hello"), new Attribute("TraceMask", new Integer(9)));
		Thread.sleep(500);
		String log = captureOutput(new Runnable() {
			public void run() {
				try {
					invoke("Hello", "event", new Object[] { AbstractMBean.LOGGED_MESSAGE_TO_NOTIFICATION });
					// Waiting for each delivery inside captureOutput keeps the trace lines within
					// the captured output.
					waitForReceived("Sub", "LoggedMessage");
					invoke("Hello", "event", new Object[] { "Ping" });
					waitForReceived("Sub", "Ping");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Both notifications reach Sub, but only Ping is traced; the logged-message event is left
		// out of the trace.
		assertTrue(log, log.contains("Sending notification [application.test.Ping]") && !log.contains("LoggedMessage"));
	}

	@Test
	public void runsAndCancelsScheduledTasks() throws Exception {
		boot(component("Hello", true));
		// The 300 ms task is cancelled and a 100 ms task is scheduled. After it fires and 400 ms
		// more pass, beyond the cancelled delay, Received still holds one entry.
		invoke("Hello", "schedule", new Object[] { new Long(300) });
		invoke("Hello", "cancel", new Object[0]);
		invoke("Hello", "schedule", new Object[] { new Long(100) });
		assertEquals("task;", waitForReceived("Hello", "task"));
		Thread.sleep(400);
		assertEquals("task;", m_server.getAttribute(name("Hello"), "Received"));
	}

	@Test
	public void keepsTheMostSevereErrorCondition() throws Exception {
		boot(component("Hello", true));
		// A lower level is more severe: level 2 is recorded, level 1 replaces it, and a later
		// level 2 is refused with false. So LastError stays worse at SEVERE and the agent's state
		// shows level 1, while level 3 is out of range.
		assertEquals(Boolean.TRUE, invoke("Hello", "error", new Object[] { "bad", new Integer(2) }));
		assertEquals(Boolean.TRUE, invoke("Hello", "error", new Object[] { "worse", new Integer(1) }));
		assertEquals(Boolean.FALSE, invoke("Hello", "error", new Object[] { "minor", new Integer(2) }));
		assertEquals("worse", m_server.getAttribute(name("Hello"), "LastError"));
		assertEquals("SEVERE", m_server.getAttribute(name("Hello"), "LastErrorLevelString"));
		IComponentState[] states = (IComponentState[]) m_server.getAttribute(name("AGENT"), "ComponentStates");
		assertEquals(1, states[1].getLastErrorLevel());
		try {
			invoke("Hello", "error", new Object[] { "x", new Integer(3) });
			fail();
		} catch (RuntimeOperationsException e) {
			assertEquals("Illegal error level: 3", e.getMessage());
		}
	}

	@Test
	public void reloadsUnloadsAndCloses() throws Exception {
		boot(component("Hello", true) + component("Other", true));
		m_server.setAttribute(name("Hello"), new Attribute("Greeting", "Hi"));
		// Polls Greeting up to 50 times at 100 ms until it shows the configured Hello again
		// instead of Hi; greeting gives null while the read fails.
		invoke("Hello", "reload", new Object[0]);
		for (int i = 0; i < 50 && !"Hello".equals(greeting()); i++)
			Thread.sleep(100);
		assertEquals(new Short(IComponentState.STATE_ONLINE), m_server.getAttribute(name("Hello"), "State"));
		m_container.unloadComponent("Other");
		assertFalse(m_server.isRegistered(name("Other")));
		m_container.close();
		assertFalse(m_server.isRegistered(name("AGENT")));
		assertFalse(m_server.isRegistered(name("Hello")));
	}

	private Object greeting() {
		try {
			return m_server.getAttribute(name("Hello"), "Greeting");
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void fatalDatabaseFailureExitsWithCodeFour() throws Exception {
		// A child JVM runs the container with remote JMX on the next port, unauthenticated and
		// without SSL, and its output goes to fatal.log in the temporary folder.
		int jmxPort = m_port + 1;
		String id = containerElement("ctr", component("Hello", true));
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dcom.sun.management.jmxremote.port=" + jmxPort, "-Dcom.sun.management.jmxremote.authenticate=false",
				"-Dcom.sun.management.jmxremote.ssl=false", "-cp", System.getProperty("java.class.path"),
				ContainerImpl.class.getName(), m_folder.getRoot().getPath(), id);
		builder.redirectErrorStream(true).redirectOutput(m_folder.newFile("fatal.log"));
		Process process = builder.start();
		try {
			javax.management.MBeanServerConnection connection = null;
			// Retries up to 100 times every 200 ms until both connecting and reading State
			// succeed; any failure resets connection to null.
			for (int i = 0; i < 100 && connection == null; i++) {
				Thread.sleep(200);
				try {
					connection = JMXConnectorFactory.connect(new JMXServiceURL(
							"service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi")).getMBeanServerConnection();
					connection.getAttribute(name("Hello"), "State");
				} catch (Exception e) {
					connection = null;
				}
			}
			try {
				// The fatal failure ends the process during the call, so the exception from the
				// broken connection is ignored and only the exit code 4 is checked.
				connection.invoke(name("Hello"), "fail", new Object[] { "fatal" }, new String[] { "java.lang.String" });
			} catch (Exception e) {
				// the container exits during the call
			}
			assertEquals(4, process.waitFor());
		} finally {
			// Forcibly ends the child JVM in every outcome, so a failed assert leaves no process
			// running.
			process.destroyForcibly();
		}
	}

	private static String captureOutput(Runnable runnable) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once; the finally restores the original
		// stream even when the runnable throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			runnable.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
}
