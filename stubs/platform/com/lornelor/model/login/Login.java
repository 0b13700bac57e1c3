/*
 * 平台替身：代替厂商平台的 com.lornelor.model.login.Login。
 * Stand-in for the maker's platform: logs users of one provider in by login name and keeps the
 * LoginInfo in the HTTP session.
 */
package com.lornelor.model.login;

import com.lornelor.model.ModelFactory;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Login
{
	private static final Logger logger = LoggerFactory.getLogger(Login.class);
	private static final String SESSION_ATTR_LOGIN_INFO = LoginInfo.class.getName();

	private final UserMgr m_userMgr;
	private volatile String m_error;

	/**
	 * 替身内部使用，由 ModelFactory.getLogin 调用
	 */
	public Login(String providerName)
	{
		m_userMgr = ModelFactory.getUserMgr(providerName);
	}

	/**
	 * HTTP会话中的登录信息，没有时创建并存入会话；第三个参数不使用
	 */
	public LoginInfo getLoginInfo(HttpServletRequest request, HttpServletResponse response, boolean unused)
	{
		HttpSession session = request.getSession(true);
		LoginInfo li = (LoginInfo)session.getAttribute(SESSION_ATTR_LOGIN_INFO);
		if(li == null)
		{
			li = new LoginInfo(session.getId(), m_userMgr);
			session.setAttribute(SESSION_ATTR_LOGIN_INFO, li);
		}
		return li;
	}

	/**
	 * 以登录名 type:name 登录本提供者的用户；后两个参数不使用
	 */
	public boolean acceptLogin(String type, String name, LoginInfo li, int unused, Object unused2)
	{
		User user = m_userMgr.getUser(type + ":" + name);
		if(user == null)
		{
			m_error = String.format("没有登录名为%s:%s的用户", type, name);
			logger.debug(m_error);
			return false;
		}
		li.setUser(user);
		m_error = null;
		return true;
	}

	public UserMgr getUserMgr()
	{
		return m_userMgr;
	}

	public String getErrorMessage()
	{
		return m_error;
	}
}
