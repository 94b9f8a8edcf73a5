/*
 * Boots a container with component C and calls its config operation, given a kind and an argument,
 * to read elements, files, parameters and folders. It then changes files on disk and reads C's
 * Received attribute to see which change notices arrived.
 */
package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.MFException;

import java.io.File;

import javax.management.MBeanException;
import javax.management.RuntimeOperationsException;

import org.junit.Test;

/**
 * Reading the configuration store and receiving its changes.
 */
public class ConfigurationTest extends ContainerTestCase {
	private String config(String kind, String argument) throws Exception {
		return (String) invoke("C", "config", new Object[] { kind, argument });
	}

	@Test
	public void readsElementsFilesAndParameters() throws Exception {
		write("/files/data", "12345");
		boot(component("C", true) + "COMPONENTS.C.DEPLOYMENT_PARAMETERS.Language=en\n");
		// Deployment parameters set in the container element reach the component as a map.
		assertEquals("{Language=en}", config("params", ""));
		assertTrue(config("element", "/containers/ctr").contains("COMPONENTS={C={"));
		assertEquals("1", config("dir", "/components"));
		assertEquals("/files/data", config("file", "/files/data"));
		// The plain path, a scheme-prefixed URL and a path led by the known domain Dom all resolve
		// to /files/data; an unknown domain is refused with the message shown.
		assertEquals("/files/data", config("file", "sonicfs:///files/data"));
		assertEquals("/files/data", config("file", "Dom/files/data"));
		try {
			config("file", "Other/files/data");
			fail();
		} catch (RuntimeOperationsException e) {
			assertEquals("Domain name in register file interest is not known: Other", e.getMessage());
		}
		assertEquals("5", config("local", "/files/data"));
		// A missing local file raises MFException, which reaches the client inside an
		// MBeanException, the mapping ExceptionMapper gives checked exceptions.
		try {
			config("local", "/files/none");
			fail();
		} catch (MBeanException e) {
			assertEquals(MFException.class, e.getTargetException().getClass());
		}
		assertEquals("2", config("check", "/files"));
		assertTrue(new File(config("private", m_folder.getRoot().getPath()), "").isDirectory());
		config("write", "/runtime/c");
		assertEquals("{WRITTEN=yes, RELEASE_VERSION=2.0}", config("element", "/runtime/c"));
	}

	@Test
	public void deliversChangesAndFiresAttributeHandlers() throws Exception {
		write("/settings/a", "COLOR=red\nSIZE=1\n");
		write("/files/data", "1");
		write("/files/logical", "1");
		write("/dir/old", "X=0");
		boot(component("C", true));
		config("element", "/settings/a");
		invoke("C", "watchAttribute", new Object[] { "/settings/a", "COLOR" });
		config("dir", "/dir");
		// /later has no entries yet, but a file created in it afterwards is still reported as
		// element 0.
		assertEquals("0", config("dir", "/later"));
		config("file", "/files/data");
		config("unwatch", "/files/data");
		config("file", "/files/logical");
		config("logical", "/files/logical");
		// Pauses before the files change so that the changes come after the registrations above.
		Thread.sleep(2500);

		write("/settings/a", "COLOR=blue\nSIZE=1\n");
		write("/dir/new", "X=1");
		write("/later/x", "X=1");
		write("/files/data", "22");
		write("/files/logical", "22");
		String received = waitForReceived("C", "file 1");
		Thread.sleep(2500);
		received = (String) m_server.getAttribute(name("C"), "Received");
		assertTrue(received, received.contains("element 1 /settings/a;modified /settings/a:COLOR=blue;"));
		assertTrue(received, received.contains("element 0 /dir/new;") && received.contains("file 1 /files/data;"));
		assertTrue(received, received.contains("element 0 /later/x;"));
		// /files/logical was written but no notice for it is expected, though it was registered
		// both as a file and as logical.
		assertTrue(received, !received.contains("/files/logical"));

		new File(m_folder.getRoot(), "/files/logical").delete();
		new File(m_folder.getRoot(), "/settings/a").delete();
		received = waitForReceived("C", "element 2");
		Thread.sleep(2500);
		write("/settings/a", "COLOR=green\n");
		Thread.sleep(4500);
		received = (String) m_server.getAttribute(name("C"), "Received");
		assertTrue(received, received.contains("naming 2 /files/logical;"));
		assertTrue(received, received.contains("element 2 /settings/a;deleted /settings/a:COLOR;")
				&& received.endsWith("element 0 /settings/a;"));
		assertTrue(received, !received.contains("green"));
	}
}
