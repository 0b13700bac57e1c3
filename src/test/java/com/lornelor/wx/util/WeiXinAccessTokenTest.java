/*
 * Tests how WeiXinAccessToken and WeiXinJsapiTicket obtain and share values: fetched locally and
 * written to Redis with a TTL, read back from Redis when local fetching is off, or taken from a
 * relay URL served by an in-process HttpServer. relay starts that server and points configuration
 * relay at it. Settings changed through TestSettings.override are undone by restore after every
 * test. The relay tests check the query the relay sees on a retry and that two concurrent
 * refreshes cause a single relay request.
 */
package com.lornelor.wx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.util.StringUtils;
import com.lornelor.wx.TestSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 任务21：令牌与 jsapi ticket 本机获取后经 Redis 共享，或从中转地址获取
 */
public class WeiXinAccessTokenTest
{
	@After
	public void restore() throws Exception
	{
		// Runs even when a test fails, so overridden settings never reach the next test.
		TestSettings.restore();
	}

	/** Redis 中的值与剩余秒数 */
	private static String[] redisValue(String name)
	{
		// Expects Redis on the local default port.
		try(Jedis jedis = new Jedis("127.0.0.1", 6379))
		{
			// Key layout wxkey_<appId>_<name>, matching what the code under test writes.
			String key = "wxkey_" + WeiXinUtils.getAppId("def") + "_" + name;
			// ttl is returned as text; Redis gives -2 for a missing key and -1 for a key without
			// expiry.
			return new String[]{jedis.get(key), String.valueOf(jedis.ttl(key))};
		}
	}

	private static void assertAbout7200(String json, String field, String expected)
	{
		JSONObject obj = JSON.parseObject(json);
		assertEquals(expected, obj.getString(field));
		int expiresIn = obj.getIntValue("expires_in");
		// Accepts 7101 to 7200 seconds, allowing for time passed since the value was stored; the
		// JSON is the failure message.
		assertTrue(json, expiresIn > 7100 && expiresIn <= 7200);
	}

	@Test
	public void localFetchIsSharedThroughRedis() throws Exception
	{
		// .local=true：向微信（替身）获取，存入 Redis 并带 TTL
		WeiXinAccessToken.expire("def");
		String token = WeiXinAccessToken.getAccessToken("def");
		assertNotNull(token);
		String[] redis = redisValue("WeiXinAccessToken");
		assertEquals(token, redis[0]);
		// A TTL above 7100 s shows a newly stored value with nearly its full lifetime.
		assertTrue(redis[1], Integer.parseInt(redis[1]) > 7100);

		WeiXinJsapiTicket.expire("def");
		String ticket = WeiXinJsapiTicket.getJsapiTicket("def");
		assertNotNull(ticket);
		redis = redisValue("WeiXinJsapiTicket");
		assertEquals(ticket, redis[0]);
		assertTrue(redis[1], Integer.parseInt(redis[1]) > 7100);

		// .local=false：过期后从 Redis 取回同一值
		TestSettings.override("system.wx.token.local", "false", "system.wx.ticket.local", "false");
		WeiXinAccessToken.expire("def");
		WeiXinJsapiTicket.expire("def");
		// Expired locally but still in Redis, so the same token comes back.
		assertEquals(token, WeiXinAccessToken.getAccessToken("def"));
		assertEquals(ticket, WeiXinJsapiTicket.getJsapiTicket("def"));
		assertAbout7200(WeiXinAccessToken.getAccessTokenJson("def"), "access_token", token);
		assertAbout7200(WeiXinJsapiTicket.getJsapiTicketJson("def"), "ticket", ticket);
	}

	/** 本机的中转服务：配置 relay 以中转模式从它的 /token 取令牌 */
	private static HttpServer relay(HttpHandler handler) throws Exception
	{
		// Port 0 lets the system choose a free port, which is then written into
		// system.wx.token.url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", handler);
		server.start();
		// Gives configuration relay a new random appId on every call.
		TestSettings.override("system.wx.relay.appId", "wxrelay" + StringUtils.randomString(10),
				"system.wx.token.local", "false",
				"system.wx.token.url", "http://localhost:" + server.getAddress().getPort() + "/token");
		return server;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		// -1 tells HttpServer there is no body, needed for an empty reply since 0 would mean
		// chunked; otherwise the exact length is sent.
		exchange.sendResponseHeaders(200, bytes.length > 0 ? bytes.length : -1);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * 问题7第1项：中转地址第一次答空时，重试要用配置名称（曾误用 appId），
	 * 所以中转服务两次都收到 _wxConfName=relay
	 */
	@Test
	public void relayRetryUsesConfigurationName() throws Exception
	{
		final List<String> seen = new ArrayList<>();
		final String issued = "T-" + StringUtils.randomString(12);
		HttpServer server = relay(exchange ->
		{
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			String body = "";
			synchronized(seen)
			{
				// Records only the _wxConfName value; when the parameter is absent replaceFirst
				// leaves the whole query.
				seen.add(query.replaceFirst(".*_wxConfName=([^&]*).*", "$1"));
				// The first request always gets an empty body, forcing a retry; only a later
				// request naming relay receives the token.
				if(seen.size() > 1 && query.contains("_wxConfName=relay"))
					body = "{\"access_token\":\"" + issued + "\",\"expires_in\":7200}";
			}
			reply(exchange, body);
		});
		try
		{
			assertEquals(issued, WeiXinAccessToken.getAccessToken("relay"));
			synchronized(seen)
			{
				// Two entries show exactly one retry, and both carried the configuration name.
				assertEquals("[relay, relay]", seen.toString());
			}
		}
		finally
		{
			server.stop(0);
		}
	}

	/** 两个线程同时刷新同一令牌：后到的等先到的取完再用它的结果，不当作中转死循环 */
	@Test
	public void concurrentRelayRefreshWaitsForTheRunningFetch() throws Exception
	{
		final CountDownLatch asked = new CountDownLatch(1);
		final AtomicInteger count = new AtomicInteger();
		final String issued = "T-" + StringUtils.randomString(12);
		HttpServer server = relay(exchange ->
		{
			// Counts relay hits; the 500 ms sleep keeps the first fetch in progress while the
			// second call arrives.
			count.incrementAndGet();
			asked.countDown();
			try
			{
				Thread.sleep(500);
			}
			catch(InterruptedException e)
			{
			}
			reply(exchange, "{\"access_token\":\"" + issued + "\",\"expires_in\":7200}");
		});
		ExecutorService threads = Executors.newFixedThreadPool(2);
		try
		{
			Future<String> first = threads.submit(() -> WeiXinAccessToken.getAccessToken("relay"));
			// Waits until the relay has been hit so the second call starts during the first fetch.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			Future<String> second = threads.submit(() -> WeiXinAccessToken.getAccessToken("relay"));
			assertEquals(issued, first.get());
			assertEquals(issued, second.get());
			// One relay request in total: the second caller used the first fetch's result.
			assertEquals(1, count.get());
		}
		finally
		{
			threads.shutdown();
			server.stop(0);
		}
	}
}
