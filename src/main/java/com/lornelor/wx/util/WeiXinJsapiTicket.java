/*
 * Supplies WeiXin JS-API tickets per configuration name through one shared instance of the
 * WeiXinKey cache, the same way access tokens are handled. Building the ticket URL calls
 * WeiXinAccessToken.getAccessToken, so fetching a ticket may first trigger a token fetch. A ticket
 * is cached under the same appId key as its token, but in a separate instance and under a separate
 * Redis key.
 */
package com.lornelor.wx.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.model.ModelException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiXinJsapiTicket extends WeiXinKey {
	private static final Logger logger = LoggerFactory
			.getLogger(WeiXinJsapiTicket.class);
	private static WeiXinJsapiTicket g_instance = new WeiXinJsapiTicket();

	/**
	 * 获取微信系统JS接口调用的ticket
	 * 
	 * @param confName
	 *            配置名称
	 * @return 微信系统JS接口调用的ticket
	 */
	public static String getJsapiTicket(String confName) {
		return g_instance.getKey(confName);
	}

	/**
	 * 获取微信系统JS接口调用的ticket，并封装成json字符串输出
	 * 
	 * @param confName
	 *            配置名称
	 * @return 微信JS接口ticket相关json数据
	 */
	public static String getJsapiTicketJson(String confName) {
		try {
			String token = g_instance.getKey(confName);
			long expireTime = g_instance.getExpireTime(confName);
			// As with tokens, adding 10 undoes the 10 s margin that parseData subtracts from
			// expires_in.
			return "{\"ticket\":\"" + token + "\",\"expires_in\":"
					+ String.valueOf(((expireTime - System.currentTimeMillis())
							/ 1000) + 10) + '}';
		} catch (ModelException e) {
			// A ModelException keeps its own error code in the reply; any other exception is
			// reported with errcode -1.
			return "{\"errcode\":\"" + e.getErrorCode() + "\",\"errmsg\":\""
					+ e.getMessage() + "\"}";
		} catch (Exception e) {
			return "{\"errcode\":\"-1\",\"errmsg\":\"" + e.getMessage()
					+ "\"}";
		}
	}

	/**
	 * 设置JS接口访问令牌过期
	 * 
	 * @param confName
	 *            对应的微信配置名称
	 */
	public static void expire(String confName) {
		g_instance.expireKey(confName);
	}

	@Override
	protected String getRemoteUrl(String confName) {
		return new StringBuffer()
				.append(
						"https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=")
				.append(WeiXinAccessToken.getAccessToken(confName)).append(
						"&type=jsapi").toString();
	}

	@Override
	protected String getKeyConfigName() {
		return "ticket";
	}

	@Override
	protected void parseData(String key, String rawdata,
			Map<String, String> retKey, Map<String, Long> retExpireTime)
			throws ModelException {
		try {
			Object jsonData = JSON.parse(rawdata);
			if (jsonData instanceof JSONObject) {
				JSONObject json = (JSONObject) jsonData;
				if (json.containsKey("ticket")) { // 正确获取ticket
					retKey.put(key, json.getString("ticket"));
				}
				if (json.containsKey("expires_in")) {
					// Example: expires_in 7200 stores an expiry of now + 7 190 000 ms.
					retExpireTime.put(key, System.currentTimeMillis()
							+ (json.getIntValue("expires_in") - 10) * 1000);
				}
				if (json.containsKey("errcode") || json.containsKey("errmsg")) {
					logger.error("获取jsapi ticket出错，错误代码：{}错误信息：{}", json
							.getString("errcode"), json.getString("errmsg"));
					// Only errcode 41002 throws. For other codes the error is logged and parsing
					// ends normally, so getKey may find no ticket and retry.
					switch (json.getIntValue("errcode")) {
					case 41002:
						throw new ModelException(json.getString("errmsg"),
								ModelException.ErrorCode.ERR_CONFIG);
					}
				}
			} else {
				logger.info("获取jsapi ticket信息失败：response={}", rawdata);
			}
		} catch (Exception e) {
			logger.error("解析数据异常：{}", e.getMessage());
			// The ModelException thrown for 41002 is also caught here and rethrown wrapped in a
			// new one.
			throw new ModelException(e);
		}
	}
}
