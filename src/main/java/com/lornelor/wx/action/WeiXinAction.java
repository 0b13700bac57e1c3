/*
 * Serves the WeiXin payment web actions: test pages that get signed payment parameters and a
 * native-pay URL, the native QR-code callback, payment and complaint notifications, and token,
 * ticket and app-secret lookups for allowed IPs. Most actions first resolve a configuration name
 * from the _wxConfName parameter or request attribute, then use WeiXinUtils and WeiXinSignUtils to
 * fetch that configuration's keys and compute signatures. Results reach the page through request
 * attributes or are written straight to the response, and a returned string picks the branch view.
 * wxOrderTest calls wxAddress, which reads back the timeStamp and nonceStr attributes it set.
 * wxPayNotify ends by calling the overridable orderPayNotify hook once the order and its log row
 * have been written.
 */
package com.lornelor.wx.action;

import com.lornelor.appframework.action.Action;
import com.lornelor.appframework.servlets.RequestSession;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.user.User;
import com.lornelor.util.BrowserInfo;
import com.lornelor.util.GeneralHttpServletRequest;
import com.lornelor.util.GeneralHttpServletResponse;
import com.lornelor.util.IPAddressGroup;
import com.lornelor.util.StringUtils;
import com.lornelor.util.XMLProperties;
import com.lornelor.wx.pay.WeiXinOrder;
import com.lornelor.wx.pay.WeiXinOrderLog;
import com.lornelor.wx.pay.WeiXinSupport;
import com.lornelor.wx.pay.WeiXinSupportLog;
import com.lornelor.wx.util.WeiXinAccessToken;
import com.lornelor.wx.util.WeiXinAppSecret;
import com.lornelor.wx.util.WeiXinJsapiTicket;
import com.lornelor.wx.util.WeiXinSignUtils;
import com.lornelor.wx.util.WeiXinSupportUtils;
import com.lornelor.wx.util.WeiXinUtils;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each action is a public method that takes request, response and session and returns a view name.
 * preInvoke runs before the actions and attaches the class logger to the session.
 */
public class WeiXinAction extends Action
{
	private static final Logger logger = LoggerFactory.getLogger(WeiXinAction.class);
	
	@Override
	public boolean preInvoke(GeneralHttpServletRequest request, RequestSession session)
	{
		// The session can be null here, so the logger is only attached when one exists. Returning
		// true lets every request go on to its action.
		if(session!=null)
		{
			session.setLogger(logger);
		}
		return true;
	}
	
	/**
	 * Empty hook that wxPayNotify calls after saving a found order, whether or not those saves
	 * worked. signaturePass is true only when an AppSignature was present and matched. On the
	 * older, query-string path it stays false if the XML carried no AppSignature, because only the
	 * query signature was checked there.
	 */
	protected void orderPayNotify(boolean signaturePass, WeiXinOrder order, String confName, RequestSession session)
	{
		
	}
	
