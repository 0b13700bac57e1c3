/*
 * Wraps several WeiXin HTTP APIs as static helpers: loading a user's profile into a User, marking
 * a payment feedback as handled, and posting news or text customer-service messages. Calls that
 * need the app-level token get it from WeiXinAccessToken by config name, but fetchWeiXinUserInfo
 * uses a caller-supplied OAuth token when one is given. Profile fields are stored under the
 * PROP_NAME_* keys, and failed lookups are logged with a readable message from
 * g_interfaceErrorMsg.
 */
package com.lornelor.wx.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;
import com.lornelor.util.HttpClientUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiXinSupportUtils {
	private static final Logger logger = LoggerFactory.getLogger(WeiXinSupportUtils.class);
	
	public static final String PROP_NAME_WEIXIN_OPENID = "WXopenId";
	public static final String PROP_NAME_WX_CONFIG = "wxConf";
	public static final String PROP_NAME_SEX = "sex";
	public static final String PROP_NAME_LANGUAGE = "language";
	public static final String PROP_NAME_CITY = "city";
	public static final String PROP_NAME_PROVINCE = "province";
	public static final String PROP_NAME_COUNTRY = "country";
	public static final String PROP_NAME_HEADIMG_URL = "headimgurl";
	
	/**
	 * Returns true once the profile is copied into user and false on an API error code or a
	 * protocol or IO failure. Only a failure to reach the host is rethrown, so callers can tell an
	 * unreachable server from other failures.
	 */
	public static final boolean fetchWeiXinUserInfo(String confName, User user, String oauthAccessToken, String openId, HttpClient httpClient) throws HttpHostConnectException {
		StringBuffer url = new StringBuffer();
		// The token is trimmed in place, so a token of only spaces counts as absent and selects
		// the cgi-bin endpoint with the token cached for confName.
		if (oauthAccessToken != null && (oauthAccessToken = oauthAccessToken.trim()).length() > 0) {
			url.append("https://api.weixin.qq.com/sns/userinfo?lang=zh_CN")
				.append("&access_token=").append(oauthAccessToken)
				.append("&openid=").append(openId);
		} else {
			url.append("https://api.weixin.qq.com/cgi-bin/user/info?")
			.append("access_token=").append(WeiXinAccessToken.getAccessToken(confName))
			.append("&openid=").append(openId);
		}
		HttpGet httpGet = new HttpGet(url.toString());
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity entity = httpResponse.getEntity();
			Object jsonData = JSON.parse(EntityUtils.toString(entity, "UTF-8"));
			if (!(jsonData instanceof JSONObject)) {
				return true;
			}
			JSONObject json = (JSONObject)jsonData;
			
			// A reply with no errcode, or errcode 0, is read as a profile; a reply such as
			// {"errcode":40001,...} takes the error branch and yields false.
			if (!json.containsKey("errcode") || json.getIntValue("errcode") == 0) {
				//正确数据

				user.setName(json.getString("nickname"));
				user.setPropInt(PROP_NAME_SEX, json.getIntValue("sex"));
				user.setPropString(PROP_NAME_LANGUAGE, json.getString("language"));
				user.setPropString(PROP_NAME_CITY, json.getString("city"));
				user.setPropString(PROP_NAME_PROVINCE, json.getString("province"));
				user.setPropString(PROP_NAME_COUNTRY, json.getString("country"));
				user.setPropString(PROP_NAME_HEADIMG_URL, json.getString("headimgurl"));
				
				JSONArray values = json.getJSONArray("privilege");
				// privilege is written only when the array is present and non-empty.
				if (values != null && values.size() > 0) {
					List<String> vals = new ArrayList<>(values.size());
					for (int i = 0, n = values.size(); i < n; i++) {
						vals.add(values.getString(i));
					}
					user.setPropString("privilege", vals.toArray(new String[0]));
				}
				return true;
			} else {
				// Codes missing from g_interfaceErrorMsg log null in the brackets.
				logger.error("获取用户数据错误：{} {}({})", json.getString("errcode"), json.getString("errmsg"), g_interfaceErrorMsg.get(json.getIntValue("errcode")));
				return false;
			}
		} catch (HttpHostConnectException e) {
			// This catch must stay ahead of the IOException one, because HttpHostConnectException
			// is an IOException; the other failures are logged and fall through to return false.
			logger.error("连接微信服务器失败：{}", e.getMessage());
			throw e;
		} catch (ClientProtocolException e) {
			logger.error("获取用户数据异常", e);
		} catch (IOException e) {
			logger.error("获取用户数据异常", e);
		} finally {
			// Runs on every path, including the rethrow, so the connection is always released.
			httpGet.releaseConnection();
		}
		return false;
	}
	
	public static User getUserByOpenId(UserMgr userMgr, String openId) {
		return userMgr.getUser("WX:" + openId);
	}
	
	/**
	 * Maps API errcode values to messages used only in the error log of fetchWeiXinUserInfo;
	 * filled once by the static block below.
	 */
	private static final Map<Integer, String> g_interfaceErrorMsg = new HashMap<>();
	static {
		g_interfaceErrorMsg.put(-1,		 "系统繁忙");
		g_interfaceErrorMsg.put(0,		 "请求成功");
		g_interfaceErrorMsg.put(40001,	 "验证失败");
		g_interfaceErrorMsg.put(40002,	 "不合法的凭证类型");
		g_interfaceErrorMsg.put(40003,	 "不合法的OpenID");
		g_interfaceErrorMsg.put(40013,	 "不合法的APPID");
		g_interfaceErrorMsg.put(41001,	 "缺少access_token参数");
		g_interfaceErrorMsg.put(41002,	 "缺少appid参数");
		g_interfaceErrorMsg.put(41003,	 "缺少refresh_token参数");
		g_interfaceErrorMsg.put(41004,	 "缺少secret参数");
		g_interfaceErrorMsg.put(41005,	 "缺少多媒体文件数据");
		g_interfaceErrorMsg.put(41006,	 "缺少media_id参数");
		g_interfaceErrorMsg.put(42001,	 "access_token超时");
		g_interfaceErrorMsg.put(42005,	 "当前时间超过了到期时间expired_time");
		g_interfaceErrorMsg.put(43001,	 "需要GET请求");
		g_interfaceErrorMsg.put(43002,	 "需要POST请求");
		g_interfaceErrorMsg.put(43003,	 "需要HTTPS请求");
		g_interfaceErrorMsg.put(48001,	 "用户没有拥有该api分组或特别分组");
		g_interfaceErrorMsg.put(50001,	 "用户没有开通任何api，连用户等级和expire_time都没有记录");
		g_interfaceErrorMsg.put(50002,	 "当前用户的角色为受限用户，即警告，限制，冻结");
	}
	
	/**
	 * Returns null on success, errmsg when a nonzero errcode comes with a message, and the literal
	 * "error" when the reply is empty, lacks errcode or lacks errmsg; for example {"errcode":0}
	 * gives null.
	 */
	public static String updateFeedBack(String confName, String openId, String feedBackId) {
		StringBuffer url = new StringBuffer();
		url.append("https://api.weixin.qq.com/payfeedback/update?")
			.append("access_token=").append(WeiXinAccessToken.getAccessToken(confName))
			.append("&openid=").append(openId)
			.append("&feedbackid=").append(feedBackId);
		JSONObject json = (JSONObject)JSON.parse(HttpClientUtils.httpGetData(url.toString()));
		if (json != null && json.containsKey("errcode")) {
			int code = json.getIntValue("errcode");
			if (code == 0) {
				return null;
			}
			String msg = json.getString("errmsg");
			if (msg != null) {
				logger.info("标记客服投诉失败{}：{}", code, msg);
				return msg;
			}
			
		}
		return "error";
	}
	
	/**
	 * Extends HashMap so fastjson writes each article as a JSON object with the keys title,
	 * description, url and picurl.
	 */
	public static class Article extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;

		public Article(String title, String description, String url, String picUrl) {
			put("title", title);
			put("description", description);
			put("url", url);
			put("picurl", picUrl);
		}
	}
	
	/**
	 * Posts {"touser":openId,"msgtype":"news","news":{"articles":[...]}} as the only entry of
	 * datas, whose first element is null, and wraps the raw reply in a WeiXinResult for confName.
	 */
	public static WeiXinResult sendNews(String confName, String openId, Article[] articles) {
		JSONObject json = new JSONObject();
		JSONObject item = new JSONObject();
		List<String[]> datas = new ArrayList<>(1);
		
		json.put("touser", openId);
		json.put("msgtype", "news");
		item.put("articles", articles);
		json.put("news", item);
		
		String data = json.toJSONString();
		datas.add(new String[]{null, data});
		//发送
		return new WeiXinResult(confName, HttpClientUtils.httpPostData("https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token="
				+ WeiXinAccessToken.getAccessToken(confName), datas));
	}
	
	public static WeiXinResult sendText(String confName, String openId, String txt) {
		StringBuffer data = new StringBuffer();
		
		JSONObject json = new JSONObject();
		JSONObject item = new JSONObject();
		List<String[]> datas = new ArrayList<>();
		
		json.put("touser", openId);
		json.put("msgtype", "text");
		item.put("content", txt);
		json.put("text", item);
		
		data.append("{\n  \"touser\": \"").append(openId).append("\",\n")
			.append("  \"msgtype\": \"text\",\n")
			.append("  \"text\": {\n")
			.append("    \"content\": \"").append(txt)
			.append("\"\n  }\n}");
		// The posted body is the fastjson text, so quotes and line breaks in txt arrive escaped.
		datas.add(new String[]{null, json.toJSONString()});
		
		//发送
		return new WeiXinResult(confName, HttpClientUtils.httpPostData("https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token="
				+ WeiXinAccessToken.getAccessToken(confName), datas));
	}
}
