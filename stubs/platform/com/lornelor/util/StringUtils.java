/*
 * 平台替身：代替厂商平台的 com.lornelor.util.StringUtils。
 * Stand-in for the maker's platform: string, number and time helpers.
 */
package com.lornelor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class StringUtils
{
	public static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyyMMddHHmmss", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };
	private static final Random g_random = new SecureRandom();

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static long toLong(String s, long def)
	{
		try
		{
			return s != null ? Long.parseLong(s.trim()) : def;
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}

	public static int toInt(String s, int def)
	{
		try
		{
			return s != null ? Integer.parseInt(s.trim()) : def;
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * null或空白返回def；true、1、yes、on（不区分大小写）为true，其它为false
	 */
	public static boolean toBool(String s, boolean def)
	{
		if(s == null || (s = s.trim()).length() == 0)
			return def;
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s);
	}

	public static String timeFormat(long time, String fmt)
	{
		return timeFormat(new Date(time), fmt);
	}

	/**
	 * fmt为null时使用yyyy-MM-dd HH:mm:ss
	 */
	public static String timeFormat(Date date, String fmt)
	{
		if(date == null)
			return null;
		return new SimpleDateFormat(fmt != null ? fmt : DEFAULT_TIME_FORMAT).format(date);
	}

	/**
	 * 按格式解析时间，必须完整匹配，失败返回def
	 */
	public static Date toDate(String s, String fmt, Date def)
	{
		if(s == null || fmt == null)
			return def;
		s = s.trim();
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(s, pos);
		return date != null && pos.getIndex() == s.length() ? date : def;
	}

	/**
	 * 依次尝试常用时间格式，都不匹配时返回null
	 */
	public static Date toDate(String s)
	{
		for(String fmt : DATE_FORMATS)
		{
			Date date = toDate(s, fmt, null);
			if(date != null)
				return date;
		}
		return null;
	}

	/**
	 * 由大小写字母和数字组成的随机字符串
	 */
	public static String randomString(int len)
	{
		StringBuilder sb = new StringBuilder(len);
		for(int n = 0; n < len; n++)
			sb.append(RANDOM_CHARS.charAt(g_random.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	/**
	 * 固定小数位数（四舍五入），小数点总是'.'
	 */
	public static String numberToStr(double value, int digits)
	{
		return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}

	public static String escapeForXML(String s)
	{
		if(s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int n = 0; n < s.length(); n++)
		{
			char ch = s.charAt(n);
			switch(ch)
			{
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * 把毫秒数写成可读的时长，如“2小时”、“1分30秒”、“350毫秒”
	 */
	public static String timeToStr(long ms)
	{
		if(ms <= 0)
			return ms + "毫秒";
		long[] units = { 24L * 3600000, 3600000, 60000, 1000, 1 };
		String[] names = { "天", "小时", "分", "秒", "毫秒" };
		StringBuilder sb = new StringBuilder();
		for(int n = 0; n < units.length; n++)
		{
			long val = ms / units[n];
			ms %= units[n];
			if(val > 0)
				sb.append(val).append(names[n]);
		}
		return sb.toString();
	}

	/**
	 * 从URL或查询字符串中去掉所有名为name的参数
	 */
	public static String delParameterFromQueryString(String url, String name)
	{
		if(url == null || name == null)
			return url;
		int idx = url.indexOf('?');
		String prefix = idx >= 0 ? url.substring(0, idx) : "";
		String query = idx >= 0 ? url.substring(idx + 1) : url;
		StringBuilder sb = new StringBuilder();
		for(String param : query.split("&", -1))
		{
			if(param.length() == 0 || param.equals(name) || param.startsWith(name + "="))
				continue;
			if(sb.length() > 0)
				sb.append('&');
			sb.append(param);
		}
		if(idx < 0)
			return sb.toString();
		return sb.length() > 0 ? prefix + "?" + sb : prefix;
	}
}
