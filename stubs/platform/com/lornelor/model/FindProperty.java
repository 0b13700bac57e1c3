/*
 * 平台替身：代替厂商平台的 com.lornelor.model.FindProperty。
 * Stand-in for the maker's platform: a search condition of the object store, several joined by "and".
 */
package com.lornelor.model;

import java.util.List;
import java.util.function.Function;

public class FindProperty
{
	public static enum CompareType
	{
		COMPARE_EQU, COMPARE_NOT_EQU
	}

	private final String m_name;
	private final Object m_value;
	private final CompareType m_compare;
	private FindProperty m_next;

	/**
	 * @param name 属性名，_owner、_name、_gen_time、_mod_time 表示记录自身的字段
	 * @param value 比较值，为null时：COMPARE_NOT_EQU表示属性已设置，COMPARE_EQU表示属性未设置
	 */
	public FindProperty(String name, Object value, CompareType compare)
	{
		m_name = name;
		m_value = value;
		m_compare = compare;
	}

	/**
	 * 第三个参数不使用
	 */
	public FindProperty(String name, Object value, Object unused, CompareType compare)
	{
		this(name, value, compare);
	}

	/**
	 * 追加一个必须同时满足的条件
	 */
	public FindProperty append(FindProperty other)
	{
		FindProperty last = this;
		while(last.m_next != null)
		{
			last = last.m_next;
		}
		last.m_next = other;
		return this;
	}

	/**
	 * 替身内部使用：values 给出记录中某名称的全部值（未设置时为null）
	 */
	public boolean match(Function<String, List<String>> values)
	{
		List<String> vals = values.apply(m_name);
		boolean found = m_value == null ? vals != null && !vals.isEmpty() : vals != null && vals.contains(String.valueOf(m_value));
		boolean ok = m_value == null ? found == (m_compare == CompareType.COMPARE_NOT_EQU) : found == (m_compare == CompareType.COMPARE_EQU);
		return ok && (m_next == null || m_next.match(values));
	}
}
