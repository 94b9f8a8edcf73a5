/*
 * Runs a whole agent container process. main builds it from a configuration directory and an
 * element ID. boot reads that element, joins the domain's RMI registry and loads the AGENT, then
 * the configured components in ID order, and close undoes this in reverse. Each component gets a
 * ComponentMBean registered on the platform MBeanServer and kept in m_mbeans; calls from other
 * containers arrive through RemoteContainer and go to invokeLocal, while outgoing calls use
 * invokeRemote. A daemon timer polls the store and hands file changes to interested MBeans, and in
 * a fault tolerant pair it polls the peer so that a Standby container can fail over.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementChange;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mx.util.IEmptyArray;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.ObjectName;

import javax.management.DynamicMBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The agent container: one process that hosts management components, registers each one's MBean
 * on the platform MBeanServer and talks to the other containers of its domain through the domain's
 * RMI registry. Its configuration store is a directory, CONFIG_ROOT, where the element with ID
 * "/a/b" is the properties file CONFIG_ROOT/a/b.
 */
public final class ContainerImpl implements IContainer {
	/**
	 * Component ID of the Agent. It is loaded first and unloaded last, it is never bound in the
	 * registry, and it is started directly rather than through its MBean.
	 */
	private static final String AGENT_ID = "AGENT";
	/**
	 * First delay and period, in milliseconds, of the configuration change poll.
	 */
	private static final long CHANGE_CHECK_INTERVAL = 2000;
	/**
	 * Period of the peer poll in milliseconds. askPeerState also uses it as the timeout of its
	 * remote call, so a peer that does not answer within one period counts as unreachable.
	 */
	private static final long PEER_CHECK_INTERVAL = 3000;
	/**
	 * SimpleDateFormat is not thread safe, so logMessage formats under a lock on this shared
	 * instance.
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

	/**
	 * Set by boot and returned by getContainer. If more than one container boots in a process, the
	 * last one wins.
	 */
	private static ContainerImpl m_container;

	/**
	 * Parent-first loader over the container's CLASSPATH, created in boot. It is also the parent
	 * of every component's own loader and the loader of components that have no CLASSPATH.
	 */
	ComponentClassLoader m_defaultClassLoader;
	/**
	 * Created in boot before any component loads. loadComponent uses this object as the AGENT's
	 * component instead of instantiating a class.
	 */
	Agent m_agent;

	private File m_configRoot;
	private String m_configID;
	/**
	 * Built in boot from DOMAIN_NAME and CONTAINER_NAME. Its two names form the registry keys
	 * domain.container and domain.ID.
	 */
	private IContainerIdentity m_containerIdentity;
	/**
	 * Maps a config ID to its element, as last read.
	 */
	private HashMap m_elements = new HashMap();
	/**
	 * Maps a component ID to its MBean, in load order.
	 */
	private Map m_mbeans = Collections.synchronizedMap(new LinkedHashMap());
	/**
	 * IDs of the components configured with START=true.
	 */
	private Set m_startIDs = new HashSet();
	/**
	 * Maps an ObjectName to a map from destination to its NotificationHandlerDelegate.
	 */
	private HashMap m_subscriptionCache = new HashMap();
	/**
	 * Shared by reference with each component loader, which reads it on every class load. Names
	 * added later take effect at once, which is why this is a synchronized set.
	 */
	private Set m_sharedClassnames = Collections.synchronizedSet(new HashSet());
	/**
	 * Both flags are written under this object's monitor followed by notifyAll, so threads waiting
	 * on the container wake on boot and on close. Being volatile lets the getters read them
	 * without the lock.
	 */
	private volatile boolean m_isBooted;
	private volatile boolean m_isClosing;
	/**
	 * Both schedulers are shut down at the very end of close, after every component has been
	 * unloaded.
	 */
	private TaskScheduler m_taskScheduler = new TaskScheduler("Task Scheduler", false);
	private TaskScheduler m_notificationPublisher = new TaskScheduler("Notification Publisher", true);
	/**
	 * A daemon timer (second argument true) that runs the change poll and, in a fault tolerant
	 * container, the peer poll. A daemon thread does not keep the JVM alive, which is why main
	 * joins its own thread.
	 */
	private Timer m_timer = new Timer("Container Timer", true);
	/**
	 * Maps each watched file name to "lastModified:length", or "" while it does not exist.
	 */
	private HashMap m_fileStates = new HashMap();
	/**
	 * Directories found among the accepted names at the previous poll. checkChanges uses it to
	 * tell a first look at a file from a file that appeared in a directory it was already
	 * watching.
	 */
	private Set m_watchedDirs = new HashSet();

	private int m_registryPort;
	/**
	 * Non-null only when this container created the registry. close then unexports it.
	 */
	private Registry m_registry;
	/**
	 * Exported on an anonymous port in boot and bound under the container's name and, unless
	 * Standby, under each component's name.
	 */
	private RemoteContainer m_remoteContainer;

	/**
	 * Null when the element has no FAULT_TOLERANT_ROLE, which makes isFTContainer false.
	 * askPeerState compares it with PRIMARY, ignoring case.
	 */
	private String m_ftRole;
	private String m_ftPeer;
	/**
	 * Written by boot and failover and read by the peer poll and, through the Agent's
	 * FaultTolerantState attribute, by other containers, hence volatile.
	 */
	private volatile short m_ftState = IFaultTolerantState.STATE_UNKNOWN;
	/**
	 * True only while failover runs. isStandby reports false during that time, so components
	 * started and names bound by the failover are handled as if the container were Active.
	 */
	private volatile boolean m_isFailingOver;

