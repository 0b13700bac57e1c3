/*
 * Signs visitors in through the WeChat web OAuth flow on non-POST requests, then hands them down
 * the filter chain. doFilter picks a configuration name and uses the browser type to pass the
 * request through, send it to a not-WeChat page, or go on. With no usable code it redirects to the
 * WeChat authorize endpoint through redirectToOAuth, or through tryUserInfoAuth for the userinfo
 * scope. With a code it calls fetchAccessToken and then logs in, finds or creates the User whose
 * WXopenId matches. The auth_base and auth_info state values put into the authorize URL come back
 * on the callback and decide whether profile data is fetched; init must run first to read the
 * flags and set up login and the shared connection pool.
 */
package com.lornelor.wx.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.servlets.CentralServlet;
import com.lornelor.appframework.servlets.ServletContextUtils;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.FindProperty;
import com.lornelor.model.ModelException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.Login;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;
import com.lornelor.util.BrowserInfo;
import com.lornelor.util.MultipartHttpServletRequest;
import com.lornelor.util.StringUtils;
import com.lornelor.wx.util.WeiXinAppSecret;
import com.lornelor.wx.util.WeiXinSupportUtils;
import com.lornelor.wx.util.WeiXinUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.SSLProtocolException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信登录过滤器
 *
 */
public class WeiXinLoginFilter implements Filter {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(WeiXinLoginFilter.class);

    /**
     * 默认配置
     */
    private String confName;

    /**
     * The pool is shared by the HttpClient built on each request that exchanges a code. initLogin
     * raises its total to 100 connections, and destroy shuts it down.
     */
    private PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();

    /**
     * 登录模块
     */
    private Login login;

    /**
     * 登录模块是否已初始化
     */
    private boolean loginReady;

    /**
     * 是否需要获取用户基本信息，如果有的话就不重新获取了
     */
    private boolean userInfo;

    /**
     * 跳过已经登录用户，默认是true
     */
    private boolean skipLogined;

    /**
     * 是否强制必须微信用户访问，非微信用户会被重定向到‘非微信用户提示页面’
     */
    private boolean force;

    /**
     * ‘非微信用户提示页面’
     */
    private String notWeiXinUri;

