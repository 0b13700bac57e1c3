package com.lornelor.wx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.XMLProperties;
import com.lornelor.wx.TestSettings;
import com.lornelor.wx.WxWeb;
import com.lornelor.wx.pay.WeiXinOrder;
import com.lornelor.wx.pay.WeiXinOrderLog;
import com.lornelor.wx.pay.WeiXinSupport;
import com.lornelor.wx.pay.WeiXinSupportLog;
import com.lornelor.wx.util.WeiXinAccessToken;
import com.lornelor.wx.util.WeiXinAppSecret;
import com.lornelor.wx.util.WeiXinJsapiTicket;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import stub.weixin.WeiXinStandIn;

/**
 * WeiXinAction 的各个网页任务（1–10），如微信浏览器或微信服务器那样经 Jetty 调用
 */
public class WeiXinActionIT
{
	/**
	 * These are read once when the class loads, from the same Configuration the server uses. Every
	 * expected or sent signature is computed with them.
	 */
	private static final String APP_ID = Configuration.get("system.wx.def.appId");
	private static final String APP_KEY = Configuration.get("system.wx.def.paySignKey");
	private static final String PARTNER_KEY = Configuration.get("system.wx.def.partnerKey");

	@Test
	public void payPagesShowSignedParametersAndOrderTestStoresTheOrder() throws Exception
	{
		// A random name per run is sent as the wxuser cookie, so each run logs in a WeChat user
		// the server has not seen.
		String name = "it" + UUID.randomUUID().toString().substring(0, 8);
		try(CloseableHttpClient wechat = WxWeb.browser(WxWeb.WECHAT_UA, name, true))
		{
			Map<String, String> info = WxWeb.values(WxWeb.get(wechat, "/pay/wxinfo.shtm", null).m_body);
			for(String key : new String[] {"timeStamp", "nonceStr", "packageStr", "paySign", "nativeUrl", "addrSign"})
				assertFalse(key + "：" + info, info.get(key).isEmpty());
			assertEquals(APP_ID, info.get("appId"));
			assertTrue(info.get("nativeUrl"), info.get("nativeUrl").startsWith("weixin://wxpay/bizpayurl?sign="));

			Map<String, String> addr = WxWeb.values(WxWeb.get(wechat, "/pay/wxAddress.shtm", null).m_body);
			assertEquals(APP_ID, addr.get("appId"));
			// addrSign is checked only for 40 characters, the length of a SHA-1 digest in hex.
			assertEquals(40, addr.get("addrSign").length());

			// This page creates an order, and its out_trade_no is read back from packageStr below.
			Map<String, String> page = WxWeb.values(WxWeb.get(wechat, "/pay/wxOrderTest.shtm", null).m_body);
			String packageStr = page.get("packageStr");
			//paySign：SHA1(appid, appkey, noncestr, package, timestamp)
			assertEquals(sign("SHA-1", null, "appid", APP_ID, "appkey", APP_KEY, "noncestr", page.get("nonceStr"),
					"package", packageStr, "timestamp", page.get("timeStamp")), page.get("paySign"));
			assertFalse(page.get("addrSign").isEmpty());
			// Keeps only the text between "out_trade_no=" and the next '&' or the end.
			// "a=1&out_trade_no=123&b=2" gives "123". If the parameter is absent, the whole string
			// comes back unchanged and the order lookup fails.
			String no = packageStr.replaceAll(".*out_trade_no=([^&]*).*", "$1");
			assertTrue(page.get("nativeUrl"), page.get("nativeUrl").contains("&productid=" + no + "&"));
			// Reads the order through the model, confirming the page stored it with a total of 1.
			WeiXinOrder order = orders().get(no);
			assertTrue(no, order.exist());
			assertEquals(1, order.getTotalFee());
		}
	}

