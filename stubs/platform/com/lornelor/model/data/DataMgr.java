/*
 * 平台替身：代替厂商平台的 com.lornelor.model.data.DataMgr。
 * Stand-in for the maker's platform: the plain records (kind "data") of one provider.
 */
package com.lornelor.model.data;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.user.User;

import java.util.List;

public class DataMgr
{
	private final String m_provider;
	private final int m_tranID;

	/**
	 * @param providerName 提供者名称，为空时取 system.providername.default
	 * @param tranID 事务号，新记录以该事务的用户为创建者
	 */
	public DataMgr(String providerName, int tranID)
	{
		m_provider = providerName != null && providerName.length() > 0 ? providerName : ParentAction.getProviderName();
		m_tranID = tranID;
	}

	/**
	 * 库中的记录，不存在时返回null
	 */
	public Data get(String id)
	{
		if(id == null)
			return null;
		List<Data> records = Data.loadRecords(m_provider, Data.KIND_DATA, id, this::newData);
		return records.isEmpty() ? null : records.get(0);
	}

	/**
	 * 替身内部使用：新的未保存记录
	 */
	public Data create(String id, User owner)
	{
		return new Data(Data.KIND_DATA, m_provider, m_tranID, id, owner);
	}

	public FindResult<Data> find(FindProperty cond, String sortField, boolean asc, int page, int size)
	{
		return Data.findRecords(m_provider, Data.KIND_DATA, this::newData, cond, sortField, asc, page, size);
	}

	private Data newData()
	{
		return create(null, null);
	}
}
