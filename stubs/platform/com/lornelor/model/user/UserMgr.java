/*
 * 平台替身：代替厂商平台的 com.lornelor.model.user.UserMgr。
 * Stand-in for the maker's platform: the users of one provider.
 */
package com.lornelor.model.user;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;

import java.util.Iterator;

public class UserMgr
{
	private final String m_provider;

	/**
	 * 替身内部使用，由 ModelFactory.getUserMgr 调用；提供者名称为空时取 system.providername.default
	 */
	public UserMgr(String providerName)
	{
		m_provider = providerName != null && providerName.length() > 0 ? providerName : ParentAction.getProviderName();
	}

	/**
	 * 本提供者中使用该登录名的用户，没有时返回null
	 */
	public User getUser(String loginName)
	{
		String id = User.getUserId(loginName);
		return id != null ? User.load(m_provider, id) : null;
	}

	/**
	 * 第一个符合条件的用户，没有时返回null
	 */
	public User findOne(FindProperty cond)
	{
		Iterator<User> it = find(cond, null, true, 1, 1).iterator();
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * 新的未保存用户，参数不使用
	 */
	public User create(Object unused)
	{
		return new User(m_provider);
	}

	public FindResult<User> find(FindProperty cond, String sortField, boolean asc, int page, int size)
	{
		return User.find(m_provider, cond, sortField, asc, page, size);
	}
}