	/**
	 * @param configRoot the directory of the configuration store
	 * @param configID the ID of this container's element
	 */
	public ContainerImpl(File configRoot, String configID) {
		m_configRoot = configRoot;
		m_configID = configID;
	}

	/**
	 * Starts a container: java ... ContainerImpl CONFIG_ROOT CONTAINER_CONFIG_ID
	 */
	public static void main(String[] args) throws Exception {
		// Exactly two arguments are required; any other count prints the usage and exits with 1.
		if (args.length != 2) {
			System.err.println("Usage: ContainerImpl CONFIG_ROOT CONTAINER_CONFIG_ID");
			System.exit(1);
		}
		final ContainerImpl container = new ContainerImpl(new File(args[0]), args[1]);
		// The hook makes Ctrl-C and System.exit, including the exit in Agent.shutdown, close the
		// container. close returns at once on a second call, so a close that has already run is
		// not repeated.
		Runtime.getRuntime().addShutdownHook(new Thread("Container Shutdown") {
			public void run() {
				container.close();
			}
		});
		try {
			container.boot();
		} catch (Exception e) {
			// The exit runs the hook, whose close unloads whatever components were loaded before
			// the failure.
			container.logMessage(AGENT_ID, "Failed to boot container " + args[1] + ", trace follows...", e,
					Level.SEVERE);
			System.exit(1);
		}
		// the process lives until Ctrl-C or Agent.shutdown ends it with its exit code
		Thread.currentThread().join();
	}

	public static ContainerImpl getContainer() {
		return m_container;
	}

	/**
	 * Reads the container element, joins the domain, loads the AGENT and then each configured
	 * component, and is booted.
	 */
	public void boot() throws Exception {
		// Set first, so getContainer already returns this container while components are being
		// loaded.
		m_container = this;
		// Returns null when the file is missing, which the check below turns into MFException. An
		// unreadable file throws MFRuntimeException instead.
		IElement element = getConfiguration(m_configID);
		if (element == null)
			throw new MFException("No container configuration " + m_configID + " under " + m_configRoot);
		IAttributeSet attributes = element.getAttributes();
		m_containerIdentity = new ContainerIdentity((String) attributes.getAttribute("DOMAIN_NAME"),
				(String) attributes.getAttribute("CONTAINER_NAME"), element.getIdentity());
		// With null shared class names this loader is plain parent first. It becomes the booting
		// thread's context class loader, so code that loads through that loader sees the
		// container's CLASSPATH.
		m_defaultClassLoader = new ComponentClassLoader(toURLs((String) attributes.getAttribute("CLASSPATH")),
				ContainerImpl.class.getClassLoader(), null);
		Thread.currentThread().setContextClassLoader(m_defaultClassLoader);
		m_ftRole = (String) attributes.getAttribute("FAULT_TOLERANT_ROLE");
		m_ftPeer = (String) attributes.getAttribute("FAULT_TOLERANT_PEER");

		// RMI puts this host name into exported stubs. It defaults to localhost unless the JVM was
		// started with the property set.
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "localhost");
		// REGISTRY_PORT is required: a missing value makes Integer.parseInt throw
		// NumberFormatException and boot fail.
		m_registryPort = Integer.parseInt((String) attributes.getAttribute("REGISTRY_PORT"));
		m_remoteContainer = new RemoteContainer();
		// Port 0 lets RMI pick an anonymous port. The object must be exported before bindNames
		// puts it into the registry.
		UnicastRemoteObject.exportObject(m_remoteContainer, 0);
		// m_mbeans is still empty here, so only the container's name is bound. Component names are
		// bound one at a time as loadComponent registers them.
		bindNames();
		// The container settles Active or Standby before any component loads, because
		// loadComponent neither starts nor binds components while Standby.
		if (isFTContainer())
			m_ftState = askPeerState();

		// A missing NOTIFICATION_INTERVAL means 30 seconds, which the Agent keeps as 30000 ms. A
		// missing TRACE_MASK counts as 0.
		m_agent = new Agent(this, parseInt(attributes.getAttribute("TRACE_MASK")),
				attributes.getAttribute("NOTIFICATION_INTERVAL") == null ? 30
						: parseInt(attributes.getAttribute("NOTIFICATION_INTERVAL")));
		// The AGENT uses the container's own element and is always started, even on a Standby
		// container.
		loadComponent(AGENT_ID, m_configID, true, m_agent.m_traceMask, false);

		IAttributeSet components = (IAttributeSet) attributes.getAttribute("COMPONENTS");
		if (components != null) {
			Object[] ids = components.getAttributes().keySet().toArray();
			// Sorting fixes the load order and, through close, the reverse unload order. For
			// example, IDs B, A, C load as A, B, C and unload as C, B, A.
			Arrays.sort(ids);
			for (int i = 0; i < ids.length; i++) {
				IAttributeSet component = (IAttributeSet) components.getAttribute((String) ids[i]);
				// A missing START, or any value other than true in any case, loads the component
				// without starting it.
				boolean start = "true".equalsIgnoreCase((String) component.getAttribute("START"));
				// START IDs are recorded even on a Standby container, so failover can start them
				// later.
				if (start)
					m_startIDs.add(ids[i]);
				// A component that fails is logged and skipped, so the remaining components still
				// load and the container still boots.
				try {
					loadComponent((String) ids[i], (String) component.getAttribute("CONFIG_REF"), start,
							parseInt(component.getAttribute("TRACE_MASK")), false);
				} catch (Exception e) {
					logMessage((String) ids[i], "Failed to load, trace follows...", e, Level.ERROR);
				}
			}
		}

