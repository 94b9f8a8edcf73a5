/*
 * A component that the tests load through the container: init hands it a context, start and stop
 * change its state, and the container exposes the attributes and operations it describes as an
 * MBean. Most operations call one service of the context on their arguments and return the result
 * as text. Notifications, element, file and naming changes, scheduled task runs and attribute
 * changes are appended to one buffer as "text;" entries under the component's lock, which the
 * tests read through the Received attribute. Each change of state also sends a notification, which
 * is how subscribers see Online and Offline.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.INotificationHandler;

import java.util.Date;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * A component for the tests: each operation uses one service of its context, and what it is told
 * is appended to the Received attribute.
 */
public class TestComponent implements IComponent, INotificationHandler {
	/**
	 * Set by init; every operation that uses the context needs init to have run first.
	 */
	private IComponentContext m_context;
	private short m_state = IComponentState.STATE_OFFLINE;
	private Integer m_traceMask = new Integer(0);
	private String m_greeting = "Hello";
	private StringBuffer m_received = new StringBuffer();
	/**
	 * Holds the task from the latest schedule so cancel can pass the same instance; scheduling
	 * again replaces it, and the earlier task can no longer be cancelled here.
	 */
	private Runnable m_task;

	public void init(IComponentContext context) {
		m_context = context;
	}

	public void start() {
		setState(IComponentState.STATE_ONLINE);
	}

	public void stop() {
		setState(IComponentState.STATE_OFFLINE);
	}

	/**
	 * The state is stored before notifying; the notification text is STATE_TEXT[state], which
	 * subscribers record as, for example, "system.state.Online from Src".
	 */
	private void setState(short state) {
		m_state = state;
		m_context.sendNotification(m_context.createNotification((short) 0, INotification.SUBCATEGORY_TEXT[0],
				IComponentState.STATE_TEXT[state], 4));
	}

	public short getState() {
		return m_state;
	}

	public String getStateString() {
		return IComponentState.STATE_TEXT[m_state];
	}

	public Integer getTraceMask() {
		return m_traceMask;
	}

	public void setTraceMask(Integer traceMask) {
		m_traceMask = traceMask;
	}

	/**
	 * The container's fault tolerant state, as its AGENT tells it.
	 */
	public Short getFaultTolerantState() throws Exception {
		// Replaces everything from "ID=" to the end: "Dom.ctr:ID=Svc" becomes "Dom.ctr:ID=AGENT".
		// The value is element 0 of the array that getAttributeValues returns for the single name.
		String agent = m_context.getComponentName().getCanonicalName().replaceAll("ID=.*", "ID=AGENT");
		return (Short) ((Object[]) m_context.invoke(agent, "getAttributeValues",
				new Object[] { new String[] { "FaultTolerantState" } }, new String[] { String[].class.getName() },
				true, 0))[0];
	}

	public String getGreeting() {
		return m_greeting;
	}

	public void setGreeting(String greeting) {
		m_greeting = greeting;
	}

	public synchronized String getReceived() {
		return m_received.toString();
	}

	/**
	 * Every entry ends in ';', which the tests rely on when they match text such as "Ping from
	 * Src;".
	 */
	private synchronized void received(String what) {
		m_received.append(what).append(';');
	}

	public String hello(String name) {
		return m_greeting + ' ' + name;
	}

	/**
	 * "checked" throws an MFException, "state" throws an IllegalStateException, and any other kind
	 * throws a FatalException.
	 */
	public void fail(String kind) throws Exception {
		if (kind.equals("checked"))
			throw new MFException("checked failure");
		if (kind.equals("state"))
			throw new IllegalStateException("state failure");
		throw new com.odi.FatalException("database failure");
	}

	/**
	 * Sleeps only while the greeting is "slow".
	 */
	public String sleep(Long millis) throws InterruptedException {
		if (m_greeting.equals("slow"))
			Thread.sleep(millis.longValue());
		return "slept";
	}

	public void event(String name) {
		// Category 1 with subcategory "test": the tests receive event("Ping") as
		// application.test.Ping.
		m_context.sendNotification(m_context.createNotification((short) 1, "test", name, 4));
	}

	public Boolean error(String message, Integer level) {
		return Boolean.valueOf(m_context.registerErrorCondition(message, level.intValue()));
	}

	public void subscribe(String source, String types) {
		// Types are split on commas with no trimming, so "a.*,b.C" gives two entries and any space
		// becomes part of a type.
		m_context.addNotificationHandler(source, this, types.split(","));
	}

	public void unsubscribe(String source) {
		m_context.removeNotificationHandler(source, this);
	}

	public String call(String target, String operation, String argument) throws Exception {
		// Waits up to 3000 ms; String.valueOf turns a null result into "null".
		return String.valueOf(m_context.invoke(target, operation, new Object[] { argument },
				new String[] { String.class.getName() }, true, 3000));
	}

	/**
	 * Calls sleep with the argument on each target at once; returns each target's result.
	 */
	public String callMany(String targets, Long millis, Long timeout) throws Exception {
		ICollectiveOpStatus status = m_context.invoke(targets.split(","), "sleep", new Object[] { millis },
				new String[] { Long.class.getName() }, true, timeout.longValue());
		StringBuffer sb = new StringBuffer();
		// Appends "name=result;" for each target, or the exception's simple name when that target
		// failed, such as "Dom.ctr:ID=A=slept;Dom.ctr:ID=B=InvokeTimeoutException;".
		for (int i = 0; i < status.getCount(); i++) {
			Throwable t = status.getThrowable(i);
			sb.append(status.getComponentName(i)).append('=')
					.append(t == null ? status.getReturnValue(i) : t.getClass().getSimpleName()).append(';');
		}
		return sb.toString();
	}