	@Test
	public void payNativeInfoAnswersSignedPackage() throws Exception
	{
		String no = newOrder();
		// "99" plus 8 hex characters, meant to match no stored order.
		String unknown = "99" + nonce().substring(0, 8);
		String openId = openId();
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = nonce();
		// The request uses capitalised names. The signature covers the lowercase copy in signed,
		// which also holds appkey, a value never sent. sign() sorts by name, so the order of pairs
		// does not matter, but the positions do: fields[7] and signed[11] are the ProductId values
		// changed below.
		String[] fields = {"AppId", APP_ID, "OpenId", openId, "IsSubscribe", "1", "ProductId", no, "TimeStamp", ts,
				"NonceStr", nonce, "SignMethod", "sha1"};
		String[] signed = {"appid", APP_ID, "appkey", APP_KEY, "issubscribe", "1", "noncestr", nonce, "openid", openId,
				"productid", no, "timestamp", ts};
		// Kept so that the final case can reuse a signature made for the real order.
		String orderSign = sign("SHA-1", null, signed);
		XMLProperties reply = XMLProperties.fromString(WxWeb.postXml("/pay/wxPayNativeInfo.shtm", xml(with(fields, "AppSignature", orderSign))));
		assertEquals("0", reply.getProperty("RetCode"));
		String packageStr = reply.getProperty("Package");
		assertTrue(packageStr, packageStr.contains("out_trade_no=" + no + "&") && packageStr.contains("&sign="));
		// The reply signature also covers retcode and reterrmsg, with "ok" expected for a
		// successful answer.
		assertEquals(sign("SHA-1", null, "appid", APP_ID, "appkey", APP_KEY, "noncestr", nonce, "package", packageStr,
				"retcode", "0", "reterrmsg", "ok", "timestamp", ts), reply.getProperty("AppSignature"));
		// The openId from the request is written onto the order, and exactly one log entry is
		// recorded.
		assertEquals(openId, orders().get(no).getOpenId());
		assertEquals(1, orderLogs().findByOutTradeNo(no).length);

		//不存在的订单：RetCode 1
		fields[7] = signed[11] = unknown;
		reply = XMLProperties.fromString(WxWeb.postXml("/pay/wxPayNativeInfo.shtm", xml(with(fields, "AppSignature", sign("SHA-1", null, signed)))));
		assertEquals("1", reply.getProperty("RetCode"));
		assertEquals("", reply.getProperty("Package"));

		//签名与 ProductId 不符
		assertEquals("ErrSign", WxWeb.postXml("/pay/wxPayNativeInfo.shtm", xml(with(fields, "AppSignature", orderSign))));
	}

	@Test
	public void payNotifyV3UpdatesOrderOnlyWithValidSign() throws Exception
	{
		String no = newOrder();
		String transId = "4200" + System.currentTimeMillis() + nonce().substring(0, 6);
		String timeEnd = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// The notification uses snake_case names and is signed with MD5 over every pair plus
		// &key=PARTNER_KEY. fields[9] holds out_trade_no and fields[17] holds total_fee.
		String[] fields = {"appid", APP_ID, "mch_id", Configuration.get("system.wx.def.partnerId"), "nonce_str", nonce(),
				"openid", openId(), "out_trade_no", no, "result_code", "SUCCESS", "return_code", "SUCCESS",
				"time_end", timeEnd, "total_fee", "1", "transaction_id", transId, "trade_type", "NATIVE", "is_subscribe", "Y"};
		// This is computed before any change, so it matches only the original fields.
		String good = sign("MD5", PARTNER_KEY, fields);

		//签名错误：订单不变
		assertEquals("ErrSign", WxWeb.postXml("/pay/wxPayNotify.shtm", xml(with(fields, "sign", sign("MD5", "wrong" + PARTNER_KEY, fields)))));
		assertNull(orders().get(no).getTransactionId());

		assertEquals("success", WxWeb.postXml("/pay/wxPayNotify.shtm", xml(with(fields, "sign", good))));
		WeiXinOrder order = orders().get(no);
		assertEquals(WeiXinOrder.TradeState.TRADE_OK, order.getTradeState());
		assertEquals(transId, order.getTransactionId());
		assertEquals(timeEnd, order.getTimeEnd());
		assertEquals(1, orderLogs().findByOutTradeNo(no).length);

		//实付金额与订单金额不同：订单总额改为实付金额
		fields[9] = newOrder();
		fields[17] = "2";
		assertEquals("success", WxWeb.postXml("/pay/wxPayNotify.shtm", xml(with(fields, "sign", sign("MD5", PARTNER_KEY, fields)))));
		assertEquals(2, orders().get(fields[9]).getTotalFee());

		//不存在的订单
		fields[9] = "99" + nonce().substring(0, 8);
		assertEquals("no_order", WxWeb.postXml("/pay/wxPayNotify.shtm", xml(with(fields, "sign", sign("MD5", PARTNER_KEY, fields)))));
	}

