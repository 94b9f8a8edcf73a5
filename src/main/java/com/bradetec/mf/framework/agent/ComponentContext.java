/*
 * Gives a hosted component its view of the container by forwarding every call, with arguments and
 * results unchanged, to the MBean that wraps it. The context holds no state of its own apart from
 * that MBean. ComponentMBean creates one lazily in getContext and passes itself, so each MBean and
 * its context refer to each other. The container reaches the component through the MBean, and the
 * component reaches back through this object for configuration, notifications, remote calls,
 * scheduling, logging and class loading.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.INotificationHandler;

import java.io.File;
import java.net.URL;
import java.util.Date;

import javax.naming.Context;

/**
 * A component's context: each method hands on to the component's MBean.
 */
class ComponentContext implements IComponentContext {
	/**
	 * The single MBean that every call goes to. It is set in the constructor and never changed, so
	 * a null here makes each method fail with NullPointerException.
	 */
	private AbstractMBean m_mbean;

	ComponentContext(AbstractMBean mbean) {
		m_mbean = mbean;
	}

	/**
	 * Reads the MBean's field directly, which package access inside agent allows, so callers get
	 * the same object the MBean holds.
	 */
	public CanonicalName getComponentName() {
		return m_mbean.m_componentName;
	}

	/**
	 * Passes null as the config ID and leaves the MBean to pick the element this form refers to.
	 */
	public IElement getConfiguration(boolean acceptChanges) {
		return m_mbean.getConfiguration(null, acceptChanges);
	}

	public IElement getConfiguration(String configID, boolean acceptChanges) {
		return m_mbean.getConfiguration(configID, acceptChanges);
	}

	public IElement getConfiguration(String configID, boolean acceptChanges, boolean alwaysFromDS) {
		return m_mbean.getConfiguration(configID, acceptChanges, alwaysFromDS);
	}

	public IElement[] getConfigurations(String[] configIDs, boolean[] acceptChanges) {
		return m_mbean.getConfigurations(configIDs, acceptChanges);
	}

	public IElement[] getConfigurations(String dirName, boolean acceptChanges) {
		return m_mbean.getConfigurations(dirName, acceptChanges);
	}

	public IElement getContainerConfiguration(boolean acceptChanges) {
		return m_mbean.getContainerConfiguration(acceptChanges);
	}

	public IAttributeSet getDeploymentParameters() {
		return m_mbean.getDeploymentParameters();
	}

	public int checkFSConfiguration(String path) {
		return m_mbean.checkFSConfiguration(path);
	}

	public IElement getFSConfiguration(String path, boolean notify) {
		return m_mbean.getFSConfiguration(path, notify);
	}

	public IElement getFSConfiguration(String path, boolean notify, boolean alwaysFromDS) {
		return m_mbean.getFSConfiguration(path, notify, alwaysFromDS);
	}

	public IElement registerFileChangeInterest(String path) {
		return m_mbean.registerFileChangeInterest(path);
	}

	public void unregisterFileChangeInterest(String path) {
		m_mbean.unregisterFileChangeInterest(path);
	}

	/**
	 * Nothing is caught here, so any exception from the MBean reaches the caller as it is.
	 */
	public File getLocalFile(String path) throws MFException {
		return m_mbean.getLocalFile(path);
	}

	public String getPrivateSubDir(String baseDir) {
		return m_mbean.getPrivateSubDir(baseDir);
	}

	public void setRuntimeConfiguration(IDirElement configuration) {
		m_mbean.setRuntimeConfiguration(configuration);
	}

	public void registerAttributeChangeHandler(AttributeName name, IAttributeChangeHandler handler) {
		m_mbean.registerAttributeChangeHandler(name, handler);
	}

	public void unregisterAttributeChangeHandler(AttributeName name) {
		m_mbean.unregisterAttributeChangeHandler(name);
	}

	public void fireAttributeChangeHandlers() {
		m_mbean.fireAttributeChangeHandlers();
	}

	public INotification createNotification(short category, String subCategory, String eventName, int severityLevel) {
		return m_mbean.createNotification(category, subCategory, eventName, severityLevel);
	}

	public void sendNotification(INotification notification) {
		m_mbean.sendNotification(notification);
	}

	public void addNotificationHandler(String notificationSource, INotificationHandler handler,
			String[] notificationTypes) {
		m_mbean.addNotificationHandler(notificationSource, handler, notificationTypes);
	}

	public void removeNotificationHandler(String notificationSource, INotificationHandler handler) {
		m_mbean.removeNotificationHandler(notificationSource, handler);
	}

	public void setNotificationSubscriptionRenewalInterval(Long interval) {
		m_mbean.setNotificationSubscriptionRenewalInterval(interval);
	}

	public Long getNotificationSubscriptionRenewalInterval() {
		return m_mbean.getNotificationSubscriptionRenewalInterval();
	}

	/**
	 * The single-target form returns the operation's result and the array form returns a
	 * collective status. Both pass on the MBean's exceptions unchanged.
	 */
	public Object invoke(String target, String operationName, Object[] params, String[] signature,
			boolean synchronous, long timeout) throws Exception {
		return m_mbean.invoke(target, operationName, params, signature, synchronous, timeout);
	}

	public ICollectiveOpStatus invoke(String[] targets, String operationName, Object[] params, String[] signature,
			boolean synchronous, long timeout) throws Exception {
		return m_mbean.invoke(targets, operationName, params, signature, synchronous, timeout);
	}

	public void scheduleTask(Runnable task, Date startTime, boolean usePooledThread) {
		m_mbean.scheduleTask(task, startTime, usePooledThread);
	}

	public void scheduleTask(Runnable task, Date startTime, boolean usePooledThread, long expirationTime) {
		m_mbean.scheduleTask(task, startTime, usePooledThread, expirationTime);
	}

	public void cancelTask(Runnable task) {
		m_mbean.cancelTask(task);
	}

	public boolean registerErrorCondition(String errorMessage, int errorLevel) {
		return m_mbean.registerErrorCondition(errorMessage, errorLevel);
	}

	public void clearError() {
		m_mbean.clearError();
	}

	public void logMessage(String message, int severityLevel) {
		m_mbean.logMessage(message, severityLevel);
	}

	public void logMessage(String message, Throwable exception, int severityLevel) {
		m_mbean.logMessage(message, exception, severityLevel);
	}

	public void logMessage(Throwable exception, int severityLevel) {
		m_mbean.logMessage(exception, severityLevel);
	}

	public void loadComponent(String id, String configID, boolean start, int traceMask) throws Exception {
		m_mbean.loadComponent(id, configID, start, traceMask);
	}

	public void unloadComponent(String id) throws Exception {
		m_mbean.unloadComponent(id);
	}

	/**
	 * ComponentMBean adds this URL to the container's default class loader. That loader is the
	 * parent of every component's own loader, so any component loader that falls back to its
	 * parent can then find classes at this URL.
	 */
	public void addSharedPath(URL url) {
		m_mbean.addSharedPath(url);
	}

	/**
	 * ComponentMBean adds the name to the container's shared set, which every component loader
	 * reads on each load. A listed class is then taken parent first from the default loader, so
	 * all components share one copy of it.
	 */
	public void addSharedClassname(String classname) {
		m_mbean.addSharedClassname(classname);
	}

	public Context getInitialContext() {
		return m_mbean.getInitialContext();
	}
}
