/*
 * 平台替身：代替厂商平台的 com.lornelor.appframework.action.Action。
 * Stand-in for the maker's platform: the base of the actions that CentralServlet calls.
 */
package com.lornelor.appframework.action;

import com.lornelor.appframework.servlets.RequestSession;
import com.lornelor.util.GeneralHttpServletRequest;

public class Action extends ParentAction
{
	/**
	 * 调用动作方法之前执行，返回false时不再调用
	 */
	public boolean preInvoke(GeneralHttpServletRequest request, RequestSession session)
	{
		return true;
	}
}