	@Test
	public void payNotifyV2SignedQueryAndXmlPaysTheOrder() throws Exception
	{
		String no = newOrder();
		String transId = "1230004567" + System.currentTimeMillis();
		String timeEnd = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		//如微信那样，attach 按 input_charset（GBK）编码
		String[] query = {"attach", "订单附加 信息", "bank_type", "WX", "fee_type", "1", "input_charset", "GBK", "notify_id", nonce(),
				"out_trade_no", no, "partner", Configuration.get("system.wx.def.partnerId"), "sign_type", "MD5",
				"time_end", timeEnd, "total_fee", "1", "trade_mode", "1", "trade_state", "0", "transaction_id", transId};
		// Values are URL-encoded in GBK to match input_charset. For example, the space in attach
		// becomes '+'. sign() signs the raw values and also takes their bytes as GBK, because
		// input_charset is one of the signed fields.
		StringBuilder qs = new StringBuilder();
		for(int n = 0; n < query.length; n += 2)
			qs.append(query[n]).append('=').append(URLEncoder.encode(query[n + 1], "GBK")).append('&');
		// sign is added last and is not itself among the signed pairs.
		qs.append("sign=").append(sign("MD5", PARTNER_KEY, query));

		String openId = openId();
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = nonce();
		// The XML body carries its own SHA-1 app signature over the lowercase names plus appkey.
		// SignMethod and AppSignature are left out of it.
		String appSign = sign("SHA-1", null, "appid", APP_ID, "appkey", APP_KEY, "issubscribe", "1", "noncestr", nonce,
				"openid", openId, "timestamp", ts);
		assertEquals("success", WxWeb.postXml("/pay/wxPayNotify.shtm?" + qs, xml("OpenId", openId, "AppId", APP_ID,
				"IsSubscribe", "1", "TimeStamp", ts, "NonceStr", nonce, "AppSignature", appSign, "SignMethod", "sha1")));
		WeiXinOrder order = orders().get(no);
		assertEquals(WeiXinOrder.TradeState.TRADE_OK, order.getTradeState());
		assertEquals(transId, order.getTransactionId());
		assertEquals(openId, order.getOpenId());
		// Getting the Chinese text with its space back unchanged shows that the server decoded the
		// query as GBK.
		assertEquals("订单附加 信息", order.getAttach());
	}

