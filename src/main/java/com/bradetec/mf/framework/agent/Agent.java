package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * The container's own component, hosted as "AGENT" on the container's configuration. It holds the
 * container-wide trace mask and notification interval, reports the state of every hosted
 * component and shuts the container down.
 */
public class Agent implements IComponent {
	int m_traceMask;
	private ContainerImpl m_container;
	private long m_notificationInterval;
	private IComponentContext m_context;
	private short m_state = IComponentState.STATE_OFFLINE;
	private long m_startTime;

	/**
	 * @param notificationInterval seconds
	 */
	Agent(ContainerImpl container, int traceMask, long notificationInterval) {
		m_container = container;
		m_traceMask = traceMask;
		m_notificationInterval = notificationInterval * 1000;
	}

	public void init(IComponentContext context) {
		m_context = context;
	}

	public void start() {
		m_startTime = System.currentTimeMillis();
		m_state = IComponentState.STATE_ONLINE;
	}

	public void stop() {
		m_state = IComponentState.STATE_OFFLINE;
	}

	public short getState() {
		return m_state;
	}

	public String getStateString() {
		return IComponentState.STATE_TEXT[m_state];
	}

	public Long getUptime() {
		return new Long(m_state == IComponentState.STATE_ONLINE ? System.currentTimeMillis() - m_startTime : 0);
	}

	public Integer getTraceMask() {
		return new Integer(m_traceMask);
	}

	public void setTraceMask(Integer traceMask) {
		m_traceMask = traceMask.intValue();
	}

	public String getTraceMaskValues() {
		return "1=verbose,2=attribute sets,4=operations,8=notifications,32=failed calls,256=subscription expiry";
	}

	/**
	 * @return the container's fault tolerant state, null when it is not fault tolerant
	 */
	public Short getFaultTolerantState() {
		return m_container.isFTContainer() ? new Short(m_container.getContainerFT().getState()) : null;
	}

	public IComponentState[] getComponentStates() {
		return m_container.getComponentStates();
	}

	/**
	 * @return milliseconds
	 */
	long getNotificationInterval() {
		return m_notificationInterval;
	}

	/**
	 * Closes the container, then ends the process with the exit code.
	 */
	void shutdown(int exitCode) {
		m_container.logMessage("AGENT", "Shutting down with exit code " + exitCode, Level.SEVERE);
		m_container.close();
		System.exit(exitCode);
	}

	void sendStartupNotification() {
		m_context.sendNotification(m_context.createNotification((short) 0, INotification.SUBCATEGORY_TEXT[0],
				"Startup", Level.INFO));
	}

	public MBeanAttributeInfo[] getAttributeInfos() {
		return new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("FaultTolerantState", Short.class.getName(),
						"Fault tolerant state of the container, null when it is not fault tolerant.", true, false,
						false),
				new MBeanAttributeInfo("ComponentStates", IComponentState[].class.getName(),
						"States of the hosted components.", true, false, false) };
	}

	public MBeanOperationInfo[] getOperationInfos() {
		return null;
	}

	public MBeanNotificationInfo[] getNotificationInfos() {
		return new MBeanNotificationInfo[] { new MBeanNotificationInfo(
				new String[] { INotification.CATEGORY_TEXT[0], INotification.SUBCATEGORY_TEXT[0], "Startup" },
				INotification.class.getName(), "The container has booted.") };
	}

	public void handleElementChange(IElementChange change) {
		// the agent accepts no changes
	}

	public void handleFileChange(IFSElementChange change) {
		// the agent accepts no changes
	}

	public void handleFSNamingNotification(INamingNotification notification) {
		// the agent accepts no changes
	}
}
