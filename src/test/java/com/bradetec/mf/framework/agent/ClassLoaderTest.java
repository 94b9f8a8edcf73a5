/*
 * Builds small component jars at run time, each with its own plug.Version, and checks through the
 * MBean server that each component reports the version from its own jar. After A shares a jar with
 * plug.Version listed, a newly loaded component reports the shared version.
 */
package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.Attribute;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Components with their own class loaders, and classes shared through the default loader.
 */
public class ClassLoaderTest extends ContainerTestCase {
	/**
	 * Compiles a component whose Greeting is plug.Version.get(), with that version, into a jar.
	 */
	private String jar(String name, String version) throws Exception {
		File versionSource = write(name + "/plug/Version.java",
				"package plug; public class Version { public static String get() { return \"" + version + "\"; } }");
		File componentSource = write(name + "/plug/PlugComponent.java", "package plug; public class PlugComponent extends "
				+ TestComponent.class.getName() + " { public String getGreeting() { return Version.get(); } }");
		// No -d option is given, so each class file is written beside its source in the plug
		// folder, where the loop below reads it; the compile result is not checked, so a failed
		// compile shows up as a missing file at readAllBytes.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				versionSource.getPath(), componentSource.getPath());
		File jar = new File(m_folder.getRoot(), name + ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String classname : new String[] { "Version", "PlugComponent" }) {
			out.putNextEntry(new JarEntry("plug/" + classname + ".class"));
			out.write(java.nio.file.Files.readAllBytes(new File(versionSource.getParentFile(), classname + ".class").toPath()));
		}
		out.close();
		// The configuration element names the class and a one-entry classpath; CONFIG_REF values
		// passed to boot point at it.
		write("/components/" + name, "CLASSNAME=plug.PlugComponent\nCLASSPATH=" + jar.toURI() + "\n");
		return jar.toURI().toString();
	}

	@Test
	public void componentsSeeTheirOwnClassesUntilShared() throws Exception {
		jar("one", "v1");
		jar("two", "v2");
		String shared = jar("three", "shared");
		String extra = new File(m_folder.getRoot(), "extra/").toURI().toString();
		// Replaces two's configuration with two entries, the extra folder and two.jar, joined by
		// ';'. The Classpath attribute must return that string unchanged.
		write("/components/two", "CLASSNAME=plug.PlugComponent\nCLASSPATH=" + extra + ';' + shared.replace("three", "two") + '\n');
		boot("COMPONENTS.A.CONFIG_REF=/components/one\nCOMPONENTS.B.CONFIG_REF=/components/two\n");
		assertEquals("v1", m_server.getAttribute(name("A"), "Greeting"));
		assertEquals("v2", m_server.getAttribute(name("B"), "Greeting"));
		assertEquals(extra + ';' + shared.replace("three", "two"), m_server.getAttribute(name("B"), "Classpath"));
		m_server.setAttribute(name("A"), new Attribute("TraceMask", new Integer(5)));
		assertEquals("Hello x", invoke("A", "hello", new Object[] { "x" }));

		invoke("A", "share", new Object[] { shared, "none" });
		// With none as the class list, a component loaded after the share still gets one.jar's own
		// Version.
		m_container.loadComponent("C", "/components/one", false, 0, false);
		assertEquals("v1", m_server.getAttribute(name("C"), "Greeting"));
		invoke("A", "share", new Object[] { shared, "plug.Version" });
		m_container.loadComponent("D", "/components/one", false, 0, false);
		assertEquals("shared", m_server.getAttribute(name("D"), "Greeting"));
	}
}