    /**
     * Closes the pooled connections when the container removes the filter, so no sockets stay open
     * to the WeChat servers.
     */
    @Override
    public void destroy() {
        connectionManager.shutdown();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The do/while(false) block is a labelled exit: a break that is not inside the switch
        // jumps to the single chain.doFilter call at the end. A return skips the chain, because a
        // redirect has already been sent.
        do {
            //POST请求不处理
            if ("POST".equalsIgnoreCase(((HttpServletRequest)request).getMethod())) {
                //do nothing
            } else {
                // A non-blank _wxConfName request parameter overrides the confName init parameter,
                // so one filter can serve several WeChat accounts.
                String cfName = request.getParameter(PARAMETER_NAME_WX_CONFIG_NAME);
                if (cfName == null || ((cfName = cfName.trim()).length() == 0))
                    cfName = confName; else
                    cfName = cfName.trim();

                // Browser detection decides whether WeChat login is tried at all. TYPE_INTELLIJ
                // passes straight through, and the WeChat browser goes on to the OAuth logic. Any
                // other browser passes through unless force is set.
                BrowserInfo bi = new BrowserInfo((HttpServletRequest)request);
                switch (bi.getType()) {
                case TYPE_INTELLIJ:
                    chain.doFilter(request, response);
                    return;

                default:
                    if (!force) {
                        chain.doFilter(request, response);
                        return;
                    } else {
                        // The notWeiXinUri resolved in init wins. If it is empty, the
                        // configuration key is looked up again with this request's cfName, for
                        // example system.wx.shop.notWeiXinUri when cfName is shop.
                        String url = notWeiXinUri.length() > 0
                                    ? notWeiXinUri
                                    : Configuration.get(String.format("system.wx.%s.notWeiXinUri", cfName.length() > 0 ? cfName : WeiXinUtils.DEFAULT_CONFIG_NAME), "");
                        if (url.length() > 0) {
                            StringBuffer temp = new StringBuffer();
                            // The separator is & when the page URL already has a '?' past position
                            // 0, and ? otherwise. The original address, without code and state,
                            // goes in the uri parameter so the page can link back.
                            temp.append(url).append(url.lastIndexOf('?') > 0 ? '&' : '?')
                                .append("uri=")
                                .append(URLEncoder.encode(currentUrl(request), "UTF-8"));
                            ((HttpServletResponse)response).sendRedirect(temp.toString());
                            return;
                        } else {
                            // This break leaves only the switch, so a forced non-WeChat browser
                            // with no page configured still goes through the OAuth logic below.
                            break;
                        }
                    }

                case TYPE_MICROMESSENGER:
                    break;
                }
                String code = request.getParameter("code");
                String appId = WeiXinUtils.getAppId(cfName); 
                String openId = null;

                // This logs at error level when either value is empty, which also happens on a
                // first visit that has no code yet. Processing goes on in both cases.
                if (appId == null || appId.length() == 0 || code == null || code.length() == 0) {
                    log.error("没有配置{}({})的微信参数，appId：{} code：{}",
                              cfName,
                              confName,
                              appId,
                              code);
                } else {
                    if(log.isTraceEnabled())
                        log.trace("confName:{}({}) appId:{} code:{}", cfName, confName, appId, code);
                }

                // A logged-in user is left alone when the user has a WXopenId and either profile
                // data is not wanted or both name and headimgurl are filled. In that case the
                // break passes the request to the chain untouched.
                if (skipLogined && chain != null) {
                    //判断是否已经登录
                    LoginInfo li = login.getLoginInfo((HttpServletRequest)request, (HttpServletResponse)response, false);
                    if (li != null) {
                        User u = li.getUser();
                        if (u != null) {
                            openId = u.getPropString("WXopenId", false);
                            if (openId != null && openId.length() > 0 &&
                                (!userInfo ||
                                    (u.getName() != null && u.getName().length() > 0 &&
                                     u.getPropString("headimgurl", false) != null && u.getPropString("headimgurl", false).length() > 0)
                                ))
                                break;
                        }
                    }
                }

                String state = null;
                // initLogin sets loginReady, so when login was not ready the request is run again
                // from the top with the module in place, and this call returns.
                if (loginReady) {
                } else {
                    initLogin();
                    if (loginReady) {
                        doFilter(request, response, chain);
                        return;
                    }
                }

                if (loginReady) {
                    // No code means this is not a WeChat callback, and authdeny means the user
                    // refused. Either way a silent snsapi_base authorization is started, tagged
                    // with state auth_base.
                    if (code == null || "authdeny".equals(code)) {
                        //没有code或用户拒绝授权时，重新进行基本认证
                        if (code == null && userInfo) {
                            BrowserInfo deviceInfo = new BrowserInfo((HttpServletRequest)request);
                            // This branch covers a Windows Phone outside the WeChat browser whose
                            // logged-in user has an empty name. There tryUserInfoAuth finds no old
                            // WeChat browser to skip, so it redirects to the userinfo scope
                            // instead of the base one.
                            if (deviceInfo.getDeviceType() == BrowserInfo.DEVTYPE.DEVTYPE_PHONE &&
                                deviceInfo.getOsType() == BrowserInfo.OSTYPE.OSTYPE_WINDOWS_PHONE &&
                                deviceInfo.getType() != BrowserInfo.BROWSER_TYPE.TYPE_MICROMESSENGER) {
                                LoginInfo li = login.getLoginInfo((HttpServletRequest)request, (HttpServletResponse)response, false);
                                if (li != null) {
                                    User u = li.getUser();
                                    if (u != null) {
                                        if (u.getName().length() == 0 && tryUserInfoAuth(request, response, appId))
                                            return;
                                    }
                                }
                            }
                        }
                        redirectToOAuth(request, response, "snsapi_base", "auth_base", appId);
                        return;
                    }

                    // The client wraps the shared pool, so token requests reuse its connections.
                    CloseableHttpClient httpClient = HttpClients.custom()
                                                                .setConnectionManager(connectionManager)
                                                                .build();
                    try {
                        if (log.isTraceEnabled())
                            log.trace("code={} 准备获取Token", code);

                        // A null result means WeChat rejected the code as invalid (40029). A fresh
                        // base authorization is started instead of failing the request.
                        Map<String, Object> wxInfo = fetchAccessToken(cfName, appId, code, httpClient);
                        if (wxInfo == null) {
                            if (log.isTraceEnabled())
                                log.trace("code：{} 获取Token失败，重新进行基本认证方式", code);
                            redirectToOAuth(request, response, "snsapi_base", "auth_base", appId);
                            return;
                        }
    
                        String accessToken = wxInfo.get("access_token").toString();
                        openId = wxInfo.get("openid").toString();
    
                        if (log.isTraceEnabled()) {
                            log.trace("access_token={}\topenId={} confName={} code={}"
                                    , accessToken
                                    , openId
                                    , cfName != null ? cfName : ""
                                    , code);
                        }
                        if (openId != null && openId.length() > 0) {
                            // state is the tag set in redirectToOAuth, auth_base or auth_info, and
                            // it decides below whether profile data must still be requested.
                            // openId is put on the request as an attribute for later handlers.
                            state = request.getParameter("state");
                            request.setAttribute("openId", openId);
    
                            try {
                                // The LoginInfo is cached on the request under LOGINFO, so later
                                // code in the same request reuses it without looking it up again.
                                LoginInfo li = (LoginInfo)request.getAttribute("LOGINFO");
                                if (li == null) {
                                    li = login.getLoginInfo((HttpServletRequest)request, (HttpServletResponse)response, false);
                                    request.setAttribute("LOGINFO", li);
                                }
    
                                User u = li.getUser();
                                if (log.isTraceEnabled())
                                    log.trace("code：{}{}", code, (u != null ? String.format("已登录用户：%s(%s)", u.getName(), u.getObjectId()) : "未登录"));

                                // Login work is needed only when nobody is logged in or the
                                // logged-in user belongs to a different WeChat openId.
                                if (u == null || !openId.equals(u.getPropString("WXopenId"))) {
                                    if(log.isTraceEnabled())
                                        log.trace("code：{} 通过openId：{} 自动登录", code, openId);
    
                                    // If login with the WX provider and this openId fails, the
                                    // user is looked up by the WXopenId property. If none is
                                    // found, a new User is created, and then the user is bound to
                                    // the openId.
                                    if (!login.acceptLogin("WX", openId, li, 0, null)) {
                                        //验证失败，在数据库中查找是否有该用户
                                        UserMgr um = login.getUserMgr();
                                        u = (User)um.findOne(new FindProperty("WXopenId", openId, FindProperty.CompareType.COMPARE_EQU));
                                        if (u == null) u = um.create(null);

                                        if (u != null) {
                                            // The login name has the form WX:<openId>. If it
                                            // cannot be added, the ModelException is caught below,
                                            // logged, and the request still goes on to the chain.
                                            if (!u.addLoginName(String.format("WX:%s", openId))) {
                                                log.error("code：{} openId：{}库中找不到用户记录，自动创建时发现已存在登录名", code, openId);
                                                throw new ModelException(String.format("微信账号%s已存在", openId), ModelException.ErrorCode.ERR_EXISTS);
                                            } else {
                                                u.setPropString("wxConf", cfName);
                                                u.setPropString("WXopenId", openId);

                                                // Profile data is requested again when the callback
                                                // came from a base authorization, or when fetching
                                                // the user info with this token fails. The user is
                                                // saved before the redirect so the new binding is
                                                // not lost.
                                                if (userInfo && ("auth_base".equals(state)
                                                              || !WeiXinSupportUtils.fetchWeiXinUserInfo(cfName, u, accessToken, openId, httpClient))) {
                                                    if (tryUserInfoAuth(request, response, appId)) {
                                                        u.save();
                                                        return;
                                                    }
                                                }

                                                u.save();
                                                li.setUser(u);
                                                // A second login attempt now that the user carries
                                                // the WX login name. A failure here is only logged.
                                                if (!login.acceptLogin("WX", openId, li, 0, null)) {
                                                    log.error("code：{}微信号：{}新创建用户：{}后登录失败：{}", code, openId, u.getObjectId(), login.getErrorMessage());
                                                }
                                            }
                                        }
                                    } else if (u == null) {
                                        u = li.getUser();
                                        if (u != null && userInfo && u.getName().length() == 0) {
                                            if (tryUserInfoAuth(request, response, appId))
                                                return;
                                        }
                                    }
    
                                    if(log.isTraceEnabled())
                                        log.trace("code：{} 通过openId：{} 自动登录用户：{} sid：{}", code, openId, u.getObjectId(), li.getSid());
                                }
    
                                if (u != null) {
                                    // auth_info means the user has just granted the userinfo
                                    // scope, so the profile is fetched with the current token and
                                    // saved only when the fetch succeeds. Otherwise, if names are
                                    // wanted and this user has none, the grant is requested.
                                    if ("auth_info".equals(state)) {
                                        if (WeiXinSupportUtils.fetchWeiXinUserInfo(cfName, u, accessToken, openId, httpClient))
                                            u.save();
                                    } else if (userInfo && u.getName().length() == 0) {
                                        if (tryUserInfoAuth(request, response, appId))
                                            return;
                                    }
                                }
                            } catch (ModelException ex) {
                                log.error("用户操作异常", ex);
                            }
                        }
                    } catch (ModelException ex) {
                        // fetchAccessToken raises ModelException only for errcode 40163, and that
                        // errcode is the exception's message. This handler strips code and state
                        // from the request URI and redirects there, which starts the flow again
                        // with a fresh code.
                        String oldUri = new MultipartHttpServletRequest(null, (HttpServletRequest)request).getRequestURI();
                        //code已被使用(40163)时延迟3秒再进行跳转
                        if ("40163".equals(ex.getMessage())) {
                            try {
                                Thread.sleep(3000);
                            } catch (Exception e) {}
                        }

                        //去掉code和state参数后重新跳转
                        for (String x : new String[] { "code=", "state=" }) {
                            // For each key, the last occurrence is cut out together with its value
                            // and the following &. For example, /a?code=X&state=Y becomes
                            // /a?state=Y and then /a?.
                            int idx = oldUri.lastIndexOf(x);
                            if (idx > 0) {
                                int end = oldUri.indexOf('&', idx);
                                if (end < 0)
                                    end = oldUri.length();
                                else
                                    end += 1;
                                oldUri = oldUri.substring(0, idx) + oldUri.substring(end);
                            }
                        }

                        // A left-over trailing '?' is dropped, so /a? from the example becomes /a.
                        if (oldUri.charAt(oldUri.length() - 1) == '?')
                            oldUri = oldUri.substring(0, oldUri.length() - 1);
                        if (log.isTraceEnabled())
                            log.trace("重定向到：{}", oldUri);
                        CentralServlet.sendRedirect((HttpServletRequest)request, (HttpServletResponse)response, oldUri);
                        return;
                    } catch (HttpHostConnectException ex) {
                        // When the WeChat server cannot be reached, the visitor goes to the
                        // configured error page, or to error if none is configured. The
                        // URL-encoded exception message goes in the msg parameter.
                        String errPage = CentralServlet.getConfigurationPage((HttpServletRequest)request, "system.http.exception.redirect.page", "error");

                        StringBuilder sb = new StringBuilder(256);
                        sb.append(errPage)
                          .append(errPage.indexOf('?') >= 0 ? '&' : '?')
                          .append("msg=").append(URLEncoder.encode(ex.getMessage(), "UTF-8"))
                          .append("#wechat_redirect")
                        ;
                        CentralServlet.sendRedirect((HttpServletRequest)request, (HttpServletResponse)response, sb.toString());
                        return;
                    }
                }

                if(log.isTraceEnabled())
                    log.trace("code：{} 处理完成", code);
            }
        } while (false);
        // Reached after a break or after finishing normally. The chain is skipped only when chain
        // is null.
        if (chain != null)
            chain.doFilter(request, response);
    }

