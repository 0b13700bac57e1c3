/*
 * 平台替身：代替厂商平台的 com.lornelor.appframework.servlets.RequestSession。
 * Stand-in for the maker's platform: one per request, it carries the login and the model transaction.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.model.login.LoginInfo;

import org.slf4j.Logger;

public class RequestSession
{
	private final LoginInfo m_loginInfo;
	private final int m_tranId;
	private final String m_prefix;
	private Logger m_logger;

	public RequestSession(LoginInfo loginInfo, int tranId, String requestId)
	{
		m_loginInfo = loginInfo;
		m_tranId = tranId;
		m_prefix = String.format("[%s %s] ", requestId, loginInfo != null ? loginInfo.getSid() : "-");
	}

	public void setLogger(Logger logger)
	{
		m_logger = logger;
	}

	public Logger getLogger()
	{
		return m_logger;
	}

	/**
	 * 给日志格式加上请求与会话的前缀
	 */
	public String log(String fmt)
	{
		return m_prefix + fmt;
	}

	public LoginInfo getLoginInfo()
	{
		return m_loginInfo;
	}

	/**
	 * 本次请求在数据模型中的事务号，新建的数据以当前登录用户为创建者
	 */
	public int getTranId()
	{
		return m_tranId;
	}
}
