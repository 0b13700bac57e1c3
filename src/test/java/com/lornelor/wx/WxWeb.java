/*
 * Gives the integration tests their HTTP access to the server at BASE. browser() builds a client
 * with its own cookie store, user agent and redirect policy. get() and postXml() build requests,
 * and both pass through send(), which reads the whole response into a Reply and closes it.
 * values() parses the name=value lines the pages answer with. Calls share no state except what a
 * caller keeps in the client it passes, or in an HttpClientContext that gathers the redirect hops
 * followed during one get.
 */
package com.lornelor.wx;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

/**
 * 集成测试用的HTTP帮助：带Cookie的浏览器（微信用户由 open.weixin.qq.com 的 wxuser Cookie 指定）与微信服务器的回调
 */
public final class WxWeb
{
	/**
	 * get() puts this in front of paths that start with "/", and postXml() always puts it in front
	 * of its argument.
	 */
	public static final String BASE = "http://localhost:8080";
	public static final String WECHAT_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15"
			+ " (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.40(0x1800282a) NetType/WIFI Language/zh_CN";
	public static final String DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
			+ " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

	/** 应答：状态码、正文、Location */
	public static final class Reply
	{
		public int m_status;
		public String m_body;
		public String m_location;
	}

	/** 新浏览器；wxUser 不为 null 时是该微信用户 */
	public static CloseableHttpClient browser(String userAgent, String wxUser, boolean followRedirects)
	{
		// Each client gets a new, empty store, so a second client for the same wxuser starts a new
		// server session.
		BasicCookieStore cookies = new BasicCookieStore();
		if(wxUser != null)
		{
			BasicClientCookie cookie = new BasicClientCookie("wxuser", wxUser);
			// Because the cookie is scoped to this host and "/", it goes only with requests to
			// that host and never with requests to BASE.
			cookie.setDomain("open.weixin.qq.com");
			cookie.setPath("/");
			cookies.addCookie(cookie);
		}
		//新用户的登录会两次转到同一个 snsapi_userinfo 授权地址
		HttpClientBuilder builder = HttpClients.custom().setDefaultCookieStore(cookies).setUserAgent(userAgent)
				.setDefaultRequestConfig(RequestConfig.custom().setCircularRedirectsAllowed(true).build());
		// With redirect handling off, get() returns the 3xx status and its Location instead of the
		// target page, which lets tests assert a 302.
		if(!followRedirects)
			builder.disableRedirectHandling();
		return builder.build();
	}

	public static Reply get(CloseableHttpClient client, String pathOrUrl, HttpClientContext context) throws IOException
	{
		return send(client, new HttpGet(pathOrUrl.startsWith("/") ? BASE + pathOrUrl : pathOrUrl), context);
	}

	/** 微信服务器的回调：POST text/xml，不跟随重定向 */
	public static String postXml(String pathAndQuery, String xml) throws IOException
	{
		HttpPost post = new HttpPost(BASE + pathAndQuery);
		post.setEntity(new StringEntity(xml, ContentType.create("text/xml", "UTF-8")));
		// Uses a one-off client with no wxuser cookie and with redirects off, so a 3xx answer also
		// fails the status check below.
		try(CloseableHttpClient client = browser("Mozilla/4.0", null, false))
		{
			Reply reply = send(client, post, null);
			if(reply.m_status != 200)
				throw new IOException(pathAndQuery + " 应答 " + reply.m_status + "：" + reply.m_body);
			return reply.m_body;
		}
	}

	private static Reply send(CloseableHttpClient client, HttpUriRequest request, HttpClientContext context) throws IOException
	{
		// The body is fully read inside the try, so closing the response loses nothing. The Reply
		// is still usable afterwards.
		try(CloseableHttpResponse response = client.execute(request, context))
		{
			Reply reply = new Reply();
			reply.m_status = response.getStatusLine().getStatusCode();
			// A response without an entity gives "" rather than null, so callers can compare
			// bodies directly.
			reply.m_body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
			Header location = response.getFirstHeader("Location");
			// This is null when there is no Location header. It is only useful when redirects are
			// not followed, because otherwise this is the final response.
			reply.m_location = location != null ? location.getValue() : null;
			return reply;
		}
	}

	/** 页面中的 name=value 各行 */
	public static Map<String, String> values(String page)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		// (?m) lets ^ and $ match at each line. The name must be word characters directly before
		// '=', and the value is the rest of the line. For example, "nonceStr=abc  " gives nonceStr
		// to "abc".
		Matcher m = Pattern.compile("(?m)^(\\w+)=(.*)$").matcher(page);
		while(m.find())
			values.put(m.group(1), m.group(2).trim());
		return values;
	}
}
