/*
 * Checks how WeiXinResult reads JSON and XML replies, and that merely constructing one under a
 * configuration with code 40001 or 42001 makes the next getAccessToken fetch a new token while
 * other codes keep the cached one.
 */
package com.lornelor.wx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lornelor.util.XMLProperties;

import org.junit.Test;

/**
 * 微信应答的解析规则，以及 40001/42001 令访问令牌过期
 */
public class WeiXinResultTest
{
	@Test
	public void parsesJsonAndXmlReplies()
	{
		// 没有 errcode 算成功；节内取值
		WeiXinResult ok = new WeiXinResult("def", "{\"ticket\":\"t\",\"sec\":{\"n\":\"7\"}}");
		// No errcode in the JSON counts as 0.
		assertEquals(0, ok.getErrCode());
		assertEquals("t", ok.getString("ticket"));
		// The two-key getInt reads inside the sec object and turns the string 7 into an int; -1 is
		// only the fallback.
		assertEquals(7, ok.getInt("sec", "n", -1));

		WeiXinResult err = new WeiXinResult("def", "{\"errcode\":45009,\"errmsg\":\"api freq out of limit\"}");
		assertEquals(45009, err.getErrCode());
		assertEquals("api freq out of limit", err.getErrMsg());

		// 数组：空结果
		WeiXinResult empty = new WeiXinResult("def", "[{\"errcode\":1}]");
		// A top-level array yields code 0 and null data; the errcode inside it is not read.
		assertEquals(0, empty.getErrCode());
		assertNull(empty.getData());

		// XML：元素覆盖数据中的 errcode/errmsg
		WeiXinResult xml = new WeiXinResult(5, "m", new XMLProperties(
				"<xml><errcode>7</errcode><errmsg>from xml</errmsg><prepay_id>wx1</prepay_id></xml>", "UTF-8"));
		// The code given to the constructor wins; the XML errcode stays readable only as a data
		// field.
		assertEquals(5, xml.getErrCode());
		assertEquals("7", xml.getString("errcode"));
		assertEquals("from xml", xml.getString("errmsg"));
		assertEquals("wx1", xml.getString("prepay_id"));
	}

	/** 替身每次发新令牌：40001、42001 之后重新获取，其它错误码不会 */
	@Test
	public void invalidTokenCodesExpireCachedToken()
	{
		String t1 = WeiXinAccessToken.getAccessToken("def");
		assertNotNull(t1);
		new WeiXinResult("def", "{\"errcode\":40003}");
		assertEquals(t1, WeiXinAccessToken.getAccessToken("def"));
		// Constructing the result is enough; the object itself is discarded.
		new WeiXinResult("def", "{\"errcode\":40001}");
		String t2 = WeiXinAccessToken.getAccessToken("def");
		assertNotNull(t2);
		assertNotEquals(t1, t2);
		new WeiXinResult("def", "{\"errcode\":42001}");
		String t3 = WeiXinAccessToken.getAccessToken("def");
		assertNotNull(t3);
		assertNotEquals(t2, t3);
	}
}
