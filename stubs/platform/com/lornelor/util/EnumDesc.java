/*
 * 平台替身：代替厂商平台的 com.lornelor.util.EnumDesc。
 * Stand-in for the maker's platform: an enum constant with a description.
 */
package com.lornelor.util;

public interface EnumDesc
{
	public String getDesc();
}
