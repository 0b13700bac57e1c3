/*
 * Sends one text and one news message through WeiXinSupportUtils to a new openid, then reads the
 * messages file WeiXinStandIn writes and checks that its two lines hold what was sent, in sending
 * order.
 */
package com.lornelor.wx.util;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.util.StringUtils;

import java.util.List;

import org.junit.Test;

import stub.weixin.WeiXinStandIn;

/**
 * 任务14：客服消息 sendText / sendNews
 */
public class WeiXinSupportUtilsTest
{
	@Test
	public void customMessagesAreDelivered() throws Exception
	{
		// A random name gives an openid with no message file yet, so the two-line count holds.
		String openId = WeiXinStandIn.openId(WeiXinUtils.getAppId("def"), "kftest" + StringUtils.randomString(8));
		// 引号与换行须经 JSON 转义后原样送达
		String text = "您好，\"订单\"已发货\n请查收";
		WeiXinResult result = WeiXinSupportUtils.sendText("def", openId, text);
		assertEquals(result.toString(), 0, result.getErrCode());

		result = WeiXinSupportUtils.sendNews("def", openId, new WeiXinSupportUtils.Article[]{
				new WeiXinSupportUtils.Article("标题", "描述", "http://localhost/a", "http://localhost/p.png")});
		assertEquals(result.toString(), 0, result.getErrCode());

		List<String> lines = WeiXinUtilsTest.delivered(openId);
		// One line per delivered message, so exactly two.
		assertEquals(2, lines.size());
		JSONObject msg = JSON.parseObject(lines.get(0));
		assertEquals("text", msg.getString("msgtype"));
		assertEquals(text, msg.getJSONObject("text").getString("content"));
		msg = JSON.parseObject(lines.get(1));
		assertEquals("news", msg.getString("msgtype"));
		// One article was sent, so only the first is checked.
		JSONObject article = msg.getJSONObject("news").getJSONArray("articles").getJSONObject(0);
		assertEquals("标题", article.getString("title"));
		assertEquals("描述", article.getString("description"));
		assertEquals("http://localhost/a", article.getString("url"));
		assertEquals("http://localhost/p.png", article.getString("picurl"));
	}
}
