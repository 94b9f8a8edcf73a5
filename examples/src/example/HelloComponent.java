/*
 * Implements a small hosted component that keeps a greeting text and answers hello calls by
 * joining that text to a name. The container's MBean calls init first, which stores the context.
 * setState and hello later use that context, so init must run before start, stop or hello. start
 * and stop move the state between offline and online, and each move sends a notification.
 * getUptime reads the start time that start records.
 */
package example;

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
import javax.management.MBeanParameterInfo;

/**
 * The README's example component: a Greeting attribute and a hello operation.
 */
public class HelloComponent implements IComponent {
	private IComponentContext m_context;
	/**
	 * Begins offline (1), so getStateString gives "Offline" and getUptime gives 0 until start
	 * runs.
	 */
	private short m_state = IComponentState.STATE_OFFLINE;
	private long m_startTime;
	private Integer m_traceMask = Integer.valueOf(0);
	private String m_greeting = "Hello";

	public void init(IComponentContext context) {
		m_context = context;
	}

	public void start() {
		setState(IComponentState.STATE_ONLINE);
		m_startTime = System.currentTimeMillis();
	}

	public void stop() {
		setState(IComponentState.STATE_OFFLINE);
	}

	private void setState(short state) {
		m_state = state;
		// Category 0 with subcategory "state" and an event name from STATE_TEXT gives a
		// notification type such as "system.state.Online", sent at INFO level.
		m_context.sendNotification(m_context.createNotification((short) 0, INotification.SUBCATEGORY_TEXT[0],
				IComponentState.STATE_TEXT[state], Level.INFO));
	}

	public short getState() {
		return m_state;
	}

	public String getStateString() {
		return IComponentState.STATE_TEXT[m_state];
	}

	public Long getUptime() {
		// Counts elapsed milliseconds only while online: started at 1000 and read at 6000 gives
		// 5000. Any other state gives 0.
		return Long.valueOf(m_state == IComponentState.STATE_ONLINE ? System.currentTimeMillis() - m_startTime : 0);
	}

	public Integer getTraceMask() {
		return m_traceMask;
	}

	public void setTraceMask(Integer traceMask) {
		m_traceMask = traceMask;
	}

	public String getTraceMaskValues() {
		return "1=verbose,2=attribute sets,4=operations,8=notifications";
	}

	public String getGreeting() {
		return m_greeting;
	}

	public void setGreeting(String greeting) {
		m_greeting = greeting;
	}

	public String hello(String name) {
		m_context.logMessage("Greeting " + name, Level.INFO);
		// With the default greeting, hello("World") logs "Greeting World" and returns "Hello,
		// World".
		return m_greeting + ", " + name;
	}

	public MBeanAttributeInfo[] getAttributeInfos() {
		// Marked readable, writable and not an is-getter, which matches getGreeting and
		// setGreeting.
		return new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("Greeting", String.class.getName(), "The greeting.", true, true, false) };
	}

	public MBeanOperationInfo[] getOperationInfos() {
		MBeanParameterInfo[] none = new MBeanParameterInfo[0];
		return new MBeanOperationInfo[] {
				new MBeanOperationInfo("start", "Starts the component.", none, "void", MBeanOperationInfo.ACTION),
				new MBeanOperationInfo("stop", "Stops the component.", none, "void", MBeanOperationInfo.ACTION),
				new MBeanOperationInfo("hello", "Greets a name.", new MBeanParameterInfo[] {
						new MBeanParameterInfo("name", String.class.getName(), "Who to greet.") },
						String.class.getName(), MBeanOperationInfo.INFO) };
	}

	public MBeanNotificationInfo[] getNotificationInfos() {
		return null;
	}

	public void handleElementChange(IElementChange change) {
	}

	public void handleFileChange(IFSElementChange change) {
	}

	public void handleFSNamingNotification(INamingNotification notification) {
	}
}
