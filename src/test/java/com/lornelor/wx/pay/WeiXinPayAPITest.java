package com.lornelor.wx.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.wx.TestSettings;
import com.lornelor.wx.pay.WeiXinPayAPI.LimitPay;
import com.lornelor.wx.pay.WeiXinPayAPI.TradeType;
import com.lornelor.wx.util.WeiXinResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.UUID;

import org.junit.Test;

import stub.weixin.WeiXinStandIn;

/**
 * 任务16：预支付（模式2 XML、模式1 JSON）、JSAPI/APP 客户端签名、已支付订单；模式1的订单查询
 */
public class WeiXinPayAPITest
{
	static final String CONF = "def";
	static final String APP_ID = Configuration.get("system.wx.def.appId", null);

	/** 在替身处下单（配置 def），NATIVE 需要的 product_id 总是带上 */
	static WeiXinResult prepay(String outTradeNo, int fee, TradeType type, long timeStamp, String nonceStr, String openId)
	{
		return WeiXinPayAPI.genPrepay(CONF, timeStamp, nonceStr, "测试商品", null, null, outTradeNo, fee, "127.0.0.1",
				Configuration.get("system.wx.paynotify", null), type, "p1", null, 0, null, LimitPay.NO_LIMIT, openId);
	}

	/** 替身保存的订单文件 */
	static File keptOrderFile(String outTradeNo)
	{
		// Resolves to <dataDir>/orders/<outTradeNo>.properties; when stub.weixin.dataDir is unset
		// the parent is null and File treats the child as a path relative to the working
		// directory.
		return new File(Configuration.get("stub.weixin.dataDir", null), "orders/" + outTradeNo + ".properties");
	}

	static Properties keptOrder(String outTradeNo) throws Exception
	{
		Properties order = new Properties();
		try(InputStream in = new FileInputStream(keptOrderFile(outTradeNo)))
		{
			order.load(in);
		}
		return order;
	}

	/** 测试代码把替身保存的订单标为已支付，more 是另外的 名称,值 */
	static void markPaid(String outTradeNo, String transactionId, String timeEnd, String... more) throws Exception
	{
		Properties order = keptOrder(outTradeNo);
		order.setProperty("trade_state", "SUCCESS");
		order.setProperty("transaction_id", transactionId);
		order.setProperty("time_end", timeEnd);
		// Reads more as name,value pairs; the n + 1 bound drops a trailing unpaired name, e.g.
		// three extra strings set only one property.
		for(int n = 0; n + 1 < more.length; n += 2)
			order.setProperty(more[n], more[n + 1]);
		try(OutputStream out = new FileOutputStream(keptOrderFile(outTradeNo)))
		{
			order.store(out, null);
		}
	}

	private static String md5(String text) throws Exception
	{
		// %032X left-pads to 32 uppercase hex digits, and the signum 1 keeps a digest whose first
		// bit is set from turning negative.
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	private static String random()
	{
		// 32 hex characters; used here both as nonce and as out_trade_no.
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Test
	public void genPrepaySignsForClientsAndRefusesPaidOrder() throws Exception
	{
		String key = Configuration.get("system.wx.def.partnerKey", null);
		// Seconds, the unit of the client signature's timeStamp field.
		long ts = System.currentTimeMillis() / 1000;
		// The payer openid is built from the appid and a name containing this run's nonce.
		String nonce = random(), no = random(), openId = WeiXinStandIn.openId(APP_ID, "payer" + nonce);
		WeiXinResult res = prepay(no, 1, TradeType.JSAPI, ts, nonce, openId);
		assertEquals(0, res.getErrCode());
		String prepayId = res.getString("prepayid");
		assertTrue(prepayId.length() > 0);
		// JSAPI client sign: camel-case keys in alphabetical order, package carrying prepay_id=,
		// key appended last, uppercase MD5.
		assertEquals(md5("appId=" + APP_ID + "&nonceStr=" + nonce + "&package=prepay_id=" + prepayId + "&signType=MD5&timeStamp=" + ts
				+ "&key=" + key), res.getData().get("sign"));

		res = prepay(random(), 2, TradeType.APP, ts, nonce, null);
		assertEquals(0, res.getErrCode());
		prepayId = res.getString("prepayid");
		assertTrue(prepayId.length() > 0);
		// The APP sign uses lowercase keys, the fixed package Sign=WXPay and the partner id, so
		// its string differs from the JSAPI one even for the same nonce and timestamp.
		assertEquals(md5("appid=" + APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + Configuration.get("system.wx.def.partnerId", null)
				+ "&prepayid=" + prepayId + "&timestamp=" + ts + "&key=" + key), res.getData().get("sign"));

		// NATIVE：应答中的支付链接交给调用者
		res = prepay(random(), 1, TradeType.NATIVE, ts, nonce, null);
		// The URL doubles as the assertion message, so a failure shows what came back.
		assertTrue(res.getString("code_url"), res.getString("code_url").startsWith("weixin://wxpay/bizpayurl?pr="));

		// 已支付的订单再下单：ORDERPAID → 2
		markPaid(no, "4200" + nonce.substring(0, 20), "20240101120000");
		assertEquals(2, prepay(no, 1, TradeType.JSAPI, ts, nonce, openId).getErrCode());
	}

	@Test
	public void mode1PrepayAndOrderQuery() throws Exception
	{
		// Mode 1 applies only inside this try; restore in finally undoes it even when an assertion
		// fails.
		TestSettings.override("system.wx.prepay.mode", "1");
		try
		{
			String no = random();
			WeiXinResult res = prepay(no, 3, TradeType.NATIVE, System.currentTimeMillis() / 1000, random(), null);
			assertEquals(0, res.getErrCode());
			assertTrue(res.getString("prepayid").length() > 0);
			// Looks the order up by out_trade_no, with null in the other id argument.
			res = WeiXinPayAPI.orderQuery(CONF, null, no);
			assertEquals(0, res.getErrCode());
			assertEquals(no, res.getString("order_info", "out_trade_no"));
			assertEquals(3, res.getInt("order_info", "total_fee", -1));
			// A new, unpaid order reports TRADE_NOTPAY's code as an integer.
			assertEquals(WeiXinOrder.TradeState.TRADE_NOTPAY.getCode(), res.getInt("order_info", "trade_state", -1));
		}
		finally
		{
			TestSettings.restore();
		}
	}
}
