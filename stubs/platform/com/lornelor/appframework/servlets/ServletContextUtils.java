/*
 * 平台替身：代替厂商平台的 com.lornelor.appframework.servlets.ServletContextUtils。
 * Stand-in for the maker's platform: loads the platform's settings once for the web application.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletContextUtils
{
	private static final Logger logger = LoggerFactory.getLogger(ServletContextUtils.class);

	/**
	 * 平台初始化：从Web应用内的路径或文件路径加载一次配置。日志由slf4j-simple按其系统属性配置，logConfigFile不使用。
	 */
	public static synchronized void platformInit(ServletContext context, String name, String configFile, String logConfigFile) throws IOException
	{
		if(Configuration.isLoaded() || configFile == null || (configFile = configFile.trim()).length() == 0)
			return;
		InputStream in = context != null && !new File(configFile).isFile() ? context.getResourceAsStream(configFile) : null;
		if(in != null)
		{
			try
			{
				Configuration.load(in);
			}
			finally
			{
				in.close();
			}
		}
		else
		{
			Configuration.load(configFile);
		}
		logger.info("{}完成平台初始化，配置文件：{}", name, configFile);
	}
}
