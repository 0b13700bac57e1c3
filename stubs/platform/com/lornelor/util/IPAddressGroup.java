/*
 * 平台替身：代替厂商平台的 com.lornelor.util.IPAddressGroup。
 * Stand-in for the maker's platform: a list of IPv4/IPv6 addresses and CIDR ranges.
 */
package com.lornelor.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPAddressGroup
{
	private static final Logger logger = LoggerFactory.getLogger(IPAddressGroup.class);

	/** 每项：地址字节和前缀位数 */
	private final List<byte[]> m_addresses = new ArrayList<byte[]>();
	private final List<Integer> m_prefixes = new ArrayList<Integer>();

	/**
	 * list：以逗号、分号或空白分隔的地址或CIDR网段，如“127.0.0.1,0:0:0:0:0:0:0:1,10.0.0.0/8”
	 */
	public IPAddressGroup(String list)
	{
		if(list == null)
			return;
		for(String item : list.split("[,;\\s]+"))
		{
			if(item.length() == 0)
				continue;
			int idx = item.indexOf('/');
			byte[] addr = parse(idx >= 0 ? item.substring(0, idx) : item);
			int prefix = addr != null ? addr.length * 8 : 0;
			if(idx >= 0)
				prefix = StringUtils.toInt(item.substring(idx + 1), -1);
			if(addr == null || prefix < 0 || prefix > addr.length * 8)
			{
				logger.warn("无效的IP地址或网段：{}", item);
				continue;
			}
			m_addresses.add(addr);
			m_prefixes.add(prefix);
		}
	}

	/**
	 * 只解析IP地址字面量（不做域名解析），无效时返回null
	 */
	private static byte[] parse(String ip)
	{
		if(ip == null)
			return null;
		ip = ip.trim();
		if(ip.startsWith("[") && ip.endsWith("]"))
			ip = ip.substring(1, ip.length() - 1);
		boolean literal = ip.indexOf(':') >= 0 ? ip.matches("[0-9A-Fa-f:.]+") : ip.matches("\\d{1,3}(\\.\\d{1,3}){3}");
		if(!literal)
			return null;
		try
		{
			return InetAddress.getByName(ip).getAddress();
		}
		catch(UnknownHostException e)
		{
			return null;
		}
	}

	public boolean isAllowIP(String ip)
	{
		byte[] addr = parse(ip);
		if(addr == null)
			return false;
		for(int n = 0; n < m_addresses.size(); n++)
		{
			if(matches(m_addresses.get(n), m_prefixes.get(n), addr))
				return true;
		}
		return false;
	}

	private static boolean matches(byte[] net, int prefix, byte[] addr)
	{
		if(net.length != addr.length)
			return false;
		int bytes = prefix / 8;
		for(int n = 0; n < bytes; n++)
		{
			if(net[n] != addr[n])
				return false;
		}
		int bits = prefix % 8;
		if(bits == 0)
			return true;
		int mask = (0xFF << (8 - bits)) & 0xFF;
		return (net[bytes] & mask) == (addr[bytes] & mask);
	}
}
