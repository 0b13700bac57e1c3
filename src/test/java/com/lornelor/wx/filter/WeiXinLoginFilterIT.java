/*
 * Tests the WeChat login filter through a running server. A client with the WeChat user agent and
 * a wxuser cookie asks for pay pages, gets redirected through the OAuth scopes and back, and the
 * test checks the hops recorded in an HttpClientContext and the user created in UserMgr. Three
 * clients run in turn: one logs in a new user and revisits in the same session, a second opens a
 * new session as that user, and a desktop browser is sent to the not-supported page. The user
 * count check between them depends on the first two having run.
 */
package com.lornelor.wx.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.model.FindProperty;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;
import com.lornelor.wx.WxWeb;
import com.lornelor.wx.util.WeiXinUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.Test;

import stub.weixin.WeiXinStandIn;

/**
 * 微信登录过滤器（任务11），经 Jetty 与微信替身的 OAuth 授权
 */
public class WeiXinLoginFilterIT
{
	@Test
	public void newWeChatUserIsCreatedOnceAndOtherBrowsersAreSentAway() throws Exception
	{
		// A random name gives a new openId each run, so the first request takes the new-user path.
		String name = "it" + UUID.randomUUID().toString().substring(0, 8);
		// Computed from the configured appId and the name, it is used to find the user the filter
		// should have created.
		String openId = WeiXinStandIn.openId(WeiXinUtils.getAppId("def"), name);
		UserMgr um = ModelFactory.getUserMgr(null);
		try(CloseableHttpClient wechat = WxWeb.browser(WxWeb.WECHAT_UA, name, true))
		{
			//新用户：先 snsapi_base，再 snsapi_userinfo 取资料
			HttpClientContext ctx = HttpClientContext.create();
			WxWeb.Reply page = WxWeb.get(wechat, "/pay/wxOrderTest.shtm", ctx);
			assertEquals(200, page.m_status);
			// Matching up to the newline ensures the page names exactly this user, not a longer
			// name with the same prefix.
			assertTrue(page.m_body, page.m_body.contains("user=" + name + "\n"));
			List<URI> hops = ctx.getRedirectLocations();
			// The first hop must request snsapi_base, and a snsapi_userinfo hop must follow
			// somewhere later in the chain.
			assertTrue(hops.toString(), hops.get(0).toString().contains("scope=snsapi_base"));
			assertTrue(hops.toString(), hops.toString().contains("scope=snsapi_userinfo"));

			// The filter stores WeChat users under the login "WX:" followed by the openId.
			User user = um.getUser("WX:" + openId);
			assertNotNull(user);
			assertEquals(openId, user.getPropString("WXopenId"));
			assertEquals("def", user.getPropString("wxConf"));
			assertEquals(name, user.getName());
			assertEquals("https://api.weixin.qq.com/stand-in/headimg/" + openId, user.getPropString("headimgurl"));

			//同一浏览器再次打开：已登录，不再授权
			ctx = HttpClientContext.create();
			assertEquals(200, WxWeb.get(wechat, "/pay/wxinfo.shtm", ctx).m_status);
			// Both null and an empty list mean that no redirect happened.
			assertTrue(ctx.getRedirectLocations() == null || ctx.getRedirectLocations().isEmpty());
		}
		// The new client's store holds only the wxuser cookie, so the server session is gone while
		// the user record still exists.
		try(CloseableHttpClient wechat = WxWeb.browser(WxWeb.WECHAT_UA, name, true))
		{
			//新会话的老用户：只做一次 snsapi_base 就登录
			HttpClientContext ctx = HttpClientContext.create();
			WxWeb.Reply page = WxWeb.get(wechat, "/pay/wxinfo.shtm", ctx);
			assertTrue(page.m_body, page.m_body.contains("user=" + name + "\n"));
			// Expects exactly two redirect hops for this returning user.
			assertEquals(ctx.getRedirectLocations().toString(), 2, ctx.getRedirectLocations().size());
		}
		// Exactly one user holds this openId after both logins, so the second session reused the
		// record instead of creating another.
		assertEquals(1, um.find(new FindProperty("WXopenId", openId, FindProperty.CompareType.COMPARE_EQU), null, true, 1, 0).size());

		//非微信浏览器：转到“请在微信中打开”页面
		try(CloseableHttpClient desktop = WxWeb.browser(WxWeb.DESKTOP_UA, null, true))
		{
			HttpClientContext ctx = HttpClientContext.create();
			WxWeb.Reply page = WxWeb.get(desktop, "/pay/wxinfo.shtm?a=1", ctx);
			String uri = WxWeb.BASE + "/pay/wxinfo.shtm?a=1";
			// The first hop must be notSupportBrowser, carrying the requested URL UTF-8-encoded as
			// uri. Since redirects are followed, the body is that page.
			assertEquals(WxWeb.BASE + "/pay/notSupportBrowser.shtm?uri=" + URLEncoder.encode(uri, "UTF-8"), ctx.getRedirectLocations().get(0).toString());
			assertTrue(page.m_body, page.m_body.contains("请在微信中打开：" + uri));
		}
	}
}
