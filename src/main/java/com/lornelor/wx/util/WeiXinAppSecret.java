/*
 * Returns the app secret for a configuration name. It reads the secret straight from local
 * configuration, or, when system.wx.secret.local is false, fetches it from a relay URL and caches
 * it per name. A per-name flag keeps a second caller from fetching while a fetch is running; that
 * caller gets whatever is cached, possibly null.
 */
package com.lornelor.wx.util;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.HttpClientUtils;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiXinAppSecret {
	private static final Logger logger = LoggerFactory
			.getLogger(WeiXinAppSecret.class);
	private static Map<String, String> g_appSecrets = new Hashtable<String, String>();
	private static Map<String, Boolean> g_isFetchUrls = new Hashtable<String, Boolean>();

	public static String getAppSecret(String confName) {
		if (confName == null || (confName = confName.trim()).length() == 0)
			confName = WeiXinUtils.DEFAULT_CONFIG_NAME;
		if (Configuration.get("system.wx.secret.local", true)) {
			return Configuration.get("system.wx." + confName + ".appSecret");
		}
		if (!g_appSecrets.containsKey(confName)) {
			Boolean isFetchUrl;
			if ((isFetchUrl = g_isFetchUrls.get(confName)) == null
					|| !isFetchUrl) {
				StringBuffer url = new StringBuffer();
				// The flag is set before the request and cleared in the finally block, so a failed
				// fetch leaves the name free to be fetched on the next call.
				g_isFetchUrls.put(confName, true);
				try {
					url.append(Configuration.get("system.wx.appSecret.url"));
					if (confName != null && confName.length() > 0) {
						if (url.indexOf("?") > 0) {
							url.append('&');
						} else
							url.append('?');
						url.append("_wxConfName").append('=').append(confName);
					}

					String rawdata = HttpClientUtils.httpGetData(url
							.toString());
					if (logger.isTraceEnabled())
						logger.trace("从地址：{} 获取密钥数据：{}...", url.toString(),
								(rawdata != null && rawdata.length() > 8) ? rawdata
										.substring(0, 8) : rawdata);
					if (rawdata != null) {
						rawdata = rawdata.trim();
						// A reply with an inner space is taken as an error message rather than a
						// secret. Neither that reply nor an empty one is cached.
						if (rawdata.indexOf(' ') > 0) {
							// 可能是返回错误信息
							logger.error("URL返回的密钥数据不正确：{}", rawdata);
							return null;
						} else if (rawdata.length() == 0) {
							logger.error("URL：{} 没有返回密钥数据，可能未允许当前服务器访问。",
									Configuration.get("system.wx.appSecret.url"));
							return null;
						}
						g_appSecrets.put(confName, rawdata);
					} else {
						logger.error("获取微信密钥失败：{}", url.toString());
					}
				} finally {
					g_isFetchUrls.put(confName, false);
				}
			}
		}
		return g_appSecrets.get(confName);
	}
}