		// Booted is set only after every configured component has been tried, and waiters on this
		// object are woken.
		synchronized (this) {
			m_isBooted = true;
			notifyAll();
		}
		m_agent.sendStartupNotification();
		logMessage(AGENT_ID, "Container " + m_containerIdentity.getDomainName() + '.'
				+ m_containerIdentity.getContainerName() + " booted"
				+ (isFTContainer() ? " (" + IFaultTolerantState.STATE_TEXT[m_ftState] + ')' : ""), Level.INFO);

		// The first poll runs CHANGE_CHECK_INTERVAL after boot and only records each file's
		// current state. A change made between the boot read and that poll is therefore not
		// reported.
		m_timer.schedule(new TimerTask() {
			public void run() {
				try {
					checkChanges();
				} catch (RuntimeException e) {
					// the timer must live on for the next look and for the components' tasks
					logMessage(AGENT_ID, "Failed to look for configuration changes, trace follows...", e, Level.ERROR);
				}
			}
		}, CHANGE_CHECK_INTERVAL, CHANGE_CHECK_INTERVAL);
		if (isFTContainer()) {
			// Only a Standby container acts: each period it asks afresh and fails over when
			// askPeerState returns Active.
			m_timer.schedule(new TimerTask() {
				public void run() {
					if (!m_isClosing && m_ftState == IFaultTolerantState.STATE_STANDBY &&
							askPeerState() == IFaultTolerantState.STATE_ACTIVE)
						failover();
				}
			}, PEER_CHECK_INTERVAL, PEER_CHECK_INTERVAL);
		}
	}

	/**
	 * Unloads every component, the AGENT last, and leaves the domain.
	 */
	public void close() {
		// The check and the set happen under the monitor, so only the first of several concurrent
		// callers does the work.
		synchronized (this) {
			if (m_isClosing)
				return;
			m_isClosing = true;
			notifyAll();
		}
		String[] ids;
		// Iterating a view of a synchronized map needs the map's own lock. The snapshot then lets
		// the unloads below remove entries freely.
		synchronized (m_mbeans) {
			ids = (String[]) m_mbeans.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
		}
		// Goes in reverse load order and skips the AGENT, which was loaded first and is unloaded
		// after all the others.
		for (int i = ids.length - 1; i >= 0; i--) {
			if (!ids[i].equals(AGENT_ID))
				unloadQuietly(ids[i]);
		}
		unloadQuietly(AGENT_ID);
		// Cancelling the timer ends both polls and discards any tasks that components scheduled on
		// it through getTimer.
		m_timer.cancel();
		try {
			// force=true unexports even while calls are in progress. The registry is unexported
			// only when this container created it.
			if (m_remoteContainer != null)
				UnicastRemoteObject.unexportObject(m_remoteContainer, true);
			if (m_registry != null)
				UnicastRemoteObject.unexportObject(m_registry, true);
		} catch (NoSuchObjectException e) {
			// already gone
		}
		m_taskScheduler.shutdown();
		m_notificationPublisher.shutdown();
	}

	private void unloadQuietly(String id) {
		try {
			// Skips IDs that are already gone, and logs failures so close carries on with the
			// rest.
			if (isHostingComponent(id))
				unloadComponent(id);
		} catch (Exception e) {
			logMessage(id, "Failed to unload, trace follows...", e, Level.ERROR);
		}
	}

	public boolean isBooted() {
		return m_isBooted;
	}

	public boolean isClosing() {
		return m_isClosing;
	}

	IContainerIdentity getContainerIdentity() {
		return m_containerIdentity;
	}

	// components

	/**
	 * Loads a component's class, creates it, wraps it in its MBean (which initializes it) and
	 * registers the MBean. On reload its cached subscriptions are given back before it starts. A
	 * Standby container does not start it.
	 */
	void loadComponent(String id, String configID, boolean start, int traceMask, boolean isReload)
			throws Exception {
		// An ID can be hosted only once, which is why a reload unloads first.
		if (isHostingComponent(id))
			throw new MFException("Component " + id + " is already loaded");
		IElement element = getConfiguration(configID);
		if (element == null)
			throw new MFException("No configuration " + configID + " for component " + id);

		// The AGENT object already exists. Every other component is instantiated from its
		// element's CLASSNAME through a public no-argument constructor.
		IComponent component = m_agent;
		if (!id.equals(AGENT_ID)) {
			String classpath = (String) element.getAttributes().getAttribute("CLASSPATH");
			// A component with its own CLASSPATH gets a child-first loader over those URLs, with
			// the default loader as parent. Without one it shares the default loader and therefore
			// its classes.
			ClassLoader loader = classpath == null ? m_defaultClassLoader
					: new ComponentClassLoader(toURLs(classpath), m_defaultClassLoader, m_sharedClassnames);
			String classname = (String) element.getAttributes().getAttribute("CLASSNAME");
			component = (IComponent) loader.loadClass(classname).getConstructor().newInstance();
		}
		// Set before the MBean is created.
		component.setTraceMask(new Integer(traceMask));

		ComponentMBean mbean = new ComponentMBean(this, component, id, configID);
		mbean.getMBeanInfo();
		// Cached handlers are restored before registration and start. The cache is keyed by
		// ObjectName, so they are found only when the reloaded MBean produces the same name.
		if (isReload) {
			synchronized (m_subscriptionCache) {
				HashMap handlers = (HashMap) m_subscriptionCache.get(mbean.getObjectName());
				if (handlers != null) {
					Iterator iterator = handlers.values().iterator();
					while (iterator.hasNext())
						mbean.restoreNotificationHandler((NotificationHandlerDelegate) iterator.next());
				}
			}
		}
		// Registration throws if the name is already registered, and the component is then never
		// put into m_mbeans.
		ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, mbean.getObjectName());
		m_mbeans.put(id, mbean);
		// A Standby container leaves component names unbound; failover binds them later through
		// bindNames.
		if (!isStandby())
			bindComponentName(id);
		logMessage(id, "Loaded " + component.getClass().getName(), Level.INFO);

		// The AGENT is started directly on any container. Other components start through their
		// MBean's start operation and only when the container is not Standby, so a component with
		// START=true on a Standby container stays stopped until failover.
		if (start && id.equals(AGENT_ID))
			component.start();
		else if (start && !isStandby())
			mbean.internalInvoke("start", IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
	}

	void unloadComponent(String id) throws Exception {
		unloadComponent(id, false);
	}

	/**
	 * Stops the component when it is Online, cleans its MBean up and unregisters it.
	 *
	 * @return the component's state before the unload
	 */
	private short unloadComponent(String id, boolean keepSubscriptions) throws Exception {
		// getMBean throws MFException for an ID that is not hosted, before anything has changed.
		ComponentMBean mbean = getMBean(id);
		short state = mbean.getManagedComponent().getState();
		// A stop that fails is logged and the unload continues, so the component is still removed.
		if (state == IComponentState.STATE_ONLINE) {
			try {
				mbean.internalInvoke("stop", IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
			} catch (Exception e) {
				logMessage(id, "Failed to stop, trace follows...", e, Level.ERROR);
			}
		}
		mbean.preCleanup();
		mbean.cleanup();
		// Removed from m_mbeans before it is unregistered, so polls and lookups stop finding it
		// first.
		m_mbeans.remove(id);
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(mbean.getObjectName());
		// The AGENT was never bound, and a Standby container binds nothing.
		if (!id.equals(AGENT_ID) && !isStandby())
			unbind(m_containerIdentity.getDomainName() + '.' + id);
		// A reload keeps the cache entry so that loadComponent can restore the handlers; a plain
		// unload drops it.
		if (!keepSubscriptions) {
			synchronized (m_subscriptionCache) {
				m_subscriptionCache.remove(mbean.getObjectName());
			}
		}
		logMessage(id, "Unloaded", Level.INFO);
		return state;
	}

	/**
	 * On a new thread: unloads the component, keeping its subscriptions, loads it again and starts
	 * it when it was Online.
	 */
	void reloadComponent(final String id) {
		// Returns before the unload begins. Errors are only logged, so a load that fails leaves
		// the component unloaded.
		new Thread(id + " - Reload") {
			public void run() {
				try {
					ComponentMBean mbean = getMBean(id);
					// The trace mask and config ID come from the old MBean object, which stays
					// usable after it leaves m_mbeans.
					int traceMask = mbean.getManagedComponent().getTraceMask().intValue();
					short state = unloadComponent(id, true);
					// Starts again only if the component was Online, so a component that was
					// stopped stays stopped whatever its START setting.
					loadComponent(id, mbean.getConfigID(), state == IComponentState.STATE_ONLINE, traceMask, true);
				} catch (Exception e) {
					logMessage(id, "Failed to reload, trace follows...", e, Level.ERROR);
				}
			}
		}.start();
	}

	boolean isHostingComponent(String id) {
		return m_mbeans.containsKey(id);
	}

	private ComponentMBean getMBean(String id) throws MFException {
		ComponentMBean mbean = (ComponentMBean) m_mbeans.get(id);
		if (mbean == null)
			throw new MFException("Component " + id + " is not hosted by this container");
		return mbean;
	}

	IComponentState[] getComponentStates() {
		// toArray on the synchronized map's values view runs under the map's lock, and the states
		// come out in load order.
		Object[] mbeans = m_mbeans.values().toArray();
		IComponentState[] states = new IComponentState[mbeans.length];
		for (int i = 0; i < mbeans.length; i++)
			states[i] = ((AbstractMBean) mbeans[i]).getComponentState();
		return states;
	}

	void addSharedClassname(String classname) {
		m_sharedClassnames.add(classname);
	}

	// services

	ITaskScheduler getTaskScheduler() {
		return m_taskScheduler;
	}

	TaskScheduler getNotificationPublisher() {
		return m_notificationPublisher;
	}

	Timer getTimer() {
		return m_timer;
	}

	/**
	 * Prints one line: time, level, component ID and message.
	 */
	void logMessage(String id, String message, int severityLevel) {
		String date;
		// Formatting happens under the format's lock, and printing happens outside it.
		synchronized (LOG_DATE_FORMAT) {
			date = LOG_DATE_FORMAT.format(new Date());
		}
		// The severity is used as an index into Level.LEVEL_TEXT, so it must be a valid index.
		System.out.println('[' + date + "] (" + Level.LEVEL_TEXT[severityLevel] + ") " + id + ": " + message);
	}

	/**
	 * Prints the line, then the trace.
	 */
	void logMessage(String id, String message, Throwable exception, int severityLevel) {
		// println and printStackTrace lock System.out too, and holding that lock across both keeps
		// another thread's line from landing between the message and its trace.
		synchronized (System.out) {
			logMessage(id, message, severityLevel);
			exception.printStackTrace(System.out);
		}
	}

	void storeNotificationHandlerSubscriptionsInCache(ObjectName name, NotificationHandlerDelegate handler) {
		synchronized (m_subscriptionCache) {
			HashMap handlers = (HashMap) m_subscriptionCache.get(name);
			if (handlers == null) {
				handlers = new HashMap();
				m_subscriptionCache.put(name, handlers);
			}
			// One handler is kept per destination, so a second subscription for the same
			// destination replaces the first.
			handlers.put(handler.getDestination(), handler);
		}
	}

	void deleteNotificationHandlerSubscriptionsFromCache(ObjectName name, NotificationHandlerDelegate handler) {
		synchronized (m_subscriptionCache) {
			HashMap handlers = (HashMap) m_subscriptionCache.get(name);
			// Does nothing for a null handler or an unknown name. The outer entry stays even when
			// its map becomes empty.
			if (handlers != null && handler != null)
				handlers.remove(handler.getDestination());
		}
	}

	// configuration store

	IElement getConfiguration(String configID) {
		return getConfiguration(configID, false);
	}

	/**
	 * Elements are read once and cached; alwaysFromDS reads the file again.
	 *
	 * @return the element, or null when there is no such file
	 */
	IElement getConfiguration(String configID, boolean alwaysFromDS) {
		// The whole check-and-read runs under the cache lock, so one ID is never loaded twice at
		// once. A cached value is never null, because a missing file removes its entry.
		synchronized (m_elements) {
			if (!alwaysFromDS && m_elements.containsKey(configID))
				return (IElement) m_elements.get(configID);
			File file = toFile(configID);
			Element element = null;
			if (file.isFile()) {
				try {
					element = Element.load(configID, file);
				} catch (IOException e) {
					// The IOException is wrapped in the unchecked MFRuntimeException, so callers
					// need no throws clause.
					throw new MFRuntimeException("Cannot read " + configID + ": " + e.getMessage());
				}
				m_elements.put(configID, element);
			} else {
				// A file that has vanished leaves the cache, so the next plain read goes back to
				// the disk.
				m_elements.remove(configID);
			}
			return element;
		}
	}

	IElement[] getConfigurations(String[] configIDs) {
		IElement[] elements = new IElement[configIDs.length];
		// A missing element gives null at that position, so the result always has as many entries
		// as the input.
		for (int i = 0; i < configIDs.length; i++)
			elements[i] = getConfiguration(configIDs[i]);
		return elements;
	}

	/**
	 * Reads the files directly in a directory.
	 */
	IElement[] getConfigurations(String dirName, Boolean acceptChanges) {
		// list() returns null when dirName is not a readable directory, which gives an empty
		// result.
		String[] names = toFile(dirName).list();
		if (names == null)
			return new IElement[0];
		Arrays.sort(names);
		ArrayList elements = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			// Subdirectories and vanished files read as null and are skipped. For example, a
			// directory holding files a and c and a subdirectory b yields the elements a and c.
			IElement element = getConfiguration(dirName + '/' + names[i]);
			if (element != null)
				elements.add(element);
		}
		return (IElement[]) elements.toArray(new IElement[elements.size()]);
	}

	IElement getFSConfiguration(String path) {
		return getFSConfiguration(path, false);
	}

	IElement getFSConfiguration(String path, boolean alwaysFromDS) {
		// Paths share the config IDs' store and cache, so both kinds of name refer to the same
		// files.
		return getConfiguration(path, alwaysFromDS);
	}

	/**
	 * @return 0 nothing, 1 a file, 2 a directory
	 */
	int checkFSConfiguration(String path) {
		File file = toFile(path);
		return file.isFile() ? 1 : (file.isDirectory() ? 2 : 0);
	}

	File getLocalFile(String path) throws MFException {
		File file = toFile(path);
		if (!file.isFile())
			throw new MFException("No such file: " + path);
		return file;
	}

	/**
	 * @return a directory under baseDir named from the config ID, created if missing
	 */
	String getPrivateSubDir(String configID, String baseDir) {
		// Slashes become underscores. For example, ID /a/b with base /tmp gives /tmp/_a_b.
		File dir = new File(baseDir, configID.replace('/', '_'));
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	void setRuntimeConfiguration(IDirElement configuration) {
		String name = configuration.getIdentity().getName();
		// The file is written first, and the element is cached only after the write succeeds.
		// Anything other than an Element fails the cast with ClassCastException before anything is
		// written.
		try {
			((Element) configuration).store(toFile(name));
		} catch (IOException e) {
			throw new MFRuntimeException("Cannot write " + name + ": " + e.getMessage());
		}
		synchronized (m_elements) {
			m_elements.put(name, configuration);
		}
	}

	private File toFile(String name) {
		return new File(m_configRoot, name);
	}

	/**
	 * Looks at the files that the MBeans accept changes of (a directory covers the files in it)
	 * and hands each one that appeared, changed or vanished to the MBeans that want it.
	 */
	private void checkChanges() {
		// The poll works on a snapshot of the MBeans taken at its start.
		Object[] mbeans = m_mbeans.values().toArray();
		HashSet names = new HashSet();
		HashSet dirs = new HashSet();
		for (int i = 0; i < mbeans.length; i++) {
			String[] accepted;
			try {
				accepted = ((AbstractMBean) mbeans[i]).getAllAcceptedChanges();
			} catch (Error e) {
				// unloaded meanwhile
				continue;
			}
			// Each accepted name that lists as a directory adds its regular files and is marked as
			// watched. Any other accepted name, existing or not, is checked as a single name.
			for (int j = 0; j < accepted.length; j++) {
				String[] children = toFile(accepted[j]).list();
				if (children == null) {
					names.add(accepted[j]);
					continue;
				}
				dirs.add(accepted[j]);
				for (int k = 0; k < children.length; k++) {
					if (toFile(accepted[j] + '/' + children[k]).isFile())
						names.add(accepted[j] + '/' + children[k]);
				}
			}
		}
		// Files remembered from the last poll that sit in a watched directory are checked again
		// even if they are gone now, so their deletion is seen.
		Iterator known = m_fileStates.keySet().iterator();
		while (known.hasNext()) {
			String name = (String) known.next();
			if (dirs.contains(getParent(name)))
				names.add(name);
		}

		HashMap states = new HashMap();
		Iterator iterator = names.iterator();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			File file = toFile(name);
			// The state joins modification time and size, for example 5000:512 for a 512-byte
			// file, or is empty for a missing file. A change in either part counts as an update.
			String state = file.isFile() ? file.lastModified() + ":" + file.length() : "";
			states.put(name, state);
			String oldState = (String) m_fileStates.get(name);
			// A name that is new to this poll is a first look unless its directory was watched
			// last time or was recorded as missing. In those cases it counts as added. For
			// example, an accepted /d recorded as "" last poll and now a directory holding f
			// reports f as added.
			if (oldState == null) {
				if (!m_watchedDirs.contains(getParent(name)) && !"".equals(m_fileStates.get(getParent(name)))) {
					// first look (its directory was neither watched nor missing at the previous look):
					// the element as it is now is what later changes compare with
					if (state.length() > 0)
						getConfiguration(name);
					continue;
				}
				oldState = "";
			}
			// An empty old state means added and an empty new state means deleted; two non-empty
			// states that differ mean updated, and equal states fire nothing.
			if (!oldState.equals(state)) {
				fireChange(name, oldState.length() == 0 ? IElementChange.ELEMENT_ADDED
						: (state.length() == 0 ? IElementChange.ELEMENT_DELETED : IElementChange.ELEMENT_UPDATED), mbeans);
			}
		}
		// Both fields are replaced wholesale, so names that are no longer accepted are forgotten.
		// Only the timer thread runs this method.
		m_fileStates = states;
		m_watchedDirs = dirs;
	}

	private void fireChange(String name, short changeType, Object[] mbeans) {
		IElement oldElement;
		synchronized (m_elements) {
			// The cached element from before the change. It is the element reported for a deletion
			// and the base of the delta for an update.
			oldElement = (IElement) m_elements.get(name);
		}
		IElement element;
		if (changeType == IElementChange.ELEMENT_DELETED) {
			// A deleted file that was never cached is reported through a new Element built from
			// its name alone.
			element = oldElement == null ? new Element(name, null) : oldElement;
			synchronized (m_elements) {
				m_elements.remove(name);
			}
		} else {
			// Rereads the file and refreshes the cache, which is why oldElement has to be taken
			// first.
			element = getConfiguration(name, true);
			// An update carries a DeltaElement of the new element against the old attributes, or
			// against an empty set when nothing was cached.
			if (changeType == IElementChange.ELEMENT_UPDATED)
				element = new DeltaElement(element,
						oldElement == null ? new AttributeSet() : oldElement.getAttributes());
		}
		// The same change object goes to every interested MBean.
		ElementChange change = new ElementChange(changeType, element);
		String parent = getParent(name);
		for (int i = 0; i < mbeans.length; i++) {
			AbstractMBean mbean = (AbstractMBean) mbeans[i];
			try {
				// Each MBean gets at most one call. A file request comes first, then a logical
				// request, which gets only additions and deletions, and ordinary acceptance comes
				// last with the parent directory passed in as well.
				if (mbean.isFileRequest(name)) {
					mbean.handleFileChange(change);
				} else if (mbean.isLogicalRequest(name)) {
					if (changeType != IElementChange.ELEMENT_UPDATED)
						mbean.handleFSNamingNotification(change);
				} else if (mbean.acceptChanges(name, parent).booleanValue()) {
					mbean.handleElementChange(change);
				}
			} catch (Throwable t) {
				logMessage(mbean.m_componentName.getComponentName(), "Failed to handle the change of " + name
						+ ", trace follows...", t, Level.ERROR);
			}
		}
	}

	private static String getParent(String name) {
		// Returns the text before the last '/'. For example, /a/b gives /a, while /a and a name
		// with no '/' both give the empty string.
		return name.substring(0, Math.max(0, name.lastIndexOf('/')));
	}

	/**
	 * @param classpath URLs separated by ';', or null
	 */
	private static URL[] toURLs(String classpath) throws IOException {
		// Entries are full URLs separated by ';' with surrounding spaces trimmed; for example,
		// "file:/x.jar ; file:/y/" gives two URLs. A malformed entry throws MalformedURLException,
		// which is an IOException.
		if (classpath == null || classpath.trim().length() == 0)
			return new URL[0];
		String[] entries = classpath.split(";");
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++)
			urls[i] = new URL(entries[i].trim());
		return urls;
	}

	private static int parseInt(Object value) {
		// Null counts as 0. Any other value must be a String holding an integer, with spaces
		// allowed around it, or the parse throws.
		return value == null ? 0 : Integer.parseInt(((String) value).trim());
	}

	// calls between containers

	/**
	 * A JNDI context on the domain registry.
	 */
	Context getInitialContext() {
		Hashtable environment = new Hashtable();
		// Uses the JDK's RMI registry provider for JNDI on localhost at the domain's registry
		// port.
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		environment.put(Context.PROVIDER_URL, "rmi://localhost:" + m_registryPort);
		try {
			return new InitialContext(environment);
		} catch (NamingException e) {
			throw new MFRuntimeException("Cannot reach the domain registry: " + e.getMessage());
		}
	}

	/**
	 * Runs a call on a hosted MBean: handleNotification on the MBean's handleNotification, a
	 * DynamicMBean method on the MBean, anything else through internalInvoke.
	 */
	Object invokeLocal(String target, String operationName, Object[] params, String[] signature) throws Exception {
		// Only the component ID inside the canonical name picks the MBean. An unknown ID throws
		// MFException.
		AbstractMBean mbean = getMBean(new CanonicalName(target).getComponentName());
		// A notification skips operation dispatch and takes the first parameter as the
		// notification.
		if (operationName.equals("handleNotification")) {
			mbean.handleNotification((INotification) params[0]);
			return null;
		}
		Method method = null;
		try {
			// Class.forName cannot load primitive names such as int, so a signature containing one
			// always goes to internalInvoke.
			Class[] classes = new Class[signature.length];
			for (int i = 0; i < signature.length; i++)
				classes[i] = Class.forName(signature[i]);
			// Matches only methods that DynamicMBean itself declares, for example getAttribute
			// with the signature java.lang.String.
			method = DynamicMBean.class.getDeclaredMethod(operationName, classes);
		} catch (ClassNotFoundException e) {
			// not a DynamicMBean method
		} catch (NoSuchMethodException e) {
			// not a DynamicMBean method
		}
		if (method == null)
			return mbean.internalInvoke(operationName, params, signature);
		try {
			return method.invoke(mbean, params);
		} catch (InvocationTargetException e) {
			// Rethrows the exception the MBean method threw, not the reflection wrapper around it.
			throw (Exception) e.getTargetException();
		}
	}

	/**
	 * Calls the container that hosts the target, waiting at most timeout milliseconds when
	 * timeout is positive.
	 */
	Object invokeRemote(String target, final String operationName, final Object[] params, final String[] signature,
			long timeout, boolean synchronous) throws Exception {
		final CanonicalName name = new CanonicalName(target);
		final IRemoteContainer remote;
		try {
			// The registry maps domain.container to that container's remote object, so the
			// target's domain and container parts choose the peer process.
			remote = (IRemoteContainer) getDomainRegistry().lookup(
					name.getDomainName() + '.' + name.getContainerName());
		} catch (NotBoundException e) {
			// A name missing from the registry and an unreachable registry both surface as
			// InvokeTimeoutCommsException.
			throw new InvokeTimeoutCommsException("No container for " + target);
		} catch (RemoteException e) {
			throw new InvokeTimeoutCommsException("Cannot reach the domain registry: " + e.getMessage());
		}
		Callable call = new Callable() {
			public Object call() throws Exception {
				try {
					return remote.invoke(name.getCanonicalName(), operationName, params, signature);
				} catch (ConnectException | ConnectIOException | NoSuchObjectException e) {
					throw new InvokeTimeoutCommsException("Cannot reach the container of " + name + ": " + e.getMessage());
				}
			}
		};
		// A timeout of zero or less runs the call on the current thread and waits as long as it
		// takes.
		if (timeout <= 0)
			return call.call();

		FutureTask future = new FutureTask(call);
		// Each timed call gets a new thread. On timeout the task is cancelled with interruption
		// and InvokeTimeoutException is thrown, for example after askPeerState's 3000 ms.
		new Thread(future, "Remote Invoker").start();
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new InvokeTimeoutException("Request timeout.");
		} catch (ExecutionException e) {
			// Unwraps the exception thrown by the call, so callers see what the untimed path would
			// have thrown.
			throw (Exception) e.getCause();
		}
	}

	/**
	 * Binds this container as domain.container and, unless Standby, its components as domain.ID,
	 * creating the domain registry when there is none.
	 */
	private void bindNames() throws RemoteException {
		try {
			// Only one registry can listen on the port. The first container of the domain on this
			// machine creates it, and the others get ExportException and reach it through
			// getDomainRegistry.
			m_registry = LocateRegistry.createRegistry(m_registryPort);
		} catch (ExportException e) {
			// another container of the domain has created it
			m_registry = null;
		}
		// rebind replaces any existing binding under the same name.
		getDomainRegistry().rebind(
				m_containerIdentity.getDomainName() + '.' + m_containerIdentity.getContainerName(), m_remoteContainer);
		if (!isStandby()) {
			Object[] ids = m_mbeans.keySet().toArray();
			for (int i = 0; i < ids.length; i++)
				bindComponentName((String) ids[i]);
		}
	}

	private Registry getDomainRegistry() throws RemoteException {
		// Returns a new stub on each call. It makes no connection until it is used, so registry
		// failures show up only at the lookup or bind.
		return LocateRegistry.getRegistry("localhost", m_registryPort);
	}

	private void bindComponentName(String id) {
		// The AGENT is reached through its container's name, as askPeerState does, never under its
		// own ID.
		if (id.equals(AGENT_ID))
			return;
		try {
			getDomainRegistry().rebind(
					m_containerIdentity.getDomainName() + '.' + id, m_remoteContainer);
		} catch (RemoteException e) {
			// A bind that fails is only a warning, and the load continues.
			logMessage(id, "Cannot bind in the domain registry: " + e.getMessage(), Level.WARNING);
		}
	}

	private void unbind(String name) {
		try {
			// Any exception is ignored, so unloading works whether or not the name was bound.
			getDomainRegistry().unbind(name);
		} catch (Exception e) {
			// not bound, or the registry is gone
		}
	}

	/**
	 * The remote face of a container: a call to one of its hosted components.
	 */
	public interface IRemoteContainer extends Remote {
		public Object invoke(String target, String operationName, Object[] params, String[] signature)
				throws Exception;
	}

	/**
	 * Runs an incoming call when the target's MBean exports the operation.
	 */
	private class RemoteContainer implements IRemoteContainer {
		public Object invoke(String target, String operationName, Object[] params, String[] signature)
				throws Exception {
			AbstractMBean mbean = getMBean(new CanonicalName(target).getComponentName());
			// Only exported operations may be called from another container; invokeLocal itself
			// does no such check.
			if (!mbean.isOperationExported(operationName, signature))
				throw new MFException("Operation [" + operationName + "] is not exported by " + target);
			return invokeLocal(target, operationName, params, signature);
		}
	}

	// fault tolerance

	boolean isFTContainer() {
		// A container is fault tolerant exactly when FAULT_TOLERANT_ROLE is set.
		return m_ftRole != null;
	}

	boolean isFailingOver() {
		return m_isFailingOver;
	}

	ContainerFT getContainerFT() {
		// A new view on every call. It holds nothing of its own and reads m_ftState live.
		return new ContainerFT();
	}

	private boolean isStandby() {
		// A non fault tolerant container is never Standby. A fault tolerant one is Standby when it
		// is neither failing over nor Active, for example a BACKUP whose PRIMARY answered.
		return isFTContainer() && !m_isFailingOver && !getContainerFT().isActive();
	}

	/**
	 * A PRIMARY is Active unless its peer answers Active; a BACKUP is Standby unless its peer
	 * cannot be reached.
	 */
	private short askPeerState() {
		Object state = null;
		try {
			// Asks the peer's AGENT for its FaultTolerantState through getAttributeValues, with
			// PEER_CHECK_INTERVAL as the timeout, and takes the first value of the returned array.
			state = ((Object[]) invokeRemote(m_containerIdentity.getDomainName() + '.' + m_ftPeer + ":ID=" + AGENT_ID,
					"getAttributeValues", new Object[] { new String[] { "FaultTolerantState" } },
					AbstractMBean.GET_ATTRIBUTE_VALUES_SIGNATURE, PEER_CHECK_INTERVAL, true))[0];
		} catch (InvokeTimeoutException e) {
			// the peer cannot be reached
			return IFaultTolerantState.STATE_ACTIVE;
		} catch (Exception e) {
			// the peer answered without its state
		}
		// Short.equals needs a Short. So a PRIMARY whose peer answers Active becomes Standby, a
		// PRIMARY whose peer answers Standby or null becomes Active, and a BACKUP that gets any
		// answer becomes Standby.
		if ("PRIMARY".equalsIgnoreCase(m_ftRole) && !new Short(IFaultTolerantState.STATE_ACTIVE).equals(state))
			return IFaultTolerantState.STATE_ACTIVE;
		return IFaultTolerantState.STATE_STANDBY;
	}

	/**
	 * Starts the START components, becomes Active and binds the components' names.
	 */
	private void failover() {
		logMessage(AGENT_ID, "Peer " + m_ftPeer + " cannot be reached, failing over", Level.WARNING);
		// Set first, so isStandby is false while components start and names are bound, even though
		// m_ftState still says Standby.
		m_isFailingOver = true;
		try {
			// Each start that fails is logged, and the remaining START components are still
			// started.
			Object[] ids = m_startIDs.toArray();
			for (int i = 0; i < ids.length; i++) {
				try {
					getMBean((String) ids[i]).internalInvoke("start", IEmptyArray.EMPTY_OBJECT_ARRAY,
							IEmptyArray.EMPTY_STRING_ARRAY);
				} catch (Exception e) {
					logMessage((String) ids[i], "Failed to start, trace follows...", e, Level.ERROR);
				}
			}
			// From here on the peer poll, which runs on this same timer thread, finds the state
			// Active and does nothing.
			m_ftState = IFaultTolerantState.STATE_ACTIVE;
			try {
				// With isStandby now false, this rebinds the container name and every hosted
				// component's name.
				bindNames();
			} catch (RemoteException e) {
				logMessage(AGENT_ID, "Cannot bind in the domain registry, trace follows...", e, Level.ERROR);
			}
		} finally {
			// Cleared even when an unexpected exception escapes, so isStandby goes back to reading
			// m_ftState.
			m_isFailingOver = false;
		}
		logMessage(AGENT_ID, "Container is Active", Level.INFO);
	}

	/**
	 * The container's fault tolerant state.
	 */
	class ContainerFT {
		short getState() {
			return m_ftState;
		}

		boolean isActive() {
			return m_ftState == IFaultTolerantState.STATE_ACTIVE;
		}
	}
}
