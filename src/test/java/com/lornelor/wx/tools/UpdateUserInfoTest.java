package com.lornelor.wx.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.FindProperty;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.user.User;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

import stub.weixin.WeiXinStandIn;

/**
 * 任务12：命令行工具 UpdateUserInfo，按程序的运行方式（commonMain）运行；库中可能有别人的用户，只检查自己的
 */
public class UpdateUserInfoTest
{
	private static final String APP_ID = Configuration.get("system.wx.def.appId", null);
	private static final String HEADIMG = "https://api.weixin.qq.com/stand-in/headimg/";
	private static final String STALE = "旧昵称";
	/**
	 * 12 hex characters per test instance keep names and openids distinct between runs.
	 */
	private final String m_sfx = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	private final List<String> m_openIds = new ArrayList<>();

	/** 提供者 provider（null 为默认）中有 WXopenId、昵称过时的用户；standInAvatar 时头像地址是替身给该用户的地址 */
	private String user(String provider, String wxName, boolean standInAvatar)
	{
		String openId = WeiXinStandIn.openId(APP_ID, wxName);
		User user = ModelFactory.getUserMgr(provider).create(null);
		user.setName(STALE);
		user.setPropString("WXopenId", openId);
		user.setPropString("headimgurl", standInAvatar ? HEADIMG + openId : "https://example.invalid/old.png");
		assertTrue(user.save());
		// Only default-provider users are tracked for cleanup; users of the check test's own
		// provider are not.
		if(provider == null)
			m_openIds.add(openId);
		return openId;
	}

	private static User find(String provider, String openId)
	{
		return ModelFactory.getUserMgr(provider).findOne(new FindProperty("WXopenId", openId, FindProperty.CompareType.COMPARE_EQU));
	}

	private static void await(String what, Callable<Boolean> done) throws Exception
	{
		// Polls every 100 ms for up to 60 s; done is checked before each sleep, and once the
		// deadline passes the assertion fails with what as its message.
		for(long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(100))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	@After
	public void dropOpenIds()
	{
		// 默认提供者中本测试的用户不再参加以后的全体更新
		for(String openId : m_openIds)
		{
			User user = find(null, openId);
			// The cast selects the String overload of setPropString.
			user.setPropString("WXopenId", (String)null);
			user.save();
		}
	}

	@Test
	public void refreshOneThenAllUntilStopped() throws Exception
	{
		final String a = user(null, "ua" + m_sfx, false), b = user(null, "ub" + m_sfx, false);
		new UpdateUserInfo().commonMain(new String[]{"-conf", "def", "-openId", a});
		// Only a was named by -openId, so a is refreshed and b keeps the stale name.
		assertEquals("ua" + m_sfx, find(null, a).getName());
		assertEquals(HEADIMG + a, find(null, a).getPropString("headimgurl"));
		assertEquals(STALE, find(null, b).getName());
		// An openid that no stored user has; b must still be untouched afterwards.
		new UpdateUserInfo().commonMain(new String[]{"-conf", "def", "-openId", WeiXinStandIn.openId(APP_ID, "nobody" + m_sfx)});
		assertEquals(STALE, find(null, b).getName());

		// 全体更新，每秒一轮，直到通过 MBean 停止
		Thread run = new Thread(() -> new UpdateUserInfo().commonMain(new String[]{"-conf", "def", "-interval", "1"}));
		run.start();
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final ObjectName name = new ObjectName("com.lornelor.wx:name=UpdateUserInfo");
		try
		{
			await("第一轮", () -> ("ub" + m_sfx).equals(find(null, b).getName()));
			// At least a and b are updated each round, hence the bound of 2; other users in the
			// database may raise the counts.
			await("计数", () -> (Integer)server.getAttribute(name, "CurrentNum") >= 2 && (Integer)server.getAttribute(name, "SuccessTotal") >= 2);
			User user = find(null, b);
			// Making b stale again shows that a later round runs, not only the first.
			user.setName(STALE);
			assertTrue(user.save());
			await("下一轮", () -> ("ub" + m_sfx).equals(find(null, b).getName()));
		}
		finally
		{
			// Stops only if registered, since the loop may have ended before registering; join
			// then waits at most 10 s.
			if(server.isRegistered(name))
				server.invoke(name, "stop", null, null);
			run.join(10000);
		}
		assertFalse(run.isAlive());
		// The MBean is unregistered once the loop has ended.
		assertFalse(server.isRegistered(name));
	}

	@Test
	public void checkRefetchesDefaultAvatarsOnly() throws Exception
	{
		// 头像检查每张图间隔2秒：用自己的提供者（-p），不去检查库中别人的用户
		String provider = "uui" + m_sfx;
		String noAvatar = user(provider, "noavatar" + m_sfx, true), own = user(provider, "uc" + m_sfx, true);
		// -p limits the run to the provider created above, and -i 0 is passed along with -check.
		new UpdateUserInfo().commonMain(new String[]{"-p", provider, "-conf", "def", "-check", "-i", "0"});
		assertEquals("noavatar" + m_sfx, find(provider, noAvatar).getName());
		assertEquals(STALE, find(provider, own).getName());
	}
}
