/*
 * 平台替身：代替厂商平台的 com.lornelor.model.ModelFactory。
 * Stand-in for the maker's platform: hands out user managers and logins, and numbers the
 * transactions that tell new records their creator.
 */
package com.lornelor.model;

import com.lornelor.model.login.Login;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ModelFactory
{
	private static final AtomicInteger g_lastTranID = new AtomicInteger();
	private static final Map<Integer, User> g_tranUsers = new ConcurrentHashMap<Integer, User>();

	public static Login getLogin(String providerName)
	{
		return new Login(providerName);
	}

	public static UserMgr getUserMgr(String providerName)
	{
		return new UserMgr(providerName);
	}

	/**
	 * 开始一个事务，该事务中新保存的记录以user为创建者（user可为null）
	 */
	public static int beginTransaction(User user)
	{
		int tranID = g_lastTranID.incrementAndGet();
		if(user != null)
			g_tranUsers.put(tranID, user);
		return tranID;
	}

	public static void endTransaction(int tranID)
	{
		g_tranUsers.remove(tranID);
	}

	/**
	 * 替身内部使用：事务的用户，0或未知的事务号返回null
	 */
	public static User getTransactionUser(int tranID)
	{
		return g_tranUsers.get(tranID);
	}
}
