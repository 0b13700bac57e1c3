/*
 * Static calls to the WeiXin payment service: delivery notification, order query and prepay order
 * creation, each building a signed request from configuration looked up by confName and posting it
 * with HttpClientUtils. orderQuery and genPrepay choose a protocol from the system.wx.prepay.mode
 * setting. Mode 1 posts JSON with a sha1 app signature and an access token in the URL; any other
 * value posts XML with an MD5 signature over the parameter map. Responses are wrapped in
 * WeiXinResult, and genPrepay also adds the client-side signature, timestamp and prepay id to the
 * result's data map.
 */
package com.lornelor.wx.pay;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.EnumIntegerCode;
import com.lornelor.util.HttpClientUtils;
import com.lornelor.util.StringUtils;
import com.lornelor.util.XMLProperties;
import com.lornelor.wx.util.WeiXinAccessToken;
import com.lornelor.wx.util.WeiXinResult;
import com.lornelor.wx.util.WeiXinSignUtils;
import com.lornelor.wx.util.WeiXinUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiXinPayAPI
{
	private static final Logger logger = LoggerFactory.getLogger(WeiXinPayAPI.class);
	
	/**
	 * Values for the deliverStatus argument of deliverNotify, sent as deliver_status.
	 */
	public static final int DELIVER_STATUS_OK = 1;
	public static final int DELIVER_STATUS_FAIL = 0;
	
	/**
	 * 交易类型
	 * 
	 */
    public enum TradeType implements EnumIntegerCode
    {
    	/**
    	 * 支持微信内浏览器JSAPI的H5应用
    	 */
    	JSAPI {
    		@Override
    		public int getCode()
    		{
    			return 1;
    		}
    	},

    	/**
    	 * 扫码或浏览器支持微信支付的页面
    	 */
        NATIVE {
    		@Override
    		public int getCode()
    		{
    			return 2;
    		}
    	},

        /**
    	 * 支持移动支付
    	 */
        APP {
    		@Override
    		public int getCode()
    		{
    			return 3;
    		}
    	},

        /**
    	 * 刷卡支付
    	 */
        MICROPAY {
    		@Override
    		public int getCode()
    		{
    			return 4;
    		}
    	},

        /**
    	 * 支持微信内外的浏览器的H5应用
    	 */
        WAP {
    		@Override
    		public int getCode()
    		{
    			return 5;
    		}
    	},

        UNKNOWN {
    		@Override
    		public int getCode()
    		{
    			return -1;
    		}
    	};

        /**
         * Trims the name and matches it case-insensitively, so " native " gives NATIVE. Null,
         * blank or unmatched names give UNKNOWN rather than throwing.
         */
        public static TradeType get(String name)
        {
        	if (name != null)
        	{
        		name = name.trim();
        		if (name.length() > 0)
        		{
        			if ("APP".equalsIgnoreCase(name))
        				return APP;
        			if ("NATIVE".equalsIgnoreCase(name))
        				return NATIVE;
        			if ("WAP".equalsIgnoreCase(name))
        				return WAP;
        			if ("JSAPI".equalsIgnoreCase(name))
        				return JSAPI;
        			if ("MICROPAY".equalsIgnoreCase(name))
        				return MICROPAY;
        		}
        	}
        	return UNKNOWN;
        }
    }

    /**
     * 指定支付方式
     * 
     */
    public enum LimitPay
    {
    	/**
    	 * 不指定支付方式
    	 */
    	NO_LIMIT {
    		// toString yields the value sent as limit_pay; this empty string makes genPrepay leave
    		// that parameter out.
    		@Override
    		public String toString()
    		{
    			return "";
    		}
    	},

    	/**
    	 * 指定不能使用信用卡支付
    	 */
    	NO_CREDIT {
    		@Override
    		public String toString()
    		{
    			return "no_credit";
    		}
    	},

    	UNKNOWN {
    		@Override
    		public String toString()
    		{
    			return "";
    		}
    	};
    }

	public static WeiXinResult deliverNotify(String confName, String openId, String transId, String outTradeNo, Date deliverDate, int deliverStatus, String deliverMsg)
	{
		// Converts the Date's milliseconds to whole seconds, which is the value sent as
		// deliver_timestamp and signed.
		long deliverTime = deliverDate.getTime() / 1000;
		StringBuffer url = new StringBuffer();
		String signMethod = "sha1";
		List<String[]> datas = new ArrayList<String[]>();
		// A missing openId returns a local 49003 result without making any HTTP call.
		if (openId == null)
		{
			logger.error("订单{}发货通知处理时没有指定收件人OpenId。", outTradeNo);
			return new WeiXinResult(49003, "not match openid with appid 没有提供openId");
		}
		if ((deliverMsg == null) || (deliverMsg.length() == 0))
			deliverMsg = "ok";
		String appId = WeiXinUtils.getAppId(confName);
		url.append("https://api.weixin.qq.com/pay/delivernotify?access_token=").append(WeiXinAccessToken.getAccessToken(confName));
		// The signature covers the same appId, ids, time, status and message that are written into
		// the JSON below, so those values must stay identical in both places.
		String sign = WeiXinSignUtils.makeWXDeliverNotifySign(appId, openId, transId, outTradeNo, deliverTime, deliverStatus, deliverMsg, signMethod);
		appId = WeiXinUtils.getAppId(confName);
		StringBuffer jsonData = new StringBuffer();
		jsonData.append("{\"appid\" : \"").append(appId).append("\",\"openid\" : \"").append(openId).append("\",\"transid\" : \"").append(transId).append("\",\"out_trade_no\" : \"").append(outTradeNo)
				.append("\",\"deliver_timestamp\" : \"").append(deliverTime).append("\",\"deliver_status\" : \"").append(deliverStatus).append("\",\"deliver_msg\" : \"").append(deliverMsg)
				.append("\",\"app_signature\" : \"").append(sign).append("\",\"sign_method\" : \"").append(signMethod).append("\"}");
		// The JSON text travels as the only post entry, with null in the first slot.
		datas.add(new String[] { null, jsonData.toString() });
		return new WeiXinResult(confName, HttpClientUtils.httpPostData(url.toString(), datas));
	}

	public static WeiXinResult orderQuery(String confName, String transactionId, String outTradeNo)
	{
		StringBuffer url = new StringBuffer();
		// 指定跟后台交互时签名的加密方式
		String signMethod = "sha1";
		long timeStamp = System.currentTimeMillis() / 1000;
		List<String[]> datas = new ArrayList<String[]>();
		String appId = WeiXinUtils.getAppId(confName);
		
		// Defaults to 2, so the XML interface is used unless the setting is exactly 1.
		int payMode = Configuration.get("system.wx.prepay.mode", 2);
		if (payMode == 1)
		{
			url.append("https://api.weixin.qq.com/pay/orderquery?access_token=").append(WeiXinAccessToken.getAccessToken(confName));
			String packageStr = WeiXinSignUtils.makeWXOrderQueryPackage(WeiXinUtils.getPartnerId(confName),
					WeiXinUtils.getPartnerKey(confName), outTradeNo);
			String sign = WeiXinSignUtils.makeWXOrderQuerySign(confName, packageStr, timeStamp, signMethod);
			StringBuffer jsonData = new StringBuffer();
			jsonData.append("{\"appid\" : \"").append(appId).append("\",\"package\" : \"").append(packageStr).append("\",\"timestamp\" : \"").append(timeStamp)
					.append("\",\"app_signature\" : \"").append(sign).append("\",\"sign_method\" : \"").append(signMethod).append("\"}");
			datas.add(new String[] { null, jsonData.toString() });
			String res = HttpClientUtils.httpPostData(url.toString(), datas);
			if (logger.isTraceEnabled())
			{
				logger.trace("同步{}的订单：{} URL:{} 数据：{}", new Object[] { confName, outTradeNo, url.toString(), jsonData.toString() });
			}
			return new WeiXinResult(confName, res);
		}
		else
		{
			Map<String, String> params = new HashMap<String, String>();
			String partnerId = WeiXinUtils.getPartnerId(confName);
			String partnerKey = WeiXinUtils.getPartnerKey(confName);
			String nonceStr = StringUtils.randomString(30);

			url.append("https://api.mch.weixin.qq.com/pay/orderquery");
			params.put("appid", appId);
			params.put("mch_id", partnerId);
			// A missing merchant id is only logged; the request is still signed and sent.
			if ((partnerId == null) || (partnerId.length() == 0))
				logger.error("缺少商户号参数！请配置{}", String.format("system.wx.%s.partnerId", confName));
			if ((transactionId != null) && (transactionId.length() > 0))
				params.put("transaction_id", transactionId);
			params.put("out_trade_no", outTradeNo);
			params.put("nonce_str", nonceStr);
			// The sign is computed before it is added to params, so it is not part of its own
			// input.
			String sign = WeiXinSignUtils.wxSignMD5(partnerKey, params);
			params.put("sign", sign);

			StringBuffer sentData = new StringBuffer();
			sentData.append("<xml>");
			// Each parameter becomes an XML element with an escaped value, and the element order
			// follows HashMap iteration.
			for (String key : params.keySet())
			{
				sentData.append('<').append(key).append('>').append(StringUtils.escapeForXML(params.get(key))).append("</").append(key).append('>');
			}
			sentData.append("</xml>");

			datas.add(new String[] { null, sentData.toString() });
			String resp = HttpClientUtils.httpPostData(url.toString(), datas);
			XMLProperties xml = XMLProperties.fromString(resp);
			WeiXinResult res;
			if (xml != null)
			{
				if (logger.isTraceEnabled())
				{
					logger.trace("订单查询返回结果：{}", resp);
				}
				// The code is 0 only when result_code is SUCCESS and 1 otherwise, with return_msg
				// as the message; a reply that does not parse as XML becomes -1 below.
				res = new WeiXinResult("SUCCESS".equals(xml.getProperty("result_code")) ? 0 : 1, xml.getProperty("return_msg"), xml);
			}
			else
			{
				logger.error("订单查询返回结果非XML：{}", resp);
				res = new WeiXinResult(-1, "返回数据非XML");
			}
			return res;
		}

	}

	public static WeiXinResult genPrepay(String confName, long timeStamp, String nonceStr, String body, String detail, String attach, String outTradeNo, int totalFee, String ip, String notifyUrl,
			TradeType tradeType, String productId, String deviceInfo, long expireTime, String goodsTag, LimitPay limitPay, String openId)
	{
		StringBuffer url = new StringBuffer();
		// 指定跟后台交互时签名的加密方式
		String signMethod = "sha1";
		List<String[]> datas = new ArrayList<String[]>();
		String appId = WeiXinUtils.getAppId(confName);
		String partnerId = WeiXinUtils.getPartnerId(confName);
		String partnerKey = WeiXinUtils.getPartnerKey(confName);
		String prepayId;
		String sign;
		WeiXinResult res;
		
		int payMode = Configuration.get("system.wx.prepay.mode", 2);
		if (payMode == 1)
		{
			url.append("https://api.weixin.qq.com/pay/genprepay?access_token=").append(WeiXinAccessToken.getAccessToken(confName));
			String packageStr = WeiXinSignUtils.makeWXPrepayPackage(partnerId, partnerKey, body, outTradeNo, totalFee, ip, notifyUrl);
			sign = WeiXinSignUtils.makeWXPrepaySign(confName, packageStr, nonceStr, null, timeStamp, signMethod);
			StringBuffer sentData = new StringBuffer();
			sentData.append("{\"appid\" : \"").append(appId).append("\",\"traceid\":\"").append("\",\"noncestr\":\"").append(nonceStr).append("\",\"package\" : \"").append(packageStr)
					.append("\",\"timestamp\" : \"").append(timeStamp).append("\",\"app_signature\" : \"").append(sign).append("\",\"sign_method\" : \"").append(signMethod).append("\"}");
			datas.add(new String[] { null, sentData.toString() });
			res = new WeiXinResult(confName, HttpClientUtils.httpPostData(url.toString(), datas));
			// Mode 1 takes the prepay id from the prepayid field of the JSON result.
			prepayId = res.getString("prepayid");
		}
		else
		{
			Map<String, String> params = new HashMap<String, String>();
			String sub_appid = WeiXinUtils.getSubAppId(confName);
			String sub_mch_id = WeiXinUtils.getSubPartnerId(confName);
			if ((body == null) || (body.length() == 0))
			{
				// An empty body falls back to detail, then attach, then productId. For example,
				// body "", detail null and attach "gift" send the body "gift".
				body = !StringUtils.isEmpty(detail) ? detail : !StringUtils.isEmpty(attach) ? attach : productId;
			}
			
			url.append("https://api.mch.weixin.qq.com/pay/unifiedorder");
			params.put("appid", appId);
			params.put("mch_id", partnerId);
			if ((partnerId == null) || (partnerId.length() == 0))
				logger.error("缺少商户号参数！请配置{}", String.format("system.wx.%s.partnerId", confName));
			// sub_appid is sent only together with a non-blank sub_mch_id, and only when it is
			// still non-blank after trimming.
			if ((sub_mch_id != null) && (sub_mch_id.trim().length() > 0))
			{
				if ((sub_appid != null) && ((sub_appid = sub_appid.trim()).length() > 0))
					params.put("sub_appid", sub_appid);
				else
					sub_appid = null;
				
				params.put("sub_mch_id", sub_mch_id);
			}
			if ((deviceInfo != null) && (deviceInfo.length() > 0))
				params.put("device_info", deviceInfo);
			params.put("nonce_str", nonceStr);
			params.put("body", body);
			if ((detail != null) && (detail.length() > 0))
				params.put("detail", detail);
			if ((attach != null) && (attach.length() > 0))
				params.put("attach", attach);
			params.put("out_trade_no", outTradeNo);
			params.put("total_fee", String.valueOf(totalFee));
			params.put("spbill_create_ip", ip);
			// expireTime is a duration in milliseconds, and positive values below 300000 are
			// raised to 300000. So 60000 yields a window from now to five minutes later, while
			// zero or less sends no time window at all.
			if (expireTime > 0L)
			{
				expireTime = (expireTime >= 300000L) ? expireTime : 300000L;
				String timeStart = StringUtils.timeFormat(new Date(), "yyyyMMddHHmmss");
				String timeExpire = StringUtils.timeFormat(System.currentTimeMillis() + expireTime, "yyyyMMddHHmmss");
				params.put("time_start", timeStart);
				params.put("time_expire", timeExpire);
			}
			if ((goodsTag != null) && (goodsTag.length() > 0))
				params.put("goods_tag", goodsTag);
			params.put("notify_url", notifyUrl);
			// The enum constant name is sent as trade_type, for example APP or JSAPI.
			params.put("trade_type", tradeType.name());
			if ((productId != null) && (productId.length() > 0))
				params.put("product_id", productId);
			// NO_LIMIT and UNKNOWN both omit limit_pay; only NO_CREDIT sends a value.
			if ((limitPay != null) && (limitPay != LimitPay.UNKNOWN) && (limitPay.toString().length() > 0))
				params.put("limit_pay", limitPay.toString());
			if ((openId != null) && (openId.length() > 0))
				params.put("openid", openId);
			sign = WeiXinSignUtils.wxSignMD5(partnerKey, params);
			params.put("sign", sign);

			StringBuffer sentData = new StringBuffer();
			sentData.append("<xml>");
			for (String key : params.keySet())
			{
				sentData.append('<').append(key).append('>').append(StringUtils.escapeForXML(params.get(key))).append("</").append(key).append('>');
			}
			sentData.append("</xml>");

			datas.add(new String[] { null, sentData.toString() });
			String resp = HttpClientUtils.httpPostData(url.toString(), datas);
			XMLProperties xml = XMLProperties.fromString(resp);
			if (logger.isDebugEnabled())
			{
				logger.debug("统一下单返回结果：{}", resp);
			}
			if (xml != null)
			{
				// 0：成功，2：订单已支付，1：其他失败
				res = new WeiXinResult("SUCCESS".equals(xml.getProperty("result_code")) ? 0
						: ("ORDERPAID".equals(xml.getProperty("err_code")) ? 2 : 1), xml.getProperty("err_code_des"), xml);
				prepayId = xml.getProperty("prepay_id");
				// Failure is logged when the code is non-zero or no prepay id came back. ORDERPAID
				// is logged at debug level only; other failures are logged at error level together
				// with the request body.
				if (((res.getErrCode() == 2) || (res.getErrCode() == 1)) || (prepayId == null) || (prepayId.length() == 0))
				{
					if ("ORDERPAID".equals(xml.getProperty("err_code")))
					{
						logger.debug("统一下单失败：{}", res.getErrMsg());
					}
					else
					{
						logger.error("统一下单失败：{}（{}） 请求数据：{}", new Object[] { res.getErrMsg(), xml.toString(), sentData.toString() });
					}
				}
				sign = xml.getProperty("sign");
			}
			else
			{
				logger.error("统一下单返回结果非XML：{}", resp);
				res = new WeiXinResult(-1, "返回数据非XML");
				// An empty prepay id makes the prepayid entry written below an empty string rather
				// than null.
				prepayId = "";
			}
		}

		// Replaces sign with the client-side signature. APP signs the prepay id with the fixed
		// package value Sign=WXPay, and JSAPI signs appId, timeStamp, nonceStr, package and
		// signType. Every other trade type leaves sign null.
		switch (tradeType)
		{
			case APP:
				sign = WeiXinSignUtils.makeWXPrepayInfoSign(appId, partnerId, partnerKey, prepayId, "Sign=WXPay", nonceStr, timeStamp);
				break;
			case JSAPI:
				Map<String, String> keyValMap = new HashMap<>();
				keyValMap.put("appId", appId);
				keyValMap.put("timeStamp", String.valueOf(timeStamp));
				keyValMap.put("nonceStr", nonceStr);
				// The package value is the literal prefix prepay_id= followed by the id returned
				// above, or by an empty string when the reply was not XML.
				keyValMap.put("package", "prepay_id=" + prepayId);
				keyValMap.put("signType", "MD5");
				sign = WeiXinSignUtils.wxSignMD5(partnerKey, keyValMap);
				break;
			default:
				sign = null;
				break;
		}
		
		// The extra entries go into the result's own data map, so callers read timestamp, sign and
		// prepayid from the returned WeiXinResult. The caller's timeStamp and nonceStr are used in
		// both the request and the client signature.
		Map<String, Object> data = res.getData();
		data.put("timestamp", timeStamp);
		data.put("sign", sign);
		data.put("prepayid", prepayId);

		return res;
	}
}