	@Test
	public void paySupportStoresComplaintAndItsLogs() throws Exception
	{
		// 20 hex characters taken from a UUID without dashes.
		String feedBackId = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
		String openId = openId();
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		// Only appid, appkey, openid and timestamp are signed. That is why MsgType can change
		// below while appSign is reused.
		String appSign = sign("SHA-1", null, "appid", APP_ID, "appkey", APP_KEY, "openid", openId, "timestamp", ts);
		String[] fields = {"OpenId", openId, "AppId", APP_ID, "TimeStamp", ts, "MsgType", "request", "FeedBackId", feedBackId,
				"TransId", "1230004567" + ts, "Reason", "质量问题", "Solution", "退款", "ExtInfo", "电话", "SignMethod", "sha1"};
		// Reads back what the server stored under feedBackId.
		WeiXinSupport mgr = new WeiXinSupport(Configuration.get("system.providername.support", null), 0);

		//签名错误：什么都不保存
		assertEquals("", WxWeb.postXml("/pay/wxPaySupport.shtm", xml(with(fields, "AppSignature", appSign + "0"))));
		assertNull(mgr.get(feedBackId));

		// A valid request echoes its MsgType. fields[7] is the MsgType value, switched below to
		// "confirm" and then "reject" for the same FeedBackId.
		assertEquals("request", WxWeb.postXml("/pay/wxPaySupport.shtm", xml(with(fields, "AppSignature", appSign))));
		WeiXinSupport support = mgr.get(feedBackId);
		assertNotNull(support);
		assertEquals("1230004567" + ts, support.getTransactionId());
		assertEquals("退款", support.getSolution());
		assertEquals("质量问题", support.getProcessReason());
		assertEquals(WeiXinSupport.ProcessResult.UNKNOWN, support.getProcessResult());

		fields[7] = "confirm";
		assertEquals("confirm", WxWeb.postXml("/pay/wxPaySupport.shtm", xml(with(fields, "AppSignature", appSign))));
		assertEquals(WeiXinSupport.ProcessResult.CONFIRM, mgr.get(feedBackId).getProcessResult());
		fields[7] = "reject";
		assertEquals("reject", WxWeb.postXml("/pay/wxPaySupport.shtm", xml(with(fields, "AppSignature", appSign))));
		assertEquals(WeiXinSupport.ProcessResult.REJECT, mgr.get(feedBackId).getProcessResult());

		// Each accepted message leaves a log row. The rows are turned into sorted "type:result"
		// strings, so their stored order does not matter.
		WeiXinSupportLog[] logs = new WeiXinSupportLog(Configuration.get("system.providername.supportlog", null), 0).findByFeedBackId(feedBackId);
		Set<String> types = new TreeSet<String>();
		for(WeiXinSupportLog log : logs)
			types.add(log.getType() + ":" + log.getProcessResult());
		assertEquals("[confirm:CONFIRM, reject:REJECT, request:UNKNOWN]", types.toString());
	}

