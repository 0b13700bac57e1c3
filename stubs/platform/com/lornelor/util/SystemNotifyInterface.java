/*
 * 平台替身：代替厂商平台的 com.lornelor.util.SystemNotifyInterface。
 * Stand-in for the maker's platform: a sender of system error notices.
 */
package com.lornelor.util;

public interface SystemNotifyInterface
{
	public void sendSystemErrorMessage(String serviceName, String msg, boolean force);
}
