package com.bradetec.mf.framework.agent;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

/**
 * The container's default loader (parent first, no shared class names), or a component's own
 * loader: it looks in its own URLs first, except for java.* classes and the shared class names.
 */
class ComponentClassLoader extends URLClassLoader {
	private Set m_sharedClassnames;

	ComponentClassLoader(URL[] urls, ClassLoader parent, Set sharedClassnames) {
		super(urls, parent);
		m_sharedClassnames = sharedClassnames;
	}

	public void addURL(URL url) {
		super.addURL(url);
	}

	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (m_sharedClassnames == null || name.startsWith("java.") || m_sharedClassnames.contains(name))
			return super.loadClass(name, resolve);

		synchronized (getClassLoadingLock(name)) {
			Class loadedClass = findLoadedClass(name);
			if (loadedClass == null) {
				try {
					loadedClass = findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve)
				resolveClass(loadedClass);
			return loadedClass;
		}
	}
}
