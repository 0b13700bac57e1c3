/*
 * 平台替身：代替厂商平台的 com.lornelor.model.relation.Relation。
 * Stand-in for the maker's platform: a record (kind "relation") that links plain records of its
 * provider; the linked ids are kept as a JSON list.
 */
package com.lornelor.model.relation;

import com.alibaba.fastjson.JSON;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.data.Data;
import com.lornelor.model.data.DataMgr;
import com.lornelor.model.user.User;

import java.util.ArrayList;
import java.util.List;

public class Relation extends Data
{
	private final RelationMgr m_mgr;
	private List<String> m_links = new ArrayList<String>();

	Relation(RelationMgr mgr, String id, User owner)
	{
		super(KIND_RELATION, mgr.getProviderName(), mgr.getTransactionID(), id, owner);
		m_mgr = mgr;
	}

	/**
	 * 链接的记录，库中已不存在的略过
	 */
	public Data[] getData()
	{
		DataMgr mgr = new DataMgr(getProviderName(), m_mgr.getTransactionID());
		List<Data> records = new ArrayList<Data>();
		for(String id : m_links)
		{
			Data data = mgr.get(id);
			if(data != null)
				records.add(data);
		}
		return records.toArray(new Data[0]);
	}

	public void addData(Object id)
	{
		if(id != null && !m_links.contains(id.toString()))
			m_links.add(id.toString());
	}

	public void removeData(Object id)
	{
		if(id != null)
			m_links.remove(id.toString());
	}

	/**
	 * 保存失败时管理器也记下错误信息
	 */
	@Override
	public boolean save()
	{
		boolean ok = super.save();
		if(!ok)
			m_mgr.setErrorMessage(getErrorMessage());
		return ok;
	}

	@Override
	protected String getLinks()
	{
		return JSON.toJSONString(m_links);
	}

	@Override
	protected void setLinks(String links)
	{
		m_links = links != null ? JSON.parseArray(links, String.class) : new ArrayList<String>();
	}

	static Relation load(RelationMgr mgr, String id)
	{
		List<Relation> records = loadRecords(mgr.getProviderName(), KIND_RELATION, id, () -> new Relation(mgr, null, null));
		return records.isEmpty() ? null : records.get(0);
	}

	static FindResult<Relation> find(RelationMgr mgr, FindProperty cond, String sortField, boolean asc, int page, int size)
	{
		return findRecords(mgr.getProviderName(), KIND_RELATION, () -> new Relation(mgr, null, null), cond, sortField, asc, page, size);
	}
}
