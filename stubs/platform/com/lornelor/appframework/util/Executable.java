/*
 * 平台替身：代替厂商平台的 com.lornelor.appframework.util.Executable。
 * Stand-in for the maker's platform: the base of command-line tools. Arguments are "-name value" or a
 * bare "-flag"; its own arguments are -configFile <properties file> (else -Dconfig.file), -interval
 * <seconds> (run again every so many seconds until stopped) and -h (help).
 */
package com.lornelor.appframework.util;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Executable
{
	private static final Logger logger = LoggerFactory.getLogger(Executable.class);

	private final Map<String, String> m_args = new HashMap<String, String>();
	private volatile boolean m_stop;
	private String m_errorMessage;

	protected abstract int Execute(String[] args, long count) throws Exception;

	protected abstract void init(String[] args) throws Exception;

	protected abstract void destory() throws Exception;

	protected abstract boolean canStop();

	protected abstract String getHelpMsg();

	protected abstract String getProgramName();

	protected abstract Object getMBean();

	protected abstract String getMBeanName();

	public String getArg(String name, String def)
	{
		String val = m_args.get(name);
		return val != null ? val : def;
	}

	public long getArgLong(String name, long def)
	{
		try
		{
			return Long.parseLong(getArg(name, String.valueOf(def)).trim());
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}

	public boolean hasArg(String name)
	{
		return m_args.containsKey(name);
	}

	public boolean isStop()
	{
		return m_stop;
	}

	private void stop()
	{
		m_stop = true;
	}

	public void setErrorMessage(String msg)
	{
		m_errorMessage = msg;
	}

	/**
	 * 解析参数、加载配置、注册MBean后执行，指定-interval时循环执行直到停止
	 */
	public void commonMain(String[] args)
	{
		for(int n = 0; n < args.length; n++)
		{
			if(args[n].startsWith("-") && args[n].length() > 1)
				m_args.put(args[n].substring(1), n + 1 < args.length && !args[n + 1].startsWith("-") ? args[++n] : "");
		}
		if(hasArg("h"))
		{
			System.out.println(getProgramName());
			System.out.println(getHelpMsg());
			return;
		}
		ObjectName mbeanName = null;
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try
		{
			if(hasArg("configFile"))
				Configuration.load(getArg("configFile", ""));
			init(args);
			Object mbean = getMBean();
			if(mbean != null)
				server.registerMBean(mbean, mbeanName = new ObjectName(getMBeanName()));
			long interval = getArgLong("interval", 0) * 1000;
			for(long count = 0; !m_stop; count++)
			{
				Execute(args, count);
				if(interval <= 0)
					break;
				for(long end = System.currentTimeMillis() + interval; !m_stop && System.currentTimeMillis() < end;)
					Thread.sleep(Math.min(200, interval));
			}
		}
		catch(Exception e)
		{
			logger.error("{}执行异常", getProgramName(), e);
			setErrorMessage(e.getMessage());
		}
		finally
		{
			if(m_errorMessage != null)
				logger.info("{}最后的错误：{}", getProgramName(), m_errorMessage);
			try
			{
				if(mbeanName != null)
					server.unregisterMBean(mbeanName);
				destory();
			}
			catch(Exception e)
			{
				logger.error("{}结束时异常", getProgramName(), e);
			}
		}
	}

	/**
	 * 命令行程序的MBean：属性与操作由子类提供，可停止的程序多一个stop操作
	 */
	public static abstract class ExecutableDynamicMBeanAbstract implements DynamicMBean
	{
		protected final Executable m_owner;
		private final Object m_resource;
		private final String m_name;
		private final String m_desc;

		public ExecutableDynamicMBeanAbstract(Executable owner, Object resource, String name, String desc)
		{
			m_owner = owner;
			m_resource = resource;
			m_name = name;
			m_desc = desc;
		}

		protected abstract Object getOtherAttribute(String attribute);

		protected abstract MBeanAttributeInfo[] getOtherAttributeInfos();

		protected abstract MBeanOperationInfo[] getOtherOperationInfos();

		protected abstract void setAttribute(String name, Object val);

		protected abstract Object invoke(String actionName, Object[] params) throws MBeanException, ReflectionException;

		@Override
		public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
		{
			return getOtherAttribute(attribute);
		}

		@Override
		public void setAttribute(Attribute attribute)
		{
			setAttribute(attribute.getName(), attribute.getValue());
		}

		@Override
		public AttributeList getAttributes(String[] attributes)
		{
			AttributeList list = new AttributeList();
			for(String name : attributes)
				list.add(new Attribute(name, getOtherAttribute(name)));
			return list;
		}

		@Override
		public AttributeList setAttributes(AttributeList attributes)
		{
			for(Attribute attribute : attributes.asList())
				setAttribute(attribute);
			return attributes;
		}

		@Override
		public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
		{
			if("stop".equals(actionName) && m_owner.canStop())
			{
				m_owner.stop();
				return null;
			}
			return invoke(actionName, params);
		}

		@Override
		public MBeanInfo getMBeanInfo()
		{
			MBeanAttributeInfo[] attributes = getOtherAttributeInfos();
			List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
			if(getOtherOperationInfos() != null)
				operations.addAll(Arrays.asList(getOtherOperationInfos()));
			if(m_owner.canStop())
				operations.add(new MBeanOperationInfo("stop", "停止" + m_name, new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION));
			return new MBeanInfo(m_resource.getClass().getName(), m_desc, attributes != null ? attributes : new MBeanAttributeInfo[0], null,
					operations.toArray(new MBeanOperationInfo[0]), null);
		}
	}
}
