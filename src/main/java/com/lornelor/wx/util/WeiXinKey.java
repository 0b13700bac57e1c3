/*
 * Base for expiring WeiXin credentials such as the access token and the JS-API ticket. Subclasses
 * supply the request URL, a config name and a parser, and getKey caches results per appId (or per
 * configuration name when no appId is set) in instance maps. On a missing or expired entry, getKey
 * fetches directly from WeiXin when system.wx.<name>.local is true and stores the result in Redis.
 * Otherwise it tries Redis first and then a relay URL. The Redis sentinel pool is static and
 * shared by all subclasses.
 */
package com.lornelor.wx.util;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.ModelException;
import com.lornelor.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.exceptions.JedisException;

/**
 * 获取微信密钥的抽象类
 */
public abstract class WeiXinKey {
	private static final Logger logger = LoggerFactory
			.getLogger(WeiXinKey.class);
	private static final String REDIS_NAME_PREFIX = "wxkey_";
	/**
	 * Created lazily by getJedis and shared by every subclass. It stays null while no Redis is
	 * configured or the pool cannot be opened.
	 */
	private static volatile JedisSentinelPool g_redisPool;

	/** 微信密钥 */
	private Map<String, String> m_keys = new Hashtable<String, String>();
	/** 微信密钥超时时间 */
	private Map<String, Long> m_expireTimes = new Hashtable<String, Long>();
	/** 重试次数 */
	private Map<String, Integer> m_allRetry = new Hashtable<String, Integer>();
	/** 临时变量，标识是否正在从URL获取密钥 */
	private Map<String, Boolean> m_isFetchUrls = new Hashtable<String, Boolean>();

	protected abstract String getRemoteUrl(String confName);

	protected abstract String getKeyConfigName();

	/**
	 * 解析未知的数据，将其中的密钥与过期时间各放入到相关的MAP中
	 * 
	 * @param key
	 *            hash的关键字
	 * @param rawdata
	 *            未解析的数据
	 * @param retKey
	 *            访问密钥MAP
	 * @param retExpireTime
	 *            访问密钥过期时间MAP
	 */
	protected abstract void parseData(String key, String rawdata,
			Map<String, String> retKey, Map<String, Long> retExpireTime)
			throws ModelException;

