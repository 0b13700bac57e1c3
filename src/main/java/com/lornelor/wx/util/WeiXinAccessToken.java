/*
 * Supplies WeiXin access tokens per configuration name through one shared instance of the
 * WeiXinKey fetch-and-cache logic. This class builds the token request URL and parses the JSON
 * reply. Static callers go through getKey, which calls getRemoteUrl and parseData when the cached
 * token is missing or expired. expire makes the next getKey fetch again.
 */
package com.lornelor.wx.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.model.ModelException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiXinAccessToken extends WeiXinKey {
	private static final Logger logger = LoggerFactory
			.getLogger(WeiXinAccessToken.class);
	private static WeiXinAccessToken g_instance = new WeiXinAccessToken();

	/**
	 * 获取微信系统访问令牌
	 * 
	 * @param confName
	 *            配置名称
	 * @return 微信系统访问令牌
	 */
	public static String getAccessToken(String confName) {
		return g_instance.getKey(confName);
	}

	/**
	 * 获取微信系统访问令牌，并封装成json字符串输出
	 * 
	 * @param confName
	 *            配置名称
	 * @return 微信访问令牌相关json数据
	 */
	public static String getAccessTokenJson(String confName) {
		try {
			String token = g_instance.getKey(confName);
			long expireTime = g_instance.getExpireTime(confName);
			// expires_in adds back the 10 s that parseData subtracts. A reply of 7200 s stores now
			// + 7 190 000 ms, so right after a fetch this gives 7 190 000 / 1000 + 10 = 7200. With
			// no recorded expiry, getExpireTime returns now and the value is 10.
			return "{\"access_token\":\"" + (token != null ? token : "")
					+ "\",\"expires_in\":"
					+ String.valueOf((expireTime - System.currentTimeMillis())
							/ 1000 + 10) + '}';
		} catch (Exception e) {
			return "{\"errcode\":\"41002\",\"errmsg\":\"" + e.getMessage()
					+ "\"}";
		}
	}

	/**
	 * 设置访问令牌过期
	 * 
	 * @param confName
	 *            对应的微信配置名称
	 */
	public static void expire(String confName) {
		g_instance.expireKey(confName);
	}

	@Override
	protected String getRemoteUrl(String confName) {
		if (confName == null || (confName = confName.trim()).length() == 0)
			confName = WeiXinUtils.DEFAULT_CONFIG_NAME;

		return new StringBuffer()
				.append(
						"https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=")
				.append(WeiXinUtils.getAppId(confName)).append("&secret=")
				.append(WeiXinAppSecret.getAppSecret(confName)).toString();
	}

	@Override
	protected String getKeyConfigName() {
		return "token";
	}

	@Override
	protected void parseData(String key, String rawdata,
			Map<String, String> retKey, Map<String, Long> retExpireTime)
			throws ModelException {
		try {
			Object jsonData = JSON.parse(rawdata);
			if (jsonData instanceof JSONObject) {
				JSONObject json = (JSONObject) jsonData;
				if (json.containsKey("access_token")) { // 正确获取access_token
					retKey.put(key, json.getString("access_token"));
				}
				if (json.containsKey("expires_in")) {
					// The expiry is stored 10 s early, so a cached token counts as expired 10 s
					// before the lifetime the server reported.
					retExpireTime.put(key, System.currentTimeMillis()
							+ (json.getIntValue("expires_in") - 10) * 1000);
				}
				if (json.containsKey("errcode") || json.containsKey("errmsg")) {
					logger.error("{}获取令牌出错，错误代码：{}错误信息：{}",
							new Object[] { key, json.getString("errcode"),
									json.getString("errmsg") });
					// Only errcode 41002 raises a configuration error. Other codes are only
					// logged, and any token or expiry in the same reply has already been stored.
					switch (json.getIntValue("errcode")) {
					case 41002:
						throw new ModelException(json.getString("errmsg"),
								ModelException.ErrorCode.ERR_CONFIG);
					}
				}
			} else {
				logger.info("获取令牌信息失败：response={} {}",
						rawdata,
						(rawdata != null && rawdata.length() == 0) ? "可能本服务器无权获取令牌数据"
								: "");
			}
		} catch (Exception e) {
			logger.error("解析数据异常：{}", e.getMessage());
			// Every failure here, including the ModelException thrown for 41002, is logged and
			// rethrown wrapped in a new ModelException.
			throw new ModelException(e);
		}
	}
}
