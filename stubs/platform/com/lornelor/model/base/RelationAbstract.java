/*
 * 平台替身：代替厂商平台的 com.lornelor.model.base.RelationAbstract。
 * Stand-in for the maker's platform: base of a kind of relation record. One class is both the
 * manager (made with a provider name and a transaction id) and the wrapper of one record.
 */
package com.lornelor.model.base;

import com.lornelor.model.relation.Relation;
import com.lornelor.model.relation.RelationMgr;
import com.lornelor.model.user.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RelationAbstract<T>
{
	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected RelationMgr m_mgr;
	private Relation m_data;
	private String m_error;

	/**
	 * 管理器
	 */
	public RelationAbstract(String providerName, int tranID)
	{
		m_mgr = new RelationMgr(providerName, tranID);
	}

	/**
	 * 一条记录的包装
	 */
	protected RelationAbstract(Relation data)
	{
		m_data = data;
		m_mgr = new RelationMgr(data != null ? data.getProviderName() : null, 0);
	}

	protected abstract T get(Relation data);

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
		return get(id, null, false);
	}

	/**
	 * 库中的记录；不存在时orNew为true返回该ID与所有者的新记录（未保存），否则返回null
	 */
	public T get(String id, User owner, boolean orNew)
	{
		Relation data = m_mgr.get(id);
		if(data == null && !orNew)
			return null;
		return get(data != null ? data : m_mgr.create(id, owner));
	}

	public Relation getData()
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
