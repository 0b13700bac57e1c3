/*
 * Sends system error notices as WeiXin template messages (key syserror) to configured openIds,
 * with the service name, current time and message as template data. Before each send it looks up a
 * Redis key built from the recipient and the service name; an existing key suppresses the send
 * unless force is set. After sending, it stores the send time under that key with an expiry, so
 * repeats within the interval are skipped. The Redis sentinel pool is built lazily on first use
 * and shared by all calls; when Redis is unreachable the lookup returns null and notices go out
 * unthrottled.
 */
package com.lornelor.wx.util;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.Encryption;
import com.lornelor.util.StringUtils;
import com.lornelor.util.SystemNotifyInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.exceptions.JedisException;

public class WeiXinSystemNotify implements SystemNotifyInterface {

	private static final Logger logger = LoggerFactory.getLogger(WeiXinSystemNotify.class);
	private static String REDIS_NAME_PREFIX = "notify_";
	
	/**
	 * 系统出错模板ID
	 */
	public static final String WEIXIN_MESSAGE_KEY_SYSTEM_ERROR = "syserror";
	
	/**
	 * 发送系统错误通知消息
	 * @param serviceName 服务名称
	 * @param msg 错误消息
	 * @param force 是否强制发送
	 */
	public static final void sendWeiXinSystemErrorMessage(String serviceName, String msg, boolean force) {
		// Recipients are separated by commas, semicolons or spaces, in ASCII or full-width form.
		sendWeiXinSystemErrorMessage(serviceName, msg, force,
				Configuration.get("app.notify.weixin.openids", "").split(",|;| |，|；|　"));
	}
	/**
	 * 发送系统错误通知消息
	 * @param serviceName 服务名称
	 * @param msg 错误消息
	 * @param force 是否强制发送
	 * @param openIds 接收通知的openId列表
	 */
	public static final void sendWeiXinSystemErrorMessage(String serviceName, String msg, boolean force, String[] openIds) {
		String confName = Configuration.get("app.notify.weixin.confName", WeiXinUtils.DEFAULT_CONFIG_NAME);
		if (openIds != null && openIds.length > 0) {
			String[] datas = new String[] {
					serviceName,
					StringUtils.timeFormat(new Date(), null),
					msg
			};
			for (String openId : openIds) {
				//检查上一次通知
				if (force || getOldNotifyId(openId, datas[0]) == null) {
					WeiXinUtils.sendMessage(confName, openId, WEIXIN_MESSAGE_KEY_SYSTEM_ERROR,
							null, null, datas);
					//保存通知
					saveOldNotifyId(String.valueOf(System.currentTimeMillis()), openId, datas[0],
							Configuration.get("app.notify.min.interval", 300));
				}
			}
		}
	}
	
	/**
	 * 获取上一次系统通知时间
	 * @param to 目标
	 * @param msg 消息内容
	 * @return 返回上一次的通知
	 */
	public static String getOldNotifyId(String to, String msg) {
		Jedis client;
		if ((client = getJedis()) == null) {
			logger.error("无法连接Redis服务器!");
			return null;
		}
		try {
			// The key is REDIS_NAME_PREFIX, the recipient, a dash and the 16-bit MD5 encoding of
			// msg; a null msg hashes as empty bytes, and close() in finally returns the connection
			// to the pool.
			String key = String.format("%s%s-%s", REDIS_NAME_PREFIX,
					to,
					Encryption.MD5_16BIT.encode(msg != null ? msg.getBytes() : new byte[0]));
			return client.get(key);
		} finally {
			client.close();
		}
	}
	
	/**
	 * 保存系统通知
	 * @param id 上一次发送ID
	 * @param to 目标
	 * @param msg 消息内容
	 * @param interval 冷却时间
	 */
	public static void saveOldNotifyId(String id, String to, String msg, int interval) {
		// Skipped for a null msg or a non-positive interval.
		if (msg != null && interval > 0) {
			Jedis client;
			if ((client = getJedis()) == null) {
				// Without Redis the caller is slowed down instead: interval 300 sleeps 20 seconds,
				// interval 5 sleeps 5; an interrupt ends the wait and restores the thread's
				// interrupt flag.
				int wait = Math.min(interval, 20);
				logger.error("无法连接Redis服务器!等待{}秒", wait);
				try {
					Thread.sleep(wait * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return;
			}
			try {
				String key = String.format("%s%s-%s", REDIS_NAME_PREFIX,
						to,
						Encryption.MD5_16BIT.encode(msg.getBytes()));
				client.set(key, id);
				// The expiry ends the cooldown; getOldNotifyId finds the key only until it lapses.
				client.expire(key, interval);
			} finally {
				client.close();
			}
		}
	}
	
	/**
	 * redis连接池
	 */
	private static volatile JedisSentinelPool g_redisPool;
	/**
	 * 获取Redis连接
	 * @return 返回连接
	 */
	private static final Jedis getJedis() {
		// Double-checked lazy init on the volatile field; a missing config or a failed pool build
		// leaves it null, so the next call tries again.
		if (g_redisPool == null) {
			synchronized (REDIS_NAME_PREFIX) {
				if (g_redisPool == null) {
					String redisConf;
					if ((redisConf = Configuration.get("system.notify.redis", "")).length() <= 0) {
						g_redisPool = null;
						logger.error("没有配置Redis服务参数：system.notify.redis");
						return null;
					}
					
					String masterName = Configuration.get("system.notify.redis.mastername", "mymaster");
					
					String[] confs = redisConf.split(",");
					List<JedisShardInfo> shards = new ArrayList<>();
					Set<String> sentinels = new HashSet<>();
					JedisPoolConfig config = new JedisPoolConfig();
					logger.info("使用Redis配置system.notify.redis：{} 共包含{}个服务器", redisConf, confs.length);
					for (String conf : confs) {
						if ((conf = conf.trim()).length() > 0) {
							// Each entry is host or host:port with an ASCII or full-width colon;
							// cache1 or cache1:6379 becomes sentinel cache1:26379, while
							// cache1:26380 keeps its port.
							String[] hostAndPort = conf.split(":|：");
							String host = hostAndPort[0];
							int port = hostAndPort.length > 1 ? StringUtils.toInt(hostAndPort[1], -1) : -1;
							shards.add(new JedisShardInfo(host, port > 0 ? port : 6379, 100000));
							sentinels.add(host + ":" + ((port > 0 && port != 6379) ? port : 26379));
						}
					}
					config.setMaxIdle(10);
					config.setMaxTotal(30);
					config.setMaxWaitMillis(4000L);
					try {
						g_redisPool = new JedisSentinelPool(masterName, sentinels, config);
					} catch (Exception e) {
						logger.error("打开Redis服务器：{} ({}) 主服务名称：{} 失败：{}", redisConf, sentinels, masterName, e.getMessage());
						g_redisPool = null;
						return null;
					}
				}
			}
		}
		try {
			// Returns null instead of throwing when no connection can be had within the 4-second
			// wait, and callers treat that as Redis being unavailable.
			return g_redisPool.getResource();
		} catch (JedisException e) {
			logger.error("获取Redis连接时异常：{} 可能是使用后没有调用client.close()！", e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Interface entry point, using the same configured recipient list as the three-argument static
	 * overload.
	 */
	@Override
	public void sendSystemErrorMessage(String serviceName, String msg, boolean force) {
		sendWeiXinSystemErrorMessage(serviceName, msg, force,
				Configuration.get("app.notify.weixin.openids", "").split(",|;| |，|；|　"));
	}
}
