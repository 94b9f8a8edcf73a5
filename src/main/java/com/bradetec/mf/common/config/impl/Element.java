/*
 * Holds one configuration element in memory and moves it to and from a properties file. load reads
 * every key into a nested AttributeSet, splitting dotted keys into nested sets, and takes the
 * identity's release version from the RELEASE_VERSION key. store flattens the sets back to dotted
 * keys and writes them with the element name as the file's comment line.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * An element of the configuration store: a file in java.util.Properties format whose
 * RELEASE_VERSION key gives the release version of its identity.
 */
public class Element implements IDirElement, Serializable {
	public static final String RELEASE_VERSION = "RELEASE_VERSION";

	private Identity m_identity;
	private AttributeSet m_attributes = new AttributeSet();

	public Element(String name, String releaseVersion) {
		m_identity = new Identity(name, releaseVersion);
	}

	public IElementIdentity getIdentity() {
		return m_identity;
	}

	public IAttributeSet getAttributes() {
		return m_attributes;
	}

	/**
	 * Reads an element from its file.
	 */
	public static Element load(String name, File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			// Closed in finally, so a read that throws does not leave the stream open.
			in.close();
		}
		Element element = new Element(name, properties.getProperty(RELEASE_VERSION));
		Iterator entries = properties.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			// RELEASE_VERSION is copied here as well, so it also appears among the attributes.
			// "COMPONENTS.Hello.CONFIG_REF=x" becomes COMPONENTS, then Hello, then CONFIG_REF
			// holding "x".
			element.m_attributes.put((String) entry.getKey(), (String) entry.getValue());
		}
		return element;
	}

	/**
	 * Writes the element to its file, creating the directories on the way.
	 */
	public void store(File file) throws IOException {
		Properties properties = new Properties();
		m_attributes.flatten("", properties);
		// Set after flattening, so the identity's version replaces any RELEASE_VERSION attribute.
		// When the identity's version is null, the attribute's value, if there is one, is what
		// gets written.
		if (m_identity.getReleaseVersion() != null)
			properties.setProperty(RELEASE_VERSION, m_identity.getReleaseVersion());
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, m_identity.getName());
		} finally {
			out.close();
		}
	}

	public String toString() {
		return m_identity.getName() + m_attributes;
	}

	private static class Identity implements IElementIdentity, Serializable {
		private String m_name;
		private String m_releaseVersion;

		private Identity(String name, String releaseVersion) {
			m_name = name;
			m_releaseVersion = releaseVersion;
		}

		public String getName() {
			return m_name;
		}

		public String getReleaseVersion() {
			return m_releaseVersion;
		}
	}
}
