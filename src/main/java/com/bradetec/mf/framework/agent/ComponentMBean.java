package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;

import java.net.URL;

/**
 * The MBean that a container registers for each hosted component.
 */
public class ComponentMBean extends AbstractMBean {
	/**
	 * Created on first use, which is during the super constructor; it has no initializer so that
	 * it is not reset afterwards.
	 */
	private IComponentContext m_context;

	public ComponentMBean(ContainerImpl container, IComponent component, String id, String configID)
			throws Exception {
		super(container, component, id, configID);
	}

	IComponentContext getContext() {
		if (m_context == null)
			m_context = new ComponentContext(this);
		return m_context;
	}

	/**
	 * Adds the URL to the container's default class loader.
	 */
	void addSharedPath(URL url) {
		m_container.m_defaultClassLoader.addURL(url);
	}

	/**
	 * Components' own loaders take this class from the default class loader.
	 */
	void addSharedClassname(String classname) {
		m_container.addSharedClassname(classname);
	}
}
