/*
 * 平台替身：代替厂商平台的 com.lornelor.model.base.DataAbstract。
 * Stand-in for the maker's platform: base of a kind of plain record. One class is both the manager
 * (made with a provider name and a transaction id) and the wrapper of one record.
 */
package com.lornelor.model.base;

import com.lornelor.model.data.Data;
import com.lornelor.model.data.DataMgr;
import com.lornelor.model.user.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataAbstract<T>
{
	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected DataMgr m_mgr;
	private Data m_data;
	private String m_error;

	/**
	 * 管理器
	 */
	public DataAbstract(String providerName, int tranID)
	{
		m_mgr = new DataMgr(providerName, tranID);
	}

	/**
	 * 一条记录的包装
	 */
	protected DataAbstract(Data data)
	{
		m_data = data;
		m_mgr = new DataMgr(data != null ? data.getProviderName() : null, 0);
	}

	protected abstract T get(Data data);

	protected abstract T[] getEmptyArray();

	/**
	 * 新记录创建后、返回前调用
	 */
	protected void createInit(T data)
	{
	}

	/**
	 * 新的未保存记录
	 */
	public T create()
	{
		T data = get(m_mgr.create(null, null));
		createInit(data);
		return data;
	}

	/**
	 * 库中的记录，不存在时返回null
	 */
	public T get(String id)
	{
		Data data = m_mgr.get(id);
		return data != null ? get(data) : null;
	}

	/**
	 * 库中的记录，不存在时返回该ID与所有者的新记录（未保存）
	 */
	public T get(String id, User owner)
	{
		Data data = m_mgr.get(id);
		return get(data != null ? data : m_mgr.create(id, owner));
	}

	public Data getData()
	{
		return m_data;
	}

	public Object getId()
	{
		return m_data.getObjectId();
	}

	/**
	 * 记录已在库中
	 */
	public boolean exist()
	{
		return m_data != null && m_data.isLoad();
	}

	public boolean save()
	{
		return m_data.save();
	}

	/**
	 * 最近一次保存失败的信息，没有时为自己设置的错误信息
	 */
	public String getErrorMessage()
	{
		String error = m_data != null ? m_data.getErrorMessage() : null;
		return error != null ? error : m_error;
	}

	public void setErrorMessage(String error)
	{
		m_error = error;
	}
}
