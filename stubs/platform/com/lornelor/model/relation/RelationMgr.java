/*
 * 平台替身：代替厂商平台的 com.lornelor.model.relation.RelationMgr。
 * Stand-in for the maker's platform: the relation records (kind "relation") of one provider.
 */
package com.lornelor.model.relation;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.user.User;

public class RelationMgr
{
	private final String m_provider;
	private final int m_tranID;
	private volatile String m_error;

	/**
	 * @param providerName 提供者名称，为空时取 system.providername.default
	 * @param tranID 事务号，新记录以该事务的用户为创建者
	 */
	public RelationMgr(String providerName, int tranID)
	{
		m_provider = providerName != null && providerName.length() > 0 ? providerName : ParentAction.getProviderName();
		m_tranID = tranID;
	}

	/**
	 * 替身内部使用：库中的记录，不存在时返回null
	 */
	public Relation get(String id)
	{
		return id != null ? Relation.load(this, id) : null;
	}

	/**
	 * 替身内部使用：新的未保存记录
	 */
	public Relation create(String id, User owner)
	{
		return new Relation(this, id, owner);
	}

	public FindResult<Relation> find(FindProperty cond, String sortField, boolean asc, int page, int size)
	{
		return Relation.find(this, cond, sortField, asc, page, size);
	}

	/**
	 * 本管理器的记录最近一次保存失败的信息
	 */
	public String getErrorMessage()
	{
		return m_error;
	}

	void setErrorMessage(String error)
	{
		m_error = error;
	}

	public String getProviderName()
	{
		return m_provider;
	}

	public int getTransactionID()
	{
		return m_tranID;
	}
}
