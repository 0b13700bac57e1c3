/*
 * 平台替身：代替厂商平台的 com.lornelor.model.login.LoginInfo。
 * Stand-in for the maker's platform: the login state kept in one HTTP session.
 */
package com.lornelor.model.login;

import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;

public class LoginInfo
{
	private final String m_sid;
	private final UserMgr m_userMgr;
	private volatile User m_user;

	LoginInfo(String sid, UserMgr userMgr)
	{
		m_sid = sid;
		m_userMgr = userMgr;
	}

	/**
	 * 已登录的用户，未登录时为null
	 */
	public User getUser()
	{
		return m_user;
	}

	public void setUser(User user)
	{
		m_user = user;
	}

	/**
	 * HTTP会话ID
	 */
	public String getSid()
	{
		return m_sid;
	}

	public UserMgr getUserMgr()
	{
		return m_userMgr;
	}
}
