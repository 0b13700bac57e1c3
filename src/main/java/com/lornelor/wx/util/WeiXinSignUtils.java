/*
 * Builds signatures and signed package strings for WeiXin payment and JS interfaces. Each public
 * maker fills a HashMap with the fields of one request. It then calls wxSign, which sorts the
 * keys, joins lower-cased key=value pairs with '&' and returns the lowercase hex digest of the
 * named algorithm. Or it calls wxSignMD5, which joins the keys unchanged, appends &key= and the
 * partner key, and returns an upper-cased MD5. The package makers then re-emit the sorted pairs
 * URL-encoded with &sign= appended. The notification makers first parse a query string or XML into
 * such a map, leaving out sign. App ids and app keys come from WeiXinUtils.
 */
package com.lornelor.wx.util;

import com.lornelor.util.Encryption;
import com.lornelor.util.XMLProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeiXinSignUtils {

    private static final Logger logger = LoggerFactory.getLogger(WeiXinSignUtils.class);

    /**
     * Lowercase digits, so every digest produced through encode is lowercase hex.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * @param algorithm 算法：SHA、SHA-1、SHA-256、MD5等
     * @param str       要计算的字符串
     * @return 加密后的字符串HEX码
     */
    protected static String encode(String algorithm, String str) {
        if (str == null) {
            return null;
        }
        try {
            // The algorithm name is passed to MessageDigest as given, so an unknown name fails
            // here and is rethrown unchecked.
            MessageDigest messageDigest
                    = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
            // Passing null as the map makes getBytes hash the text as UTF-8.
            messageDigest.update(getBytes(str, null));

            return getFormattedText(messageDigest.digest());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String getFormattedText(byte[] bytes) {
        int len = bytes.length;
        StringBuilder buf = new StringBuilder(len * 2);
        // 把密文转换成十六进制的字符串形式
        for (int j = 0; j < len; j++) {
            // The mask is needed because Java bytes are signed: for 0xAB (-85), -85 >> 4 is -6,
            // and -6 & 0x0f is 10, giving 'a'; then -85 & 0x0f is 11, giving 'b', so the byte
            // prints as "ab".
            buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
        }
        return buf.toString();
    }

    private static byte[] getBytes(String data, Map<String, String> keyValMap) {
        // The charset comes from the map's input_charset entry, so signed data is hashed in the
        // same charset it declares; with no map, or an empty or missing entry, UTF-8 is used.
        String charsetName = (keyValMap != null ? keyValMap.get("input_charset") : "UTF-8");
        if (charsetName == null || charsetName.length() == 0) {
            charsetName = "UTF-8";
        }
        try {
            return data.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            // An unsupported declared charset falls back to GBK, and then to the platform default.
            try {
                return data.getBytes("GBK");
            } catch (UnsupportedEncodingException ignored) {
                return data.getBytes();
            }
        }
    }

    /**
     * Splits a raw query on '&' without decoding anything. It drops the field named exactly "sign"
     * and any field whose value is empty, which includes a segment with no '='. For example
     * "a=1&b=&sign=x&c" gives {a=1}; for a repeated name the later value wins.
     */
    private static final Map<String, String> getQueryStringKeyVal(String queryString) {
        Map<String, String> keyOrigValMap = new HashMap<>();

        int len = queryString.length();
        int indexStart = 0;
        int nextSplit;
        while (indexStart < len) {
            nextSplit = queryString.indexOf('&', indexStart);
            if (nextSplit < 0) {
                nextSplit = len;
            }
            int indexEq = queryString.indexOf('=', indexStart);
            String name;
            String value;
            // An '=' found beyond the next '&' belongs to a later field, so this segment has no
            // value.
            if (indexEq >= 0 && indexEq < nextSplit) {
                name = queryString.substring(indexStart, indexEq);
                value = queryString.substring(indexEq + 1, nextSplit);
            } else {
                name = queryString.substring(indexStart, nextSplit);
                value = "";
            }
            if (!"sign".equals(name) && value.length() != 0) {
                keyOrigValMap.put(name, value);
            }
            indexStart = nextSplit + 1;
        }

        return keyOrigValMap;
    }

    public static final String wxSign(Map<String, String> keyValMap, String signMethod) {
        // Keys are sorted by their original case and lower-cased only on output, so mixed-case
        // keys sort before lowercase ones.
        String[] keys = keyValMap.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        StringBuffer result = new StringBuffer();
        for (String key : keys) {
            if (result.length() > 0) {
                result.append('&');
            }
            // For makeWXAddressSign this yields
            // "accesstoken=T&appid=A&noncestr=N&timestamp=S&url=U", which is then digested.
            result.append(key.toLowerCase()).append('=').append(keyValMap.get(key));
        }
        // The method name is trimmed and upper-cased, so " sha1 " selects SHA1.
        return encode(signMethod.trim().toUpperCase(), result.toString());
    }

    /**
     * 生成用于签名的package字符串，末尾附加商户密钥
     *
     * @param partnerKey 商户密钥
     * @param keyValMap  包含所有支付信息的对象
     * @return 返回生成的package
     */
    private static final String wxMakePackage(String partnerKey,
                                              Map<String, String> keyValMap) {
        // Same sorted, lower-cased join as wxSign, but the result is returned as text with the
        // partner key appended instead of being digested.
        StringBuffer result = new StringBuffer();
        String[] keys = keyValMap.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        for (String key : keys) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(key.toLowerCase()).append('=').append(keyValMap.get(key));
        }
        result.append("&key=").append(partnerKey);

        return result.toString();
    }

    /**
     * Gives the sorted pairs with URL-encoded values (a space becomes '+'); if encoding throws,
     * the raw value is written.
     */
    private static final String wxMakeUrlEncodePackage(Map<String, String> keyValMap, String charset) {
        StringBuffer result = new StringBuffer();
        String[] keys = keyValMap.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        for (String key : keys) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(key.toLowerCase()).append('=');
            try {
                result.append(URLEncoder.encode(keyValMap.get(key), charset != null ? charset : "UTF-8"));
            } catch (Exception ignored) {
                result.append(keyValMap.get(key));
            }
        }
        return result.toString();
    }

    /**
     * Unlike wxSign, keys keep their case here, and the MD5 text is upper-cased. For {partner=P,
     * out_trade_no=X} the hashed text is "out_trade_no=X&partner=P&key=K".
     */
    public static final String wxSignMD5(String partnerKey, Map<String, String> keyValMap) {
        StringBuffer result = new StringBuffer();
        String[] keys = keyValMap.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        for (String key : keys) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(key).append('=').append(keyValMap.get(key));
        }
        // 记录密钥的起始位置，日志中不输出密钥
        int keyPos = result.length();
        result.append("&key=").append(partnerKey);
        if (logger.isTraceEnabled()) {
            logger.trace("MD5 \"{}&key=***\"", result.substring(0, keyPos));
        }

        // The bytes follow the map's input_charset, so a map declaring GBK is hashed as GBK.
        return Encryption.MD5.encode(getBytes(result.toString(), keyValMap)).toUpperCase();
    }

    /**
     * Returns null for a null query. Otherwise every field except sign, matched in any letter
     * case, is URL-decoded with the given charset, keeping its raw text if the charset is
     * unsupported. Empty values stay in the map, unlike in getQueryStringKeyVal.
     */
    public static String makeQuerySign(String partnerKey,
                                       String queryString, String charset) {
        String signed = null;
        String name;
        String value;
        String data;
        int indexBegin;
        int indexEqu;
        int indexEnd;
        int len;

        if (queryString != null) {
            Map<String, String> keyValMap = new HashMap<>();
            len = queryString.length();
            indexBegin = 0;
            while (indexBegin < len) {
                indexEqu = queryString.indexOf('=', indexBegin);
                // Parsing stops once no '=' remains, so a trailing segment without '=' is ignored.
                if (indexEqu < 0) {
                    break;
                }
                // The '&' is searched from the '=' onward, so the value ends at the first '&'
                // after it.
                indexEnd = queryString.indexOf('&', indexEqu);
                if (indexEnd < 0) {
                    indexEnd = len;
                }

                name = queryString.substring(indexBegin, indexEqu);
                if (!"sign".equalsIgnoreCase(name)) {
                    value = queryString.substring(indexEqu + 1, indexEnd);
                    try {
                        data = URLDecoder.decode(value, charset);
                        keyValMap.put(name, data);
                    } catch (UnsupportedEncodingException e) {
                        keyValMap.put(name, value);
                    }
                }

                indexBegin = indexEnd + 1;
            }

            signed = wxSignMD5(partnerKey, keyValMap);
        }

        return signed;
    }

    public static String makeWXAddressSign(String appId, String url, String accessToken,
                                           long timeStamp, String nonceStr, String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();

        // wxSign lower-cases this key, so it enters the signed text as "accesstoken".
        keyValMap.put("accessToken", accessToken);
        keyValMap.put("appid", appId);
        keyValMap.put("noncestr", nonceStr);
        keyValMap.put("timestamp", String.valueOf(timeStamp));
        keyValMap.put("url", url);

        return wxSign(keyValMap, signMethod);
    }

    public static String makeWXDeliverNotifySign(String appId, String openId,
                                                 String transId, String outTradeNo,
                                                 long deliverTime, int deliverStatus,
                                                 String deliverMsg, String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();
        // The app key is looked up from the app id and signed as a field, not appended as &key=.
        String appKey = WeiXinUtils.getAppKey(appId);

        keyValMap.put("appid", appId);
        keyValMap.put("appkey", appKey);
        keyValMap.put("openid", openId);
        keyValMap.put("transid", transId);
        keyValMap.put("out_trade_no", outTradeNo);
        keyValMap.put("deliver_timestamp", String.valueOf(deliverTime));
        keyValMap.put("deliver_status", String.valueOf(deliverStatus));
        // An empty or null message is left out entirely, so it neither appears in nor affects the
        // signed text.
        if (deliverMsg != null && deliverMsg.length() > 0) {
            keyValMap.put("deliver_msg", deliverMsg);
        }

        return wxSign(keyValMap, signMethod);
    }

    public static String makeWXNativeSign(String confName, String tradeNo,
                                          long timeStamp, String nonceStr, String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();
        // The app id is resolved from the configuration name before its app key is looked up.
        String appId = WeiXinUtils.getAppId(confName);
        String appKey = WeiXinUtils.getAppKey(appId);

        keyValMap.put("appid", appId);
        keyValMap.put("timestamp", String.valueOf(timeStamp));
        keyValMap.put("noncestr", nonceStr);
        keyValMap.put("productid", tradeNo);
        keyValMap.put("appkey", appKey);

        return wxSign(keyValMap, signMethod);
    }

    public static String makeWXOrderQueryPackage(String partnerId, String partnerKey,
                                                 String outTradeNo) {
        Map<String, String> keyValMap = new HashMap<>();

        keyValMap.put("out_trade_no", outTradeNo);
        keyValMap.put("partner", partnerId);

        // The literal order matches the sorted key order, so the returned text is exactly the
        // signed pairs plus &sign=; values are not URL-encoded.
        return "out_trade_no=" + outTradeNo
                + "&partner=" + partnerId
                + "&sign=" + wxSignMD5(partnerKey, keyValMap);
    }

    public static String makeWXOrderQuerySign(String confName,
                                              String packageStr,
                                              long timeStamp, String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();
        String appId = WeiXinUtils.getAppId(confName);
        String appKey = WeiXinUtils.getAppKey(appId);

        keyValMap.put("appid", appId);
        keyValMap.put("appkey", appKey);
        keyValMap.put("package", packageStr);
        keyValMap.put("timestamp", String.valueOf(timeStamp));

        return wxSign(keyValMap, signMethod);
    }

    /**
     * Signs the pairs as plain GBK text with the partner key, then returns the same sorted pairs
     * with GBK URL-encoded values and &sign= appended. Fees are in the units the caller passes;
     * total_fee is their sum.
     */
    public static String makeWXPackage(String partnerId, String partnerKey,
                                       String goodsDesc, String goodsAttach,
                                       String tradeNo,
                                       String notifyUrl, String spbillCreateIP, long expireSecond,
                                       int productFee, int transportFee,
                                       String goodsTag) {
        Map<String, String> keyValMap = new HashMap<>();
        SimpleDateFormat timeFormater = new SimpleDateFormat("yyyyMMddHHmmss");
        String charset = "GBK";

        keyValMap.put("bank_type", "WX");
        // The description is trimmed and cut to 128 characters; null becomes an empty body.
        keyValMap.put("body", (goodsDesc != null ? (goodsDesc = goodsDesc.trim()).length() > 128 ? goodsDesc.substring(0, 128) : goodsDesc : ""));
        if (goodsAttach != null && (goodsAttach = goodsAttach.trim()).length() > 0) {
            keyValMap.put("attach", (goodsAttach.length() > 128 ? goodsAttach.substring(0, 128) : goodsAttach));
        }
        keyValMap.put("partner", partnerId);
        keyValMap.put("out_trade_no", tradeNo);
        keyValMap.put("total_fee", String.valueOf(productFee + transportFee));
        keyValMap.put("fee_type", "1");
        // The notify URL is trimmed and cut to 255 characters.
        keyValMap.put("notify_url", (notifyUrl != null ? (notifyUrl = notifyUrl.trim()).length() > 255 ? notifyUrl.substring(0, 255) : notifyUrl : ""));
        keyValMap.put("spbill_create_ip", (spbillCreateIP != null ? spbillCreateIP.trim() : ""));

        // time_expire is set only for a positive expiry, as the current time plus that many
        // seconds, formatted yyyyMMddHHmmss in the JVM's default time zone; for example 600 gives
        // ten minutes from now.
        if (expireSecond > 0) {
            keyValMap.put("time_expire",
                    timeFormater.format(
                            new Date(System.currentTimeMillis() + (expireSecond > 0 ? expireSecond * 1000 : 86400000))
                    ));
        }
        if (transportFee > 0) {
            keyValMap.put("transport_fee", String.valueOf(transportFee));
        }
        // product_fee is sent only when both fees are positive; with no transport fee, total_fee
        // already equals the product fee.
        if (productFee > 0 && transportFee > 0) {
            keyValMap.put("product_fee", String.valueOf(productFee));
        }
        if (goodsTag != null && (goodsTag = goodsTag.trim()).length() > 0) {
            keyValMap.put("goods_tag", goodsTag);
        }

        // input_charset is itself one of the signed fields, and getBytes later reads it to hash
        // the text as GBK.
        keyValMap.put("input_charset", charset);

        String[] keys = keyValMap.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        StringBuffer result = new StringBuffer();
        for (String key : keys) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(key.toLowerCase()).append('=').append(keyValMap.get(key));
        }
        // 记录密钥的起始位置，日志中不输出密钥
        int keyPos = result.length();
        result.append("&key=").append(partnerKey);
        if (logger.isTraceEnabled()) {
            logger.trace("MD5 \"{}&key=***\"", result.substring(0, keyPos));
        }

        // The signature is taken before the map is URL-encoded, so it covers the decoded values.
        String signValue = Encryption.MD5.encode(getBytes(result.toString(), keyValMap)).toUpperCase();

        result.delete(0, result.length());
        for (String key : keys) {
            if (result.length() > 0) {
                result.append('&');
            }
            // Keys are written in their original case here; all keys in this map are already
            // lowercase, so this matches the signed text.
            result.append(key).append('=');
            try {
                String data = URLEncoder.encode(keyValMap.get(key), charset);
                // URLEncoder writes a space as '+', which is rewritten to %20; for example "a b"
                // becomes "a%20b".
                result.append(data.replaceAll("\\+", "%20"));
            } catch (UnsupportedEncodingException ignored) {
                result.append(keyValMap.get(key));
            }
        }
        result.append("&sign=").append(signValue);
        // An over-long package is only logged; it is still returned.
        if (result.length() > 4096) {
            logger.error("生成的package太长：{}", result.length());
        }

        return result.toString();
    }

    public static String makeWXPayNativePackageSign(String appId, String packageStr,
                                                    long timeStamp, String nonceStr,
                                                    int retCode, String retErrMsg, String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();
        String appKey = WeiXinUtils.getAppKey(appId);

        keyValMap.put("appid", appId);
        keyValMap.put("appkey", appKey);
        // An empty or null package is left out of the signed fields.
        if (packageStr != null && packageStr.length() > 0) {
            keyValMap.put("package", packageStr);
        }
        keyValMap.put("timestamp", String.valueOf(timeStamp));
        keyValMap.put("noncestr", nonceStr);
        keyValMap.put("retcode", String.valueOf(retCode));
        keyValMap.put("reterrmsg", retErrMsg);

        return wxSign(keyValMap, signMethod);
    }

    public static String makeWXPayNativeNotifySign(String appId, String productId,
                                                   long timeStamp, String nonceStr,
                                                   String openId, String isSubscribeStr,
                                                   String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();

        keyValMap.put("appid", appId);
        keyValMap.put("appkey", WeiXinUtils.getAppKey(appId));
        keyValMap.put("productid", productId);
        keyValMap.put("timestamp", String.valueOf(timeStamp));
        keyValMap.put("noncestr", nonceStr);
        keyValMap.put("openid", openId);
        keyValMap.put("issubscribe", isSubscribeStr);

        return wxSign(keyValMap, signMethod);
    }

    public static String makeWXPayNotifySign(String appId, String timeStamp,
                                             String nonceStr, String openId, String isSubscribeStr,
                                             String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();

        keyValMap.put("appid", appId);
        keyValMap.put("appkey", WeiXinUtils.getAppKey(appId));
        keyValMap.put("timestamp", timeStamp);
        keyValMap.put("noncestr", nonceStr);
        keyValMap.put("openid", openId);
        keyValMap.put("issubscribe", isSubscribeStr);

        return wxSign(keyValMap, signMethod);
    }

    /**
     * Signs an XML notification: every element except sign, and except any with empty text, goes
     * into the map. A non-empty input_charset element in the XML chooses the charset used for
     * hashing.
     */
    public static String makeWXPayNotifySign(String partnerKey, XMLProperties xml) {
        NodeList nodes = xml.getElements(null);
        Map<String, String> keyValMap = new HashMap<>();
        String name;
        String val;

        for (int n = 0, len = nodes.getLength(); n < len; n++) {
            Node node = nodes.item(n);
            name = node.getNodeName();
            if ("sign".equals(name)) {
                continue;
            }
            val = XMLProperties.getText(node);
            if (val == null || val.length() <= 0) {
                continue;
            }
            keyValMap.put(name, val);
        }

        return wxSignMD5(partnerKey, keyValMap);
    }

    public static String makeWXPaySupportNotifySign(String confName,
                                                    String timeStamp,
                                                    String openId, String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();
        String appId = WeiXinUtils.getAppId(confName);
        String appKey = WeiXinUtils.getAppKey(appId);

        keyValMap.put("appid", appId);
        keyValMap.put("appkey", appKey);
        keyValMap.put("timestamp", timeStamp);
        keyValMap.put("openid", openId);

        return wxSign(keyValMap, signMethod);
    }

    /**
     * Checks a notify URL's query: raw fields are split, sign and empty values are dropped, each
     * value is URL-decoded as UTF-8, and the result is MD5-signed. For example
     * "b=x%20y&a=1&sign=S" hashes "a=1&b=x y&key=K".
     */
    public static String makeWXPayNotifyUrlSign(String partnerKey, String queryString) {
        Map<String, String> keyValMap = new HashMap<>();
        Map<String, String> keyOrigValMap = getQueryStringKeyVal(queryString);

        for (String key : keyOrigValMap.keySet()) {
            try {
                keyValMap.put(key, URLDecoder.decode(keyOrigValMap.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                keyValMap.put(key, keyOrigValMap.get(key));
            }
        }

        return wxSignMD5(partnerKey, keyValMap);
    }

    public static String makeWXPaySign(String confName, String packageStr,
                                       long timeStamp, String nonceStr, String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();
        String appId = WeiXinUtils.getAppId(confName);
        String appKey = WeiXinUtils.getAppKey(appId);

        keyValMap.put("appid", appId);
        keyValMap.put("timestamp", String.valueOf(timeStamp));
        keyValMap.put("noncestr", nonceStr);
        keyValMap.put("package", packageStr);
        keyValMap.put("appkey", appKey);

        return wxSign(keyValMap, signMethod);
    }

    /**
     * Unlike makeWXPackage, this always declares UTF-8, signs the UTF-8 bytes of the lower-cased
     * join, and encodes the returned values in UTF-8, with spaces left as '+'.
     */
    public static String makeWXPrepayPackage(String partnerId, String partnerKey, String body,
                                             String outTradeNo, int totalFee,
                                             String ip, String notifyUrl) {
        Map<String, String> keyValMap = new HashMap<>();

        keyValMap.put("bank_type", "WX");
        keyValMap.put("body", body);
        keyValMap.put("fee_type", "1");
        keyValMap.put("input_charset", "UTF-8");
        keyValMap.put("notify_url", notifyUrl);
        keyValMap.put("spbill_create_ip", ip);
        keyValMap.put("total_fee", String.valueOf(totalFee));
        keyValMap.put("out_trade_no", outTradeNo);
        keyValMap.put("partner", partnerId);

        String packageStr = wxMakePackage(partnerKey, keyValMap);
        if (logger.isTraceEnabled()) {
            // 日志中不输出末尾的商户密钥
            logger.trace("MD5 \"{}***\"", packageStr.substring(0, packageStr.length() - String.valueOf(partnerKey).length()));
        }
        try {
            return wxMakeUrlEncodePackage(keyValMap, "UTF-8") + "&sign=" + Encryption.MD5.encode(packageStr.getBytes("UTF-8")).toUpperCase();
        } catch (UnsupportedEncodingException ignored) {
            // Reached only if UTF-8 is unsupported; the platform default charset is used for
            // hashing instead.
            return wxMakeUrlEncodePackage(keyValMap, "UTF-8") + "&sign=" + Encryption.MD5.encode(packageStr.getBytes()).toUpperCase();
        }
    }

    public static String makeWXPrepaySign(String confName, String packageStr,
                                          String nonceStr, String traceid, long timeStamp, String signMethod) {
        Map<String, String> keyValMap = new HashMap<>();
        String appId = WeiXinUtils.getAppId(confName);
        String appKey = WeiXinUtils.getAppKey(appId);

        keyValMap.put("appid", appId);
        keyValMap.put("appkey", appKey);
        // A null nonce or trace id is signed as an empty value rather than as "null".
        keyValMap.put("noncestr", nonceStr != null ? nonceStr : "");
        keyValMap.put("traceid", traceid != null ? traceid : "");
        keyValMap.put("package", packageStr);
        keyValMap.put("timestamp", String.valueOf(timeStamp));

        return wxSign(keyValMap, signMethod);
    }

    public static String makeWXPrepayInfoSign(String appId, String partnerId, String partnerKey,
                                               String prepayId, String packageStr,
                                               String nonceStr, long timeStamp) {
        Map<String, String> keyValMap = new HashMap<>();

        keyValMap.put("appid", appId);
        keyValMap.put("partnerid", partnerId);
        keyValMap.put("prepayid", prepayId);
        keyValMap.put("package", packageStr);
        keyValMap.put("noncestr", nonceStr != null ? nonceStr : "");
        keyValMap.put("timestamp", String.valueOf(timeStamp));

        // Unlike makeWXPrepaySign, this uses the partner key appended as &key= and an upper-cased
        // MD5 instead of an app key field and wxSign.
        return wxSignMD5(partnerKey, keyValMap);
    }
}
