/*
 * 平台替身：代替厂商平台的 com.lornelor.appframework.util.Configuration。
 * Stand-in for the maker's platform: static settings read from one UTF-8 properties file.
 */
package com.lornelor.appframework.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration
{
	private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
	/** 系统属性：未加载配置时从此文件加载 */
	public static final String SYSTEM_PROPERTY_CONFIG_FILE = "config.file";

	private static Properties g_props;
	private static boolean g_loaded;

	/**
	 * 从UTF-8编码的属性文件加载配置，替换已加载的配置
	 */
	public static synchronized void load(InputStream in) throws IOException
	{
		Properties props = new Properties();
		props.load(new InputStreamReader(in, "UTF-8"));
		g_props = props;
		g_loaded = true;
	}

	public static void load(String file) throws IOException
	{
		try(InputStream in = new FileInputStream(file))
		{
			load(in);
		}
		logger.info("已加载配置文件：{}", file);
	}

	public static synchronized boolean isLoaded()
	{
		return g_loaded;
	}

	private static synchronized Properties props()
	{
		if(g_props == null)
		{
			String file = System.getProperty(SYSTEM_PROPERTY_CONFIG_FILE);
			g_props = new Properties();
			if(file != null && file.length() > 0)
			{
				try
				{
					load(file);
				}
				catch(IOException e)
				{
					logger.error("加载配置文件{}失败：{}", file, e.getMessage());
				}
			}
		}
		return g_props;
	}

	public static String[] keys()
	{
		return props().stringPropertyNames().toArray(new String[0]);
	}

	/**
	 * 没有配置的参数返回空字符串
	 */
	public static String get(String key)
	{
		return get(key, "");
	}

	public static String get(String key, String def)
	{
		return props().getProperty(key, def);
	}

	public static boolean get(String key, boolean def)
	{
		String val = get(key, null);
		return val == null || (val = val.trim()).length() == 0 ? def : "true".equalsIgnoreCase(val) || "1".equals(val) || "yes".equalsIgnoreCase(val);
	}

	public static int get(String key, int def)
	{
		String val = get(key, null);
		try
		{
			return val != null ? Integer.parseInt(val.trim()) : def;
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}
}
