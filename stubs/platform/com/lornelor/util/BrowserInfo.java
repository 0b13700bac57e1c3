/*
 * 平台替身：代替厂商平台的 com.lornelor.util.BrowserInfo。
 * Stand-in for the maker's platform: browser, device and OS kind read from the User-Agent.
 */
package com.lornelor.util;

import javax.servlet.http.HttpServletRequest;

public class BrowserInfo
{
	public enum BROWSER_TYPE
	{
		TYPE_MICROMESSENGER, TYPE_INTELLIJ, TYPE_OTHER
	}

	public enum DEVTYPE
	{
		DEVTYPE_PHONE, DEVTYPE_OTHER
	}

	public enum OSTYPE
	{
		OSTYPE_WINDOWS_PHONE, OSTYPE_OTHER
	}

	private BROWSER_TYPE m_type = BROWSER_TYPE.TYPE_OTHER;
	private DEVTYPE m_deviceType;
	private OSTYPE m_osType;
	private int m_majorVersion;
	private int m_minorVersion;

	public BrowserInfo(HttpServletRequest request)
	{
		String ua = request.getHeader("User-Agent");
		if(ua == null)
			ua = "";
		m_osType = ua.contains("Windows Phone") ? OSTYPE.OSTYPE_WINDOWS_PHONE : OSTYPE.OSTYPE_OTHER;
		m_deviceType = ua.contains("Phone") || ua.contains("Mobile") ? DEVTYPE.DEVTYPE_PHONE : DEVTYPE.DEVTYPE_OTHER;
		if(ua.contains("IntelliJ"))
			m_type = BROWSER_TYPE.TYPE_INTELLIJ;
		int idx = ua.indexOf("MicroMessenger/");
		if(idx >= 0)
		{
			m_type = BROWSER_TYPE.TYPE_MICROMESSENGER;
			// 版本号如“5.1.2”：取主、次版本
			String[] parts = ua.substring(idx + "MicroMessenger/".length()).split("[^0-9.]", 2)[0].split("\\.");
			m_majorVersion = StringUtils.toInt(parts[0], 0);
			m_minorVersion = parts.length > 1 ? StringUtils.toInt(parts[1], 0) : 0;
		}
	}

	public BROWSER_TYPE getType()
	{
		return m_type;
	}

	public DEVTYPE getDeviceType()
	{
		return m_deviceType;
	}

	public OSTYPE getOsType()
	{
		return m_osType;
	}

	public int getMajorVersion()
	{
		return m_majorVersion;
	}

	public int getMinorVersion()
	{
		return m_minorVersion;
	}
}