    /**
     * 尝试认证更多信息
     * @param request 请求
     * @param response 响应
     * @param appId 公众号APPID
     * @return 已重定向到用户信息授权返回true；Windows Phone上5.1及以下版本的微信浏览器返回false
     * @throws IOException
     */
    private boolean tryUserInfoAuth(ServletRequest request, ServletResponse response, String appId)
            throws IOException {
        // Only old WeChat browsers on Windows Phone are excluded. Any other case redirects and
        // returns true, so callers return at once without touching the response again.
        boolean userInfoAuthAllowed = true;

        BrowserInfo bi = new BrowserInfo((HttpServletRequest)request);
        // Windows Phone上5.1及以下版本的微信浏览器不进行用户信息授权
        if (bi.getOsType() == BrowserInfo.OSTYPE.OSTYPE_WINDOWS_PHONE &&
            bi.getType() == BrowserInfo.BROWSER_TYPE.TYPE_MICROMESSENGER) {
            // Version 5.1 or lower is excluded: 4.9 and 5.1 give false, while 5.2 and 6.0 go on to
            // the redirect.
            if (bi.getMajorVersion() < 5 || (bi.getMajorVersion() == 5 && bi.getMinorVersion() <= 1))
                userInfoAuthAllowed = false;
        }
        if (userInfoAuthAllowed) {
            redirectToOAuth(request, response, "snsapi_userinfo", "auth_info", appId);
            return true;
        } else return false;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // A failure in platform initialization is logged and not rethrown, so the filter still
        // starts, reads its parameters and prepares login.
        try {
            ServletContextUtils.platformInit(
                        filterConfig.getServletContext(),
                        filterConfig.getFilterName(),
                        filterConfig.getInitParameter("config-file"),
                        filterConfig.getInitParameter("logConfig-file"));
        } catch (Throwable e) {
            log.error("平台初始化异常", e);
        }

        confName = filterConfig.getInitParameter("confName");
        confName = confName == null ? "" : confName.trim();

        // userInfo, skipLogined and force each default to true when their init parameters are
        // absent.
        userInfo = StringUtils.toBool(filterConfig.getInitParameter("userInfo"), true);
        skipLogined = StringUtils.toBool(filterConfig.getInitParameter("skipLogined"), true);
        force = StringUtils.toBool(filterConfig.getInitParameter("force"), true);

        notWeiXinUri = filterConfig.getInitParameter("notWeiXinUri");
        // A blank or missing notWeiXinUri is replaced by the configured value for confName, or for
        // WeiXinUtils.DEFAULT_CONFIG_NAME when confName is empty. It may still end up empty, which
        // doFilter handles.
        if (notWeiXinUri == null || ((notWeiXinUri = notWeiXinUri.trim()).length() == 0))
            notWeiXinUri = Configuration.get(String.format("system.wx.%s.notWeiXinUri", confName.length() > 0 ? confName : WeiXinUtils.DEFAULT_CONFIG_NAME), "");

        initLogin();

        log.info("初始化微信登录过滤器{}完成", confName);
    }

