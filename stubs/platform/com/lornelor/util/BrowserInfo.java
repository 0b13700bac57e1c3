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
		TYPE_MICROMESSENGER, TYPE_INTELLIJ, TYPE_IE, TYPE_FIREFOX, TYPE_CHROME, TYPE_SAFARI, TYPE_OTHER
	}

	public enum DEVTYPE
	{
		DEVTYPE_PHONE, DEVTYPE_PAD, DEVTYPE_PC
	}

	public enum OSTYPE
	{
		OSTYPE_WINDOWS_PHONE, OSTYPE_ANDROID, OSTYPE_IOS, OSTYPE_WINDOWS, OSTYPE_MAC, OSTYPE_LINUX, OSTYPE_OTHER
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

		if(ua.contains("Windows Phone"))
			m_osType = OSTYPE.OSTYPE_WINDOWS_PHONE;
		else if(ua.contains("Android"))
			m_osType = OSTYPE.OSTYPE_ANDROID;
		else if(ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod"))
			m_osType = OSTYPE.OSTYPE_IOS;
		else if(ua.contains("Windows"))
			m_osType = OSTYPE.OSTYPE_WINDOWS;
		else if(ua.contains("Mac OS X") || ua.contains("Macintosh"))
			m_osType = OSTYPE.OSTYPE_MAC;
		else if(ua.contains("Linux"))
			m_osType = OSTYPE.OSTYPE_LINUX;
		else
			m_osType = OSTYPE.OSTYPE_OTHER;

		if(ua.contains("iPad") || ua.contains("Tablet") || (m_osType == OSTYPE.OSTYPE_ANDROID && !ua.contains("Mobile")))
			m_deviceType = DEVTYPE.DEVTYPE_PAD;
		else if(m_osType == OSTYPE.OSTYPE_WINDOWS_PHONE || m_osType == OSTYPE.OSTYPE_ANDROID || m_osType == OSTYPE.OSTYPE_IOS
				|| ua.contains("Mobile"))
			m_deviceType = DEVTYPE.DEVTYPE_PHONE;
		else
			m_deviceType = DEVTYPE.DEVTYPE_PC;

		// 按顺序匹配：先识别嵌入式浏览器，再识别通用浏览器（Chrome的UA里也有Safari）
		String versionToken = null;
		if(ua.contains("MicroMessenger"))
		{
			m_type = BROWSER_TYPE.TYPE_MICROMESSENGER;
			versionToken = "MicroMessenger/";
		}
		else if(ua.contains("IntelliJ"))
		{
			m_type = BROWSER_TYPE.TYPE_INTELLIJ;
			versionToken = "IntelliJ";
		}
		else if(ua.contains("MSIE"))
		{
			m_type = BROWSER_TYPE.TYPE_IE;
			versionToken = "MSIE";
		}
		else if(ua.contains("Trident/"))
		{
			m_type = BROWSER_TYPE.TYPE_IE;
			versionToken = "rv:";
		}
		else if(ua.contains("Firefox/"))
		{
			m_type = BROWSER_TYPE.TYPE_FIREFOX;
			versionToken = "Firefox/";
		}
		else if(ua.contains("Chrome/"))
		{
			m_type = BROWSER_TYPE.TYPE_CHROME;
			versionToken = "Chrome/";
		}
		else if(ua.contains("Safari/"))
		{
			m_type = BROWSER_TYPE.TYPE_SAFARI;
			versionToken = "Version/";
		}
		if(versionToken != null)
			parseVersion(ua, versionToken);
	}

	/**
	 * 取标记后的第一个版本号（如“5.1.2”）的主、次版本
	 */
	private void parseVersion(String ua, String token)
	{
		int idx = ua.indexOf(token);
		if(idx < 0)
			return;
		idx += token.length();
		while(idx < ua.length() && !Character.isDigit(ua.charAt(idx)) && ua.charAt(idx) != ';' && ua.charAt(idx) != ')')
			idx++;
		int[] parts = new int[2];
		for(int n = 0; n < parts.length && idx < ua.length() && Character.isDigit(ua.charAt(idx)); n++)
		{
			int end = idx;
			while(end < ua.length() && Character.isDigit(ua.charAt(end)) && end - idx < 9)
				end++;
			parts[n] = Integer.parseInt(ua.substring(idx, end));
			idx = end < ua.length() && ua.charAt(end) == '.' ? end + 1 : ua.length();
		}
		m_majorVersion = parts[0];
		m_minorVersion = parts[1];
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
