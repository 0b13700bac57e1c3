/*
 * Reads WeChat settings from Configuration under keys shaped system.wx.<conf>.<field> and sends
 * WeChat template messages. At class load it builds, once, a map from each configured appId to its
 * paySignKey, which getAppKey reads. Every other sendMessage overload builds MessageData items and
 * calls the MessageData[] overload. The string and array overloads combine caller values with
 * configured par/parval entries. The core overload builds the JSON body, posts it with an access
 * token up to three times, and turns the reply's errcode into true or false.
 */
package com.lornelor.wx.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiXinUtils
{
    private final static Logger logger = LoggerFactory.getLogger(WeiXinUtils.class);
    
    /**
     * 微信OPENID用户属性名称
     */
    public final static String PROP_NAME_WEIXIN_OPENID = "WXopenId";
    /**
     * 当前正在使用的微信SDK配置名称前缀
     */
    public final static String PROP_NAME_WX_CONFIG = "wxConf";
    /**
     * 默认的微信SDK配置名称
     */
    public final static String DEFAULT_CONFIG_NAME = "def";
    
    /**
     * The %s is filled with the access token from WeiXinAccessToken, which is fetched again on
     * each send attempt.
     */
    private final static String URL_SEND_MESSAGE = "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=%s";
    //微信登录URL
    private static String loginUrl = "https://mp.weixin.qq.com/cgi-bin/login?lang=zh_CN";
    //微信发送消息URL
    private static String sendUrl = "https://mp.weixin.qq.com/cgi-bin/singlesend?t=ajax-response&lang=zh_CN";
    //微信登录帐号
    private static String account = "account@mail.example";
    //微信登录密码
    private static String password = "YOUR_PASSWORD";
    //是否登陆过
    private static boolean isLogin = false;
    /**
     * 存贮appId和paySignKey的映射关系
     */
    private static Map<String, String> g_mapAppIdToAppKey;

    /**
     * Runs once when the class loads, so appIds or paySignKeys added to Configuration later never
     * reach g_mapAppIdToAppKey.
     */
    static
    {
        // A JVM-wide system property: it switches off the TLS SNI extension for JSSE connections
        // made anywhere in this process, not only for WeChat calls.
        System.setProperty("jsse.enableSNIExtension", "false");

        g_mapAppIdToAppKey = new HashMap<String, String>();
        String[] keys = Configuration.keys();
        for(String key : keys)
        {
            key = key.trim();
            // The length check needs more than 15 characters. "system.wx.appId" is exactly 15: it
            // passes both other tests because the dot is shared, but substring(10, 9) would then
            // throw.
            if(key.endsWith(".appId") && key.length() > 15 && key.startsWith("system.wx."))
            {
                // Strips the 10-character "system.wx." prefix and the 6-character ".appId" suffix.
                // For example, "system.wx.def.appId" gives "def", and "system.wx..appId" gives "".
                String confName = key.substring(10, key.length() - 6);
                // An empty confName looks up "system.wx.paySignKey" with no middle segment. If two
                // configurations share an appId, the key read last overwrites the earlier one.
                g_mapAppIdToAppKey.put(Configuration.get(key, "").trim(), Configuration.get("system.wx." + (confName.length() > 0 ? confName + '.' : confName) + "paySignKey", "").trim());
            }
        }
    }

    /**
     * 发送模板消息用的数据类型,相比{@code #MessageTextAndColor}多了描述名称属性
     */
    public static class MessageData 
    {
        /**
         * Used as the property name inside the message's "data" object, so two items with the same
         * name collapse into one.
         */
        private String	m_name;
        private String	m_value;
        private String	m_color;
        
        /**
         * 创建字符串数据
         * @param name 数据的名称
         * @param value 数据的值
         */
        public MessageData(String name,String value)
        {
            this(name,value,"#173177");
        }
        
        /**
         * 创建字符串数据
         * @param name 数据的名称
         * @param value 数据的值
         * @param color 数据的颜色标识,RGB格式,默认颜色是："#173177"
         */
        public MessageData(String name,String value,String color)
        {
            this.m_name = name;
            this.m_value = value;
            // A null or blank colour falls back to "#173177", so every MessageData carries a
            // colour.
            this.m_color = color != null && (color = color.trim()).length() > 0 ? color : "#173177";
        }
    }

    /**
     * 发送模板消息时使用的数据类型
     */
    public static class MessageTextAndColor
    {
        private String m_value;
        private String m_color;
        public MessageTextAndColor(String value, String color)
        {
            m_value = value;
            // A blank colour becomes null rather than a default, which lets the
            // MessageTextAndColor[] overload fall back to the configured par<n>.color.
            m_color = color != null && (color = color.trim()).length() > 0 ? color : null;
        }
    }
    
    public static final String getAppId(String confName)
    {
        // Each getter below normalises a null or blank confName to "def" and returns the trimmed
        // value of system.wx.<conf>.<field>.
        if(confName == null || (confName = confName.trim()).length() == 0) confName = DEFAULT_CONFIG_NAME;
        
        return Configuration.get("system.wx." + confName + ".appId", "").trim();
    }

    public static final String getSubAppId(String confName)
    {
        if(confName == null || (confName = confName.trim()).length() == 0) confName = DEFAULT_CONFIG_NAME;
        
        return Configuration.get("system.wx." + confName + ".sub_appId", "").trim();
    }

    public static final String getPartnerId(String confName)
    {
        if(confName == null || (confName = confName.trim()).length() == 0) confName = DEFAULT_CONFIG_NAME;
        
        return Configuration.get(String.format("system.wx.%s.partnerId", confName), "").trim();
    }

    public static final String getSubPartnerId(String confName)
    {
        if(confName == null || (confName = confName.trim()).length() == 0) confName = DEFAULT_CONFIG_NAME;
        
        return Configuration.get("system.wx." + confName + ".sub_partnerId", "").trim();
    }

    public static final String getPartnerKey(String confName)
    {
        if(confName == null || (confName = confName.trim()).length() == 0) confName = DEFAULT_CONFIG_NAME;
        
        return Configuration.get("system.wx." + confName + ".partnerKey", "").trim();
    }

    public static final String getPayNotifyUrl(String confName)
    {
        if(confName == null || (confName = confName.trim()).length() == 0) confName = DEFAULT_CONFIG_NAME;
        
        // A missing entry is logged as an error for each configuration name tried, so a fallback
        // to "def" logs twice.
        String url = Configuration.get(String.format("system.wx.%s.paynotify", confName)).trim();
        if(url.length() <= 0) logger.error("没有配置：{}", String.format("system.wx.%s.paynotify", confName));
        
        // A blank URL under a non-default name retries once with null, which becomes "def". The
        // recursion stops there because the name then equals DEFAULT_CONFIG_NAME.
        return url.length() <= 0 && !DEFAULT_CONFIG_NAME.equals(confName) ? getPayNotifyUrl(null) : url;
    }

    public static final String getAppKey(String appId)
    {
        // Returns null for an appId that was not in Configuration when the class loaded.
        return g_mapAppIdToAppKey.get(appId);
    }

    /**
     * 获取微信登录URL
     */
    public String getLoginUrl()
    {
        return loginUrl;
    }

    /**
     * 设置微信登录URL
     */
    public void setLoginUrl(String loginUrl)
    {
        // loginUrl is static, so setting it through any instance changes it for every instance.
        // The other setters below work the same way.
        this.loginUrl = loginUrl;
    }

    /**
     * 获取微信发送消息URL
     */
    public String getSendUrl()
    {
        return sendUrl;
    }

    /**
     * 设置微信发送消息URL
     */
    public void setSendUrl(String sendUrl)
    {
        this.sendUrl = sendUrl;
    }

    /**
     * 获取微信登录帐号
     */
    public String getAccount()
    {
        return account;
    }

    /**
     * 设置微信登录帐号
     */
    public void setAccount(String account)
    {
        this.account = account;
    }

    /**
     * 获取微信登录密码
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * 设置微信登录密码
     */
    public void setPassword(String password)
    {
        this.password = password;
    }
	
	/**
	 * 微信是否登录
	 */
	public boolean isLogin()
	{
	    return isLogin;
	}
	
	/**
	 * 向用户发送微信模板消息
	 * @param confName 配置名称
	 * @param openId 用户微信OPENID
	 * @param templateId 消息模板ID 
	 * @param url 消息点击后要转到的URL
	 * @param msgData 消息模板数据参数，格式：参数1:值1,参数2:值2,...
	 */
	public static boolean sendMessage(String confName, String openId, String templateId, String url, String msgData)
	{
	    // "a:1,b:2" becomes the items ("a","1") and ("b","2"). A null msgData gives no items.
	    String[] pars = msgData != null ? msgData.split(",") : new String[0];
	    String[] kvs;
	    List<MessageData> datas = new ArrayList<MessageData>();
	    for(String par : pars)
	    {
	        // For "t:10:30" only "10" is kept as the value. For ":", split returns an empty array
	        // and the entry is skipped.
	        kvs = par.split(":");
	        if(kvs != null && kvs.length > 0) datas.add(new MessageData(kvs[0], kvs.length > 1 ? kvs[1] : ""));
	    }
	    
	    // Passing a null colour makes the core overload use "#FF0000" as topcolor.
	    return sendMessage(confName, openId, templateId, url, null, datas.toArray(new MessageData[0]));
	}

    //支持template的参数声明
    //# 审核通知
    //system.wx.message.audit.id=TEMPLATE_ID
    //system.wx.message.audit.url=
    //# 参数格式：参数名,参数值
    //system.wx.message.audit.parval1=名称,考试名称
    //system.wx.message.audit.parval1.color=#16791E
    //system.wx.message.audit.parval2=日期,开始日期至结束日期
    //system.wx.message.audit.parval2.color=#16791E
    //system.wx.message.audit.parval3=申请班次,班次名称
    //system.wx.message.audit.parval3.color=#16791E
	/**
	 * 向用户发送微信模板消息(使用有色参数描述，适用于标准模板)
	 * @param confName 配置名称
	 * @param openId 用户微信OPENID
	 * @param templateId 消息模板ID 
	 * @param url 消息点击后要转到的URL
	 * @param color 顶部文字的颜色
	 * @param datas 消息模板数据
	 */
	public static boolean sendMessage(String confName, String openId, String templateId, String url, String color, MessageData[] datas)
	{
	    JSONObject json = new JSONObject();
	    JSONObject jsonData = new JSONObject();
	    List<String[]> postDatas = new ArrayList<String[]>();

	    String res = null;
        
        // For a null url, the lookup key is built from the template id itself.
        if(url == null) url = Configuration.get(String.format("system.wx.message.%s.url", templateId));
        
        json.put("touser", openId);
        json.put("template_id", templateId);
        json.put("url", url);
        json.put("topcolor", color != null && (color = color.trim()).length() > 0 ? color : "#FF0000");
        
        if(datas != null)
	    {
	        JSONObject item;
	        for(MessageData data : datas)
	        {
	            // Null entries are skipped, and later items overwrite earlier ones with the same
	            // name in jsonData.
	            if(data == null) continue;
	            
	            item = new JSONObject();
	            item.put("value", data.m_value);
	            item.put("color", data.m_color);
	            jsonData.put(data.m_name, item);
	        }
	    }
	    json.put("data", jsonData);
	    
	    // The whole JSON text is sent as a single entry with a null name.
	    postDatas.add(new String[]{null, json.toJSONString()});
	    
        //重试3次
	    for(int n = 0;n < 3 && (res == null || res.length() == 0);n++)
	    {
	        try
	        {
	            // Runs at most three attempts and stops after the first non-empty reply. An
	            // exception, including one from getting the token, only logs and moves on to the
	            // next attempt.
	            res = HttpClientUtils.httpPostData(String.format(URL_SEND_MESSAGE, WeiXinAccessToken.getAccessToken(confName)), postDatas);
	        }
	        catch(Throwable e)
	        {
	            logger.info("第{}次发送微信消息时异常：{} - {}", new Object[]{n + 1, e.getClass().getSimpleName(), e.getMessage()});
	        }
	    }
	    // jsonData is reused here to hold the parsed reply. A reply that cannot be parsed into an
	    // object goes to the else branch, and the method returns false.
	    jsonData = JSON.parseObject(res);
	    if(jsonData != null)
	    {
	        // Only errcode 0 returns true. 40037 gets an extra hint naming the configuration key
	        // for the template id, and every other code is just logged.
	        switch(jsonData.getIntValue("errcode"))
	        {
	        case 0: 
	            if(logger.isTraceEnabled()) logger.trace("向：{} 发送模板消息成功，信息Id：{}", openId, jsonData.getString("msgid"));
	            return true;
	        case 40037:
	            // The final placeholder shows the normalised configuration name, "def" when
	            // confName is null or blank.
	            logger.error("{}向：{} 发送模板消息{}失败，错误码：{} 错误信息：{} 请正确设置配置参数：system.wx.message.<模板标识>.id.{}", confName, openId, templateId, jsonData.getString("errcode"), jsonData.getString("errmsg"), confName != null && (confName = confName.trim()).length() > 0 ? confName : DEFAULT_CONFIG_NAME);
	            break;
	        default:
	            logger.error("{}向：{} 发送模板消息{}失败，错误码：{} 错误信息：{}", confName, openId, templateId, jsonData.getString("errcode"), jsonData.getString("errmsg"));
	            break;
	        }	
	    }
	    else
	    {
            logger.error("发送微信模板消息返回数据无效：{}", res);
	    }
	    
	    return false;
	}

	/**
	 * 发送模板消息(使用配置参数生成完整的模板参数，适用于标准模板)
	 * @param confName 配置名称
	 * @param openId 发送的用户OPENID
	 * @param templateConfName 模板配置名称
	 * @param url 需要跳转到的URL
	 * @param color 顶部文字的颜色
	 * @param datas 模板推送数据,null-使用配置参数生成模板推送参数
	 */
	public static boolean sendMessage(String confName, String openId, String templateConfName, String url, String color, MessageTextAndColor[] datas)
	{
	    // The "+ 3" only sizes the list up front; the list grows as configured parval entries are
	    // added.
	    List<MessageData> msgDatas = new ArrayList<MessageData>((datas != null ? datas.length : 0) + 3);

	    // The real template id comes from system.wx.message.<templateConfName>.id.<conf or def>.
	    // If that is blank, templateConfName is sent as the id itself.
	    String realId = Configuration.get(String.format("system.wx.message.%s.id.%s", templateConfName, confName != null && (confName = confName.trim()).length() > 0 ? confName : DEFAULT_CONFIG_NAME));

        String nameFmt;
        String colorFmt;
	    MessageTextAndColor tac;
	    //传递的参数
	    if(datas != null)
        {
    	    // A two-stage format: the first call keeps a literal %s, so that "audit" gives
    	    // "system.wx.message.audit.par%s", which is later filled with 1, 2, and so on.
    	    nameFmt = String.format("system.wx.message.%s.par%s", templateConfName, "%s");
    	    colorFmt = String.format("system.wx.message.%s.par%s.color", templateConfName, "%s");
    	    for(int n = 0, len = datas.length;n < len;n++)
    	    {
    	        tac = datas[n];
    	        // A null entry is skipped but still uses up its index, so datas[2] always maps to
    	        // par3.
    	        if(tac == null) continue;

    	        // The caller's colour wins. Otherwise par<n>.color is used, and failing that
    	        // MessageData's default.
    	        MessageData data = new MessageData(Configuration.get(String.format(nameFmt, n + 1)), tac.m_value, tac.m_color != null ? tac.m_color : Configuration.get(String.format(colorFmt, n + 1)));
    	        msgDatas.add(data);
    	    }
        }
	    
	    //配置的参数
	    int n = 1;
	    String val;
	    int index;
	    nameFmt = String.format("system.wx.message.%s.parval%s", templateConfName, "%s");
	    colorFmt = String.format("system.wx.message.%s.parval%s.color", templateConfName, "%s");
	    // Reads parval1, parval2, and so on until the first one that is missing, blank, or has no
	    // comma after its first character. A gap such as a missing parval2 hides parval3.
	    while((val = Configuration.get(String.format(nameFmt, n))) != null && (val = val.trim()).length() > 0 && (index = val.indexOf(',')) > 0)
	    {
	        // "name,value" splits at the first comma only, so the value may contain further
	        // commas.
	        MessageData data = new MessageData(val.substring(0, index), val.substring(index + 1), Configuration.get(String.format(colorFmt, n)));
	        msgDatas.add(data);
	        
	        n++;
	    }
	    
	    if(url == null) url = Configuration.get(String.format("system.wx.message.%s.url", templateConfName));
	    
	    // The url has already been resolved from templateConfName here. The core overload's own
	    // fallback would use the real id instead.
	    return sendMessage(confName, openId, (realId != null && (realId = realId.trim()).length() > 0 ? realId : templateConfName), url, color, msgDatas.toArray(new MessageData[0]));
	}

	/**
	 * 发送模板消息，根据配置文件组装template需要的参数数据,适用于标准模板
	 * @param confName 配置名称
	 * @param openId 用户openId
	 * @param templateConfigName 用户模板配置项名称
	 * @param url 消息点击后要转到的URL
	 * @param color 顶部文字的颜色
	 * @param datas 模板参数，不需要在配置设置最前面参数和最后一个参数,null-完全依配置文件
	 */
	public static boolean sendMessage(String confName, String openId, String templateConfigName, String url, String color, String[] datas)
    {
	    List<MessageData> msgDatas = new ArrayList<MessageData>((datas != null ? datas.length : 0) + 3);

	    // Same lookup and fallback as the MessageTextAndColor[] overload above.
	    String realId = Configuration.get(String.format("system.wx.message.%s.id.%s", templateConfigName, confName != null && (confName = confName.trim()).length() > 0 ? confName : DEFAULT_CONFIG_NAME));
        
        String nameFmt;
        String name;
        String colorFmt;
	    String  val;
	    //传递的参数
	    if(datas != null)
        {
    	    nameFmt = String.format("system.wx.message.%s.par%s", templateConfigName, "%s");
    	    colorFmt = String.format("system.wx.message.%s.par%s.color", templateConfigName, "%s");
    	    MessageData data;
    	    for(int n = 0, len = datas.length;n < len;n++)
    	    {
    	        // A null value is skipped but still uses up its index, so later values keep their
    	        // par<n> names.
    	        if((val = datas[n]) == null) continue;
        		//设置消息参数值
    	        if((name = Configuration.get(String.format(nameFmt, n + 1))) == null || name.length() == 0)
    	        {
    	            // Without a configured par<n> name, four values become first, keyword1,
    	            // keyword2, remark. A single value is named "first".
    	            if(n == 0) name = "first";
    	            else if(n == len - 1) name = "remark";
    	            else name = "keyword" + n;
    	        }
    	        // The colour comes only from configuration, so an unset par<n>.color gives
    	        // MessageData's default "#173177".
    	        data = new MessageData(name, val, Configuration.get(String.format(colorFmt, n + 1)));
    	        msgDatas.add(data);
    	    }
        }
	    
	    //配置的参数
	    int n = 1;
	    int index;
	    nameFmt = String.format("system.wx.message.%s.parval%s", templateConfigName, "%s");
	    colorFmt = String.format("system.wx.message.%s.parval%s.color", templateConfigName, "%s");
	    // Appends configured parval entries after the caller's values, under the same stop rules
	    // as the overload above.
	    while((val = Configuration.get(String.format(nameFmt, n))) != null && (val = val.trim()).length() > 0 && (index = val.indexOf(',')) > 0)
	    {
	        MessageData data = new MessageData(val.substring(0, index), val.substring(index + 1), Configuration.get(String.format(colorFmt, n)));
	        msgDatas.add(data);
	        n++;
	    }
	    
	    if(url == null) url = Configuration.get(String.format("system.wx.message.%s.url", templateConfigName));
	    
	    // Falls back to templateConfigName as the template id when no id is configured for this
	    // configuration name.
	    return sendMessage(confName, openId, (realId != null && (realId = realId.trim()).length() > 0 ? realId : templateConfigName), url, color, msgDatas.toArray(new MessageData[0]));
    }
}
