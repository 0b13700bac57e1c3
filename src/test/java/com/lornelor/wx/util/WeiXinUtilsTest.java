/*
 * Checks the four WeiXinUtils.sendMessage forms by reading back what WeiXinStandIn wrote for this
 * test's openid. delivered is shared with the other util tests; last returns the newest line, so
 * each check must follow its own send. The expected template ids, colors and parameter names match
 * the test configuration and change with it.
 */
package com.lornelor.wx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import stub.weixin.WeiXinStandIn;

/**
 * 任务13：四种 sendMessage，模板 id、参数名与颜色取自配置；替身把收下的消息写到 messages/<openid>.jsonl
 */
public class WeiXinUtilsTest
{
	/**
	 * Per-instance openid, so each test starts with no message file.
	 */
	private final String m_openId = WeiXinStandIn.openId(WeiXinUtils.getAppId("def"), "msgtest" + StringUtils.randomString(8));

	/** 送到该用户的消息（每行一条） */
	static List<String> delivered(String openId) throws Exception
	{
		File file = new File(Configuration.get("stub.weixin.dataDir", ""), "messages/" + openId + ".jsonl");
		// A missing file means nothing was delivered and yields an empty list rather than an
		// error.
		return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
	}

	private JSONObject last() throws Exception
	{
		List<String> lines = delivered(m_openId);
		// Throws IndexOutOfBoundsException when nothing was delivered.
		return JSON.parseObject(lines.get(lines.size() - 1));
	}

	private static void assertItem(JSONObject data, String name, String value, String color)
	{
		JSONObject item = data.getJSONObject(name);
		// The item name is the failure message, so a mismatch names the field.
		assertEquals(name, value, item.getString("value"));
		assertEquals(name, color, item.getString("color"));
	}

	/** 模板配置名称的两种形式：id.def、parN/parN.color、parvalN，以及 first/keywordN/remark 缺省名 */
	@Test
	public void configuredTemplatesTakeNamesAndColorsFromSettings() throws Exception
	{
		// The null middle entry adds no item and the blank color " " falls back to the configured
		// one, as the assertions below expect.
		assertTrue(WeiXinUtils.sendMessage("def", m_openId, "syserror", null, null, new WeiXinUtils.MessageTextAndColor[]{
				new WeiXinUtils.MessageTextAndColor("v1", " "), null, new WeiXinUtils.MessageTextAndColor("v3", "#123456")}));
		JSONObject msg = last();
		assertEquals("TM00001-syserror", msg.getString("template_id"));
		assertEquals("http://localhost:8080/", msg.getString("url"));
		assertEquals("#FF0000", msg.getString("topcolor"));
		JSONObject data = msg.getJSONObject("data");
		assertEquals(2, data.size());
		assertItem(data, "first", "v1", "#FF0000");
		assertItem(data, "remark", "v3", "#123456");

		// audit 没有 parN：缺省名 first/keywordN/remark，其后是 parvalN 的名称、值与颜色
		assertTrue(WeiXinUtils.sendMessage(null, m_openId, "audit", "http://u/", "#00FF00", new String[]{"a", "b", "c", "d"}));
		msg = last();
		assertEquals("TM00002-audit", msg.getString("template_id"));
		assertEquals("http://u/", msg.getString("url"));
		assertEquals("#00FF00", msg.getString("topcolor"));
		data = msg.getJSONObject("data");
		// Four given values plus the two parvalN items configured for audit.
		assertEquals(6, data.size());
		assertItem(data, "first", "a", "#173177");
		assertItem(data, "keyword1", "b", "#173177");
		assertItem(data, "keyword2", "c", "#173177");
		assertItem(data, "remark", "d", "#173177");
		assertItem(data, "name", "考试名称", "#16791E");
		assertItem(data, "date", "开始日期至结束日期", "#16791E");
	}

	/** 直接给模板 id 的两种形式："名称:值,..." 与 MessageData[] */
	@Test
	public void templateIdFormsSendGivenData() throws Exception
	{
		// "empty" without a colon becomes an item with an empty value; every item takes the
		// default color #173177.
		assertTrue(WeiXinUtils.sendMessage("def", m_openId, "TM00002-audit", "http://a/", "name:张三,date:2024-01-02,empty"));
		JSONObject data = last().getJSONObject("data");
		assertEquals(3, data.size());
		assertItem(data, "name", "张三", "#173177");
		assertItem(data, "date", "2024-01-02", "#173177");
		assertItem(data, "empty", "", "#173177");

		// Blank top color falls back to the configured #FF0000, an empty item color falls back to
		// #173177, and the null entry is skipped.
		assertTrue(WeiXinUtils.sendMessage("def", m_openId, "TM00001-syserror", null, " ", new WeiXinUtils.MessageData[]{
				new WeiXinUtils.MessageData("k1", "v1", "#ABCDEF"), null, new WeiXinUtils.MessageData("k2", "v2", "")}));
		JSONObject msg = last();
		assertEquals("TM00001-syserror", msg.getString("template_id"));
		assertEquals("#FF0000", msg.getString("topcolor"));
		assertItem(msg.getJSONObject("data"), "k1", "v1", "#ABCDEF");
		assertItem(msg.getJSONObject("data"), "k2", "v2", "#173177");
	}

	/** 错误码给 false：未配置的模板（40037） */
	@Test
	public void rejectedMessagesGiveFalse() throws Exception
	{
		assertFalse(WeiXinUtils.sendMessage("def", m_openId, "nosuchtpl", null, null, new String[]{"x"}));
		// The refused message leaves no file behind.
		assertEquals(0, delivered(m_openId).size());
	}
}