    /**
     * 从url中的code参数值获取accessToken
     *
     * @param confName
     *            配置
     * @param appId 应用ID
     * @param code 验证CODE
     * @param httpClient http客户端 
     * @return code无效(40029)返回null，成功返回包含了access_token和openid参数的JSON串转化的Map
     * @throws HttpHostConnectException 如果连接微信服务器失败
     */
    private final Map<String, Object> fetchAccessToken(String confName, String appId, String code, HttpClient httpClient)
            throws HttpHostConnectException {
        // Exchanges an OAuth code for a token by sending a GET with appid, secret and code to the
        // WeChat token endpoint. It returns the parsed JSON when it has both access_token and
        // openid. Otherwise it returns null or throws, depending on errcode.
        CloseableHttpResponse response = null;
        HttpEntity entity = null;
        StringBuffer sb = new StringBuffer();
        String result = null;
        JSONObject jsonWxInfo = null;

        // Without a secret the request cannot be built, so a missing or empty secret for this
        // configuration fails the whole request with a RuntimeException.
        String secret = WeiXinAppSecret.getAppSecret(confName);
        if (secret == null || secret.length() == 0) {
            throw new RuntimeException(String.format("无法获取%s的secret值", confName));
        }
        BasicHttpContext context = new BasicHttpContext();

        sb.append(CFG_WEIXIN_ACCESS_TOKEN_URL)
          .append("appid=")
          .append(appId).append("&secret=")
          .append(secret).append("&code=")
          .append(code);

        //日志中隐藏secret
        String logUrl = sb.toString().replace(secret, "***");

        // 获取access_token、openid
        HttpGet wxInfoGet = new HttpGet(sb.toString());
        try {
            long stime = 0;
            if (log.isTraceEnabled()) {
                log.trace("code：{} 准备请求：{}", code, logUrl);
                stime = System.currentTimeMillis();
            }

            try {
                // The entity is read fully as UTF-8 before the finally block closes the content
                // stream and the response, so the pooled connection is handed back.
                response = (CloseableHttpResponse)httpClient.execute(wxInfoGet, context);
                entity = response.getEntity();
                result = EntityUtils.toString(entity, "UTF-8");

            } finally {
                if (log.isTraceEnabled())
                    log.trace("code：{} 请求耗时：{}结果：{}", code, StringUtils.timeToStr(System.currentTimeMillis()-stime), result);

                if (entity != null)
                    entity.getContent().close();
                if (response != null)
                    response.close();
            }

            // Only a JSON object counts. A success needs both access_token and openid, and
            // anything else falls through to the error handling below.
            Object jo = JSON.parse(result);
            if (jo instanceof JSONObject) {
                jsonWxInfo = (JSONObject) jo;
                if (jsonWxInfo.containsKey("access_token")
                 && jsonWxInfo.containsKey("openid")) //成功返回包含access_token和openid的JSON，错误{"errcode":40029,"errmsg":"invalid code"}
                    return jsonWxInfo;
            }
        } catch (HttpHostConnectException e) {
            log.error("code：{}连接微信服务器失败：{}，URL：{}", code, e.getMessage(), logUrl);
            // Rethrown so doFilter can send the visitor to the error page.
            throw e;
        } catch (SSLProtocolException e) {
            log.error("code：{}获取微信令牌SSL异常：{}，URL：{}", code, e.getMessage(), logUrl);
            //强制不启用SNI扩展
            System.setProperty("jsse.enableSNIExtension", "false");
        } catch (ClientProtocolException e) {
            log.error("code：{}获取微信令牌异常：{}，URL：{}", code, e.getMessage(), logUrl);
        } catch (IOException e) {
            log.error("code：{}获取微信令牌IO异常", code, e);
        } finally {
            wxInfoGet.releaseConnection();
        }

        // getIntValue gives 0 when errcode is missing. Only 40029 (invalid code) leads to a null
        // return and a new base authorization.
        if (jsonWxInfo != null) {
            int errcode = jsonWxInfo.getIntValue("errcode");
            if(errcode == 40029)//40029 invalid code
                return null;
        }

        log.info("获取令牌信息失败：appId={} code={} errcode:{} errmsg:{} response={}", 
                  appId, 
                  code,
                  jsonWxInfo != null ? jsonWxInfo.getString("errcode") : "",
                  jsonWxInfo != null ? jsonWxInfo.getString("errmsg") : "",
                  result);

        String message = String.format("无法获取Oauth token值：%s", jsonWxInfo != null ? jsonWxInfo.getString("errmsg") : "");
        // Only 40163 becomes a ModelException carrying the errcode, which doFilter turns into a
        // redirect. Any other failure, including an unparsable or empty reply, ends in a
        // RuntimeException.
        if (jsonWxInfo != null && jsonWxInfo.getIntValue("errcode") == 40163)
            throw new ModelException(jsonWxInfo.getString("errcode"));
        throw new RuntimeException(message);
    }

