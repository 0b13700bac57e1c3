/*
 * 平台替身：代替厂商平台的 com.lornelor.util.MultipartHttpServletRequest。
 * Stand-in for the maker's platform: only the request URI with its query string is used.
 */
package com.lornelor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class MultipartHttpServletRequest extends HttpServletRequestWrapper
{
	/**
	 * config：上传配置，唯一的调用方传入null，未使用
	 */
	public MultipartHttpServletRequest(Object config, HttpServletRequest request)
	{
		super(request);
	}

	/**
	 * 请求URI，有查询字符串时加上“?查询字符串”
	 */
	@Override
	public String getRequestURI()
	{
		String uri = super.getRequestURI();
		String query = getQueryString();
		return query != null && query.length() > 0 ? uri + "?" + query : uri;
	}
}