	public void schedule(Long delay) {
		m_task = new Runnable() {
			public void run() {
				received("task");
			}
		};
		// Due delay milliseconds after now; each run appends "task".
		m_context.scheduleTask(m_task, new Date(System.currentTimeMillis() + delay.longValue()), true);
	}

	public void cancel() {
		m_context.cancelTask(m_task);
	}

	/**
	 * Uses one configuration service of the context, named by kind, on the argument.
	 */
	public String config(String kind, String argument) throws Exception {
		// Kinds are checked in order, and any kind not listed falls through to the write at the
		// end.
		if (kind.equals("element"))
			return String.valueOf(m_context.getConfiguration(argument, true, true).getAttributes().getAttributes());
		if (kind.equals("unwatch"))
			return String.valueOf(m_context.getConfiguration(argument, false));
		if (kind.equals("dir"))
			return String.valueOf(m_context.getConfigurations(argument, true).length);
		if (kind.equals("logical"))
			return m_context.getFSConfiguration(argument, true).getIdentity().getName();
		if (kind.equals("file"))
			return m_context.registerFileChangeInterest(argument).getIdentity().getName();
		if (kind.equals("params"))
			return String.valueOf(m_context.getDeploymentParameters().getAttributes());
		if (kind.equals("local"))
			return String.valueOf(m_context.getLocalFile(argument).length());
		if (kind.equals("check"))
			return String.valueOf(m_context.checkFSConfiguration(argument));
		if (kind.equals("private"))
			return m_context.getPrivateSubDir(argument);
		// Writes a runtime element named by the argument, with version "2.0" and WRITTEN=yes, and
		// returns null.
		Element element = new Element(argument, "2.0");
		element.getAttributes().setAttribute("WRITTEN", "yes");
		m_context.setRuntimeConfiguration(element);
		return null;
	}

	public void share(String url, String classname) throws Exception {
		m_context.addSharedPath(new java.net.URL(url));
		m_context.addSharedClassname(classname);
	}

	public void watchAttribute(String configID, String name) {
		final String id = configID + ':' + name;
		// The name is split on dots into path parts, so "A.B" becomes {"A", "B"}; entries read as
		// "modified cfg:A.B=value" or "deleted cfg:A.B".
		m_context.registerAttributeChangeHandler(new AttributeName(configID, name.split("\\.")),
				new IAttributeChangeHandler() {
					public void itemModified(Object newValue) {
						received("modified " + id + '=' + newValue);
					}

					public void itemDeleted() {
						received("deleted " + id);
					}
				});
	}

	public void handleNotification(INotification notification) {
		received(notification.getType() + " from " + notification.getSourceIdentity().getComponentName().getComponentName());
	}

	public void handleElementChange(IElementChange change) {
		received("element " + change.getChangeType() + ' ' + change.getElement().getIdentity().getName());
	}

	public void handleFileChange(IFSElementChange change) {
		received("file " + change.getChangeType() + ' ' + change.getElement().getIdentity().getName());
	}

	public void handleFSNamingNotification(INamingNotification notification) {
		received("naming " + notification.getChangeType() + ' ' + notification.getName());
	}

	public MBeanAttributeInfo[] getAttributeInfos() {
		// Only Greeting is writable; Received and FaultTolerantState are read-only.
		return new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("Greeting", String.class.getName(), "Greeting.", true, true, false),
				new MBeanAttributeInfo("Received", String.class.getName(), "What it was told.", true, false, false),
				new MBeanAttributeInfo("FaultTolerantState", Short.class.getName(), "FT state.", true, false, false) };
	}

	public MBeanOperationInfo[] getOperationInfos() {
		String[][] operations = new String[][] { { "start" }, { "stop" }, { "cancel" }, { "hello", "String" },
				{ "fail", "String" }, { "sleep", "Long" }, { "event", "String" }, { "error", "String", "Integer" },
				{ "subscribe", "String", "String" }, { "unsubscribe", "String" },
				{ "call", "String", "String", "String" }, { "callMany", "String", "Long", "Long" },
				{ "schedule", "Long" }, { "config", "String", "String" },
				{ "watchAttribute", "String", "String" }, { "share", "String", "String" } };
		MBeanOperationInfo[] infos = new MBeanOperationInfo[operations.length];
		for (int i = 0; i < operations.length; i++) {
			MBeanParameterInfo[] signature = new MBeanParameterInfo[operations[i].length - 1];
			for (int j = 0; j < signature.length; j++)
				signature[j] = new MBeanParameterInfo("p" + j, "java.lang." + operations[i][j + 1], "");
			// Every operation is declared as returning Object with ACTION impact.
			infos[i] = new MBeanOperationInfo(operations[i][0], operations[i][0], signature, Object.class.getName(),
					MBeanOperationInfo.ACTION);
		}
		return infos;
	}

	public MBeanNotificationInfo[] getNotificationInfos() {
		return null;
	}
}