	/**
	 * 根据confName获取微信系统访问的密钥
	 * 
	 * @param confName
	 *            配置名称
	 * @return 微信系统访问令牌，如果密钥过期，会重新去微信平台获取
	 */
	public String getKey(String confName) {
		confName = confName == null ? WeiXinUtils.DEFAULT_CONFIG_NAME : confName.trim();
		String key = WeiXinUtils.getAppId(confName);
		if (key.length() == 0) {
			logger.error("微信配置名称：{} 未配置appId无法获取{}", confName, getKeyConfigName());
			key = confName;
		}
		Long expireTime = m_expireTimes.get(key);
		if (expireTime == null || expireTime <= System.currentTimeMillis()) {
			// 需要重新获取
			HttpGet httpGet = null;
			CloseableHttpResponse httpResponse = null;
			HttpEntity entity = null;
			StringBuffer url = new StringBuffer();
			String rawdata = null;
			Jedis client = null;
			HttpContext context = new BasicHttpContext();
			Boolean isFetchUrl = m_isFetchUrls.get(key);
			try {
				boolean isFetchFromWeiXin;
				if (isFetchFromWeiXin = Configuration.get("system.wx."
						+ getKeyConfigName() + ".local", false)) {
					url.append(getRemoteUrl(confName));
				} else {
					// 先尝试从Redis中获取
					if ((client = getJedis()) != null) {
						String redisKey = getRedisKey(key);
						rawdata = client.get(redisKey);
						// A Redis hit is cached locally with an expiry taken from the remaining
						// TTL in seconds; for example, a TTL of 300 gives now + 300 000 ms. On
						// return, the finally block closes the connection.
						if (rawdata != null && rawdata.length() > 0) {
							m_keys.put(key, rawdata);
							m_expireTimes.put(key, System.currentTimeMillis()
									+ client.ttl(redisKey) * 1000);
							return rawdata;
						}
						client.close();
						client = null;
					}
					url
							.append(
									Configuration.get("system.wx."
											+ getKeyConfigName() + ".url", "")
											.trim());
					if (url.length() == 0) {
						throw new ModelException("没有配置system.wx."
								+ getKeyConfigName() + ".url参数",
								ModelException.ErrorCode.ERR_CONFIG);
					}
					// The configuration name is passed as _wxConfName. It is joined with & when
					// the URL already has a query and with ? otherwise.
					url.append(url.indexOf("?") > 0 ? '&' : '?').append(
							"_wxConfName").append('=').append(confName);
					// If this instance is already fetching the same key, another thread may be
					// refreshing it: wait for that fetch and use its key. A fetch still running
					// after 5 s means the relay URL has led back to it. Abort instead of looping.
					for (int n = 0; n < 50 && isFetchUrl != null && isFetchUrl; n++) {
						Thread.sleep(100);
						// Once the other fetch clears the flag, the call starts over and normally
						// finds the fresh key in the cache.
						if (!(isFetchUrl = m_isFetchUrls.get(key)))
							return getKey(confName);
					}
					if (isFetchUrl != null && isFetchUrl) {
						// 出现死循环了
						logger.error("出现获取system.wx." + getKeyConfigName()
								+ ".url的地址死循环，可能需要设置system.wx.{}{}.local",
								confName.length() > 0 ? confName + '.'
										: confName, getKeyConfigName());
						throw new ModelException("出现获取system.wx."
								+ getKeyConfigName() + ".url的地址死循环",
								ModelException.ErrorCode.ERR_CONFIG);
					}
				}
				HttpClient httpClient = HttpClients.custom().build();
				httpGet = new HttpGet(url.toString());
				try {
					// The flag is raised only around the request and always cleared in finally, so
					// waiters also see the end of a fetch that failed.
					m_isFetchUrls.put(key, true);
					httpResponse = (CloseableHttpResponse) httpClient.execute(
							httpGet, context);
					entity = httpResponse.getEntity();
					rawdata = EntityUtils.toString(entity, "UTF-8"); // 原文

					if (logger.isTraceEnabled()) {
						logger.trace("从地址：{} 获取到数据：{}", url.toString(), rawdata);
					}
				} finally {
					m_isFetchUrls.put(key, false);
					if (entity != null)
						entity.getContent().close();
					if (httpResponse != null)
						httpResponse.close();
				}
				// 解析内容
				if (rawdata != null && rawdata.length() > 0) {
					// 解析数据
					parseData(key, rawdata, m_keys, m_expireTimes);
					// Only a value fetched directly from WeiXin is written to Redis. Its TTL is
					// its remaining lifetime in seconds, for example 7190 for a fresh 7200 s
					// token; values from Redis or the relay are not written back.
					if (isFetchFromWeiXin) {
						if (logger.isTraceEnabled())
							logger.trace("从微信获取数据完成，数据：{} 结果：{}", rawdata, m_keys
									.get(key));
						// 保存到redis中
						if ((client = getJedis()) != null
								&& (expireTime = m_expireTimes.get(key)) != null
								&& expireTime > System.currentTimeMillis()) {
							String redisKey = getRedisKey(key);
							client.set(redisKey, m_keys.get(key));
							client.expire(redisKey, (int) ((expireTime - System
									.currentTimeMillis()) / 1000));
						}
					}
				}
			} catch (HttpHostConnectException e) {
				// 无法连接微信服务
				logger.error("连接微信服务器失败：{}", e.getMessage());
			} catch (ClientProtocolException e) {
				// Like the connection failure above, protocol and I/O errors are only logged.
				// Control then reaches the retry check with whatever value is still cached.
				logger.error("获取微信令牌异常", e);
			} catch (IOException e) {
				logger.error("获取微信令牌异常", e);
			} catch (ModelException e) {
				// 地址中可能带有appsecret，记录日志前隐去
				logger.error("微信配置：{} 请求{}异常，请求地址:{} 数据：{}", new Object[] { confName,
						getKeyConfigName(),
						url.toString().replaceAll("secret=[^&]*", "secret=***"),
						rawdata });
				// A configuration or parse error is rethrown to the caller and skips the retries.
				throw e;
			} catch (InterruptedException e) {
				// An interrupt while waiting ends the retries below, and the cached value is returned.
				Thread.currentThread().interrupt();
			} finally {
				if (httpGet != null)
					httpGet.releaseConnection();
				if (client != null) {
					client.close();
				}
			}
		}
		Integer retry;
		// Retries happen only when nothing is cached for the key. The count is kept per key in
		// m_allRetry, so retries from earlier calls count toward the limit of three.
		if (!m_keys.containsKey(key)
				&& ((retry = m_allRetry.get(key)) == null || retry < 3)) {
			retry = retry != null ? retry : 0;
			m_allRetry.put(key, ++retry);
			logger.info("获取访问令牌失败，第{}次重试", retry);
			try {
				// Waits 1 s and calls getKey again, which goes through the fetch when the expiry
				// is still missing or past. If the wait is interrupted, the cached value, possibly
				// null, is returned.
				Thread.sleep(1000);
				return getKey(confName);
			} catch (InterruptedException e) {
			}
		}
		return m_keys.get(key);
	}

