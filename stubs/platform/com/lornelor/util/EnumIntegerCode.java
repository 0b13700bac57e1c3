/*
 * 平台替身：代替厂商平台的 com.lornelor.util.EnumIntegerCode。
 * Stand-in for the maker's platform: an enum constant with an integer code.
 */
package com.lornelor.util;

public interface EnumIntegerCode
{
	public int getCode();
}
