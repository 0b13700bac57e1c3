/*
 * 平台替身：代替厂商平台的 com.lornelor.util.GeneralHttpServletRequest。
 * Stand-in for the maker's platform: a request wrapper with typed parameter and attribute
 * getters and the request body read once.
 */
package com.lornelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralHttpServletRequest extends HttpServletRequestWrapper
{
	private static final Logger logger = LoggerFactory.getLogger(GeneralHttpServletRequest.class);

	private byte[] m_postData;
	/** 第一次读参数时确定：为true时容器不能解码查询字符串，参数都自行解码 */
	private Boolean m_ownQueryDecoding;

	public GeneralHttpServletRequest(HttpServletRequest request)
	{
		super(request);
	}

	/**
	 * 容器按UTF-8严格解码查询字符串：查询中有其他字符集（如GBK）的字节时容器抛出异常，其后只得到部分参数，
	 * 所以此后的参数都按请求的字符编码从查询字符串自行解码
	 */
	private boolean ownQueryDecoding()
	{
		if(m_ownQueryDecoding == null)
		{
			try
			{
				super.getParameterMap();
				m_ownQueryDecoding = false;
			}
			catch(RuntimeException e)
			{
				m_ownQueryDecoding = true;
			}
		}
		return m_ownQueryDecoding;
	}

	@Override
	public String getParameter(String name)
	{
		// When the query string is decoded here, only the query string is read, so fields posted
		// in a form body are not found; the servlet API's getParameter also returns those.
		return ownQueryDecoding() ? getParameter(name, getCharacterEncoding()) : super.getParameter(name);
	}

	@Override
	public String[] getParameterValues(String name)
	{
		if(!ownQueryDecoding())
			return super.getParameterValues(name);
		// When the query string is decoded here, only the first value of a repeated name comes
		// back, as a one-element array; the servlet API's getParameterValues returns every value
		// of the parameter.
		String val = getParameter(name, getCharacterEncoding());
		return val != null ? new String[] {val} : null;
	}

	/**
	 * emptyWhenMissing为false时没有该参数返回null，为true时返回空字符串
	 */
	public String getParameterString(String name, boolean emptyWhenMissing)
	{
		String val = getParameter(name);
		return val == null && emptyWhenMissing ? "" : val;
	}

	public int getParameterInt(String name, int def)
	{
		return StringUtils.toInt(getParameter(name), def);
	}

	/**
	 * 按指定字符集（空时为UTF-8）从原始查询字符串解码参数，没有该参数返回null
	 */
	public String getParameter(String name, String charset)
	{
		String query = getQueryString();
		if(query == null || name == null)
			return null;
		charset = charset == null || charset.trim().length() == 0 ? "UTF-8" : charset.trim();
		try
		{
			for(String param : query.split("&"))
			{
				int idx = param.indexOf('=');
				String key = URLDecoder.decode(idx >= 0 ? param.substring(0, idx) : param, charset);
				if(key.equals(name))
					return idx >= 0 ? URLDecoder.decode(param.substring(idx + 1), charset) : "";
			}
		}
		catch(UnsupportedEncodingException | IllegalArgumentException e)
		{
			logger.warn("解码参数{}失败（字符集{}）：{}", name, charset, e.getMessage());
		}
		return null;
	}

	/**
	 * 属性值的toString()，没有该属性返回null
	 */
	public String getAttributeString(String name)
	{
		Object val = getAttribute(name);
		return val != null ? val.toString() : null;
	}

	public String getAttributeString(String name, boolean emptyWhenMissing)
	{
		String val = getAttributeString(name);
		return val == null && emptyWhenMissing ? "" : val;
	}

	/**
	 * 请求体的字节，只从输入流读取一次
	 */
	public synchronized byte[] getPostDataBytes() throws IOException
	{
		if(m_postData == null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = getInputStream();
			byte[] buf = new byte[8192];
			int len;
			while((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
			m_postData = out.toByteArray();
		}
		return m_postData;
	}

	/**
	 * 请求体文本，按请求的字符编码（未指定时为UTF-8）解码
	 */
	public String getPostData() throws IOException
	{
		String charset = getCharacterEncoding();
		return new String(getPostDataBytes(), charset != null && charset.length() > 0 ? charset : "UTF-8");
	}
}
