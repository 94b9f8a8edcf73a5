package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * A management component hosted by a container. The container wraps it in an MBean, which calls
 * init with the component's context. The default attributes State, StateString, Uptime, TraceMask
 * and TraceMaskValues are read through getters that the MBean finds by name.
 */
public interface IComponent {
	public void init(IComponentContext context);

	public void start();

	public void stop();

	/**
	 * @return one of the IComponentState constants
	 */
	public short getState();

	public Integer getTraceMask();

	public void setTraceMask(Integer traceMask);

	public MBeanAttributeInfo[] getAttributeInfos();

	public MBeanOperationInfo[] getOperationInfos();

	public MBeanNotificationInfo[] getNotificationInfos();

	public void handleElementChange(IElementChange change);

	public void handleFileChange(IFSElementChange change);

	public void handleFSNamingNotification(INamingNotification notification);
}
