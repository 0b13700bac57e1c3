/*
 * 平台替身：代替厂商平台的 com.lornelor.appframework.action.ParentAction。
 * Stand-in for the maker's platform: the root of the actions, it names the default data provider.
 */
package com.lornelor.appframework.action;

import com.lornelor.appframework.util.Configuration;

public class ParentAction
{
	/**
	 * 默认的数据提供者名称
	 */
	public static String getProviderName()
	{
		return Configuration.get("system.providername.default", "");
	}
}