	@Test
	public void tokenTicketAndSecretGoOnlyToAllowedAddresses() throws Exception
	{
		String token;
		String ticket;
		// The default client connects from the usual local address, which must be in
		// system.wx.token.allowip for these three reads to return values.
		try(CloseableHttpClient local = HttpClients.createDefault())
		{
			token = JSON.parseObject(WxWeb.get(local, "/pay/wxAccessToken.shtm", null).m_body).getString("access_token");
			ticket = JSON.parseObject(WxWeb.get(local, "/pay/wxJsapiTicket.shtm", null).m_body).getString("ticket");
			assertEquals(Configuration.get("system.wx.def.appSecret"), WxWeb.get(local, "/pay/wxAppSecret.shtm", null).m_body);
		}
		assertFalse(token.isEmpty());
		assertFalse(ticket.isEmpty());

		//不在 system.wx.token.allowip 中的地址（127.0.0.2）得到空白
		RequestConfig other = RequestConfig.custom().setLocalAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 2})).build();
		try(CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(other).build())
		{
			for(String method : new String[] {"wxAccessToken", "wxJsapiTicket", "wxAppSecret"})
				assertEquals(method, "", EntityUtils.toString(client.execute(new HttpGet(WxWeb.BASE + "/pay/" + method + ".shtm")).getEntity()));
		}

		//中转模式：本JVM不向微信取，也不读Redis，而从上面的地址取
		try
		{
			// Turns off local fetching of token, ticket and secret in this JVM and blanks
			// system.wx.redis, so the util classes must fetch over HTTP. Their results must equal
			// the values fetched directly above.
			TestSettings.override("system.wx.token.local", "false", "system.wx.ticket.local", "false",
					"system.wx.secret.local", "false", "system.wx.redis", "");
			assertEquals(token, WeiXinAccessToken.getAccessToken("def"));
			assertEquals(ticket, WeiXinJsapiTicket.getJsapiTicket("def"));
			assertEquals(Configuration.get("system.wx.def.appSecret"), WeiXinAppSecret.getAppSecret("def"));
		}
		finally
		{
			// Runs in finally, so later tests see the file's own settings even when an assertion
			// above fails.
			TestSettings.restore();
		}
	}

	@Test
	public void notSupportBrowserSendsWeChatOnAndShowsOthersThePage() throws Exception
	{
		String uri = WxWeb.BASE + "/pay/wxinfo.shtm?a=1";
		String path = "/pay/notSupportBrowser.shtm";
		try(CloseableHttpClient wechat = WxWeb.browser(WxWeb.WECHAT_UA, null, false))
		{
			// With redirects off, a WeChat user agent is answered with a 302 whose Location is the
			// uri parameter itself.
			WxWeb.Reply reply = WxWeb.get(wechat, path + "?uri=" + URLEncoder.encode(uri, "UTF-8"), null);
			assertEquals(302, reply.m_status);
			assertEquals(uri, reply.m_location);
			// Without a uri parameter, the body is "no_uri".
			assertEquals("no_uri", WxWeb.get(wechat, path, null).m_body);
		}
		try(CloseableHttpClient desktop = WxWeb.browser(WxWeb.DESKTOP_UA, null, false))
		{
			// A desktop user agent gets the page with status 200 and a message naming the uri.
			WxWeb.Reply reply = WxWeb.get(desktop, path + "?uri=" + URLEncoder.encode(uri, "UTF-8"), null);
			assertEquals(200, reply.m_status);
			assertTrue(reply.m_body, reply.m_body.contains("请在微信中打开：" + uri));
		}
	}

	/**
	 * Each call builds a new manager, so every lookup reads what is stored at that moment.
	 */
	private static WeiXinOrder orders()
	{
		return new WeiXinOrder(Configuration.get("system.providername.pay", null), 0);
	}

	private static WeiXinOrderLog orderLogs()
	{
		return new WeiXinOrderLog(Configuration.get("system.providername.paylog", null), 0);
	}

	/** 新的1分钱订单，如 wxOrderTest 那样 */
	private static String newOrder()
	{
		// A failed save reports getErrorMessage(). The total of 1 is the amount the notification
		// tests sign.
		WeiXinOrder order = orders().create();
		order.setTotalFee(1);
		assertTrue(order.getErrorMessage(), order.save());
		return order.getOutTradeNo();
	}

	private static String openId()
	{
		// Derived from APP_ID and a random name, so each test gets an openId no earlier run used.
		return WeiXinStandIn.openId(APP_ID, "it" + nonce().substring(0, 8));
	}

	private static String nonce()
	{
		// Returns 32 lowercase hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String[] with(String[] fields, String name, String value)
	{
		// Copies into an array two slots longer, so the caller's array stays unchanged and can be
		// sent again with a different signature.
		String[] all = Arrays.copyOf(fields, fields.length + 2);
		all[fields.length] = name;
		all[fields.length + 1] = value;
		return all;
	}

	private static String xml(String... fields)
	{
		StringBuilder xml = new StringBuilder("<xml>");
		for(int n = 0; n < fields.length; n += 2)
			xml.append('<').append(fields[n]).append("><![CDATA[").append(fields[n + 1]).append("]]></").append(fields[n]).append('>');
		return xml.append("</xml>").toString();
	}

	/**
	 * 独立计算的签名：按名称排序的 name=value 以&相连，按 input_charset（默认UTF-8）取字节；MD5 末尾加 &key=商户密钥、大写，SHA-1 小写
	 */
	private static String sign(String algorithm, String key, String... fields) throws Exception
	{
		// The TreeMap sorts names by String order, in which uppercase comes before lowercase, so
		// callers pass lowercase names. A repeated name keeps its last value. ("b","2","a","1") is
		// digested as "a=1&b=2".
		Map<String, String> sorted = new TreeMap<String, String>();
		for(int n = 0; n < fields.length; n += 2)
			sorted.put(fields[n], fields[n + 1]);
		StringBuilder text = new StringBuilder();
		for(Map.Entry<String, String> e : sorted.entrySet())
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		if(key != null)
			text.append("&key=").append(key);
		StringBuilder hex = new StringBuilder();
		// The byte encoding follows any input_charset pair, such as GBK in the v2 notification
		// test, and defaults to UTF-8.
		for(byte b : MessageDigest.getInstance(algorithm).digest(text.toString().getBytes(sorted.getOrDefault("input_charset", "UTF-8"))))
			hex.append(String.format("%02x", b));
		// The case depends on whether a key was given, not on the algorithm. With a key the result
		// is uppercase, as the MD5 calls need, and without one it is lowercase, as the SHA-1 calls
		// need.
		return key != null ? hex.toString().toUpperCase() : hex.toString();
	}
}