    /**
     * Removes the code parameter and then the state parameter, both through
     * StringUtils.delParameterFromQueryString.
     */
    private static final String stripCodeAndState(String url) {
        return StringUtils.delParameterFromQueryString(StringUtils.delParameterFromQueryString(url, "code"), "state");
    }

    private static final String currentUrl(ServletRequest request) {
        StringBuffer sb = new StringBuffer();

        sb.append(request.getScheme())
                .append("://")
                .append(request.getServerName());
        int port = request.getServerPort();
        if (port != 80 && port != 443)
            sb.append(':').append(port);

        // A request-uri header, when present and non-empty, is used as the path and query as they
        // stand. Otherwise the servlet request URI is used with // collapsed to /, and the query
        // string is appended after it.
        String tmp = ((HttpServletRequest)request).getHeader("request-uri");
        if (tmp != null && tmp.length() > 0)
            sb.append(stripCodeAndState(tmp));
        else {
            tmp = stripCodeAndState(((HttpServletRequest)request).getRequestURI());
            sb.append(tmp.replace("//", "/"));
            tmp = ((HttpServletRequest)request).getQueryString();
            if (tmp != null) {
                //去掉微信特有的请求参数
                tmp = stripCodeAndState(tmp);
                if (tmp.length() > 0)
                    sb.append(sb.indexOf("?") > 0 ? '&' : '?')
                        .append(tmp);
            }
        }

        char ch;
        while ((port = sb.length()) > 0 && ((ch = sb.charAt(port - 1)) == '&' || ch == '?'))
            sb.deleteCharAt(port - 1);

        return sb.toString();
    }