	//模拟支付
	public String wxinfo(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{
		// The _wxConfName request parameter wins. The request attribute is only a fallback when
		// the parameter is absent.
		String confName = null;
		confName = request.getParameterString("_wxConfName", false);
		if(confName == null)
			confName = request.getAttributeString("_wxConfName");
		String appId = WeiXinUtils.getAppId(confName);
		// Seconds since the epoch, not milliseconds. The same value goes into every signature
		// below and into the timeStamp attribute.
		long timeStamp = System.currentTimeMillis() / 1000;
		
		// A random UUID with its dashes removed serves as the nonce for the pay, native and
		// address signatures.
		String nonceStr = UUID.randomUUID().toString().replace("-", "");
		if(nonceStr.length() > 32)
			nonceStr = nonceStr.substring(0, 30);
		
		// The trade number is random and not stored anywhere. It is used only as the package's
		// trade number and as the productid of the native URL.
		String tradeNo = UUID.randomUUID().toString().replace("-", "");
		if(tradeNo.length() > 32)
			tradeNo = tradeNo.substring(0, 30);
		
		// The arguments after the client address sit in the positions that wxOrderTest fills with
		// its fee values, so this package asks for a fixed amount of 1 with no order behind it.
		String packageStr = WeiXinSignUtils.makeWXPackage(WeiXinUtils.getPartnerId(confName), WeiXinUtils.getPartnerKey(confName), "订单描述", "订单附加信息", tradeNo, "http://wxpay.shop.example/pay/wxinfo.shtm", request.getRemoteAddr(), 0, 1, 0, null);
		
		String signType = "SHA1";
		// paySign covers the package, timestamp and nonce. The page receives those same values as
		// attributes, so changing any one of them after signing leaves a signature that no longer
		// matches.
		String paySign = WeiXinSignUtils.makeWXPaySign(confName, packageStr, timeStamp, nonceStr, signType);
		
		StringBuffer url = new StringBuffer();
		// The native URL carries sign, appid, productid, timestamp and noncestr. wxPayNativeInfo
		// later receives the productid back as ProductId and looks the order up by it.
		url.append("weixin://wxpay/bizpayurl?sign=")
			   .append( WeiXinSignUtils.makeWXNativeSign(confName, tradeNo, timeStamp, nonceStr, signType))
			   .append("&appid=")
			   .append(appId)
			   .append("&productid=")
			   .append(tradeNo)
			   .append("&timestamp=")
			   .append(timeStamp)
			   .append("&noncestr=")
			   .append(nonceStr);
		logger.info(session.log("url={}"), url);
		
		// If the configuration yields no access token, the logged-in user's accessToken property
		// is used instead. With no user the token stays null or empty and is still passed to the
		// address signature.
		String accessToken = WeiXinAccessToken.getAccessToken(confName);
		if(accessToken==null || accessToken.length()==0) {
			if(session.getLoginInfo().getUser() != null) {
				accessToken = session.getLoginInfo().getUser().getPropString("accessToken");
			}
		}
		// The signed URL is scheme, host and request URI with double slashes collapsed. The port
		// and query string are left out, so the signature only matches a page address of that
		// exact form.
		String addrSign = WeiXinSignUtils.makeWXAddressSign(appId, request.getScheme() + "://" + request.getServerName() +	 request.getRequestURI().replace("//", "/"), accessToken, timeStamp, nonceStr, signType);
		logger.debug(session.log("签名：{}"), addrSign);
		
		logger.debug(session.log("获取微信用户信息"));
		// The user may be null when nobody is logged in, and it is put into the attributes
		// regardless.
		User user = session.getLoginInfo().getUser();
		
		request.setAttribute("user", user);
		request.setAttribute("appId", appId);
		request.setAttribute("timeStamp", timeStamp);
		request.setAttribute("nonceStr", nonceStr);
		request.setAttribute("packageStr", packageStr);
		request.setAttribute("signType", signType);
		request.setAttribute("paySign", paySign);
		request.setAttribute("nativeUrl", url.toString());
		logger.debug(session.log("nativeUrl: {}"), url);
		request.setAttribute("addrSign", addrSign);
		
		if(user!=null) {
			user.getPropString("WXopenId");
		}
		
		return null;
	}
	
	//获取寄送地址
	public String wxAddress(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{		
		String confName = null;
		confName = request.getParameterString("_wxConfName", false);
		if(confName == null)
			confName = request.getAttributeString("_wxConfName");
		String appId = WeiXinUtils.getAppId(confName);
		// A timeStamp attribute set earlier, for example by wxOrderTest, is reused so the address
		// signature shares the pay signature's time. If that attribute is missing or not a number,
		// the current time in seconds is used.
		long timeStamp = StringUtils.toLong(request.getAttributeString("timeStamp"), System.currentTimeMillis() / 1000);
		
		// Likewise an earlier nonceStr attribute is reused. A fresh one is made only when it is
		// absent or empty.
		String nonceStr = (String)request.getAttribute("nonceStr");
		if(nonceStr == null || nonceStr.length() == 0)
		{
			nonceStr = UUID.randomUUID().toString().replace("-", "");
			if(nonceStr.length() > 32)
				nonceStr = nonceStr.substring(0, 30);
		}
		
		String signType = "SHA1";
		
		String accessToken = WeiXinAccessToken.getAccessToken(confName);
		if(accessToken==null || accessToken.length()==0) {
			if(session.getLoginInfo().getUser() != null) {
				accessToken = session.getLoginInfo().getUser().getPropString("accessToken");
			}
		}
		
		// The URL is built the same way as in wxinfo: scheme, host and URI with double slashes
		// collapsed, no port and no query string.
		String url = request.getScheme() + "://" + request.getServerName() +	 request.getRequestURI().replace("//", "/");
		logger.debug(session.log("获取联系人地址的URL：{}"), url);
		
		String addrSign = WeiXinSignUtils.makeWXAddressSign(appId, url, accessToken, timeStamp, nonceStr, signType);
		logger.debug(session.log("签名：{}"), addrSign);

		// These attributes overwrite any of the same names, so when called from wxOrderTest they
		// replace appId and signType with the same values.
		request.setAttribute("appId", appId);
		request.setAttribute("signType", signType);
		request.setAttribute("addrSign", addrSign);
		request.setAttribute("timeStamp", timeStamp);
		request.setAttribute("nonceStr", nonceStr);
		
		return null;
	}
	
	//订单测试
	public String wxOrderTest(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{		
		String confName = null;
		confName = request.getParameterString("_wxConfName", false);
		if(confName == null)
			confName = request.getAttributeString("_wxConfName");
		String appId = WeiXinUtils.getAppId(confName);
		
		String nonceStr = UUID.randomUUID().toString().replace("-", "");
		if(nonceStr.length() > 32)
			nonceStr = nonceStr.substring(0, 30);
		
		// The provider name and session transaction id configure the manager, and create() yields
		// a new, unsaved order.
		WeiXinOrder mgr = new WeiXinOrder(Configuration.get("system.providername.pay", null), session.getTranId());
		WeiXinOrder order = mgr.create();
		order.setNonceStr(nonceStr);
		// The description is the current local time formatted as yyyy-MM-dd HH:mm:ss, followed by
		// a fixed suffix.
		order.setDesc(StringUtils.timeFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "的订单");
		order.setAttach("订单附加 信息");
		// Total fee 1, in fen, as the fee comments in wxPayNotify state.
		order.setTotalFee(1);
		// If saving fails, msg is set and the method returns "error" before any signing happens.
		if(!order.save()) {
			request.setAttribute("msg", "创建订单失败：" + order.getErrorMessage());
			return "error";
		}
		
		// The timestamp comes from the saved order rather than the clock, so the pay signature and
		// the later wxAddress call both use the order's value.
		long timeStamp = order.getTimeStamp();
		
		String tradeNo = order.getOutTradeNo();
		// The fees are split only when total equals product plus transport. Otherwise the whole
		// total is sent as the product fee with 0 transport. Example: total 120, product 100,
		// transport 20 sends 100 and 20. If a discount brings the total to 90, it sends 90 and 0.
		// The notify URL comes from system.wx.paynotify, with a built-in default.
		String packageStr = WeiXinSignUtils.makeWXPackage(WeiXinUtils.getPartnerId(confName), WeiXinUtils.getPartnerKey(confName), order.getDesc(), order.getAttach(), tradeNo, Configuration.get("system.wx.paynotify", "http://wxpay.shop.example/pay/notify.shtm"), request.getRemoteAddr(), 0, order.getTotalFee()==(order.getProductFee() + order.getTransportFee()) ? order.getProductFee() : order.getTotalFee(), order.getTotalFee()==(order.getProductFee() + order.getTransportFee()) ? order.getTransportFee() : 0, null);
		
		String signType = "SHA1";
		String paySign = WeiXinSignUtils.makeWXPaySign(confName, packageStr, timeStamp, nonceStr, signType);
		
		StringBuffer url = new StringBuffer();
		url.append("weixin://wxpay/bizpayurl?sign=")
			   .append( WeiXinSignUtils.makeWXNativeSign(confName, tradeNo, timeStamp, nonceStr, signType))
			   .append("&appid=")
			   .append(appId)
			   .append("&productid=")
			   .append(tradeNo)
			   .append("&timestamp=")
			   .append(timeStamp)
			   .append("&noncestr=")
			   .append(nonceStr);
		logger.info(session.log("url={}"), url);
		
		request.setAttribute("appId", appId);
		request.setAttribute("timeStamp", timeStamp);
		request.setAttribute("nonceStr", nonceStr);
		request.setAttribute("packageStr", packageStr);
		request.setAttribute("signType", signType);
		request.setAttribute("paySign", paySign);
		request.setAttribute("nativeUrl", url.toString());
		logger.debug(session.log("nativeUrl: {}"), url);
		
		logger.debug(session.log("获取微信用户信息"));
		
		request.setAttribute("user", session.getLoginInfo().getUser());
		
		// wxAddress reads the timeStamp and nonceStr attributes set just above and adds addrSign.
		// Its return value is ignored.
		wxAddress(request, response, session);
		
		return null;
	}
	
	//微信商户后台生成二维码的回调处理
	public String wxPayNativeInfo(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{
		// The raw POST body is parsed as GBK XML below.
		String xmlData = request.getPostData();
		String confName = null;
		// Here the request attribute wins over the parameter, the reverse of the order used in
		// wxinfo.
		if((confName=request.getAttributeString("_wxConfName"))==null)
			confName = request.getParameter("_wxConfName");
		XMLProperties xml = new XMLProperties(xmlData, "GBK");
		if(xml.isLoad()) {
			String appId = xml.getProperty("AppId", true);
			String openId = xml.getProperty("OpenId", true);
			String isSubscribeStr = xml.getProperty("IsSubscribe", true);
			boolean isSubscribe = xml.getPropertyBoolean("IsSubscribe", false);
			String outTradeNo = xml.getProperty("ProductId", true);
			// A missing TimeStamp becomes -1. It is then signed and echoed back as -1.
			long timeStamp = xml.getPropertyLong("TimeStamp", -1);
			String nonceStr = xml.getProperty("NonceStr", true);
			String appSignature = xml.getProperty("AppSignature", true);
			String signMethod = xml.getProperty("SignMethod", true);
			
			// The signature is recomputed over app id, product id, time, nonce, openid, the raw
			// IsSubscribe text and the sign method. A case-insensitive mismatch returns ErrSign
			// before any order lookup or log row.
			String signResult = WeiXinSignUtils.makeWXPayNativeNotifySign(appId, outTradeNo, timeStamp, nonceStr, openId, isSubscribeStr, signMethod);
			if(!signResult.equalsIgnoreCase(appSignature)) {
				logger.error(session.log("Native回调签名错误！\r\nappId={}\tproductId={}\ttimeStamp={}\tnonceStr={}\topenId={}\tisSubscribeStr={}\tsignMethod={}\r\n签名值={}\t期待值={}")
						,appId, outTradeNo, timeStamp, nonceStr, openId, isSubscribeStr, signMethod, signResult, appSignature);
				return "ErrSign";
			}
			WeiXinOrder orderMgr = new WeiXinOrder(Configuration.get("system.providername.pay", null), session.getTranId());
			// ProductId is treated as the out trade number, matching the productid put into the
			// native URL by wxinfo and wxOrderTest.
			WeiXinOrder order = orderMgr.get(outTradeNo);
			
			String packageStr;
			int retCode;
			String retErrMsg;
			// For an existing order, the package uses the same fee-split rule as wxOrderTest and
			// the caller's openId is stored. A failed save is only logged, and the reply still
			// says ok.
			if(order.exist()) {
				packageStr = WeiXinSignUtils.makeWXPackage(WeiXinUtils.getPartnerId(confName), WeiXinUtils.getPartnerKey(confName), order.getDesc(), order.getAttach(), outTradeNo, Configuration.get("system.wx.paynotify", "http://wxpay.shop.example/pay/notify.shtm"), request.getRemoteAddr(), 0, order.getTotalFee()==(order.getProductFee() + order.getTransportFee()) ? order.getProductFee() : order.getTotalFee(), order.getTotalFee()==(order.getProductFee() + order.getTransportFee()) ? order.getTransportFee() : 0, null);
				retCode = 0;
				retErrMsg = "ok";
				order.setOpenId(openId);
				if(!order.save())
					logger.error(session.log("订单{}保存失败：{}"), order.getOutTradeNo(), order.getErrorMessage());
			} else {
				// For an unknown order the reply carries an empty package, RetCode 1 and a message
				// naming the missing trade number.
				packageStr = "";
				retCode = 1;
				retErrMsg = "订单" + outTradeNo + "不存在";
			}
			// A log row is written for found and missing orders alike. Its save failure is only
			// logged.
			WeiXinOrderLog orderLogMgr = new WeiXinOrderLog(Configuration.get("system.providername.paylog", null), session.getTranId());
			WeiXinOrderLog orderLog = (WeiXinOrderLog)orderLogMgr.create();
			orderLog.setOutTradeNo(outTradeNo);
			orderLog.setSign(appSignature);
			orderLog.setOpenId(openId);
			// Subscribe is recorded only when the element was present, so an absent element never
			// stores false.
			if(isSubscribeStr!=null && isSubscribeStr.length()>0)	//表示有isSubscribe
				orderLog.setSubscribe(isSubscribe);
			orderLog.setTimeStamp(timeStamp);
			orderLog.setNonceStr(nonceStr);
			if(!orderLog.save()) {
				logger.error(session.log("订单明细保存失败：{}"), orderLog.getErrorMessage());
			}
			
			// The reply is signed over the package, time, nonce, return code and message with
			// lower-case sha1, which matches the SignMethod element written below.
			String sign = WeiXinSignUtils.makeWXPayNativePackageSign(appId, packageStr, timeStamp, nonceStr, retCode, retErrMsg, "sha1");
			
			StringBuffer msg = new StringBuffer();
			// String values are wrapped in CDATA, while the timestamp and return code are written
			// bare. AppId, TimeStamp and NonceStr are echoed from the request.
			msg.append("<xml><AppId><![CDATA[").append(appId).append("]]></AppId>")
			.append("<Package><![CDATA[").append(packageStr).append("]]></Package>")
			.append("<TimeStamp>").append(timeStamp).append("</TimeStamp>")
			.append("<NonceStr><![CDATA[").append(nonceStr).append("]]></NonceStr>")
			.append("<RetCode>").append(retCode).append("</RetCode>")
			.append("<RetErrMsg><![CDATA[").append(retErrMsg).append("]]></RetErrMsg>")
			.append("<AppSignature><![CDATA[").append(sign).append("]]></AppSignature>")
			.append("<SignMethod><![CDATA[sha1]]></SignMethod></xml>");
			
			response.getWriter().write(msg.toString());
			return null;
		} else {
			// An unparseable body returns ErrData, with the parser's message in the msg attribute.
			logger.info(session.log("请求的数据不正确：{}\r\n{}"), xml.getErrorMessage(), xmlData);
			request.setAttribute("msg", "请求的数据不正确：" + xml.getErrorMessage());
			return "ErrData";
		}
	}
	
	//微信商户后台处理回调
	public String wxPayNotify(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{
		// These defaults remain for fields that the chosen path never fills, such as a timeStamp
		// of 0 on the XML-only path.
		String openId = "";
		String appId = "";
		String isSubscribeStr = "";
		String nonceStr = "";
		String appSignature = "";
		String signMethod = "SHA1";
		boolean isSubscribe = true;
		long timeStamp = 0;
		
		boolean signaturePass = false;
		
		String xmlData = request.getPostData();
		String confName = null;
		confName = request.getAttributeString("_wxConfName", false);
		if(confName == null) {
			confName = request.getParameter("_wxConfName");
		}
		
		// The format is chosen by the query string. Without one, every field comes from the XML
		// body; with one, payment fields come from query parameters and the XML holds only the app
		// fields.
		boolean isV3 = request.getQueryString()==null;
		XMLProperties xml = new XMLProperties(xmlData, "GBK");
		if(xml.isLoad()) {
			String signType = null;
			String serviceVersion = null;
			String inputCharset = null;
			String sign = null;
			int signKeyIndex = -1;
			int tradeMode = -1;
			int tradeState = -1;
			String payInfo = null;
			String partner = null;
			String bankType = null;
			String bankBillNo = null;
			int totalFee = 0;
			String feeType = null;
			String notifyId = null;
			String transactionId = null;
			String outTradeNo;
			String attach = null;
			String timeEnd;
			// -1 marks a fee that was not supplied. The XML-only path never sets transportFee,
			// productFee or discount, so they stay -1 there.
			int transportFee = -1;
			int productFee = -1;
			int discount = -1;
			String buyerAlias = null;
			
			if(!isV3) {
				
				//支付
				signType = request.getParameterString("sign_type", true);		//签名类型，MD5
				serviceVersion = request.getParameterString("service_version", true);	//固定为1.1
				inputCharset = request.getParameterString("input_charset", true);	//GBK
				sign = request.getParameterString("sign", true);
				signKeyIndex = request.getParameterInt("sign_key_index", -1);	//密钥编号
				tradeMode = request.getParameterInt("trade_mode", -1);			//固定为1（及时到帐）
				tradeState = request.getParameterInt("trade_state", -1);		//0：支付完成 1：支付失败
				payInfo = request.getParameterString("pay_info", true);	//非订单详情 
				partner = request.getParameterString("partner", true);			//商户号
				bankType = request.getParameterString("bank_type", true);		//银行类型 WX
				bankBillNo = request.getParameterString("bank_billno", true);	//银行订单号
				totalFee = request.getParameterInt("total_fee", 0);				//总金额
				feeType = request.getParameterString("fee_type", true);		//默认人民币（1）
				notifyId = request.getParameterString("notify_id", true);		//支付结果通知id，可用作查询结果
				transactionId = request.getParameterString("transaction_id", true);	//财付通订单号
				outTradeNo = request.getParameterString("out_trade_no", true);	//C端生成的订单号
				// attach is decoded with the input_charset sent in the same query string.
				attach = request.getParameter("attach", inputCharset);	//商家数据包，原样返回
				timeEnd = request.getParameterString("time_end", true);	//支付完成时间，格式 yyyyMMddHHmmss
				transportFee = request.getParameterInt("transport_fee", -1);		//物流费用 分
				productFee = request.getParameterInt("product_fee", -1);			//商品费用 分
				discount = request.getParameterInt("discount", -1);			//折扣 分
				buyerAlias = request.getParameterString("buyer_alias", true);	//买家的身份
				
				logger.debug(session.log("支付通知请求 totalFee={}\tbuyer_alias={}\t所有buyer_alias={}\r\n{}")
						,totalFee, buyerAlias, request.getParameterValues("buyer_alias"), xmlData);
				
				// The whole raw query string is signed with the partner key. A null result or a
				// case-insensitive mismatch returns ErrSign before any order work.
				String signResult = WeiXinSignUtils.makeQuerySign(WeiXinUtils.getPartnerKey(confName), request.getQueryString(), inputCharset);
				if(signResult==null || !signResult.equalsIgnoreCase(sign)) {
					if(signResult!=null)
						logger.error(session.log("请求参数签名不正确：{} 期待值：{}"), signResult, sign);
					else
						logger.error(session.log("签名结果为空，请求参数：{} 提交的数据：{}"), request.getQueryString(), xmlData);
					
					return "ErrSign";
				}
				
				openId = xml.getProperty("OpenId", true);
				appId = xml.getProperty("AppId", true);
				isSubscribeStr = xml.getProperty("IsSubscribe", true);	//有值，但未必有用
				isSubscribe = xml.getPropertyBoolean("IsSubscribe", false);
				timeStamp = xml.getPropertyLong("TimeStamp", 0);
				nonceStr = xml.getProperty("NonceStr", true);
				appSignature = xml.getProperty("AppSignature", true);
				signMethod = xml.getProperty("SignMethod", true);
				
				isV3 = openId.length()==0 && appId.length()==0 && isSubscribeStr.length()==0 && nonceStr.length()==0 && appSignature.length()==0 && signMethod.length()==0;
			} else {	//V3
				if(logger.isTraceEnabled())
					logger.trace(session.log("v3支付通知请求\r\n{}"), xmlData);
				
				appId = xml.getProperty("appid", true);
				bankType = xml.getProperty("bank_type", true);
				xml.getProperty("cash_fee", true);
				
				feeType = xml.getProperty("fee_type", true);
				isSubscribeStr = xml.getProperty("is_subscribe", true);	//有值，但未必有用
				isSubscribe = xml.getPropertyBoolean("is_subscribe", false);
				xml.getProperty("mch_id", true);
				nonceStr = xml.getProperty("nonce_str", true);
				openId = xml.getProperty("openid", true);
				outTradeNo = xml.getProperty("out_trade_no", true);
				boolean resultCode = xml.getPropertyBoolean("result_code", false);
				boolean returnCode = xml.getPropertyBoolean("return_code", false);
				appSignature = xml.getProperty("sign", true);
				timeEnd = xml.getProperty("time_end", true);
				totalFee = xml.getPropertyInt("total_fee", 0);
				xml.getProperty("trade_type", true);
				transactionId = xml.getProperty("transaction_id", true);
				
				tradeState = !resultCode && !returnCode ? WeiXinOrder.TradeState.TRADE_FAIL.getCode() : WeiXinOrder.TradeState.TRADE_OK.getCode();
				
				// Failure notifications return Fail before the signature check, so the order is
				// not touched.
				if(!resultCode || !returnCode)
					return "Fail";
				
				// The XML-only format must carry a sign. Without one it is rejected here rather
				// than skipped below.
				if(appSignature==null || appSignature.length()==0) {
					logger.error(session.log("v3支付通知缺少签名：{}"), xmlData);
					return "ErrSign";
				}
			}
			
			// On the query-string path an empty AppSignature skips this block, since the query
			// signature was already verified, and signaturePass stays false.
			if(appSignature!=null && appSignature.length()>0) {
				// The XML-only format is verified over the parsed XML with the partner key. The
				// older format is verified over the app fields and timestamp.
				String signResult = isV3 ? WeiXinSignUtils.makeWXPayNotifySign(WeiXinUtils.getPartnerKey(confName), xml) : WeiXinSignUtils.makeWXPayNotifySign(appId, String.valueOf(timeStamp), nonceStr, openId, isSubscribeStr, signMethod);
				if(!signResult.equalsIgnoreCase(appSignature)) {
					logger.error(session.log("签名错误！\r\nappId={}\ttimeStamp={}\tnonceStr={}\topenId={}\tisSubscribeStr={}\tsignMethod={}\r\n签名值={}\t期待值={}")
							, appId, timeStamp, nonceStr, openId, isSubscribeStr, signMethod, signResult, appSignature);
					return "ErrSign";
				}
				signaturePass = true;
			}
			
			WeiXinOrder orderMgr = new WeiXinOrder(Configuration.get("system.providername.pay", null), session.getTranId());
			// A null or non-existent order falls through to the no_order branch, which logs every
			// received field.
			WeiXinOrder order = orderMgr.get(outTradeNo, null, false);
			if(order!=null && order.exist()) {
				order.setWeiXinConfigName(confName);
				order.setAttach(attach);
				order.setBankBillNo(bankBillNo);
				order.setBankType(bankType);
				order.setBuyerAlias(buyerAlias);
				order.setDiscount(discount);
				order.setFeeType(feeType);
				order.setNotifyId(notifyId);
				order.setPartner(partner);
				// A differing product fee is only logged, and the stored product fee is kept. It
				// is ignored when the reported value is not positive or equals the stored product
				// or total fee.
				if(productFee>0 && productFee!=order.getProductFee() && productFee!=order.getTotalFee()) {
					logger.info(session.log("订单{}的微信返回产品金额为{}，但数据库记录的产品金额为{}快递费用为{}订单折扣金额为{}")
							,order.getId(), productFee, order.getProductFee(), order.getTransportFee(), order.getOrderDiscountFee());
				}
				order.setTimeEnd(timeEnd);
				order.setTradeMode(tradeMode);
				order.setTransactionId(transactionId);
				// When the paid total differs, the order takes the notified total and transport
				// fee. Example: order total 100, notified 90, so the total becomes 90 and
				// transport becomes transport_fee.
				if(order.getTotalFee()!=totalFee) {
					logger.error(session.log("微信支付回调时发现实际总支付金额：{}产品费用：{}运费：{}，但订单总金额：{}产品费用：{}运费：{}，调整订单金额为实际支付金额")
							, totalFee, productFee, transportFee, order.getTotalFee(), order.getProductFee(), order.getTransportFee());
					order.setTransportFee(transportFee);
					order.setTotalFee(totalFee);
				}
				order.setOpenId(openId);
				order.setTradeState(WeiXinOrder.TradeState.get(tradeState));
				if(isSubscribeStr!=null && isSubscribeStr.length()>0)	//表示有isSubscribe
					order.setSubscribe(isSubscribe);
				// "success" is written to the response only when the order save works. On failure
				// the body stays empty here, though the log row and hook still run.
				if(!order.save()) {
					logger.error(session.log("订单保存失败：{}"), order.getErrorMessage());
				} else {
					response.getWriter().write("success");
				}
				// A log row is created for every notification of a found order. It holds the
				// received values, but takes its product and total fees from the order after any
				// adjustment.
				WeiXinOrderLog orderLogMgr = new WeiXinOrderLog(Configuration.get("system.providername.paylog", null), session.getTranId());
				WeiXinOrderLog orderLog = (WeiXinOrderLog)orderLogMgr.create();
				orderLog.setAttach(attach);
				orderLog.setBankBillNo(bankBillNo);
				orderLog.setBankType(bankType);
				orderLog.setBuyerAlias(buyerAlias);
				orderLog.setDiscount(discount);
				orderLog.setFeeType(feeType);
				orderLog.setNotifyId(notifyId);
				orderLog.setPartner(partner);
				orderLog.setTimeEnd(timeEnd);
				orderLog.setTransactionId(transactionId);
				orderLog.setTransportFee(transportFee);
				orderLog.setProductFee(order.getProductFee());
				orderLog.setTotalFee(order.getTotalFee());
				orderLog.setInputCharset(inputCharset);
				orderLog.setOutTradeNo(outTradeNo);
				orderLog.setPayInfo(payInfo);
				orderLog.setServiceVersion(serviceVersion);
				orderLog.setSign(sign);
				orderLog.setSignKeyIndex(signKeyIndex);
				orderLog.setOpenId(openId);
				orderLog.setTradeMode(tradeMode);
				orderLog.setTradeState(WeiXinOrder.TradeState.get(tradeState));
				if(isSubscribeStr!=null && isSubscribeStr.length()>0)	//表示有isSubscribe
					orderLog.setSubscribe(isSubscribe);
				orderLog.setTimeStamp(timeStamp);
				orderLog.setNonceStr(nonceStr);
				boolean result;
				// result is true when the log save failed, and that value is exposed as the
				// "result" attribute.
				if(result = !orderLog.save()) {
					logger.error(session.log("订单明细保存失败：{}"), orderLog.getErrorMessage());
				}
				request.setAttribute("result", result);
				
				// The hook runs regardless of whether either save succeeded.
				orderPayNotify(signaturePass, order, confName, session);
				
				return null;
			} else {
				logger.info(session.log("收到通知的订单{}不存在！signType={}\tserviceVersion={}\tinputCharset={}\tsign={}\tsignkeyIndex={}\ttradeMode={}\ttradeState={}\tpayInfo={}\tpartnet={}\tbankType={}\tbankBillNo={}\ttotalFee={}\tfeeType={}\tnotifyId={}\ttransactionId={}\tattach={}\ttimeEnd={}\ttransportFee={}\tproductFee={}\tdiscount={}\tbuyerAlias={}"), outTradeNo, signType, serviceVersion, inputCharset, sign, signKeyIndex, tradeMode, tradeState, payInfo, partner, bankType, bankBillNo, totalFee, feeType, notifyId, transactionId, attach, timeEnd, transportFee, productFee, discount, buyerAlias);
				return "no_order";
			}
		} else {
			// A body that does not parse as XML returns ErrPar without touching any order.
			logger.info(session.log("通知提交的数据不正常：{}"), xmlData);
			return "ErrPar";
		}
	}
	
	//微信商户后台处理投诉回调
	public String wxPaySupport(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{
		// The body is parsed from raw bytes with no charset given, unlike the GBK parsing of the
		// payment callbacks.
		XMLProperties xml = new XMLProperties(request.getPostDataBytes());
		if(xml.isLoad()) {
			String confName = null;
			confName = request.getParameterString("_wxConfName", false);
			if(confName == null) {
				confName = request.getAttributeString("_wxConfName");
			}
			String openId = xml.getProperty("OpenId", true);
			String timeStamp = xml.getProperty("TimeStamp", true);
			String appSignature = xml.getProperty("AppSignature", true);
			String signMethod = xml.getProperty("SignMethod", true);
			
			// The signature covers configuration, timestamp, openid and method. On mismatch msg is
			// set and null is returned, and nothing is saved.
			String signResult = WeiXinSignUtils.makeWXPaySupportNotifySign(confName, timeStamp, openId, signMethod);
			if(signResult.equalsIgnoreCase(appSignature)) {
				String pageName = null;
				// MsgType is trimmed before being matched case-insensitively below and before
				// being stored as the log's type.
				String msgType = xml.getProperty("MsgType", true).trim();
				String feedBackId = xml.getProperty("FeedBackId", false);
				String reason = xml.getProperty("Reason", false);
				
				WeiXinSupport supportMgr = new WeiXinSupport(Configuration.get("system.providername.support", null), session.getTranId());
				// The complaint is looked up by feedback id together with the user found for the
				// openid.
				WeiXinSupport support = supportMgr.get(feedBackId, WeiXinSupportUtils.getUserByOpenId(session.getLoginInfo().getUserMgr(), openId));
				
				WeiXinSupportLog supportLogMgr = new WeiXinSupportLog(Configuration.get("system.providername.supportlog", null), session.getTranId());
				WeiXinSupportLog supportLog = (WeiXinSupportLog)supportLogMgr.create();
				
				supportLog.setFeedBackId(feedBackId);
				
				// The reason is recorded on both the complaint and its log for every message type.
				support.setProcessReason(reason);
				supportLog.setProcessReason(reason);
				
				// A request message stores the transaction id, solution and extra info on both
				// records and selects the "request" view.
				if("request".equalsIgnoreCase(msgType)) {	//商家回复
					String transId = xml.getProperty("TransId", false);
					String solution = xml.getProperty("Solution", false);
					String extInfo = xml.getProperty("ExtInfo", false);
					
					support.setTransactionId(transId);
					support.setSolution(solution);
					support.setExtInfo(extInfo);
					
					supportLog.setTransactionId(transId);
					supportLog.setSolution(solution);
					supportLog.setExtInfo(extInfo);
					
					pageName = "request";

				} else {
					// For other message types a missing complaint is only logged. It is still
					// filled in and saved below.
					if(!support.exist()) {
						logger.info(session.log("微信用户{}的投诉单号{}数据未创建，收到的数据：{}"), openId, feedBackId, request.getPostData());
					}
					
					if("confirm".equalsIgnoreCase(msgType)) {	//消费者确认
						support.setProcessResult(WeiXinSupport.ProcessResult.CONFIRM);
						supportLog.setProcessResult(WeiXinSupport.ProcessResult.CONFIRM);
						
						pageName = "confirm";
						
					} else if("reject".equalsIgnoreCase(msgType)) {	//消费者拒绝
						support.setProcessResult(WeiXinSupport.ProcessResult.REJECT);
						supportLog.setProcessResult(WeiXinSupport.ProcessResult.REJECT);
						
						pageName = "reject";
						
					} else {
						// An unknown type sets msg and leaves pageName null, but both records are
						// still saved.
						logger.info(session.log("无效的通知类型：{}，原始数据：{}"), msgType, request.getPostData());
						request.setAttribute("msg", "通知类型无效：" + msgType);
					}
				}
				
				// Both saves are attempted for every correctly signed message, and their failures
				// are only logged.
				if(!support.save()) {
					logger.error(session.log("投诉保存失败：{}"), support.getErrorMessage());
				}
				
				supportLog.setType(msgType);
				supportLog.setNotifyIP(request.getRemoteAddr());
				if(!supportLog.save()) {
					logger.error(session.log("投诉明细保存失败：{}"), supportLog.getErrorMessage());
				}
				
				return pageName;
			} else {
				logger.error(session.log("投诉反馈信息签名错误，数据：{}"), request.getPostData());
				request.setAttribute("msg", "数据签名错误。");
			}
		} else {
			request.setAttribute("msg", "数据格式错误。");
		}
		return null;
	}
	
	//检查IP地址是否允许请求
	private boolean checkIP(GeneralHttpServletRequest request) {
		// Access is allowed only when system.wx.token.allowip is configured and the caller's
		// address falls in that group. With no setting, every caller is refused.
		String allowIps = Configuration.get("system.wx.token.allowip", null);
		if(allowIps!=null) {
			IPAddressGroup ipGroup = new IPAddressGroup(allowIps);
			return ipGroup.isAllowIP(request.getRemoteAddr());
		}
		return false;
	}
	
	//获取AccessToken
	public String wxAccessToken(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{		
		String result;
		if(checkIP(request)) {
			// Here the configuration name comes only from the request parameter. A refused caller
			// gets an empty body.
			result = WeiXinAccessToken.getAccessTokenJson(request.getParameter("_wxConfName"));
		} else {
			result = "";
			logger.error(session.log("不允许IP：{}访问"), request.getRemoteAddr());
		}
		response.getWriter().write(result);
		return null;
	}
	
	
	//获取JsapiTicket
	public String wxJsapiTicket(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{		
		String result;
		if(checkIP(request)) {
			// The same IP rule applies, and a refused caller gets an empty body.
			result = WeiXinJsapiTicket.getJsapiTicketJson(request.getParameter("_wxConfName"));
		} else {
			result = "";
			logger.error(session.log("不允许IP：{}访问"), request.getRemoteAddr());
		}
		response.getWriter().write(result);
		return null;
	}
	

	//获取AppSecret
	public String wxAppSecret(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{		
		String result;
		if(checkIP(request)) {
			// The same IP rule applies. A null secret is written as an empty body, as is a
			// refusal.
			result = WeiXinAppSecret.getAppSecret(request.getParameter("_wxConfName"));
		} else {
			result = "";
			logger.error(session.log("不允许IP：{}访问"), request.getRemoteAddr());
		}
		response.getWriter().write(result!=null ? result : "");
		return null;
	}
	
	//点击网页的按钮处理
	public String notSupportBrowser(GeneralHttpServletRequest request, GeneralHttpServletResponse response, RequestSession session) throws Exception
	{
		BrowserInfo client = new BrowserInfo(request);
		// Only the WeiXin built-in browser is redirected to the uri parameter, after which
		// "weixin" is returned. A missing uri returns no_uri, and any other browser gets null.
		if(client.getType()==BrowserInfo.BROWSER_TYPE.TYPE_MICROMESSENGER) {
			String url = request.getParameterString("uri", false);
			if(url!=null)
				response.sendRedirect(url);
			else
				return "no_uri";
			
			return "weixin";
		} else {
			return null;
		}
	}
	
}
