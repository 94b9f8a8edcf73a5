/*
 * Declares the services a hosted component reaches through its container. These cover reading its
 * own, other and file-system configuration, watching attribute and file changes, building and
 * sending notifications, calling operations on other components, scheduling tasks, reporting
 * errors and logging. HelloComponent keeps the context from init and uses only createNotification,
 * sendNotification and logMessage. Severity and error level arguments take the Level constants.
 */
package com.bradetec.mf.common;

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
 * The framework's services for one component: configuration, notifications, calls to other
 * components, tasks, error conditions and logging. Each method hands on to the component's MBean.
 */
public interface IComponentContext {
	/**
	 * Returns the name in CanonicalName's "domain.container:ID=component" form.
	 */
	public CanonicalName getComponentName();

	/**
	 * @return this component's own configuration
	 */
	public IElement getConfiguration(boolean acceptChanges);

	public IElement getConfiguration(String configID, boolean acceptChanges);

	public IElement getConfiguration(String configID, boolean acceptChanges, boolean alwaysFromDS);

	public IElement[] getConfigurations(String[] configIDs, boolean[] acceptChanges);

	public IElement[] getConfigurations(String dirName, boolean acceptChanges);

	public IElement getContainerConfiguration(boolean acceptChanges);

	/**
	 * The values of the returned set are Strings or nested attribute sets.
	 */
	public IAttributeSet getDeploymentParameters();

	public int checkFSConfiguration(String path);

	public IElement getFSConfiguration(String path, boolean notify);

	public IElement getFSConfiguration(String path, boolean notify, boolean alwaysFromDS);

	public IElement registerFileChangeInterest(String path);

	public void unregisterFileChangeInterest(String path);

	public File getLocalFile(String path) throws MFException;

	public String getPrivateSubDir(String baseDir);

	/**
	 * Takes an IDirElement, the kind of element that can be written to the configuration store.
	 */
	public void setRuntimeConfiguration(IDirElement configuration);

	/**
	 * The AttributeName gives the element and the path of names inside it, such as
	 * "/containers/ctr" with COMPONENTS, Hello, START. The handler receives itemModified with the
	 * new value, or itemDeleted.
	 */
	public void registerAttributeChangeHandler(AttributeName name, IAttributeChangeHandler handler);

	public void unregisterAttributeChangeHandler(AttributeName name);

	public void fireAttributeChangeHandlers();

	/**
	 * The notification type joins the category text, the subcategory and the event name with dots.
	 * Category 0, "state" and "Online" give "system.state.Online".
	 */
	public INotification createNotification(short category, String subCategory, String eventName, int severityLevel);

	public void sendNotification(INotification notification);

	public void addNotificationHandler(String notificationSource, INotificationHandler handler, String[] notificationTypes);

	public void removeNotificationHandler(String notificationSource, INotificationHandler handler);

	public void setNotificationSubscriptionRenewalInterval(Long interval);

	public Long getNotificationSubscriptionRenewalInterval();

	public Object invoke(String target, String operationName, Object[] params, String[] signature,
			boolean synchronous, long timeout) throws Exception;

	/**
	 * The status holds one entry per target, with its name and either a return value or a
	 * throwable. Entries are read by index from 0 to getCount() minus 1.
	 */
	public ICollectiveOpStatus invoke(String[] targets, String operationName, Object[] params, String[] signature,
			boolean synchronous, long timeout) throws Exception;

	public void scheduleTask(Runnable task, Date startTime, boolean usePooledThread);

	public void scheduleTask(Runnable task, Date startTime, boolean usePooledThread, long expirationTime);

	public void cancelTask(Runnable task);

	public boolean registerErrorCondition(String errorMessage, int errorLevel);

	public void clearError();

	public void logMessage(String message, int severityLevel);

	public void logMessage(String message, Throwable exception, int severityLevel);

	public void logMessage(Throwable exception, int severityLevel);

	public void loadComponent(String id, String configID, boolean start, int traceMask) throws Exception;

	public void unloadComponent(String id) throws Exception;

	public void addSharedPath(URL url);

	public void addSharedClassname(String classname);

	public Context getInitialContext();
}
