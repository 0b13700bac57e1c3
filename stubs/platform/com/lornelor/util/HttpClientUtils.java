/*
 * 平台替身：代替厂商平台的 com.lornelor.util.HttpClientUtils。
 * Stand-in for the maker's platform: HTTP GET/POST helpers on Apache HttpClient 4.5
 * (default SSL context and system DNS, so javax.net.ssl.trustStore and jdk.net.hosts.file apply).
 */
package com.lornelor.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils
{
	private static final Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);

	/** 连接超时（毫秒） */
	public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	/** 从连接池取得连接的超时（毫秒） */
	public static final int DEFAULT_REQUEST_TIMEOUT = 10000;
	/** 读取数据超时（毫秒） */
	public static final int DEFAULT_SOCKET_TIMEOUT = 30000;

	private static CloseableHttpClient g_client;

	private CloseableHttpClient m_client;

	private static CloseableHttpClient createClient()
	{
		return HttpClients.custom()
				.setDefaultRequestConfig(requestConfig(DEFAULT_CONNECT_TIMEOUT, DEFAULT_REQUEST_TIMEOUT, DEFAULT_SOCKET_TIMEOUT))
				.setMaxConnPerRoute(20).setMaxConnTotal(100).build();
	}

	private static RequestConfig requestConfig(int connectTimeout, int requestTimeout, int socketTimeout)
	{
		return RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(requestTimeout)
				.setSocketTimeout(socketTimeout).build();
	}

	private static synchronized CloseableHttpClient sharedClient()
	{
		if(g_client == null)
			g_client = createClient();
		return g_client;
	}

	/**
	 * 本实例使用的HttpClient，首次调用时创建
	 */
	public synchronized CloseableHttpClient getHttpClient()
	{
		if(m_client == null)
			m_client = createClient();
		return m_client;
	}

	/**
	 * GET请求，返回应答内容（无字符集声明时按UTF-8解码），出错返回null
	 */
	public static String httpGetData(String url)
	{
		return execute(new HttpGet(url));
	}

	/**
	 * POST请求：数据中有{null, 内容}项时以UTF-8文本发送该内容（JSON或XML），
	 * 否则把{名称, 值}项作为UTF-8表单字段发送。返回应答内容，出错返回null
	 */
	public static String httpPostData(String url, List<String[]> datas)
	{
		HttpPost post = new HttpPost(url);
		String body = null;
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		if(datas != null)
		{
			for(String[] data : datas)
			{
				if(data == null || data.length < 2)
					continue;
				if(data[0] == null)
					body = data[1];
				else
					fields.add(new BasicNameValuePair(data[0], data[1]));
			}
		}
		if(body != null)
			post.setEntity(new StringEntity(body, ContentType.create("text/plain", StandardCharsets.UTF_8)));
		else
			post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
		return execute(post);
	}

	private static String execute(HttpRequestBase request)
	{
		try(CloseableHttpResponse response = sharedClient().execute(request))
		{
			int status = response.getStatusLine().getStatusCode();
			String text = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
			if(status != 200)
				logger.warn("请求{}返回状态{}：{}", request.getURI(), status, text);
			return text;
		}
		catch(IOException | RuntimeException e)
		{
			logger.error("请求{}失败：{}", request.getURI(), e.toString());
			return null;
		}
	}

	/**
	 * 用指定的HttpClient发出GET请求，返回未读取内容的应答，用完后须调用close()；
	 * headers和context可为null
	 */
	public static HttpResult httpGetResult(HttpClient client, String url, Header[] headers, HttpContext context,
			int connectTimeout, int requestTimeout, int socketTimeout) throws IOException
	{
		HttpGet get = new HttpGet(url);
		get.setConfig(requestConfig(connectTimeout, requestTimeout, socketTimeout));
		if(headers != null)
			get.setHeaders(headers);
		return new HttpResult(get, client.execute(get, context));
	}

	public static class HttpResult
	{
		private final HttpRequestBase m_request;
		private final HttpResponse m_response;

		HttpResult(HttpRequestBase request, HttpResponse response)
		{
			m_request = request;
			m_response = response;
		}

		public Header[] getHeaders(String name)
		{
			return m_response.getHeaders(name);
		}

		/**
		 * 关闭应答，不读取内容
		 */
		public void close()
		{
			try
			{
				if(m_response instanceof Closeable)
					((Closeable)m_response).close();
				else
					m_request.abort();
			}
			catch(IOException e)
			{
				logger.warn("关闭应答失败：{}", e.getMessage());
			}
		}
	}
}