	/**
	 * 将某个配置的AppId对应的密钥设置过期，慎用该方法，否则会大量消耗与微信服务器的连接
	 * 
	 * @param confName
	 *            配置名称
	 */
	public void expireKey(String confName) {
		// A zero expiry makes the next getKey for this appId fetch again; the cached value stays
		// until then.
		m_expireTimes.put(WeiXinUtils.getAppId(confName), 0l);
	}

	/**
	 * 获取指定微信配置的密钥过期时间，如果没有记录过期时间，则返回当前时间
	 * 
	 * @param confName
	 *            配置名称
	 */
	protected long getExpireTime(String confName) {
		Long time = m_expireTimes.get(WeiXinUtils.getAppId(confName));
		// Returning the current time makes the subclasses' JSON expires_in come out as 10.
		return time != null ? time : System.currentTimeMillis();
	}

	private String getRedisKey(String key) {
		// Example: key "wx123" in WeiXinAccessToken gives "wxkey_wx123_WeiXinAccessToken", so
		// tokens and tickets for one appId stay apart.
		return String.format("%s%s_%s", REDIS_NAME_PREFIX, key, getClass()
				.getSimpleName());
	}

	private final static Jedis getJedis() {
		if (g_redisPool == null) {
			synchronized (REDIS_NAME_PREFIX) {
				if (g_redisPool == null) {
					String redisConf;// 获取redis配置
					if ((redisConf = Configuration.get("system.wx.redis", ""))
							.length() <= 0) {
						g_redisPool = null;
						logger.error("没有配置Redis服务参数：system.wx.redis");
						return null;
					}
					String masterName = Configuration.get(
							"system.wx.redis.mastername", "mymaster");
					// system.wx.redis is a comma list of host[:port], where the port follows an
					// ASCII or full-width colon. Blank entries are skipped.
					String[] confs = redisConf.split(",");
					List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
					Set<String> sentinels = new HashSet<String>();
					JedisPoolConfig config = new JedisPoolConfig();
					logger.info("使用Redis配置system.wx.redis：{} 共包含{}个服务器",
							redisConf, confs.length);
					for (String conf : confs) {
						if ((conf = conf.trim()).length() <= 0)
							continue;
						final String[] hostAndPort = conf.split(":|：");
						String host = hostAndPort[0];
						int port = hostAndPort.length > 1 ? StringUtils
								.toInt(hostAndPort[1], -1) : -1;
						shards.add(new JedisShardInfo(host,
								(port > 0 ? port : 6379), 100000));
						// A given port other than 6379 is used as the sentinel port, otherwise
						// 26379. For example, "h1:6379,h2:26380" gives sentinels h1:26379 and
						// h2:26380.
						sentinels.add(host + ":"
								+ (port > 0 && port != 6379 ? port : 26379));
					}
					config.setMaxIdle(10);
					config.setMaxTotal(30);
					config.setMaxWaitMillis(4000);
					try {
						g_redisPool = new JedisSentinelPool(masterName,
								sentinels, config);
					} catch (Exception e) {
						logger
								.error("打开Redis服务器：{} ({}) 主服务名称：{} 失败：{}", new Object[] {
										redisConf, sentinels, masterName,
										e.getMessage() });
						g_redisPool = null;
						return null;
					}
				}
			}
		}
		try {
			// A failed borrow is logged and returns null, and callers then skip Redis.
			return g_redisPool.getResource();
		} catch (JedisException e) {
			logger.error("获取Redis连接时异常：{} 可能是使用后没有调用client.close()！", e.getMessage(), e);
		}
		return null;
	}
}
