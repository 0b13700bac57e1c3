/*
 * Checks WeiXinSignUtils' signing functions by rebuilding each plain string by hand and hashing it
 * with digest, so expected values never come from the code under test. digest gives lowercase hex
 * of the chosen algorithm over text encoded in charset; md5Upper is the uppercase MD5 form the pay
 * signatures use. The notify checks also show that makeQuerySign keeps empty values and decodes
 * with the given charset, while makeWXPayNotifyUrlSign splits before decoding and drops empty and
 * valueless items.
 */
package com.lornelor.wx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lornelor.util.XMLProperties;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 支付签名规则；期望值都用 MessageDigest 独立算出
 */
public class WeiXinSignUtilsTest
{
	/**
	 * Appended as &key= in every MD5 expectation.
	 */
	private static final String KEY = "K3y";

	static String digest(String algorithm, String text, String charset) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(charset)))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static String md5Upper(String text, String charset) throws Exception
	{
		return digest("MD5", text, charset).toUpperCase();
	}

	/** wxSign：按原大小写排序、键名小写输出、原值、方法名去空白转大写 */
	@Test
	public void wxSignSortsOriginalCaseWritesLowerCase() throws Exception
	{
		Map<String, String> map = new HashMap<>();
		map.put("noncestr", "n 1");
		map.put("appId", "wx中");
		map.put("Timestamp", "9");
		// Timestamp, appId, noncestr is sorting by original case, where capitals come before
		// lowercase; keys are then written in lower case.
		String plain = "timestamp=9&appid=wx中&noncestr=n 1";
		// The method name is trimmed and upper-cased, so " sha1 " selects SHA1; the result is
		// lowercase hex.
		assertEquals(digest("SHA1", plain, "UTF-8"), WeiXinSignUtils.wxSign(map, " sha1 "));
		assertEquals(digest("MD5", plain, "UTF-8"), WeiXinSignUtils.wxSign(map, "md5"));
	}

	/** wxSignMD5：键名保留大小写、空值也签、附加 &key=、按 input_charset 取字节、大写 */
	@Test
	public void wxSignMD5UsesInputCharset() throws Exception
	{
		Map<String, String> map = new HashMap<>();
		map.put("body", "商品");
		// An empty value still appears as Attach= in the signed string.
		map.put("Attach", "");
		map.put("input_charset", "GBK");
		String gbk = WeiXinSignUtils.wxSignMD5(KEY, map);
		// Capital A sorts Attach ahead of body.
		assertEquals(md5Upper("Attach=&body=商品&input_charset=GBK&key=" + KEY, "GBK"), gbk);

		map.put("input_charset", "UTF-8");
		String utf8 = WeiXinSignUtils.wxSignMD5(KEY, map);
		assertEquals(md5Upper("Attach=&body=商品&input_charset=UTF-8&key=" + KEY, "UTF-8"), utf8);
		// Same text, different charset bytes, different digest.
		assertNotEquals(gbk, utf8);

		// 没有 input_charset 时按 UTF-8
		map.remove("input_charset");
		assertEquals(md5Upper("Attach=&body=商品&key=" + KEY, "UTF-8"), WeiXinSignUtils.wxSignMD5(KEY, map));
	}

	/** makeWXPackage：GBK URL 编码、空格为 %20、签原值；product_fee 只与 transport_fee 同在 */
	@Test
	public void makeWXPackageEncodesGbkAndSignsRawValues() throws Exception
	{
		String raw = "bank_type=WX&body=Hi 商品&fee_type=1&input_charset=GBK&notify_url=http://h/n?a=1"
				+ "&out_trade_no=T1&partner=P1&spbill_create_ip=127.0.0.1&total_fee=100";
		// The body is trimmed and the blank argument adds no field; with a transport fee of 0 only
		// total_fee=100 appears.
		String pkg = WeiXinSignUtils.makeWXPackage("P1", KEY, " Hi 商品 ", "  ", "T1", "http://h/n?a=1",
				"127.0.0.1", 0, 100, 0, null);
		// The package carries GBK percent-encoded values with spaces as %20, while the sign covers
		// the raw, unencoded values.
		assertEquals("bank_type=WX&body=Hi%20%C9%CC%C6%B7&fee_type=1&input_charset=GBK"
				+ "&notify_url=http%3A%2F%2Fh%2Fn%3Fa%3D1&out_trade_no=T1&partner=P1&spbill_create_ip=127.0.0.1"
				+ "&total_fee=100&sign=" + md5Upper(raw + "&key=" + KEY, "GBK"), pkg);

		// 有运费：product_fee、transport_fee 都签，total_fee 为两者之和
		raw = "bank_type=WX&body=B&fee_type=1&input_charset=GBK&notify_url=u&out_trade_no=T1&partner=P1"
				+ "&product_fee=100&spbill_create_ip=ip&total_fee=120&transport_fee=20";
		pkg = WeiXinSignUtils.makeWXPackage("P1", KEY, "B", null, "T1", "u", "ip", 0, 100, 20, null);
		// 100 + 20 gives total_fee=120; keys are alphabetical in both the raw string and the
		// package.
		assertEquals(raw + "&sign=" + md5Upper(raw + "&key=" + KEY, "GBK"), pkg);
	}

	/** 回调查询串：跳过 sign、空值处理、按字符集解码；v3 XML 去掉 sign 与空元素 */
	@Test
	public void notifySignsParseTheirInput() throws Exception
	{
		// makeQuerySign：sign 不区分大小写地跳过，空值保留，按给定字符集解码
		assertEquals(md5Upper("a=&b=中&c=x y&key=" + KEY, "UTF-8"),
				WeiXinSignUtils.makeQuerySign(KEY, "b=%D6%D0&a=&Sign=zz&c=x+y", "GBK"));
		// makeWXPayNotifyUrlSign：先拆分再按 UTF-8 解码，空值、无值项与 sign 去掉
		assertEquals(md5Upper("b=中&c=x&y&key=" + KEY, "UTF-8"),
				WeiXinSignUtils.makeWXPayNotifyUrlSign(KEY, "b=%E4%B8%AD&a=&sign=zz&c=x%26y&d"));
		// The sign element and the empty element are dropped; CDATA text is taken as is, space
		// included.
		XMLProperties xml = new XMLProperties("<xml><sign>S</sign><appid>wx1</appid><empty></empty>"
				+ "<total_fee>1</total_fee><body><![CDATA[中 文]]></body></xml>", "UTF-8");
		// Keys sorted appid, body, total_fee and hashed over UTF-8 bytes.
		assertEquals(md5Upper("appid=wx1&body=中 文&total_fee=1&key=" + KEY, "UTF-8"),
				WeiXinSignUtils.makeWXPayNotifySign(KEY, xml));
	}
}