    /**
     * Sends the browser to the WeChat authorize page. oauth is the scope (snsapi_base or
     * snsapi_userinfo) and state is echoed back on the callback. The current URL, URL-encoded, is
     * the redirect_uri, so the callback returns to this same filter with a new code.
     */
    private final void redirectToOAuth(ServletRequest request, ServletResponse response, String oauth, String state, String appId)
            throws IOException {
        StringBuffer sb = new StringBuffer();

        //去掉了code和state参数的当前地址
        String redir = currentUrl(request);

        if (log.isTraceEnabled())
            log.trace("OAuth:{} state:{} appId:{} URL:{}", oauth, state, appId, redir);

        sb.append(CFG_WEIXIN_OPEN_URL).append("appid=").append(appId)
          .append("&redirect_uri=").append(URLEncoder.encode(redir, "UTF-8"))
          .append("&response_type=code&scope=").append(oauth)
          .append("&state=").append(state)
          .append("#wechat_redirect");

        ((HttpServletResponse)response).sendRedirect(sb.toString());
    }

    /**
     * Gets the Login module for the provider that ParentAction reports and sets loginReady. It
     * also sets the shared pool's total connection limit, so it runs from init and again from
     * doFilter if login was not yet ready.
     */
    private void initLogin() {
        login = ModelFactory.getLogin(ParentAction.getProviderName());
        loginReady = true;

        connectionManager.setMaxTotal(100);
    }

//oauth2.0路径
    private final static String  CFG_WEIXIN_OPEN_URL	= "https://open.weixin.qq.com/connect/oauth2/authorize?";

//token接口路径，要获取的内容在HttpEntity里
    private final static String  CFG_WEIXIN_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?grant_type=authorization_code&";

    /**
     * The request parameter that overrides the configured WeChat configuration name for a single
     * request.
     */
    public static final String PARAMETER_NAME_WX_CONFIG_NAME = "_wxConfName";
}
