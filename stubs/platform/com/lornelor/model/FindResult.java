/*
 * 平台替身：代替厂商平台的 com.lornelor.model.FindResult。
 * Stand-in for the maker's platform: one page of a search, with the count of all matches.
 */
package com.lornelor.model;

import java.util.Iterator;
import java.util.List;

public class FindResult<T> implements Iterable<T>
{
	private final List<T> m_page;
	private final long m_total;

	/**
	 * 替身内部使用：page为本页记录，total为全部匹配记录数
	 */
	public FindResult(List<T> page, long total)
	{
		m_page = page;
		m_total = total;
	}

	/**
	 * 全部匹配的记录数，不是本页的记录数
	 */
	public long size()
	{
		return m_total;
	}

	@Override
	public Iterator<T> iterator()
	{
		return m_page.iterator();
	}
}
