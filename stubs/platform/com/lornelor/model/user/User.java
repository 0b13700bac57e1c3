/*
 * 平台替身：代替厂商平台的 com.lornelor.model.user.User。
 * Stand-in for the maker's platform: a user record (kind "user"); its login names are kept in the
 * table model_login (login name unique -> user id).
 */
package com.lornelor.model.user;

import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelException;
import com.lornelor.model.data.Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class User extends Data
{
	private static final Logger logger = LoggerFactory.getLogger(User.class);

	private final List<String> m_newLoginNames = new ArrayList<String>();

	User(String providerName)
	{
		super(KIND_USER, providerName, 0, null, null);
	}

	/**
	 * 用户名，未设置时为空字符串
	 */
	public String getName()
	{
		return m_name != null ? m_name : "";
	}

	public void setName(String name)
	{
		m_name = name;
	}

	/**
	 * 增加登录名，在保存用户时写入；已有用户使用该登录名时返回false
	 */
	public boolean addLoginName(String loginName)
	{
		if(m_newLoginNames.contains(loginName) || getUserId(loginName) != null)
			return false;
		m_newLoginNames.add(loginName);
		return true;
	}

	/**
	 * 从库中重新读取本用户
	 */
	public void reload()
	{
		if(getObjectId() != null)
			loadRecords(getProviderName(), KIND_USER, getObjectId().toString(), () -> this);
	}

	@Override
	protected void saveMore(Connection conn) throws SQLException
	{
		for(String loginName : m_newLoginNames)
		{
			update(conn, "INSERT INTO model_login (login_name, user_id) VALUES (?, ?)", loginName, getObjectId());
		}
		m_newLoginNames.clear();
	}

	/**
	 * 使用该登录名的用户ID，没有时返回null
	 */
	static String getUserId(String loginName)
	{
		try(Connection conn = connect(); PreparedStatement ps = conn.prepareStatement("SELECT user_id FROM model_login WHERE login_name=?"))
		{
			ps.setString(1, loginName);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch(SQLException e)
		{
			logger.error("查找登录名{}失败：{}", loginName, e.getMessage());
			throw new ModelException(e);
		}
	}

	static User load(String providerName, String id)
	{
		List<User> users = loadRecords(providerName, KIND_USER, id, () -> new User(providerName));
		return users.isEmpty() ? null : users.get(0);
	}

	static FindResult<User> find(String providerName, FindProperty cond, String sortField, boolean asc, int page, int size)
	{
		return findRecords(providerName, KIND_USER, () -> new User(providerName), cond, sortField, asc, page, size);
	}
}
