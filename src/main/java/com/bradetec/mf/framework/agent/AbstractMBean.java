/*
 * Wraps one managed component as a JMX dynamic MBean and notification emitter. Attribute reads,
 * writes and operations are answered by this class itself, by the component's own DynamicMBean, or
 * by reflection, and the thread context class loader is swapped when the component has its own
 * loader. Calls to other components run as Invoker tasks, either in-process through the container
 * or remotely, on the caller's thread or on pooled, timer or new threads. Outgoing notifications
 * reach the agent manager, subscribed handler delegates that expire, and JMX listeners. Incoming
 * ones are matched against per-source handlers whose subscriptions a daemon thread renews.
 * getMBeanInfo must run before attribute or operation lookups, and preCleanup and cleanup end the
 * MBean's life.
 */
package com.bradetec.mf.framework.agent;

import com.odi.FatalException;
import com.odi.SessionException;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.comm.jms.DurableConnector;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.impl.ChangeRegistration;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.ISubComponentState;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.CollectiveOpStatus;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.SubComponentState;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.jmx.client.MFNotification;
import com.bradetec.mx.util.IEmptyArray;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.naming.Context;

public abstract class AbstractMBean implements DynamicMBean, NotificationEmitter {
	private static final boolean DEBUG = false;

	/**
	 * Seconds before an Online state notification is handed to subscribed handlers a second time.
	 * Used when the property named next is unset or is not a valid long.
	 */
	private static final long DEFAULT_NOTIFICATION_HANDLERS_SYNC_TIME_FRAME = 30;
	private static final String NOTIFICATION_HANDLERS_SYNC_TIME_PROPERTY = "notification.handlers.sync.time";

