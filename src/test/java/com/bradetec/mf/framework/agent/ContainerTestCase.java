package com.bradetec.mf.framework.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a configuration into a temporary directory and boots a real container on it. Test
 * components get their own loader over target/test-classes.
 */
public abstract class ContainerTestCase {
	static final String COMPONENT = "CLASSNAME=" + TestComponent.class.getName() + "\nRELEASE_VERSION=1.0\nCLASSPATH="
			+ new File("target/test-classes").toURI() + '\n';
	static {
		// Online re-delivery after two seconds, for every container of the test JVM
		System.setProperty("notification.handlers.sync.time", "2");
	}

	private static int s_port = 20000 + (int) (System.currentTimeMillis() % 5000) * 2;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	protected MBeanServer m_server = ManagementFactory.getPlatformMBeanServer();
	protected ContainerImpl m_container;
	protected int m_port = s_port++;

	@After
	public void closeContainer() {
		if (m_container != null)
			m_container.close();
	}

	protected File write(String id, String content) throws IOException {
		File file = new File(m_folder.getRoot(), id);
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file;
	}

	/**
	 * The element of container "name" in domain Dom, hosting the given COMPONENTS lines.
	 */
	protected String containerElement(String name, String lines) throws IOException {
		write("/components/test", COMPONENT);
		write("/containers/" + name, "DOMAIN_NAME=Dom\nCONTAINER_NAME=" + name + "\nREGISTRY_PORT=" + m_port + "\n"
				+ lines);
		return "/containers/" + name;
	}

	protected ContainerImpl boot(String lines) throws Exception {
		m_container = new ContainerImpl(m_folder.getRoot(), containerElement("ctr", lines));
		m_container.boot();
		return m_container;
	}

	protected static String component(String id, boolean start) {
		return "COMPONENTS." + id + ".CONFIG_REF=/components/test\nCOMPONENTS." + id + ".START=" + start + '\n';
	}

	protected static ObjectName name(String id) throws Exception {
		return new ObjectName("Dom.ctr:ID=" + id);
	}

	protected Object invoke(String id, String operation, Object[] params) throws Exception {
		String[] signature = new String[params.length];
		for (int i = 0; i < params.length; i++)
			signature[i] = params[i].getClass().getName();
		return m_server.invoke(name(id), operation, params, signature);
	}

	/**
	 * Waits up to ten seconds for the component's Received attribute to hold the text.
	 */
	protected String waitForReceived(String id, String text) throws Exception {
		String received = "";
		for (int i = 0; i < 100 && !received.contains(text); i++) {
			Thread.sleep(100);
			received = (String) m_server.getAttribute(name(id), "Received");
		}
		return received;
	}

	/**
	 * Starts a container in a second JVM, its output in a file beside the configuration.
	 */
	protected Process startProcess(String configID) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ContainerImpl.class.getName(), m_folder.getRoot().getPath(),
				configID);
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File(m_folder.getRoot(), configID.replace('/', '_') + ".log"));
		return builder.start();
	}
}
