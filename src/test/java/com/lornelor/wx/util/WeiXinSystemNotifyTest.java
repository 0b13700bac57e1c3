/*
 * Sends the system error notice twice within the interval and expects one delivery per openid,
 * then checks the Redis marker kept for each openid and service, and that force sends regardless.
 * The marker key and the message both depend on service, so a random service name keeps runs
 * apart.
 */
package com.lornelor.wx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.Encryption;
import com.lornelor.util.StringUtils;

import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import stub.weixin.WeiXinStandIn;

/**
 * 任务15：系统错误通知，同一服务在间隔内只发一次（Redis），force 时照发
 */
public class WeiXinSystemNotifyTest
{
	@Test
	public void noticeOncePerIntervalUnlessForced() throws Exception
	{
		String suffix = StringUtils.randomString(8);
		String service = "svc-" + suffix;
		// Falls back to configuration def when app.notify.weixin.confName is unset.
		String appId = WeiXinUtils.getAppId(Configuration.get("app.notify.weixin.confName", "def"));
		String[] openIds = {WeiXinStandIn.openId(appId, "ops1" + suffix), WeiXinStandIn.openId(appId, "ops2" + suffix)};
		int interval = Configuration.get("app.notify.min.interval", 300);

		WeiXinSystemNotify.sendWeiXinSystemErrorMessage(service, "first error", false, openIds);
		// Second call inside the interval, same service and recipients.
		WeiXinSystemNotify.sendWeiXinSystemErrorMessage(service, "second error", false, openIds);
		try(Jedis jedis = new Jedis("127.0.0.1", 6379))
		{
			for(String openId : openIds)
			{
				List<String> lines = WeiXinUtilsTest.delivered(openId);
				// A single line per openid shows the second call was suppressed.
				assertEquals(1, lines.size());
				JSONObject msg = JSON.parseObject(lines.get(0));
				assertEquals(Configuration.get("system.wx.message.syserror.id.def"), msg.getString("template_id"));
				JSONObject data = msg.getJSONObject("data");
				assertEquals(service, data.getJSONObject("first").getString("value"));
				// keyword1 holds a yyyy-MM-dd HH:mm:ss timestamp.
				assertTrue(data.getJSONObject("keyword1").getString("value").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
				assertEquals("first error", data.getJSONObject("remark").getString("value"));

				// Marker key notify_<openid>-<MD5_16BIT of service's UTF-8 bytes>, one per
				// recipient.
				String key = "notify_" + openId + "-" + Encryption.MD5_16BIT.encode(service.getBytes("UTF-8"));
				assertNotNull(jedis.get(key));
				long ttl = jedis.ttl(key);
				// TTL within the last 60 s of interval, e.g. 241 to 300 for the default 300.
				assertTrue(String.valueOf(ttl), ttl > interval - 60 && ttl <= interval);
			}
		}

		// force：间隔内也发送
		WeiXinSystemNotify.sendWeiXinSystemErrorMessage(service, "forced", true, new String[]{openIds[0]});
		List<String> lines = WeiXinUtilsTest.delivered(openIds[0]);
		// A second line for openIds[0] shows force ignored the marker; only that openid was sent
		// to.
		assertEquals(2, lines.size());
		assertEquals("forced", JSON.parseObject(lines.get(1)).getJSONObject("data").getJSONObject("remark").getString("value"));
	}
}