	/**
	 * Per-MBean executor with two threads for delayed Online re-delivery, shut down by cleanup.
	 */
	private ScheduledThreadPoolExecutor m_notificationsThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);
	/**
	 * Futures of pending Online re-deliveries scheduled on the executor above. An Offline state
	 * notification removes them all from the executor and empties this list.
	 */
	private List<Runnable> m_notificationsList = new ArrayList<Runnable>();
	/**
	 * Static, so the property is read once and the value is shared by every instance in the JVM.
	 * Null until getNotificationHandlersSyncTimeFrame first runs.
	 */
	private static Long m_notificationHandlersSyncTime = null;

	/**
	 * Set by preCleanup and not reset by any code here. The renewal thread, both invokers, timer
	 * tasks, renewNotificationSubscriptions and throwWrappedExceptionOnUnload all consult it.
	 */
	private boolean m_isClosing = false;

	ContainerImpl m_container;
	IComponent m_component;
	private MBeanInfo m_mbeanInfo;
	private String m_releaseVersion;
	private Timer m_commonTimer;
	/**
	 * Maps each task given a future start time to its TimerTaskDelegate, so that cancelTask and
	 * cleanup can find and disarm it. Tasks run at once are never entered.
	 */
	private Hashtable m_scheduledTasks = new Hashtable();
	/**
	 * Subscriptions this MBean makes: each source canonical name maps to a map from each local
	 * INotificationHandler to the type array it asked for. The union of those arrays per source is
	 * what gets sent to the source.
	 */
	private HashMap m_notificationSources = new HashMap();
	/**
	 * Started lazily by addNotificationHandler and reset to null by the thread itself when it
	 * ends, so the next addNotificationHandler starts a fresh one.
	 */
	private Thread m_notificationSubscriptionRenewalThread;
	/**
	 * Subscriptions others made to this MBean: each destination name maps to a
	 * NotificationHandlerDelegate holding its types and timeout. handleNotificationSubscription,
	 * restoreNotificationHandler and getMatchingNotificationHandlers lock the map itself.
	 */
	private HashMap m_notificationHandlers = new HashMap();
	/**
	 * Time in milliseconds of the last renewal sent to each source. Used to space renewals to one
	 * source at least a second apart.
	 */
	private HashMap m_lastHandlerRenewals = new HashMap();
	/**
	 * JMX listeners: each listener maps to a map from handback to a list of filters, and a null
	 * filter accepts every notification. All access locks this map.
	 */
	private HashMap m_notificationListeners = new HashMap();
	/**
	 * A one-element array, so the counter can also serve as the lock in createNotification.
	 * Numbers start at 0 and grow by one per notification.
	 */
	private long[] m_notificationSequenceNumber = new long[] { 0 };
	/**
	 * Names whose changes the component wants. Configuration IDs and directory names map to
	 * themselves; file-system element names map to LOGICAL_NOTIFY or FILE_NOTIFY. The value type
	 * tells the two kinds apart.
	 */
	private Hashtable m_acceptChangesList = new Hashtable();
	/**
	 * Receives each delta or deleted name before the component sees the change, then adjusts and
	 * fires attribute change handlers on request.
	 */
	private ChangeRegistration m_changeRegistration = new ChangeRegistration();
	Class m_componentClass;
	ClassLoader m_componentClassLoader;
	boolean m_isDifferentClassLoader;
	CanonicalName m_componentName;
	ObjectName m_objectName;
	private String m_taskThreadName;
	private String m_timerTaskThreadName;
	private String m_configID;
	private IElementIdentity m_elementIdentity;
	private String m_lastErrorDescription;
	private int m_lastErrorLevel;
	IComponentContext m_componentContext;
	private String m_classpath;
	/**
	 * Component trace mask read during cleanup. Notification and renewal code falls back to it
	 * once m_component is null.
	 */
	private int m_traceMaskOnCleanup;
	/**
	 * Timeout passed to sources with every renewal. It is also the default for subscribers
	 * registered through the two-argument handleNotificationSubscription.
	 */
	private Long m_notificationSubscriptionTimeout = new Long(DurableConnector.DURABLE_SUBSCRIPTION_TTL);
	/**
	 * Milliseconds the renewal thread sleeps between passes.
	 * setNotificationSubscriptionRenewalInterval restores 30 000 when given null.
	 */
	private long m_notificationSubscriptionRenewalInterval = 30 * 1000;
	/**
	 * Canonical name of the agent manager in this domain, built in the constructor.
	 * sendInternalNotification sends state notifications there directly.
	 */
	private String m_agentManagerID;

	/**
	 * Seeded with the defaults in the constructor. getMBeanInfo appends the component's own
	 * entries once and freezes all three lists into the cached MBeanInfo.
	 */
	protected ArrayList m_attributes = new ArrayList();
	protected ArrayList m_operations = new ArrayList();
	protected ArrayList m_notifications = new ArrayList();

	/**
	 * Filled once by the static block and shared by all instances; the constructor copies them,
	 * filtered for the agent and the directory service. The numbers are initial capacities only.
	 */
	final static ArrayList DEFAULT_ATTRIBUTE_INFOS = new ArrayList(15);
	final static ArrayList DEFAULT_OPERATION_INFOS = new ArrayList(3);
	final static ArrayList DEFAULT_NOTIFICATION_INFOS = new ArrayList(2);

	/**
	 * Typed empty array, so that toArray over the handler map values yields String[][].
	 */
	private static final String[][] EMPTY_STRING_ARRAY_ARRAY = new String[0][];
	/**
	 * Argument list for a getAttributeValues call that asks only for FaultTolerantState;
	 * isSameContainer uses it.
	 */
	private static final Object[] GET_FT_STATE_ATTR_PARAMS = new Object[] { new String[] { "FaultTolerantState" } };
	/**
	 * One-parameter signature for handleNotification, matched by isOperationExported and sent by
	 * invokeHandleNotification.
	 */
	private static final String[] HANDLE_NOTIFICATION_SIGNATURE = new String[] { INotification.class.getName() };
	private static final String[] HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE = new String[] { String.class.getName(),
			String[].class.getName(),
			Long.class.getName() };

	/**
	 * Signatures as Class.getName renders array types, e.g. "[Ljava.lang.String;" for String[].
	 * isOperationExported and internalInvoke match them exactly.
	 */
	final static String[] SET_ATTRIBUTES_SIGNATURE = new String[] { String[].class.getName(), Object[].class.getName() };
	final static String[] GET_ATTRIBUTE_VALUES_SIGNATURE = new String[] { String[].class.getName() };

	/**
	 * Resolved once in the static block. internalInvoke runs these on this MBean rather than on
	 * the component, and a failed lookup leaves the field null.
	 */
	private static Method RELOAD_METHOD;
	private static Method HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD;
	private static Method SET_ATTRIBUTES_METHOD;
	private static Method GET_ATTRIBUTE_VALUES_METHOD;
	private static Method GET_MBEAN_INFO_METHOD;

	/**
	 * Integer markers stored in m_acceptChangesList for file-system elements. Being Integers, they
	 * never equal the String values stored for configuration IDs.
	 */
	private final static Integer LOGICAL_NOTIFY = new Integer(0);
	private final static Integer FILE_NOTIFY = new Integer(1);

	/**
	 * Event name of notifications that carry logged messages. sendNotification and
	 * invokeHandleNotification skip trace logging for them.
	 */
	public static final String LOGGED_MESSAGE_TO_NOTIFICATION = "LoggedMessage";
	private static final String HANDLE_NOTIFICATION_METHOD_NAME = "handleNotification";
	private static final String HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD_NAME = "handleNotificationSubscription";
	private static final String LOG_MESSAGE_METHOD_NAME = "logMessage";
	private static final String RECORD_AUDIT_EVENT_METHOD_NAME = "recordAuditEvent";

	static {
		// getDeclaredMethod also finds package-private methods such as reload, which getMethod
		// would not.
		try {
			RELOAD_METHOD = AbstractMBean.class.getDeclaredMethod("reload", IEmptyArray.EMPTY_CLASS_ARRAY);
			HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD = AbstractMBean.class.getDeclaredMethod(
					HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD_NAME,
					new Class[] { String.class,
							String[].class,
							Long.class });
			SET_ATTRIBUTES_METHOD = AbstractMBean.class.getDeclaredMethod(
					"setAttributes",
					new Class[] { String[].class, Object[].class });
			GET_ATTRIBUTE_VALUES_METHOD = AbstractMBean.class.getDeclaredMethod(
					"getAttributeValues",
					new Class[] { String[].class });
			GET_MBEAN_INFO_METHOD = AbstractMBean.class.getDeclaredMethod(
					"getMBeanInfo",
					IEmptyArray.EMPTY_CLASS_ARRAY);
		} catch (NoSuchMethodException nsme) {
			// shouldn't happen
			nsme.printStackTrace();
		}

		// Twelve default attributes follow, all read-only except TraceMask, the only one that
		// passes true for isWritable. validateAttribute therefore refuses a set on any other
		// default.
		MBeanFeatureInfo mbInfo = null;
		// Specific component attributes...
		mbInfo = new MBeanAttributeInfo("ConfigID", String.class.getName(), "Configuration identity.", true, false,
				false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("Classname", String.class.getName(), "Component classname.", true, false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("ReleaseVersion", String.class.getName(), "Component release version.", true,
				false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("State", Short.class.getName(), "Execution state of the component.", true,
				false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("StateString", String.class.getName(),
				"Description of the execution state of the component.", true, false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("LastError", String.class.getName(), "Last (uncleared) error condition.", true,
				false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("LastErrorLevel", Integer.class.getName(), "Last (uncleared) error severity.",
				true, false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("LastErrorLevelString", String.class.getName(),
				"Last (uncleared) error severity description.", true, false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("Uptime", Long.class.getName(), "Execution time (milliseconds).", true, false,
				false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("Classpath", String.class.getName(), "Component classpath.", true, false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("TraceMask", Integer.class.getName(), "Debug bit mask.", true, true, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
		mbInfo = new MBeanAttributeInfo("TraceMaskValues", String.class.getName(), "Possible TraceMask values.", true,
				false, false);
		DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);

		// The only default operation. internalInvoke maps a call to it onto this class's reload
		// through RELOAD_METHOD.
		mbInfo = new MBeanOperationInfo("reload",
				"Asynchronously reload the component and restart the component if it was previously online.",
				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION);
		DEFAULT_OPERATION_INFOS.add(mbInfo);

		// The state notifications every component sends; the agent omits the Offline one.
		for (int i = IComponentState.STATE_OFFLINE; i <= IComponentState.STATE_ONLINE; i++) {
			// One notification info per state from STATE_OFFLINE to STATE_ONLINE inclusive, each
			// typed by category, subcategory and state text.
			mbInfo = new MBeanNotificationInfo(new String[] { INotification.CATEGORY_TEXT[0],
					INotification.SUBCATEGORY_TEXT[0], IComponentState.STATE_TEXT[i] }, MFNotification.class.getName(),
					"The component is " + IComponentState.STATE_TEXT[i] + '.');
			DEFAULT_NOTIFICATION_INFOS.add(mbInfo);
		}
	}

	/*
	 * Instantiate the requested component. Make sure that we get it right that
	 * is, if we can't successfully initialize the component then throw the
	 * relevant exception.
	 */
	AbstractMBean(ContainerImpl container,
			IComponent component,
			String id,
			String configID) throws Exception {
		// The component context is fetched before init because init receives it.
		m_container = container;
		m_component = component;
		m_componentContext = retrieveContext();
		m_componentClass = m_component.getClass();

		m_componentClassLoader = m_componentClass.getClassLoader();
		// When true, every call into the component sets the context loader to the component's
		// loader and transfers arguments and results between loaders.
		m_isDifferentClassLoader = m_componentClassLoader != m_container.m_defaultClassLoader;
		// The classpath is computed here only for loaders without URLs. Otherwise the Classpath
		// attribute is built from the loader's URLs on each read.
		if (!(m_componentClassLoader instanceof URLClassLoader)) {
			// the JVM's class path, in the form getClasspath() gives
			String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
			m_classpath = "";
			for (int i = 0; i < entries.length; i++)
				m_classpath += (i > 0 ? ";" : "") + new File(entries[i]).toURI().toURL().toExternalForm();
		}

		IContainerIdentity containerIdentity = m_container.getContainerIdentity();

		// Example: domain D, container C and id Q1 give "D.C:ID=Q1".
		m_objectName = new ObjectName(containerIdentity.getDomainName() + '.' + containerIdentity.getContainerName()
				+ ":ID=" + id);
		m_componentName = new CanonicalName(m_objectName.getCanonicalName());
		m_taskThreadName = m_componentName.getComponentName() + " - Task";
		m_timerTaskThreadName = m_componentName.getComponentName() + " - Timer Task";
		m_configID = configID;

		// The container's copy of this component's configuration. Its identity goes into every
		// state and notification this MBean builds.
		IElement element = m_container.getConfiguration(configID);
		m_elementIdentity = element.getIdentity();
		m_agentManagerID = m_componentName.getDomainName() + ".AGENT MANAGER:ID=AGENT MANAGER";

		m_lastErrorDescription = "";
		m_lastErrorLevel = 0;

		// init runs with the component's loader as context loader. The finally block resets it to
		// the container default even when init throws, and the exception then leaves the
		// constructor.
		try {
			if (m_isDifferentClassLoader) {
				Thread.currentThread().setContextClassLoader(m_componentClassLoader);
			}
			m_releaseVersion = m_componentContext.getConfiguration(false).getIdentity().getReleaseVersion();
			m_component.init(m_componentContext);

		} finally {
			if (m_isDifferentClassLoader) {
				Thread.currentThread().setContextClassLoader(m_container.m_defaultClassLoader);
			}
		}

		// Defaults come first; getMBeanInfo appends the component's attributes after them.
		m_attributes.addAll(DEFAULT_ATTRIBUTE_INFOS);

		// DEFAULT_OPERATION_INFOS holds only reload, and both filter strings contain "reload". So
		// the agent and the directory service start with no default operation, while every other
		// component gets reload.
		if (id.equals("AGENT")) {
			MBeanOperationInfo[] operationInfos = (MBeanOperationInfo[]) DEFAULT_OPERATION_INFOS
					.toArray(new MBeanOperationInfo[0]);

			for (int i = 0; i < operationInfos.length; i++) {
				// remove unsupported operations if the agent
				if ("start,stop,reload".indexOf(operationInfos[i].getName()) == -1) {
					m_operations.add(operationInfos[i]);
				}
			}
		} else if (id.equals("DIRECTORY SERVICE")) {
			MBeanOperationInfo[] operationInfos = (MBeanOperationInfo[]) DEFAULT_OPERATION_INFOS
					.toArray(new MBeanOperationInfo[0]);

			for (int i = 0; i < operationInfos.length; i++) {
				// remove unsupported operations if the directory service
				if ("reload".indexOf(operationInfos[i].getName()) == -1) {
					m_operations.add(operationInfos[i]);
				}
			}
		} else {
			m_operations.addAll(DEFAULT_OPERATION_INFOS);
		}

		// The agent also omits the Offline state notification.
		if (id.equals("AGENT")) {
			MBeanNotificationInfo[] notificationInfos = (MBeanNotificationInfo[]) DEFAULT_NOTIFICATION_INFOS
					.toArray(new MBeanNotificationInfo[0]);
			for (int i = 0; i < notificationInfos.length; i++) {
				// remove unsupported notifications if the agent
				if (!MFNotification.getType(notificationInfos[i].getNotifTypes()).equals(
						INotification.CATEGORY_TEXT[0] + '.'
								+ INotification.SUBCATEGORY_TEXT[0] + '.'
								+ IComponentState.STATE_TEXT[IComponentState.STATE_OFFLINE])) {
					m_notifications.add(notificationInfos[i]);
				}
			}
		} else {
			m_notifications.addAll(DEFAULT_NOTIFICATION_INFOS);
		}

	}

	/**
	 * Delegates to the subclass. Because this runs from the constructor, getContext sees subclass
	 * fields before the subclass constructor has set them.
	 */
	private IComponentContext retrieveContext() {
		return getContext();
	}

	abstract IComponentContext getContext();

	Context getInitialContext() {
		return m_container.getInitialContext();
	}

	String[] getAllAcceptedChanges() {
		// Returns a snapshot of the registered names in Hashtable enumeration order. After cleanup
		// has cleared the context, this throws Error instead.
		if (m_componentContext != null) {
			String[] resultList = new String[m_acceptChangesList.size()];

			Enumeration allChanges = m_acceptChangesList.keys();
			for (int i = 0; i < resultList.length; i++) {
				resultList[i] = (String) allChanges.nextElement();
			}

			return resultList;

		}
		throw new Error("No Context");
	}

	/**
	 * An update records a delta and a deletion the deleted name before the component handles the
	 * change. Handlers are adjusted only after it returns.
	 */
	void handleFileChange(IFSElementChange change) {
		if (change.getChangeType() == IElementChange.ELEMENT_UPDATED)
			setDelta((IDeltaElement) change.getElement());
		else if (change.getChangeType() == IElementChange.ELEMENT_DELETED)
			setDeletedElementName(change.getElement().getIdentity().getName());
		m_component.handleFileChange(change);

		adjustHandlers();
	}

	/**
	 * Same sequence as handleFileChange, for configuration elements: record the delta or deleted
	 * name, let the component handle the change, then adjust handlers.
	 */
	void handleElementChange(IElementChange change) {
		if (change.getChangeType() == IElementChange.ELEMENT_UPDATED)
			setDelta((IDeltaElement) change.getElement());
		else if (change.getChangeType() == IElementChange.ELEMENT_DELETED)
			setDeletedElementName(change.getElement().getIdentity().getName());
		m_component.handleElementChange(change);

		adjustHandlers();
	}

	IComponent getManagedComponent() {
		return m_component;
	}

	IComponentState getComponentState() {
		// Builds a fresh snapshot on each call. The sub-component map is null when the component
		// offers no getSubComponentStates method or that method fails.
		return new ComponentState(m_componentName, m_elementIdentity, m_component.getState(), m_lastErrorDescription,
				m_lastErrorLevel, getSubComponentStates());
	}

	@SuppressWarnings("unchecked")
	private Map<String, ISubComponentState[]> getSubComponentStates() {
		try {
			// Looked up by reflection on the component's public methods. Example: {"queue": {"Q1":
			// 1, "Q2": 0}} yields key "queue" with two SubComponentState entries, Q1 and Q2, in
			// map iteration order.
			Method getSubComponentStatesMethod = m_component.getClass().getMethod("getSubComponentStates");
			Map<String, Map<String, Short>> rawTypes = (Map<String, Map<String, Short>>) getSubComponentStatesMethod
					.invoke(m_component);
			Map<String, ISubComponentState[]> typeStates = new HashMap<String, ISubComponentState[]>();
			for (Map.Entry<String, Map<String, Short>> typeEntry : rawTypes.entrySet()) {
				String type = typeEntry.getKey();
				Set<Map.Entry<String, Short>> entries = typeEntry.getValue().entrySet();
				ISubComponentState[] subComponentStates = new ISubComponentState[entries.size()];
				int i = 0;
				for (Map.Entry<String, Short> stateEntry : entries) {
					subComponentStates[i++] = new SubComponentState(m_componentName, m_elementIdentity, stateEntry
							.getKey(), type, stateEntry.getValue());
				}
				typeStates.put(type, subComponentStates);
			}
			return typeStates;
		} catch (Exception e) {
			return null;
		}
	}

	final void preCleanup() {
		// Only raises the flag, which stops renewals, pending invocations and timer tasks from
		// starting further work. It releases nothing.
		m_isClosing = true;
	}

	void reload() throws Exception {
		// The flag is raised first, so in-flight work stops and failures while the container
		// reloads come back wrapped by throwWrappedExceptionOnUnload.
		preCleanup();
		m_container.reloadComponent(m_componentName.getComponentName());
	}

	synchronized void clearError() {
		// Synchronized like registerErrorCondition, so the level and the description change
		// together.
		m_lastErrorLevel = 0;
		m_lastErrorDescription = "";
	}

	void handleNotification(INotification notification) {
		// Routes an incoming notification to the handlers this MBean registered for the source
		// through addNotificationHandler. When this MBean's name ends in AGENT MANAGER, its
		// component first receives types starting with the first category text, which needs the
		// component to implement INotificationHandler.
		CanonicalName notificationSource = new CanonicalName(notification.getSourceIdentity().getCanonicalName());
		String notificationType = notification.getType();

		if ((notificationType.startsWith(INotification.CATEGORY_TEXT[0])) &&
				(m_componentName.getCanonicalName().endsWith("AGENT MANAGER"))) {
			((INotificationHandler) m_component).handleNotification(notification);
		}

		// A ForwardedBy attribute replaces the source used for lookup, so handlers registered for
		// the forwarder receive the notification.
		HashMap attributes = notification.getAttributes();
		if (attributes != null) {
			String forwardedBy = (String) attributes.get("ForwardedBy");
			if (forwardedBy != null) {
				notificationSource = new CanonicalName(forwardedBy);
			}
		}

		HashMap handlers = null;
		// find out if we are subscribed to that notification source
		synchronized (m_notificationSources) {
			handlers = getNotificationSourceHandlers(notificationSource);
		}
		if (handlers == null)
			return;

		// find all matching notification handlers
		Iterator iterator = handlers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String[] notificationTypes = (String[]) entry.getValue();
			// Each handler is called at most once per notification: on exact type equality or on a
			// trailing-* pattern, followed by break.
			for (int i = 0; i < notificationTypes.length; i++) {
				if (notificationTypes[i].equals(notificationType)) {
					((INotificationHandler) entry.getKey()).handleNotification(notification);
					break;
				} else if (notificationTypes[i].endsWith("*")) {
					int index = notificationTypes[i].indexOf("*");
					String typeSubstring = notificationTypes[i].substring(0, index - 1);
					if (notificationType.length() >= index) {
						String notificationTypeSubstring = notificationType.substring(0, index - 1);
						if (typeSubstring.equals(notificationTypeSubstring)) {
							((INotificationHandler) entry.getKey()).handleNotification(notification);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the handlers for this particular notification source, or the
	 * handlers for notifications by this particular component name (not qualified by container).
	 * If neither exist, returns null.
	 *
	 * @param notificationSource the source of the notification
	 * @return the handlers for this source, null if there aren't any
	 */
	private HashMap getNotificationSourceHandlers(CanonicalName notificationSource) {
		// Example: source D.C1:ID=Q has container C1, unlike component Q, so the scan returns the
		// first entry ending ":ID=Q" in HashMap order, which may be D.C2:ID=Q rather than
		// D.C1:ID=Q. A name whose container equals its component is looked up exactly.
		String componentName = notificationSource.getComponentName();
		if (componentName.compareTo(notificationSource.getContainerName()) == 0) {
			return (HashMap) m_notificationSources.get(notificationSource.getCanonicalName());
		} else {
			// match any source registered for this component name
			Iterator notificationSources = m_notificationSources.entrySet().iterator();
			while (notificationSources.hasNext()) {
				Map.Entry entry = (Map.Entry) notificationSources.next();
				if (((String) entry.getKey()).endsWith(":ID=" + componentName)) {
					return (HashMap) entry.getValue();
				}
			}
			return null;
		}
	}

	void handleFSNamingNotification(INamingNotification notification) {
		m_component.handleFSNamingNotification(notification);
	}

	/**
	 * Stops renewals, cancels timer tasks and pending re-deliveries and ends their threads, then
	 * releases the component. The trace mask is read before m_component is cleared, so later
	 * notification logging can still use it.
	 */
	void cleanup() {
		// Interrupting makes the renewal thread leave its sleep and exit.
		if (m_notificationSubscriptionRenewalThread != null)
			m_notificationSubscriptionRenewalThread.interrupt();

		// cancel each task that is still scheduled
		Object[] tasks = m_scheduledTasks.keySet().toArray();
		// The keys are copied first because cancelTask removes each entry from m_scheduledTasks
		// while this loop runs.
		for (int i = 0; i < tasks.length; i++) {
			cancelTask((Runnable) tasks[i]);
		}
		// shutdownNow drops pending Online re-deliveries and stops both executor threads.
		m_notificationsThreadPoolExecutor.shutdownNow();
		// Must come before m_component is cleared. sendNotification, invokeHandleNotification and
		// renewNotificationSubscriptions fall back to this value when getTraceMask throws
		// NullPointerException.
		m_traceMaskOnCleanup = m_component.getTraceMask();
		m_component = null;
		m_componentContext = null;
		m_componentClassLoader = null;
		m_elementIdentity = null;
	}

	void loadComponent(String id, String configID, boolean start, int traceMask) throws Exception {
		m_container.loadComponent(id, configID, start, traceMask, false);
	}

	void unloadComponent(String id) throws Exception {
		m_container.unloadComponent(id);
	}

	String getConfigID() {
		return m_configID;
	}

	Boolean acceptChanges(String elementName, String dirName) {
		// True when either the element or its directory has been registered. A dead context throws
		// Error.
		if (m_componentContext != null)
			return new Boolean(acceptChanges(elementName) || acceptChanges(dirName));

		throw new Error("No Context");
	}

	boolean isLogicalRequest(String elementName) {
		// True for both markers, and false for configuration-ID entries, whose values are strings.
		Object obj = m_acceptChangesList.get(elementName);

		return (obj != null && (obj.equals(LOGICAL_NOTIFY) || obj.equals(FILE_NOTIFY)));
	}

	boolean isFileRequest(String elementName) {
		// Only FILE_NOTIFY, set by registerFileChangeInterest, counts.
		Object obj = m_acceptChangesList.get(elementName);

		return (obj != null && (obj.equals(FILE_NOTIFY)));
	}

	void setRuntimeConfiguration(IDirElement configuration) {
		m_container.setRuntimeConfiguration(configuration);
	}

	IElement getConfiguration(String configID, boolean acceptChanges) {
		return getConfiguration(configID, acceptChanges, false);
	}

	IElement getConfiguration(String configID, boolean acceptChanges, boolean alwaysFromDS) {
		// Null means this component's own configuration.
		if (configID == null)
			configID = m_configID;

		// Registration stores the ID as its own value. Example: getConfiguration("X", true) puts
		// X→X, and a later call with false removes it.
		if (acceptChanges && m_acceptChangesList.get(configID) == null) {
			m_acceptChangesList.put(configID, configID);
		}

		if (!acceptChanges) {
			Object obj = m_acceptChangesList.get(configID);
			// Only a string entry equal to the ID is removed, so a LOGICAL_NOTIFY or FILE_NOTIFY
			// marker under the same name survives.
			if (obj != null && obj.equals(configID)) {
				m_acceptChangesList.remove(configID);
			}
		}

		return m_container.getConfiguration(configID, alwaysFromDS);
	}

	public int checkFSConfiguration(String path) {
		return m_container.checkFSConfiguration(path);
	}

	IElement getFSConfiguration(String path, boolean notify) {
		return getFSConfiguration(path, notify, false);
	}

	IElement getFSConfiguration(String path, boolean notify, boolean alwaysFromDS) {
		// With notify, the name maps to LOGICAL_NOTIFY, replacing any FILE_NOTIFY marker. Without
		// notify, whatever entry the name has is removed. A null element changes nothing.
		IElement fsElement = m_container.getFSConfiguration(path, alwaysFromDS);

		if (fsElement != null && notify)
			m_acceptChangesList.put(fsElement.getIdentity().getName(), LOGICAL_NOTIFY);

		if (!notify && fsElement != null) {
			String storageName = fsElement.getIdentity().getName();
			m_acceptChangesList.remove(storageName);
		}

		return fsElement;
	}

	IElement registerFileChangeInterest(String path) {
		// The path may carry a fixed scheme prefix and a domain. Both are stripped, so the
		// container sees a separator-rooted path.
		String sonicFSPrefix = "sonicfs://";
		String configName = path;

		if (configName.startsWith(sonicFSPrefix)) {
			configName = configName.substring(sonicFSPrefix.length());
		}

		// A path that does not start with the separator must begin with this component's domain
		// name, up to the first separator. Any other domain throws MFRuntimeException.
		if (!configName.startsWith(DSComponent.MF_DIR_SEPARATOR_STRING)) {
			String domainName = configName.substring(0, configName.indexOf(DSComponent.MF_DIR_SEPARATOR_STRING));
			if (!domainName.equals(this.m_componentName.getDomainName()))
				throw new MFRuntimeException("Domain name in register file interest is not known: " + domainName);

			configName = configName.substring(configName.indexOf(DSComponent.MF_DIR_SEPARATOR_STRING));
		}

		IElement fileEnvelope = m_container.getFSConfiguration(configName);

		// FILE_NOTIFY makes both isFileRequest and isLogicalRequest true for the element.
		if (fileEnvelope != null)
			m_acceptChangesList.put(fileEnvelope.getIdentity().getName(), FILE_NOTIFY);

		return fileEnvelope;
	}

	void unregisterFileChangeInterest(String path) {
		// Same normalization and domain check as registerFileChangeInterest. The entry is removed
		// whatever its marker.
		String sonicFSPrefix = "sonicfs://";
		String configName = path;

		if (configName.startsWith(sonicFSPrefix)) {
			configName = configName.substring(sonicFSPrefix.length());
		}

		if (!configName.startsWith(DSComponent.MF_DIR_SEPARATOR_STRING)) {
			String domainName = configName.substring(0, configName.indexOf(DSComponent.MF_DIR_SEPARATOR_STRING));
			if (!domainName.equals(this.m_componentName.getDomainName()))
				throw new MFRuntimeException("Domain name in register file interest is not known: " + domainName);

			configName = configName.substring(configName.indexOf(DSComponent.MF_DIR_SEPARATOR_STRING));
		}

		IElement fileEnvelope = m_container.getFSConfiguration(configName);

		if (fileEnvelope != null)
			m_acceptChangesList.remove(fileEnvelope.getIdentity().getName());
	}

	File getLocalFile(String path) throws MFException {
		return m_container.getLocalFile(path);
	}

	String getPrivateSubDir(String baseDir) {
		return m_container.getPrivateSubDir(m_configID, baseDir);
	}

	IElement[] getConfigurations(String[] configIDs, boolean[] acceptChanges) {
		// Both arrays are required and must have equal lengths. A false entry leaves any existing
		// registration in place rather than removing it.
		if ((configIDs != null) && (acceptChanges != null)) {
			if (configIDs.length != acceptChanges.length)
				throw new IllegalArgumentException(
						"'acceptChanges' must have the same number of array elements as 'configIDs'.");

			for (int i = 0; i < configIDs.length; i++) {
				if (acceptChanges[i] && m_acceptChangesList.get(configIDs[i]) == null) {
					m_acceptChangesList.put(configIDs[i], configIDs[i]);
				}
			}
		} else {
			throw new IllegalArgumentException("The parameters must not be 'null'.'");
		}

		return m_container.getConfigurations(configIDs);
	}

	IElement[] getConfigurations(String dirName, boolean acceptChanges) {
		// The directory name maps to itself; false does not remove an earlier registration.
		if (acceptChanges)
			m_acceptChangesList.put(dirName, dirName);

		return m_container.getConfigurations(dirName, new Boolean(acceptChanges));
	}

	private boolean acceptChanges(String entityName) {
		return (m_acceptChangesList.containsKey(entityName));
	}

	synchronized boolean registerErrorCondition(String errorMessage, int errorLevel) {
		// Levels outside 0..2 are rejected. Example: with level 1 recorded, a level-2 report
		// returns false and changes nothing, while level 1 or 0 replaces it. With level 0
		// recorded, any valid level is accepted.
		if (errorLevel < 0 || errorLevel > 2) {
			throw new IllegalArgumentException("Illegal error level: " + errorLevel);
		}
		if (m_lastErrorLevel != 0)
			// keep an existing error with a lower level
			if (errorLevel > m_lastErrorLevel) {
				return false;
			}
		m_lastErrorLevel = errorLevel;
		m_lastErrorDescription = (errorMessage == null ? "" : errorMessage);
		return true;
	}

	abstract void addSharedPath(URL url) throws UnsupportedOperationException;

	abstract void addSharedClassname(String classname) throws UnsupportedOperationException;

	boolean isOperationExported(String operationName, String[] signature) {
		// Operations named in the cached MBeanInfo are exported; otherwise only the framework
		// operations below or DynamicMBean methods pass. getMBeanInfo must have run first.
		if (getOperationInfo(operationName, signature) == null) {
			// operations used by the framework itself
			if (operationName.equals(HANDLE_NOTIFICATION_METHOD_NAME) && (signature.length == 1) &&
					(signature[0].equals(HANDLE_NOTIFICATION_SIGNATURE[0]))) {
				return true;
			} else if ((operationName.equals(LOG_MESSAGE_METHOD_NAME)) &&
					(m_componentName.getComponentName().equals("AGENT MANAGER"))) {
				return true;
			} else if ((operationName.equals(RECORD_AUDIT_EVENT_METHOD_NAME)) &&
					(m_componentName.getComponentName().equals("AGENT MANAGER"))) {
				return true;
			} else if ((operationName.equals(HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD_NAME)) && (signature.length == 3) &&
					(signature[0].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[0])) &&
					(signature[1].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[1])) &&
					(signature[2].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[2]))) {
				return true;
			} else if (operationName.equals("setAttributes") && (signature.length == 2) &&
					(signature[0].equals(SET_ATTRIBUTES_SIGNATURE[0])) &&
					(signature[1].equals(SET_ATTRIBUTES_SIGNATURE[1]))) {
				return true;
			} else if (operationName.equals("getAttributeValues") && (signature.length == 1) &&
					(signature[0].equals(GET_ATTRIBUTE_VALUES_SIGNATURE[0]))) {
				return true;
			} else {
				// otherwise only the DynamicMBean methods are exported
				try {
					// Example: "getAttribute" with ["java.lang.String"] matches
					// DynamicMBean.getAttribute and is exported. Primitive names such as "int"
					// fail Class.forName and are refused.
					Class[] classes = new Class[signature.length];
					for (int i = 0; i < signature.length; i++) {
						classes[i] = Class.forName(signature[i]);
					}
					DynamicMBean.class.getDeclaredMethod(operationName, classes);
					return true;
				} catch (ClassNotFoundException cnfe) {
					// do nothing
				} catch (NoSuchMethodException nsme) {
					// do nothing
				}
			}
			return false;
		}
		return true;
	}

	ObjectName getObjectName() {
		return m_objectName;
	}

	// DynamicMBean methods

	public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// Reads the cached MBeanInfo, so getMBeanInfo must have run first.
		MBeanAttributeInfo info = getAttributeInfo(name);
		if (info == null) {
			throw new AttributeNotFoundException(name + " is not a valid attribute.");
		}
		if (!info.isReadable()) {
			throw new AttributeNotFoundException(name + " is not a readable attribute.");
		}

		// These seven are answered from this MBean's own fields. State, Uptime, TraceMask and the
		// other defaults fall through to the component.
		if (name.equals("ConfigID")) {
			return m_configID;
		} else if (name.equals("Classname")) {
			return m_componentClass.getName();
		} else if (name.equals("ReleaseVersion")) {
			return m_releaseVersion;
		} else if (name.equals("LastError")) {
			return m_lastErrorDescription;
		} else if (name.equals("LastErrorLevel")) {
			return new Integer(m_lastErrorLevel);
		} else if (name.equals("LastErrorLevelString")) {
			return Level.LEVEL_TEXT[m_lastErrorLevel];
		} else if (name.equals("Classpath")) {
			return m_classpath == null ? getClasspath() : m_classpath;
		}

		try {
			// A DynamicMBean component answers for itself. Otherwise a public no-argument getter
			// named "get" plus the attribute, e.g. getTraceMask, is called.
			if (m_component instanceof DynamicMBean) {
				return ((DynamicMBean) m_component).getAttribute(name);
			}

			Method method = m_componentClass.getMethod("get" + name, IEmptyArray.EMPTY_CLASS_ARRAY);
			return method.invoke(m_component, IEmptyArray.EMPTY_OBJECT_ARRAY);
		} catch (Exception e) {
			// A missing getter becomes ReflectionException. Anything else, including a getter's
			// exception wrapped in InvocationTargetException, becomes MBeanException.
			if (e instanceof NoSuchMethodException) {
				throw new ReflectionException(e);
			}
			throw new MBeanException(e);
		}
	}

	public AttributeList getAttributes(String[] names) {
		// Failing names are left out, so the list may be shorter than names and does not keep
		// positions.
		AttributeList attributeList = new AttributeList();
		for (int i = 0; i < names.length; i++) {
			try {
				attributeList.add(new Attribute(names[i], getAttribute(names[i])));
			} catch (Throwable t) {
				// if one attribute is reflected upon problematically then
				// ignore it and return partial results
			}
		}
		return attributeList;
	}

	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		try {
			// dynamic components handle their own attributes
			if (m_component instanceof DynamicMBean) {
				((DynamicMBean) m_component).setAttribute(attribute);
				return;
			}

			String name = attribute.getName();
			// Other components need an attribute that is writable in the info and a value whose
			// class name equals the declared type. TraceMask, declared Integer, accepts an Integer
			// but not a Long.
			MBeanAttributeInfo info = validateAttribute(name);

			Object value = getAttributeValue(attribute, info);
			setAttribute(name, value);
		} catch (Exception e) {
			if (e instanceof NoSuchMethodException) {
				throw new ReflectionException(e);
			}
			throw new MBeanException(e);
		}
	}

	MBeanAttributeInfo validateAttribute(String name) throws AttributeNotFoundException {
		MBeanAttributeInfo info = getAttributeInfo(name);
		if (info == null) {
			throw new AttributeNotFoundException(name + " is not a valid attribute.");
		}
		if (!info.isWritable()) {
			throw new AttributeNotFoundException(name + " is not a writeable attribute.");
		}
		return info;
	}

	Object getAttributeValue(Attribute attribute, MBeanAttributeInfo info) throws InvalidAttributeValueException {
		// Null passes this check. Any other value must be exactly the declared class, so
		// subclasses are rejected.
		Object value = attribute.getValue();
		if (value != null) {
			if (!value.getClass().getName().equals(info.getType())) {
				throw new InvalidAttributeValueException();
			}
		}
		return value;
	}

	// note: this method is used by the framework
	public String[] setAttributes(String[] names, Object[] values) {
		// Used by the framework through internalInvoke. Returns the names of the attributes that
		// were set, in input order, skipping failures; mismatched lengths throw before anything is
		// set.
		if (names.length != values.length)
			throw new RuntimeException("The number of attribute names does not match the number of values.");

		if (values.length == 0)
			return IEmptyArray.EMPTY_STRING_ARRAY;

		AttributeList attributes = new AttributeList();
		for (int i = 0; i < names.length; i++) {
			attributes.add(new Attribute(names[i], values[i]));
		}

		AttributeList updatedAttributes = setAttributes(attributes);
		String[] returnValue = new String[updatedAttributes.size()];
		for (int i = 0; i < updatedAttributes.size(); i++) {
			returnValue[i] = ((Attribute) updatedAttributes.get(i)).getName();
		}

		return returnValue;
	}

	public AttributeList setAttributes(AttributeList attributes) {
		// Each attribute is tried on its own, and the returned list holds only those that
		// setAttribute accepted.
		AttributeList updatedAttributes = new AttributeList();
		for (int i = 0, length = attributes.size(); i < length; i++) {
			Attribute attribute = (Attribute) attributes.get(i);
			try {
				setAttribute(attribute);
				updatedAttributes.add(attribute);
			} catch (Exception e) {
				// if we locate an error then just skip this attribute
				// because we don't know what to do with it without
				// blowing up.
			}
		}
		return updatedAttributes;
	}

	public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// Only operations in the cached MBeanInfo with an exactly matching signature get through
		// to internalInvoke.
		MBeanOperationInfo info = getOperationInfo(operationName, signature);
		if (info == null) {
			throw new ReflectionException(new NoSuchMethodException(), "Unknown operation: " + operationName);
		}

		try {
			return internalInvoke(operationName, params, signature);
		} catch (Throwable e) {
			// mapping permits throwing meaningful JMX exceptions
			try {
				ExceptionMapper.throwMappedException(e, false, false);
			} catch (MBeanException mBeanException) {
				throw mBeanException;
			} catch (ReflectionException reflectionException) {
				throw reflectionException;
			} catch (Exception exception) {
				if (exception instanceof RuntimeException) {
					throw (RuntimeException) exception;
				}
			}
			// mapping failed lets trace the original and throw a generic
			// exception
			logMessage("Please report to Sonic the following trace...", e, Level.ERROR);
			throw new RuntimeErrorException(new Error("Runtime error: check agent for details"));
		}
	}

	public MBeanInfo getMBeanInfo() {
		// Built on the first call and cached. Component infos are appended to the lists only then,
		// so later changes in the component's infos are not picked up.
		if (m_mbeanInfo == null) {
			// get the current component attributes, ops & notifications
			if (m_component instanceof DynamicMBean) {
				m_mbeanInfo = ((DynamicMBean) m_component).getMBeanInfo();

				MBeanAttributeInfo[] attributes = m_mbeanInfo.getAttributes();
				if (attributes != null) {
					for (int i = 0; i < attributes.length; i++)
						m_attributes.add(attributes[i]);
				}
				MBeanOperationInfo[] operations = m_mbeanInfo.getOperations();
				if (operations != null) {
					for (int i = 0; i < operations.length; i++)
						m_operations.add(operations[i]);
				}
				MBeanNotificationInfo[] notifications = m_mbeanInfo.getNotifications();
				if (notifications != null) {
					for (int i = 0; i < notifications.length; i++)
						m_notifications.add(notifications[i]);
				}
			} else {

				MBeanAttributeInfo[] attributes = m_component.getAttributeInfos();
				if (attributes != null) {
					for (int i = 0; i < attributes.length; i++)
						m_attributes.add(attributes[i]);
				}
				MBeanOperationInfo[] operations = m_component.getOperationInfos();
				if (operations != null) {
					for (int i = 0; i < operations.length; i++)
						m_operations.add(operations[i]);
				}
				MBeanNotificationInfo[] notifications = m_component.getNotificationInfos();
				if (notifications != null) {
					for (int i = 0; i < notifications.length; i++)
						m_notifications.add(notifications[i]);
				}
			}

			// always use this MBean's Java class for the class name
			Class mBeanClass = getClass();

			// The single constructor info describes the first public constructor of this MBean's
			// concrete class.
			MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[1];
			constructors[0] = new MBeanConstructorInfo("Framework constructor", mBeanClass.getConstructors()[0]);
			m_mbeanInfo = new MBeanInfo(mBeanClass.getName(),
					"Sonic MBean",
					(MBeanAttributeInfo[]) m_attributes.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY),
					constructors,
					(MBeanOperationInfo[]) m_operations.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY),
					(MBeanNotificationInfo[]) m_notifications.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY));
		}

		return m_mbeanInfo;
	}

	// javax.management.NotificationEmitter methods

	public void addNotificationListener(NotificationListener listener,
	                                    NotificationFilter filter,
	                                    Object handback) {
		synchronized (m_notificationListeners) {
			// Adding the same listener, handback and filter twice keeps one entry. Equal filters
			// under different handbacks are kept separately.
			HashMap handbacks = (HashMap) m_notificationListeners.get(listener);
			if (handbacks == null) {
				handbacks = new HashMap();
				m_notificationListeners.put(listener, handbacks);
			}
			ArrayList filters = (ArrayList) handbacks.get(handback);
			if (filters == null) {
				filters = new ArrayList();
				handbacks.put(handback, filters);
			}
			if (!filters.contains(filter))
				filters.add(filter);
		}
	}

	public void removeNotificationListener(NotificationListener listener,
	                                       NotificationFilter filter,
	                                       Object handback)
			throws ListenerNotFoundException {
		synchronized (m_notificationListeners) {
			// The exact triple must exist. Removing its last filter drops the handback, and
			// removing the last handback drops the listener.
			HashMap handbacks = (HashMap) m_notificationListeners.get(listener);
			if (handbacks == null)
				throw new ListenerNotFoundException("Unknown listener");
			ArrayList filters = (ArrayList) handbacks.get(handback);
			if (filters == null)
				throw new ListenerNotFoundException("Unknown handback");
			if (!filters.remove(filter))
				throw new ListenerNotFoundException("Unknown filter");
			if (filters.isEmpty()) {
				handbacks.remove(handback);
				if (handbacks.isEmpty()) {
					m_notificationListeners.remove(listener);
				}
			}
		}
	}

	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		synchronized (m_notificationListeners) {
			// Removes the listener together with every handback and filter it had.
			if (m_notificationListeners.remove(listener) == null)
				throw new ListenerNotFoundException("Unknown listener");
		}
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		// Reads the cached info, so getMBeanInfo must have run before.
		return m_mbeanInfo.getNotifications();
	}

	// internal methods

	private String getClasspath() {
		StringBuffer sb = new StringBuffer();
		// Reached only when the constructor found a URLClassLoader. The URLs are joined with ';',
		// like the precomputed form.
		URL[] urls = ((URLClassLoader) m_componentClassLoader).getURLs();
		for (int i = 0; i < urls.length; i++) {
			if (i > 0)
				sb.append(";");
			sb.append(urls[i].toExternalForm());
		}
		return sb.toString();
	}

	MBeanAttributeInfo getAttributeInfo(String name) {
		// Linear search by name in the cached info; returns null when the name is absent.
		MBeanAttributeInfo[] attributes = m_mbeanInfo.getAttributes();
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].getName().equals(name)) {
				return attributes[i];
			}
		}
		return null;
	}

	private MBeanOperationInfo getOperationInfo(String operationName, String[] signature) {
		// The name and every parameter type string must match, so overloads are told apart by
		// signature.
		MBeanOperationInfo[] operations = m_mbeanInfo.getOperations();
		for (int i = 0; i < operations.length; i++) {
			if (operations[i].getName().equals(operationName)) {
				MBeanParameterInfo[] params = operations[i].getSignature();
				if (params.length == signature.length) {
					// each parameter type must match the requested signature
					boolean matches = true;
					for (int j = 0; j < params.length; j++) {
						if (!params[j].getType().equals(signature[j])) {
							matches = false;
							break;
						}
					}
					if (matches) {
						return operations[i];
					}
				}
			}
		}
		return null;
	}

	// note: this method is used by the framework
	public Object[] getAttributeValues(String[] names) {
		// Result positions match names. A failing attribute leaves null in its slot, so null may
		// also mean failure.
		Object[] values = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				values[i] = getAttribute(names[i]);
			} catch (Exception e) {
				// if we locate an error with any particular attribute return
				// null value for it and continue looking for the other attribute values
			}
		}
		return values;
	}

	private void setAttribute(String name, Object value) throws Exception {
		// log attribute set request
		int traceMask = m_component.getTraceMask();
		Object originalValue = null;
		// Trace bits: 1 or 2 reads the old value first, 2 logs the set, and 1 adds the old and new
		// values. Example: mask 3 logs both values, mask 2 logs only the name, and mask 1 reads
		// the old value but logs nothing.
		if ((traceMask & 3) > 0) {
			originalValue = getAttribute(name);
		}

		// The setter is found by the value's exact runtime class, so an Integer value needs
		// setX(Integer), not setX(int).
		Method method = m_componentClass.getMethod("set" + name, new Class[] { value.getClass() });

		//Entering component space invoking methods on it
		try {
			// The value and the context loader are switched to the component's loader for the
			// call. The loader is reset to the container default afterwards, even on failure.
			if (m_isDifferentClassLoader) {
				Thread.currentThread().setContextClassLoader(m_componentClassLoader);
				value = ContainerUtil.transferObject(value, m_componentClassLoader);
			}

			method.invoke(m_component, value);
		}
		finally {
			if (m_isDifferentClassLoader)
				Thread.currentThread().setContextClassLoader(m_container.m_defaultClassLoader);
		}

		if ((traceMask & 2) > 0) {
			StringBuffer msg = new StringBuffer("Set attribute [" + name + "]");
			if ((traceMask & 1) > 0) {
				msg.append(", values...");
				msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(originalValue);
				msg.append(IContainer.NEWLINE).append("\tNew value      = ").append(value);
			}
			logMessage(msg.toString(), Level.TRACE);
		}

	}

	Object internalInvoke(String operationName, Object[] params, String[] signature) throws Exception {
		// Framework operations run on this MBean; anything else runs on the component. Exceptions
		// are sorted in the catch clauses below.
		Object returnValue = null;
		try {
			Method method = null;
			Object target = null;
			// Each framework operation is recognised by name and exact signature. A match sets the
			// target to this object and picks the cached Method.
			if ((operationName.equals("reload")) && (signature.length == 0)) {
				target = this;
				method = RELOAD_METHOD;
			} else if ((operationName.equals(HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD_NAME)) &&
					(signature.length == 3) &&
					(signature[0].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[0])) &&
					(signature[1].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[1])) &&
					(signature[2].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[2]))) {
				target = this;
				method = HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD;
			} else if ((operationName.equals("setAttributes")) &&
					(signature.length == 2) &&
					(signature[0].equals(SET_ATTRIBUTES_SIGNATURE[0])) &&
					(signature[1].equals(SET_ATTRIBUTES_SIGNATURE[1]))) {
				target = this;
				method = SET_ATTRIBUTES_METHOD;
			} else if ((operationName.equals("getAttributeValues")) &&
					(signature.length == 1) &&
					(signature[0].equals(GET_ATTRIBUTE_VALUES_SIGNATURE[0]))) {
				target = this;
				method = GET_ATTRIBUTE_VALUES_METHOD;
			} else if ((operationName.equals("getMBeanInfo")) &&
					(signature.length == 0)) {
				target = this;
				method = GET_MBEAN_INFO_METHOD;
			} else {
				// start is refused in a fault-tolerant container that is neither failing over nor
				// active.
				if (operationName.equals("start"))
					if (m_container.isFTContainer() && !m_container.isFailingOver() &&
							!m_container.getContainerFT().isActive())
						throw new IllegalStateException(
								"Cannot start component when the container is " +
										IFaultTolerantState.STATE_TEXT[m_container.getContainerFT().getState()]);
			}

			// Component operations: parameter types are loaded through the component's loader and
			// the public method is looked up. A DynamicMBean component keeps method null and
			// receives the name and signature instead.
			if (target == null) {
				target = m_component;
				if (!(target instanceof DynamicMBean)) {
					Class[] parameterTypes = new Class[signature.length];
					for (int i = 0; i < signature.length; i++) {
						parameterTypes[i] = m_componentClassLoader.loadClass(signature[i]);
					}
					method = m_componentClass.getMethod(operationName, parameterTypes);
				}
			}

			// A null method means the DynamicMBean path, where the signature array is passed in
			// the Method's place.
			if (method == null)
				returnValue = internalInvoke(target, operationName, signature, params);
			else
				returnValue = internalInvoke(target, operationName, method, params);
		} catch (FatalException e) {
			// definitely need to shutdown
			logMessage("Failed operation [" + operationName + "], trace follows...", e, Level.SEVERE);
			// A FatalException or SessionException shuts the agent down with code 4 before
			// rethrowing.
			m_container.m_agent.shutdown(4);
			throw e;
		} catch (SessionException e) {
			// something severe happened to the database
			logMessage("Failed operation [" + operationName + "], trace follows...", e, Level.SEVERE);
			m_container.m_agent.shutdown(4);
			throw e;
		} catch (MFException e) {
			// MF exceptions go out unchanged, or wrapped while closing.
			throwWrappedExceptionOnUnload(e);
		} catch (MFRuntimeException e) {
			throwWrappedExceptionOnUnload(e);
		} catch (RuntimeException e) {
			// protect the agent
			if (e.getClass().getName().startsWith("java.")) {
				throwWrappedExceptionOnUnload(e);
			}
			// Reached only for runtime exceptions outside java.*, since
			// throwWrappedExceptionOnUnload always throws; they travel as the linked exception of
			// a new MFRuntimeException. Checked exceptions get the same treatment with MFException
			// below.
			MFRuntimeException mfe = new MFRuntimeException();
			mfe.setLinkedException(e);
			throwWrappedExceptionOnUnload(mfe);
		} catch (Exception e) {
			// protect the agent
			if (e.getClass().getName().startsWith("java.")) {
				throwWrappedExceptionOnUnload(e);
			}
			MFException mfe = new MFException();
			mfe.setLinkedException(e);
			throwWrappedExceptionOnUnload(mfe);
		} catch (OutOfMemoryError e) {
			// Errors are logged and rethrown unwrapped.
			logMessage("Failed operation [" + operationName + "] due to insufficient memory...", e, Level.SEVERE);
			throw e;
		} catch (Error e) {
			logMessage("Failed operation [" + operationName + "], trace follows...", e, Level.SEVERE);
			throw e;
		}

		return returnValue;
	}

	void throwWrappedExceptionOnUnload(Exception e) throws Exception {
		// Always throws. While closing, the cause is linked to a new MFRuntimeException; otherwise
		// it goes out as given.
		if (m_isClosing) {
			MFRuntimeException mfe = new MFRuntimeException(
					"Request failure occured while unloading/reloading");
			mfe.setLinkedException(e);
			throw mfe;
		} else {
			throw e;
		}
	}

	Object internalInvoke(Object target, String operationName, Object object, Object[] params) throws Exception {
		// log operation invocation
		int traceMask = m_component.getTraceMask();

		Object returnValue = null;

		// The caller's context loader is saved so the finally block can put it back; if none was
		// saved, the default loader is used.
		ClassLoader contextClassLoader = null;
		try {
			if (m_isDifferentClassLoader) {
				contextClassLoader = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(m_componentClassLoader);
				params = (Object[]) ContainerUtil.transferObject(params, m_componentClassLoader);
			}

			// object is either a signature array, for DynamicMBean targets, or a Method.
			if ((target instanceof DynamicMBean) && (object instanceof String[])) {
				returnValue = ((DynamicMBean) target).invoke(operationName, params, (String[]) object);
			} else {
				returnValue = ((Method) object).invoke(target, params);
			}
			// Results go back to the container default loader before the caller sees them.
			if (m_isDifferentClassLoader)
				returnValue = ContainerUtil.transferObject(returnValue, m_container.m_defaultClassLoader);
		} catch (InvocationTargetException e) {
			// The cause of a reflective call is unwrapped and rethrown. Only a Throwable that is
			// neither Exception nor Error is logged and replaced by MFRuntimeException.
			Throwable throwable = e.getTargetException();
			if (throwable instanceof Exception) {
				throw (Exception) throwable;
			}
			if (throwable instanceof Error) {
				throw (Error) throwable;
			}
			String msg = "Operation [" + operationName + "] failure on: " + m_componentName.getCanonicalName();
			logMessage(msg + ",trace follows...", throwable, Level.ERROR);
			throw new MFRuntimeException(msg);
		} finally {
			if (m_isDifferentClassLoader)
				Thread.currentThread().setContextClassLoader(
						contextClassLoader == null ? m_container.m_defaultClassLoader : contextClassLoader);
		}

		// Bit 4 logs the operation name. Bit 1 adds each parameter and the return value, the
		// latter whenever it is non-null or the Method is not void.
		if ((traceMask & 4) > 0) {
			StringBuffer msg = new StringBuffer("Operation invoked [" + operationName + "]");
			if ((traceMask & 1) > 0) {
				if ((params.length > 0) ||
						(returnValue != null) ||
						((object instanceof Method) && (!((Method) object).getReturnType().equals(Void.TYPE)))) {
					msg.append(", details...");
					if (params.length > 0) {
						for (int i = 0; i < params.length; i++) {
							msg.append(IContainer.NEWLINE).append("\tparams[").append(i).append("] = ").append(
									toString(params[i]));
						}
					}
					if ((returnValue != null) ||
							((object instanceof Method) && (!((Method) object).getReturnType().equals(Void.TYPE)))) {
						msg.append(IContainer.NEWLINE).append("\treturn = ").append(toString(returnValue));
					}
				}
			}
			logMessage(msg.toString(), Level.TRACE);
		}
		return returnValue;
	}

	private String toString(Object object) {
		// Formats values for trace logs. Null stays null, lists and sets become arrays, and arrays
		// show their size and at most ten items, each formatted recursively.
		if (object == null) {
			return null;
		}

		if (object instanceof List) {
			object = ((List) object).toArray();
		}

		if (object instanceof Set) {
			object = ((Set) object).toArray();
		}

		if (!object.getClass().isArray()) {
			return object.toString();
		}

		try {
			// Example: 12 items give "Array of 12 items; first 10 items: {…}" with ten entries,
			// and exactly 10 give "Array of 10 items: {…}" with all ten.
			int origLength = Array.getLength(object);
			StringBuffer sb = new StringBuffer();
			sb.append("Array of " + origLength + " items");
			int useLength = 10;

			if (origLength < 10) {
				useLength = origLength;
			}
			if (origLength > 10) {
				sb.append("; first 10 items: ");
			} else {
				sb.append(": ");
			}
			sb.append('{');
			for (int i = 0; i < useLength; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(toString(Array.get(object, i)));
			}
			sb.append('}');

			return sb.toString();
		} catch (Exception illegal) {
			return (" Parsing array we got " + illegal.toString());
		}
	}

	INotification createNotification(short category, String subCategory, String eventName, int severityLevel) {
		// Every notification carries this MBean's object name, a per-MBean sequence number and the
		// component identity as its source.
		MFNotification notification = new MFNotification(m_objectName,
				category,
				subCategory,
				eventName,
				severityLevel);

		if (m_notificationSequenceNumber == null)
			m_notificationSequenceNumber = new long[] { 0 };
		// The counter array itself is the lock, so concurrent senders get distinct numbers.
		synchronized (m_notificationSequenceNumber) {
			notification.setSequenceNumber(m_notificationSequenceNumber[0]++);
		}

		notification.setSourceIdentity(new ComponentIdentity(m_componentName, m_elementIdentity));
		return notification;
	}

	void sendNotification(final INotification notification) {
		// track whether the notification has been forwarded
		HashMap attributes = notification.getAttributes();
		// Delivery order: an optional trace log, then internal delivery to the agent manager and
		// handler delegates, then JMX listeners on another thread.
		boolean isForwardedNotification =
				((attributes != null) &&
				attributes.containsKey("ForwardedBy"));

		// Falls back to the mask saved by cleanup when the component is already gone.
		int traceMask = m_traceMaskOnCleanup;
		try {
			traceMask = m_component.getTraceMask();
		} catch (NullPointerException npe) {
			// thrown when component has been cleanedup
		}

		// attach the last error to state notifications generated here
		if ((notification.getCategory() == 0) &&
				(notification.getSubCategory().equals(INotification.SUBCATEGORY_TEXT[0])) &&
				!isForwardedNotification) {
			// Only state notifications from this MBean, not forwarded ones, get LastError and
			// LastErrorLevel, with the level as a decimal string.
			notification.setAttribute("LastError", m_lastErrorDescription);
			notification.setAttribute("LastErrorLevel", m_lastErrorLevel + "");
			attributes = notification.getAttributes();
		}

		// log notification
		if ((traceMask & 8) > 0 &&
				!notification.getEventName().equals(LOGGED_MESSAGE_TO_NOTIFICATION)) {
			// Bit 8 enables the trace line and bit 1 appends each attribute. A null attribute map
			// is reported as 0 attributes, and an empty one adds nothing.
			StringBuffer msg = new StringBuffer("Notification generated [" + notification.getType() + "]");
			if ((traceMask & 1) > 0) {
				if (attributes == null) {
					msg.append(", containing 0 attributes");
				} else if (!attributes.isEmpty()) {
					msg.append(", containing attributes...");
					Object[] entries = attributes.entrySet().toArray();
					for (int i = 0; i < entries.length; i++) {
						msg.append(IContainer.NEWLINE).append('\t').append(((Map.Entry) entries[i]).getKey()).append('=')
								.append(((Map.Entry) entries[i]).getValue());
					}
				}
			}
			logMessage(msg.toString(), Level.TRACE);
		}

		// Internal delivery happens on the caller's thread, before any external queuing.
		sendInternalNotification(notification);

		// the agent's startup notification is not sent to external listeners
		if (notification.getType().equals("system.state.Startup") &&
				m_componentName.getComponentName().equals("AGENT"))
			return;

		// External delivery runs off the caller's thread: on a new thread while the container
		// closes, otherwise as a publisher task that expires NOTIFICATION_TTL milliseconds from
		// now.
		Runnable notificationSender = new Runnable() {
			public void run() {
				sendExternalNotification(notification);
			}
		};

		if (m_container.isClosing()) {
			new Thread(notificationSender).start();
		} else {
			m_container.getNotificationPublisher().
					enqueueNotificationTask(notificationSender, System.currentTimeMillis() + JMSConnectorServer.NOTIFICATION_TTL);
		}
	}

	void logMessage(String message, int severityLevel) {
		m_container.logMessage(m_componentName.getComponentName(), message, severityLevel);
	}

	void logMessage(final String message, Throwable exception, int severityLevel) {
		m_container.logMessage(m_componentName.getComponentName(), message, exception, severityLevel);
	}

	void logMessage(Throwable exception, int severityLevel) {
		logMessage("Trace follows...", exception, severityLevel);
	}

	private void setDelta(IDeltaElement delta) {
		m_changeRegistration.setDelta(delta);
	}

	private void setDeletedElementName(String deletedElementName) {
		m_changeRegistration.setDeletedElementName(deletedElementName);
	}

	private void adjustHandlers() {
		m_changeRegistration.adjustHandlers();
	}

	void fireAttributeChangeHandlers() {
		m_changeRegistration.fireAttributeChangeHandlers(true);
	}

	void registerAttributeChangeHandler(AttributeName name, IAttributeChangeHandler handler) {
		m_changeRegistration.registerAttributeChangeHandler(name, handler);
	}

	void unregisterAttributeChangeHandler(AttributeName name) {
		m_changeRegistration.unregisterAttributeChangeHandler(name);
	}

	IElement getContainerConfiguration(boolean acceptsChanges) {
		// Uses the container's configuration name, so acceptsChanges registers or drops interest
		// in the container element exactly as getConfiguration does.
		return getConfiguration(
				m_container.getContainerIdentity().getConfigIdentity().getName(),
				acceptsChanges);
	}

	IAttributeSet getDeploymentParameters() {
		// Reads COMPONENTS from the container configuration, takes the entry keyed by this
		// component's name and returns its DEPLOYMENT_PARAMETERS set. Returns null when this
		// component has no entry.
		IElementIdentity containerIdentity = m_container.getContainerIdentity().getConfigIdentity();
		IElement containerCE = m_componentContext.getConfiguration(containerIdentity.getName(), true);
		IAttributeSet containerAS = containerCE.getAttributes();
		IAttributeSet componentAS = (IAttributeSet) containerAS.getAttribute("COMPONENTS");
		HashMap map = componentAS.getAttributes();

		String compID = m_componentName.getComponentName();
		IAttributeSet spas = (IAttributeSet) map.get(compID);
		if (spas == null) {
			return null;
		}
		return (IAttributeSet) spas.getAttribute("DEPLOYMENT_PARAMETERS");
	}

	public void handleNotificationSubscription(String handlerID, String[] notificationTypes) {
		// Uses the renewal timeout this MBean sends as the subscriber's timeout.
		handleNotificationSubscription(handlerID, notificationTypes, m_notificationSubscriptionTimeout);
	}

	public void handleNotificationSubscription(String destination,
	                                           String[] notificationTypes,
	                                           Long notificationSubscriptionTimeout) {
		NotificationHandlerDelegate localHandler = null;
		synchronized (m_notificationHandlers) {
			// if there aren't any types just remove the handler from the list.
			if (notificationTypes.length == 0) {
				// An empty type list unsubscribes the destination and deletes its cached
				// subscription.
				localHandler = (NotificationHandlerDelegate) m_notificationHandlers.remove(destination);
				m_container.deleteNotificationHandlerSubscriptionsFromCache(m_objectName,
						localHandler);
			} else {
				// Unknown destinations get a new delegate. Known ones keep theirs, with types and
				// timeout replaced and the cache updated.
				localHandler = (NotificationHandlerDelegate) m_notificationHandlers.get(destination);
				if (localHandler == null) {
					// not a known recipient.  register with current timestamp.
					localHandler = new NotificationHandlerDelegate(destination);
					m_notificationHandlers.put(destination, localHandler);
				}

				// update its types & timeout.
				localHandler.setHandledNotificationTypes(notificationTypes);
				localHandler.setNotificationSubscriptionTimeout(notificationSubscriptionTimeout);
				m_container.storeNotificationHandlerSubscriptionsInCache(m_objectName,
						localHandler);
			}
		}
	}

	void restoreNotificationHandler(NotificationHandlerDelegate localHandler) {
		// Re-registers a delegate under its destination without touching the cache.
		synchronized (m_notificationHandlers) {
			m_notificationHandlers.put(localHandler.getDestination(), localHandler);
		}
	}

	private void sendInternalNotification(final INotification notification) {
		// State notifications from any component except the agent manager go straight to it.
		// Subscribed handler delegates then receive every notification, and Online ones are
		// repeated after the sync delay.
		boolean isSystemStateNotification = false;

		// send AM notifications as fast as possible
		if ((notification.getCategory() == 0) &&
				(notification.getSubCategory().equals(INotification.SUBCATEGORY_TEXT[0])) &&
				!m_componentName.getComponentName().equals("AGENT MANAGER")) {
			isSystemStateNotification = true;
			// The agent's notification interval is passed on as the call timeout.
			final long amNotificationsTTL = m_container.m_agent.getNotificationInterval();
			if (m_container.isBooted()) {
				invokeHandleNotification(m_agentManagerID, notification, amNotificationsTTL);
			} else {
				// wait for the container to boot before notifying the agent manager
				Thread invoker = new Thread(m_componentName.getComponentName() + " - Delayed Notification Notifier") {
					@Override
					public void run() {
						// Before boot, a daemon thread waits on the container's monitor,
						// rechecking at least every second, and gives up if the container starts
						// closing.
						IContainer container = ContainerImpl.getContainer();
						synchronized (container) {
							while (!container.isBooted()) {
								if (container.isClosing())
									// thread will end too
									return;

								try {
									container.wait(1000);
								} catch (InterruptedException ie) {
									// we will test if system is booted or closing
								}
							}
						}
						invokeHandleNotification(m_agentManagerID, notification, amNotificationsTTL);
					}
				};
				invoker.setDaemon(true);
				invoker.start();
			}
		}

		// With no subscribers there is nothing more to do, so the Online repeat is neither
		// scheduled nor cancelled.
		if (m_notificationHandlers.isEmpty())
			return;

		// get the notification type from the notification
		String notificationType = notification.getType();

		// Example: with the default of 30, an Online state notification is delivered now and again
		// 30 seconds later unless an Offline one arrives first. A value of 0 disables the repeat.
		long syncTime = getNotificationHandlersSyncTimeFrame();
		// If the property notification.handlers.sync.time is 0 then Online
		// notifications are not delivered again after a delay
		if (syncTime != 0) {
			if (isSystemStateNotification && notificationType.contains("Online")) {
				Runnable task = new Runnable() {
					public void run() {
						fireNotificationHandlers(notification);
					}
				};

				// The executor's queue holds the returned future, so that is what Offline removes.
				m_notificationsList.add((Runnable) m_notificationsThreadPoolExecutor.schedule(task, syncTime,
						TimeUnit.SECONDS));
			} else if (isSystemStateNotification && notificationType.contains("Offline")) {
				// Each pending future is taken out of the executor queue and out of the list.
				// purge then clears any cancelled tasks left in the queue.
				Iterator<Runnable> taskIterator = m_notificationsList.iterator();
				while(taskIterator.hasNext()) {
					Runnable task = taskIterator.next();
					m_notificationsThreadPoolExecutor.remove(task);
					taskIterator.remove();
				}

				m_notificationsThreadPoolExecutor.purge();
			}
		}

		// notify all handlers subscribed to this notification type
		fireNotificationHandlers(notification);
	}

	/**
	 * This methods return the sync timeframe for notifications to the handlers.
	 *
	 * @return the sync time frame in seconds
	 */
	private long getNotificationHandlersSyncTimeFrame() {
		// Parsed once, and later calls return the cached value. Example: the property "10" gives
		// 10 seconds, while "ten" keeps 30.
		if (m_notificationHandlersSyncTime != null)
			return m_notificationHandlersSyncTime;

		m_notificationHandlersSyncTime = DEFAULT_NOTIFICATION_HANDLERS_SYNC_TIME_FRAME;

		String value = System.getProperty(NOTIFICATION_HANDLERS_SYNC_TIME_PROPERTY);
		if (value != null) {
			try {
				m_notificationHandlersSyncTime = Long.parseLong(value);
			} catch (NumberFormatException e) {
				// keep the default
			}
		}

		return m_notificationHandlersSyncTime;
	}

	private void fireNotificationHandlers(final INotification notification) {
		// Handlers are matched under the lock, then called outside it, each with its own
		// subscription timeout.
		String notificationType = notification.getType();

		Iterator localHandlers = getMatchingNotificationHandlers(notificationType);
		while (localHandlers.hasNext()) {
			NotificationHandlerDelegate localHandler = (NotificationHandlerDelegate) localHandlers.next();
			invokeHandleNotification(localHandler.getDestination(),
					notification,
					localHandler.getNotificationSubscriptionTimeout());
		}

	}

	private Iterator getMatchingNotificationHandlers(String notificationType) {
		// Expired delegates are removed from the map and the cache during the scan. Agent trace
		// bit 0x100 logs each removal.
		ArrayList handlerList = new ArrayList();
		// find matching delegates
		synchronized (m_notificationHandlers) {
			for (Iterator localHandlers = m_notificationHandlers.values().iterator(); localHandlers.hasNext();) {
				NotificationHandlerDelegate localHandler = (NotificationHandlerDelegate) localHandlers.next();
				// check if the current one has already expired...if yes then just remove it
				// from the list.  The handler will not be fired.

				if (localHandler.hasExpired()) {
					localHandlers.remove();
					m_container.deleteNotificationHandlerSubscriptionsFromCache(m_objectName,
							localHandler);
					if ((m_container.m_agent.m_traceMask & 0x100) > 0) {
						m_container.logMessage(
								"AGENT",
								"Expired management notification subcription(s) from \"" +
										localHandler.getDestination() +
										"\" to \"" +
										getContext().getComponentName().getComponentName() +
										"\"",
								Level.TRACE);
					}
				} else {
					if (localHandler.handlesNotificationType(notificationType)) {
						handlerList.add(localHandler);
					}
				}
			}
		}
		// The copy lets callers invoke handlers without holding m_notificationHandlers.
		return handlerList.iterator();
	}

	void sendExternalNotification(INotification notification) {
		// list of matching listeners
		Notification jmxNotification = (Notification) notification;
		// Matching pairs are collected under the listener lock and called after it is released, so
		// a listener may add or remove listeners while handling.
		ArrayList matchingListeners = new ArrayList();
		ArrayList matchingHandbacks = new ArrayList();
		synchronized (m_notificationListeners) {
			if (m_notificationListeners.isEmpty())
				// no need sending it to any JMX listener
				return;

			// go through all the JMX listeners
			// for each listener go through all the handbacks
			// for each handbacks go through all the filters
			Iterator listeners = m_notificationListeners.entrySet().iterator();
			while (listeners.hasNext()) {
				ArrayList notifiedHandbacks = new ArrayList();
				Map.Entry listenerEntry = (Map.Entry) listeners.next();
				NotificationListener listener = (NotificationListener) listenerEntry.getKey();
				Iterator handbacks = ((HashMap) listenerEntry.getValue()).entrySet().iterator();
				while (handbacks.hasNext()) {
					Map.Entry handbackEntry = (Map.Entry) handbacks.next();
					Object handback = handbackEntry.getKey();
					// skip if we already sent it to this listener
					if (!notifiedHandbacks.contains(handback)) {
						Iterator filters = ((ArrayList) handbackEntry.getValue()).iterator();
						while (filters.hasNext()) {
							NotificationFilter filter = (NotificationFilter) filters.next();
							// A null filter or the first accepting filter sends this handback the
							// notification once, and later filters are not asked. Listeners are
							// then called in reverse order of collection.
							if (filter == null || filter.isNotificationEnabled(jmxNotification)) {
								notifiedHandbacks.add(handback);
								matchingListeners.add(listener);
								matchingHandbacks.add(handback);
								break;
							}
						}
					}
				}
			}
		}

		// fire the notifications
		for (int i = matchingListeners.size() - 1; i >= 0; i--) {
			((NotificationListener) matchingListeners.get(i)).handleNotification(jmxNotification,
					matchingHandbacks.get(i));
		}
	}

	/**
	 * Sends a notification to one destination as a handleNotification call. Failures are swallowed
	 * and logged only when the trace mask has bits 8 and 1. LOGGED_MESSAGE_TO_NOTIFICATION events are
	 * never traced and never read the component's mask.
	 */
	private void invokeHandleNotification(String destination, final INotification notification, long ttl) {
		boolean isTraceable = !notification.getEventName().equals(LOGGED_MESSAGE_TO_NOTIFICATION);
		int traceMask = m_traceMaskOnCleanup;
		if (isTraceable) {
			try {
				traceMask = m_component.getTraceMask();
			} catch (NullPointerException npe) {
				// thrown when component has been cleanedup
			}
		}
		// Otherwise the call is queued. The ttl becomes the timeout of a remote call and is not
		// used for local ones.
		boolean synchronous = false;
		// if the receiver is in the same container and the container is in the
		// process of shutting then we need to invoke it synchronously
		if (isSameContainer(destination) && m_container.isClosing())
			synchronous = true;

		try {
			if (isTraceable &&
					(traceMask & 8) > 0 &&
					(traceMask & 1) > 0) {
				logMessage("Sending notification [" + notification.getType() + "] to " + destination, Level.TRACE);
			}
			// Exceptions are swallowed, so one failing destination does not stop delivery to the
			// others.
			invoke(destination, HANDLE_NOTIFICATION_METHOD_NAME, new Object[] { notification },
					HANDLE_NOTIFICATION_SIGNATURE, synchronous, ttl);
		} catch (Exception e) {
			if (isTraceable &&
					(traceMask & 8) > 0 &&
					(traceMask & 1) > 0) {
				logMessage("Failed to send notification [" + notification.getType() + "] to " + destination +
						", trace follows...", e, Level.TRACE);
			}
		}
	}

	void setNotificationSubscriptionRenewalInterval(Long notificationSubscriptionRenewalInterval) {
		// Null restores the 30 000 ms default. The renewal thread reads the field before each
		// sleep.
		if (notificationSubscriptionRenewalInterval != null) {
			m_notificationSubscriptionRenewalInterval = notificationSubscriptionRenewalInterval.longValue();
		} else
			m_notificationSubscriptionRenewalInterval = 30 * 1000;
	}

	Long getNotificationSubscriptionRenewalInterval() {
		return new Long(m_notificationSubscriptionRenewalInterval);
	}

	void addNotificationHandler(String notificationSource,
	                            INotificationHandler handler,
	                            String[] notificationTypes) {
		// An empty type list is refused.
		if (notificationTypes.length == 0)
			throw new IllegalArgumentException();

		String[] alreadySubscribedNotifications = null;
		synchronized (m_notificationSources) {
			// A new source gets a fresh handler map. For a known source, the union before this
			// change is captured for comparison.
			HashMap handlers = (HashMap) m_notificationSources.get(notificationSource);
			if (handlers == null) {
				handlers = new HashMap();
				m_notificationSources.put(notificationSource, handlers);
			} else {
				// existing notification source
				// compare the union of notification types to see if they have
				// actually changed.
				alreadySubscribedNotifications = getSubscriptionNotifications(notificationSource);
			}
			// Replaces any types this handler had for the source.
			handlers.put(handler, notificationTypes);

			// if there have been no changes to the union set then we don't have
			// to resubscribe for the notifications
			if (alreadySubscribedNotifications != null &&
					notificationTypes != null &&
					alreadySubscribedNotifications.length == notificationTypes.length) {
				// if one of the notification types is not found in the
				// alreadySubscribed list then it means the list have changed.
				boolean isMatch = false;
				// Resubscription is skipped only when the new handler's array has the union's
				// length and each of its types is already in the union. Example: union {a,b} with
				// new {b,a} skips; new {a} resubscribes.
				for (int i = 0; i < notificationTypes.length; i++) {
					isMatch = false;
					for (int j = 0; j < alreadySubscribedNotifications.length; j++) {
						if (notificationTypes[i].equals(alreadySubscribedNotifications[j])) {
							isMatch = true;
							break;
						}
					}
					if (!isMatch) {
						break;
					}
				}
				// everything matches, so lets return from this point on.
				if (isMatch)
					return;
			}
		}


		// subscribe right away rather than waiting for the next renewal
		renewNotificationSubscriptions(notificationSource);


		// Started once, on the first subscription that reaches this point.
		if (m_notificationSubscriptionRenewalThread == null) {
			m_notificationSubscriptionRenewalThread = new Thread(m_componentName.getComponentName() +
					" - Notification Subsciption Renewer") {
				@Override
				public void run() {
					try {
						// Each pass copies the source names under the lock, then renews them one
						// by one outside it, stopping early when interrupted or closing.
						while (!isInterrupted() && !AbstractMBean.this.m_isClosing) {
							Thread.sleep(m_notificationSubscriptionRenewalInterval);
							String[] sources;
							synchronized (m_notificationSources) {
								// get a copy
								sources =
										(String[]) m_notificationSources.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
							}
							for (int i = 0; i < sources.length &&
									!isInterrupted() &&
									!m_isClosing; i++) {
								renewNotificationSubscriptions(sources[i]);
							}
						}
					} catch (InterruptedException ie) {
						// do nothing
						return;
					} finally {
						// Clearing the field lets a later addNotificationHandler start a new
						// renewer.
						m_notificationSubscriptionRenewalThread = null;
					}
				}
			};
			m_notificationSubscriptionRenewalThread.setDaemon(true);
			m_notificationSubscriptionRenewalThread.start();
		}
	}

	private void renewNotificationSubscriptions(String notificationSource) {
		// Closing is rechecked before each step, returning early once preCleanup has run.
		if (m_isClosing)
			return;

		// get notificationTypes for this source from all handlers
		String[] notificationTypes = getSubscriptionNotifications(notificationSource);

		try {
			if (m_isClosing)
				return;
			// if this is a local component then we need to check if its
			// still hosted
			CanonicalName canonicalName = new CanonicalName(notificationSource);
			// A local source that this container no longer hosts is skipped.
			if (isSameContainer(notificationSource) &&
					!m_container.isHostingComponent(canonicalName.getComponentName())) {
				return;
			}
			if (m_isClosing)
				return;

			// check if we have registered in the last second
			Long lastRenewal = (Long) m_lastHandlerRenewals.get(notificationSource);
			// Example: renewed at 10 000 ms and called again at 10 400 ms, the call sleeps 1 000
			// ms before renewing.
			if (lastRenewal != null &&
					lastRenewal.longValue() > (System.currentTimeMillis() - 1000)) {
				Thread.sleep(1000);
			}
			m_lastHandlerRenewals.put(notificationSource, new Long(System.currentTimeMillis()));

			// invoke handleNotificationSubscription on source
			Object[] params = new Object[] { m_componentName.getCanonicalName(),
					notificationTypes,
					m_notificationSubscriptionTimeout };
			// Sent asynchronously, with this MBean's canonical name as the destination. If the
			// source is another such MBean, an empty union unsubscribes, because
			// handleNotificationSubscription treats no types as removal.
			invoke(notificationSource, HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD_NAME, params,
					HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE, false, 0);
		} catch (Exception e) {
			// Failures are logged only with trace bit 8, and the types are added with bit 1.
			int traceMask = m_traceMaskOnCleanup;
			try {
				traceMask = m_component.getTraceMask();
			} catch (NullPointerException npe) {
				// thrown when component has been cleaned up
			}
			if ((traceMask & 8) > 0) {
				StringBuffer msg = new StringBuffer("Exception thrown while renewing subscription by " +
						m_componentName.getCanonicalName() +
						" to notification source = " +
						notificationSource);
				if ((traceMask & 1) > 0) {
					msg.append(", for notificationTypes: ");
					for (int i = 0; i < notificationTypes.length; i++) {
						msg.append(notificationTypes[i] + ", ");
					}
				}
				logMessage(msg.toString(), e, Level.TRACE);
			}
		}
	}

	private String[] getSubscriptionNotifications(String notificationSource) {
		// put them all together
		HashSet subscriptionNotifications = new HashSet();
		// Duplicates across handlers collapse in the set, and a source with no handlers yields an
		// empty array.
		HashMap handlers = (HashMap) m_notificationSources.get(notificationSource);
		if (handlers != null) {
			String[][] notificationTypes =
					(String[][]) handlers.values().toArray(EMPTY_STRING_ARRAY_ARRAY);
			for (int i = 0; i < notificationTypes.length; i++) {
				for (int j = 0; j < notificationTypes[i].length; j++) {
					subscriptionNotifications.add(notificationTypes[i][j]);
				}
			}
		}
		return (String[]) subscriptionNotifications.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
	}

	void removeNotificationHandler(String notificationSource, INotificationHandler handler) {
		// Resubscribes only when removing the handler drops some type from the union, since
		// removal cannot add types.
		synchronized (m_notificationSources) {
			HashMap handlers = (HashMap) m_notificationSources.get(notificationSource);
			if (handlers != null) {
				String[] preNotificationTypes = getSubscriptionNotifications(notificationSource);
				handlers.remove(handler);
				String[] postNotificationTypes = getSubscriptionNotifications(notificationSource);

				// if they are the same then we do NOT have to change
				// subscription
				// if they are different then we need to resubscribe to the new
				// list

				boolean found = false;
				for (int i = 0; i < preNotificationTypes.length; i++) {
					found = false;
					for (int j = 0; j < postNotificationTypes.length; j++) {
						if (preNotificationTypes[i].equals(postNotificationTypes[j])) {
							found = true;
							break;
						}
					}
					if (!found) {
						renewNotificationSubscriptions(notificationSource);
						break;
					}
				}

				// With no handlers left, the source and its renewal time are forgotten. Once no
				// source remains, the renewal thread is interrupted.
				if (handlers.isEmpty()) {
					m_notificationSources.remove(notificationSource);
					m_lastHandlerRenewals.remove(notificationSource);
				}
			}
			if (m_notificationSources.isEmpty()) {
				if (m_notificationSubscriptionRenewalThread != null)
					m_notificationSubscriptionRenewalThread.interrupt();
			}
		}
	}

	private long adjustExpirationTime(String target, String operationName, long expirationTime) {
		// Attribute get or set operations, matched case-insensitively, expire NOTIFICATION_TTL ms
		// from now. Others keep the given time, which invoke passes as 0.
		long adjustedExpirationTime = expirationTime;
		// attribute get/set requests expire so that a blocked request does not
		// hold up later incoming requests
		if (operationName.equalsIgnoreCase("getAttribute") ||
				operationName.equalsIgnoreCase("getAttributes") ||
				operationName.equalsIgnoreCase("setAttribute") ||
				operationName.equalsIgnoreCase("setAttributes")) {
			adjustedExpirationTime = System.currentTimeMillis() + JMSConnectorServer.NOTIFICATION_TTL;
		}
		return adjustedExpirationTime;
	}

	Object invoke(String target,
	              String operationName,
	              Object[] params,
	              String[] signature,
	              boolean synchronous,
	              long timeout) throws Exception {
		// create an invoker
		Invoker invoker;

		long expirationTime = adjustExpirationTime(target, operationName, 0);

		// Local or remote is decided per call by isSameContainer.
		if (isSameContainer(target)) {
			invoker = new LocalInvoker(target, operationName, params, signature, synchronous);
		} else {
			invoker = new RemoteInvoker(target, operationName, params, signature, synchronous, timeout);
		}

		// execute the invoker based on whether or not its synchronous
		if (synchronous) {
			// Synchronous calls run on the caller's thread and rethrow the invoker's captured
			// exception.
			invoker.run();
			if (invoker.exception != null)
				throw invoker.exception;
			return invoker.returnValue;
		} else {
			// Asynchronous calls go to a pooled thread with the expiration time and return null.
			scheduleTask(invoker, null, true, expirationTime);
			return null;
		}
	}

	ICollectiveOpStatus invoke(final String[] targets,
	                           final String operationName,
	                           final Object[] params,
	                           final String[] signature,
	                           final boolean synchronous,
	                           final long timeout) throws Exception {
		// Synchronous: one pooled task per target, each recording {value, exception} in a table
		// keyed by target and notifying when all are in. Asynchronous: each target is invoked in
		// turn and null is returned.
		long startTime = System.currentTimeMillis();
		final Hashtable results = synchronous ? new Hashtable(targets.length) : null;
		for (int i = 0; i < targets.length; i++) {
			// use local references because we need final variables to use them from within the inner class
			final String target = targets[i];

			if (synchronous) {
				Runnable invoker = new Runnable() {
					public void run() {
						Object rtnValue = null;
						Exception e = null;
						try {
							rtnValue = invoke(target, operationName, params, signature, synchronous, timeout);
						} catch (Exception ex) {
							rtnValue = null;
							e = ex;
						}
						synchronized (results) {
							results.put(target, new Object[] { rtnValue, e });
							if (results.size() == targets.length)
								results.notifyAll();
						}
					}
				};
				m_container.getTaskScheduler().scheduleTask(invoker, false);
			} else {
				invoke(target, operationName, params, signature, synchronous, timeout);
			}
		}

		if (!synchronous)
			return null;

		// wait for all invokers to return or until timeout has expired
		synchronized (results) {
			try {
				// A non-positive timeout waits without limit; otherwise the remaining time is
				// recomputed after each wake. Example: a timeout of 5 000 with 2 000 ms gone
				// leaves a 3 000 ms wait.
				if (timeout <= 0) {
					while (results.size() < targets.length)
						results.wait();
				} else {
					long waitTime = timeout - (System.currentTimeMillis() - startTime);
					while (waitTime > 0 && results.size() < targets.length) {
						results.wait(waitTime);
						waitTime = timeout - (System.currentTimeMillis() - startTime);
					}
				}
			} catch (InterruptedException ie) {
				// we will return all the values that we've received
			}

			// Targets with no result by now get an InvokeTimeoutException, also after an
			// interrupt.
			for (int i = 0; i < targets.length; i++) {
				Object result = results.get(targets[i]);
				if (result == null) {
					results.put(targets[i], new Object[] { null, new InvokeTimeoutException("Request timeout.") });
				}
			}
		}

		// put together the results
		Object[] entries = results.entrySet().toArray();
		// One entry per distinct target, in Hashtable order.
		CollectiveOpStatus collectiveOpStatus = new CollectiveOpStatus(entries.length);
		for (int i = 0; i < entries.length; i++) {
			Map.Entry entry = (Map.Entry) entries[i];
			Object[] result = (Object[]) entry.getValue();
			collectiveOpStatus.addResult((String) entry.getKey(), result[0], (Throwable) result[1]);
		}

		return collectiveOpStatus;
	}

	void scheduleTask(Runnable task, Date startTime, boolean usePooledThread) {
		scheduleTask(task, startTime, usePooledThread, 0);
	}

	void scheduleTask(Runnable task, Date startTime, boolean usePooledThread, long expirationTime) {
		// Only a start time in the future uses the timer, which is obtained lazily from the
		// container. Null or past times run at once.
		if (startTime != null && startTime.getTime() > System.currentTimeMillis()) {
			if (m_commonTimer == null)
				m_commonTimer = m_container.getTimer();
			TimerTaskDelegate timerTask = new TimerTaskDelegate(task, usePooledThread);

			// Recorded so that cancelTask and cleanup can find it.
			m_scheduledTasks.put(task, timerTask);

			m_commonTimer.schedule(timerTask, startTime);
		} else {
			// Immediate tasks run on the container's scheduler with the expiration time, or on a
			// new thread named after the component with " - Task".
			if (usePooledThread) {
				m_container.getTaskScheduler().scheduleTask(task, false, expirationTime);
			} else {
				new Thread(task, m_taskThreadName).start();
			}

		}
	}

	void cancelTask(Runnable task) {
		// Without a timer nothing was ever deferred, so there is nothing to cancel.
		if ((m_commonTimer == null) || (task == null))
			return;

		TimerTaskDelegate timerTask = (TimerTaskDelegate) m_scheduledTasks.remove(task);
		if (timerTask == null)
			return;

		// Clearing makes the delegate's run return without starting the task; the TimerTask itself
		// stays scheduled.
		timerTask.clearTask();
	}

	/**
	 * Decides whether a target is called in-process or over the remote path. A target in another
	 * domain is always remote, and one in this container is always local. A name whose container
	 * part equals its component part names no real container. It is local only if this container
	 * hosts that component and its FaultTolerantState reads null, Unknown or Active. If that state
	 * query fails, the target is still treated as local.
	 */
	private boolean isSameContainer(String target) {
		// determine if we can call it locally or we need to remote the request
		// first determine if we are in same domain (if not then cant be local)
		CanonicalName canonicalName = new CanonicalName(target);
		if (!canonicalName.getDomainName().equals(this.m_componentName.getDomainName())) {
			return false;
		}

		// check if the container is the same and if so return now
		if (canonicalName.getContainerName().equals(m_componentName.getContainerName())) {
			return true;
		}

		// a target named without a container may be hosted here; check its fault tolerant state
		if (canonicalName.getContainerName().equals(canonicalName.getComponentName()) &&
				m_container.isHostingComponent(canonicalName.getComponentName())) {
			try {
				// The state is read with a synchronous getAttributeValues on this container's form
				// of the name. That name's container matches here, so the nested isSameContainer
				// returns true and the call stays local.
				CanonicalName localName = new CanonicalName(m_componentName.getDomainName(),
						m_componentName.getContainerName(), canonicalName.getComponentName());
				Object[] values = (Object[]) invoke(localName.getCanonicalName(), "getAttributeValues",
						GET_FT_STATE_ATTR_PARAMS, GET_ATTRIBUTE_VALUES_SIGNATURE, true, 0);
				Short status = (Short) values[0];
				if (status == null)
					return true;
				if (status.shortValue() == IFaultTolerantState.STATE_UNKNOWN ||
						status.shortValue() == IFaultTolerantState.STATE_ACTIVE)
					return true;
				return false;
			} catch (Exception e) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Invokes an operation on a target component.
	 */
	private abstract class Invoker implements Runnable {
		/**
		 * Inputs fixed at construction; subclasses fill returnValue or exception.
		 */
		String target;
		String operationName;
		Object[] params;
		String[] signature;
		boolean synchronous;

		//output variables
		Object returnValue;
		/**
		 * Set only by synchronous runs, and invoke rethrows it.
		 */
		Exception exception;

		Invoker(String target,
		        String operationName,
		        Object[] params,
		        String[] signature,
		        boolean synchronous) {
			this.target = target;
			this.operationName = operationName;
			this.params = params;
			this.signature = signature;
			this.synchronous = synchronous;
		}

		/**
		 * Adds the operation and target to the default Object form, for logs.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(super.toString());
			sb.append(" (operation: ").append(operationName);
			sb.append(", target: ").append(target).append(')');
			return sb.toString();
		}
	}

	private class LocalInvoker extends Invoker {
		private LocalInvoker(String target,
		                     String operationName,
		                     Object[] params,
		                     String[] signature,
		                     boolean synchronous) {
			super(target, operationName, params, signature, synchronous);
		}

		public void run() {
			// Runs the call through the container's local path. While closing, every operation
			// except handleNotification is skipped.
			try {
				// while closing only notifications are still delivered
				if (m_isClosing && !operationName.equals(HANDLE_NOTIFICATION_METHOD_NAME))
					return;

				// Arguments move to the container default loader before the container call, and
				// results move back to the component's loader.
				if (m_isDifferentClassLoader) {
					params = (Object[]) ContainerUtil.transferObject(params, m_container.m_defaultClassLoader);
				}

				// make sure that we aren't currently closing before we invoke
				// if its a notification we still want to invoke...
				if (m_isClosing && !operationName.equals(HANDLE_NOTIFICATION_METHOD_NAME))
					return;

				// The closing check is repeated after the transfer, and a result obtained while
				// closing is discarded.
				returnValue = m_container.invokeLocal(target,
						operationName,
						params,
						signature);
				// if closing we don't care about the result
				if (m_isClosing) {
					return;
				}

				if (m_isDifferentClassLoader) {
					returnValue =
							ContainerUtil.transferObject(returnValue, m_componentClassLoader);
				}
			} catch (Exception e) {
				// if we are closing or unloading then we are more concerned
				// about isClosing/Unloading exceptions, not others thrown
				if (m_isClosing || m_container.isClosing())
					return;

				// Failures while this MBean or the container closes are dropped. Otherwise
				// synchronous runs keep the exception, and asynchronous ones log it, with a trace
				// when agent trace bit 0x20 is set.
				if (synchronous) {
					exception = e;
				} else {
					if ((m_container.m_agent.getTraceMask().intValue() & 0x20) > 0)
						logMessage("Failed to invoke [" + operationName + "] on " +
								target + ", trace follows...",
								e, Level.TRACE);
					else
						logMessage("Failed to invoke [" + operationName + "] on " +
								target,
								Level.ERROR);
				}
			}
		}
	}

	private class RemoteInvoker extends Invoker {
		/**
		 * Passed to the container's remote call.
		 */
		long timeout;

		private RemoteInvoker(String target,
		                      String operationName,
		                      Object[] params,
		                      String[] signature,
		                      boolean synchronous,
		                      long timeout) {
			super(target, operationName, params, signature, synchronous);
			this.timeout = timeout;
		}

		public void run() {
			try {
				if (m_isClosing && !operationName.equals(HANDLE_NOTIFICATION_METHOD_NAME))
					return;
				// Same closing rule as the local invoker; no loader transfer happens here.
				returnValue = m_container.invokeRemote(target,
						operationName,
						params,
						signature,
						timeout,
						synchronous);
			} catch (Exception e) {
				// if we are closing or unloading then we are more concerned
				// about isClosing/Unloading exceptions, not others thrown
				if (m_isClosing || m_container.isClosing())
					return;

				if (synchronous) {
					exception = e;
				} else {
					// Timeout classes are compared by name, directly or as an
					// InvocationTargetException cause. Plain timeouts log at ERROR, connection
					// timeouts log only with agent trace bit 0x20, and other failures follow the
					// local invoker's rule.
					if (e.getClass().getName()
							.equals(InvokeTimeoutException.class.getName())) {
						logMessage("Timeout while invoking [" + operationName + "] on " +
								target,
								Level.ERROR);
					} else if ((e instanceof InvocationTargetException) &&
							((InvocationTargetException) e).getTargetException().getClass().getName()
									.equals(InvokeTimeoutException.class.getName())) {
						logMessage("Timeout while invoking [" + operationName + "] on " +
								target,
								Level.ERROR);
					} else if (e.getClass().getName()
							.equals(InvokeTimeoutCommsException.class.getName())) {
						if ((m_container.m_agent.getTraceMask()
								.intValue() & 0x20) > 0)
							logMessage("Existing connection failure caused: timeout while invoking [" +
									operationName + "] on " +
									target,
									Level.TRACE);
					} else if ((e instanceof InvocationTargetException) &&
							((InvocationTargetException) e).getTargetException().getClass().getName()
									.equals(InvokeTimeoutCommsException.class.getName())) {
						if ((m_container.m_agent.getTraceMask()
								.intValue() & 0x20) > 0)
							logMessage("Existing connection failure caused: timeout while invoking [" +
									operationName + "] on " +
									target,
									Level.TRACE);
					} else {
						if ((m_container.m_agent.getTraceMask().intValue() & 0x20) > 0)
							logMessage("Failed to invoke [" + operationName + "] on " +
									target + ", trace follows...",
									e, Level.TRACE);
						else
							logMessage("Failed to invoke [" + operationName + "] on " +
									target,
									Level.ERROR);
					}
				}
			}
		}
	}

	private class TimerTaskDelegate extends TimerTask {
		/**
		 * Wraps a task for the shared timer. task becomes null once the task is dispatched or
		 * cancelled.
		 */
		Runnable task;
		private boolean usePooledThread;

		private TimerTaskDelegate(Runnable task, boolean usePooledThread) {
			this.task = task;
			this.usePooledThread = usePooledThread;
		}

		public void run() {
			Runnable task = null;
			// The task is read under the delegate's lock, so a concurrent clearTask either stops
			// this run or comes after dispatch.
			synchronized (this) {
				if (this.task == null) {
					// task has been cancelled
					return;
				}
				task = this.task;
			}

			// No task starts once this MBean is closing.
			if (m_isClosing)
				return;

			if (usePooledThread) {
				m_container.getTaskScheduler().scheduleTask(task, false);
			} else {
				new Thread(task, m_timerTaskThreadName).start();
			}
			// Dispatched tasks leave m_scheduledTasks, so cleanup does not cancel them again.
			m_scheduledTasks.remove(task);
			clearTask();
		}

		public void clearTask() {
			synchronized (this) {
				this.task = null;
			}
		}
	}
}
