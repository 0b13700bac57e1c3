/*
 * 平台替身：代替厂商平台的 com.lornelor.model.data.Data。
 * Stand-in for the maker's platform: one record of the object store on MariaDB (one row of
 * model_record: provider, id, kind, name, owner, creator, times, properties as JSON, links).
 * The SQL of the whole store lives here; Relation, User and the managers reach it through the
 * protected statics below.
 */
package com.lornelor.model.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.user.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Data
{
	private static final Logger logger = LoggerFactory.getLogger(Data.class);

	protected static final String KIND_DATA = "data";
	protected static final String KIND_RELATION = "relation";
	protected static final String KIND_USER = "user";

	private static final String[] DDL = {
		"CREATE TABLE IF NOT EXISTS model_record (provider VARCHAR(64) NOT NULL, id VARCHAR(64) NOT NULL,"
			+ " kind VARCHAR(16) NOT NULL, name VARCHAR(255), owner_id VARCHAR(64), creator_id VARCHAR(64),"
			+ " gen_time BIGINT NOT NULL, mod_time BIGINT NOT NULL, props LONGTEXT, links TEXT,"
			+ " PRIMARY KEY (provider, id), KEY kind_idx (provider, kind)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin",
		"CREATE TABLE IF NOT EXISTS model_login (login_name VARCHAR(191) NOT NULL PRIMARY KEY,"
			+ " user_id VARCHAR(64) NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin"
	};

	private static volatile boolean g_tablesReady;
	private static final Map<String, Object> g_locks = new ConcurrentHashMap<String, Object>();

	private final String m_kind;
	private String m_provider;
	private final int m_tranID;
	private String m_id;
	protected String m_name;
	private String m_ownerId;
	private String m_creatorId;
	private long m_genTime = System.currentTimeMillis();
	private long m_modTime = m_genTime;
	private Map<String, List<String>> m_props = new LinkedHashMap<String, List<String>>();
	private boolean m_load;
	private String m_error;

	/**
	 * 新的未保存记录
	 */
	protected Data(String kind, String providerName, int tranID, Object id, User owner)
	{
		m_kind = kind;
		m_provider = providerName;
		m_tranID = tranID;
		setObjectID(id);
		m_ownerId = owner != null && owner.getObjectId() != null ? owner.getObjectId().toString() : null;
	}

	public Object getObjectId()
	{
		return m_id;
	}

	public void setObjectID(Object id)
	{
		m_id = id != null ? id.toString() : null;
	}

	public String getProviderName()
	{
		return m_provider;
	}

	/**
	 * 记录已在库中（已读取或已保存）
	 */
	public boolean isLoad()
	{
		return m_load;
	}

	public String getErrorMessage()
	{
		return m_error;
	}

	/**
	 * 所有者，没有时返回null
	 */
	public User getUser()
	{
		return findUser(m_ownerId);
	}

	/**
	 * 创建者，没有时返回null
	 */
	public User getCreator()
	{
		return findUser(m_creatorId);
	}

	public Date getGenDate()
	{
		return new Date(m_genTime);
	}

	public long getGenTime()
	{
		return m_genTime;
	}

	public String getGenTimeStr()
	{
		return getGenTimeStr(null);
	}

	public String getGenTimeStr(String format)
	{
		return new SimpleDateFormat(format != null ? format : "yyyy-MM-dd HH:mm:ss").format(getGenDate());
	}

	/**
	 * 同一条已保存记录的所有对象共用的锁对象
	 */
	public Object getRealObject()
	{
		if(!m_load || m_id == null)
			return this;
		return g_locks.computeIfAbsent(m_provider + '\n' + m_id, k -> new Object());
	}

	public String getPropString(String name)
	{
		List<String> vals = m_props.get(name);
		return vals != null && !vals.isEmpty() ? vals.get(0) : null;
	}

	/**
	 * 未设置的属性总是返回null，第二个参数不改变这一点
	 */
	public String getPropString(String name, boolean unused)
	{
		return getPropString(name);
	}

	public String[] getAllPropString(String name)
	{
		List<String> vals = m_props.get(name);
		return vals != null ? vals.toArray(new String[0]) : null;
	}

	/**
	 * 值为null时删除属性
	 */
	public void setPropString(String name, String value)
	{
		if(value != null)
			m_props.put(name, new ArrayList<String>(Collections.singletonList(value)));
		else
			m_props.remove(name);
	}

	/**
	 * 一个属性名保存多个值，null或空数组时删除属性
	 */
	public void setPropString(String name, String[] values)
	{
		List<String> vals = new ArrayList<String>();
		if(values != null)
		{
			for(String val : values)
			{
				if(val != null)
					vals.add(val);
			}
		}
		if(vals.isEmpty())
			m_props.remove(name);
		else
			m_props.put(name, vals);
	}

	public String getPropText(String name, boolean unused)
	{
		return getPropString(name);
	}

	public void setPropText(String name, String value)
	{
		setPropString(name, value);
	}

	public int getPropInt(String name, int def)
	{
		return (int)getPropLong(name, def);
	}

	public void setPropInt(String name, int value)
	{
		setPropString(name, String.valueOf(value));
	}

	public long getPropLong(String name, long def)
	{
		String val = getPropString(name);
		try
		{
			return val != null ? Long.parseLong(val.trim()) : def;
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}

	public void setPropLong(String name, long value)
	{
		setPropString(name, String.valueOf(value));
	}

	public boolean getPropBoolean(String name, boolean def)
	{
		String val = getPropString(name);
		return val != null ? Boolean.parseBoolean(val.trim()) : def;
	}

	public void setPropBoolean(String name, boolean value)
	{
		setPropString(name, String.valueOf(value));
	}

	/**
	 * 毫秒，未设置时为0
	 */
	public long getPropTime(String name)
	{
		return getPropLong(name, 0);
	}

	public void setPropTime(String name, long time)
	{
		setPropLong(name, time);
	}

	/**
	 * 未设置时为null
	 */
	public Date getPropDate(String name)
	{
		long time = getPropTime(name);
		return time != 0 ? new Date(time) : null;
	}

	public void deleteProp(String name)
	{
		m_props.remove(name);
	}

	/**
	 * 保存记录，首次保存时没有ID的记录取UUID为ID，并记下管理器事务的用户为创建者
	 */
	public boolean save()
	{
		m_error = null;
		long now = System.currentTimeMillis();
		try(Connection conn = connect())
		{
			conn.setAutoCommit(false);
			try
			{
				if(m_load)
				{
					if(update(conn, "UPDATE model_record SET name=?, owner_id=?, mod_time=?, props=?, links=? WHERE provider=? AND id=? AND kind=?",
							m_name, m_ownerId, now, JSON.toJSONString(m_props), getLinks(), m_provider, m_id, m_kind) == 0)
					{
						m_error = "记录不存在：" + m_id;
						return false;
					}
				}
				else
				{
					String id = m_id != null ? m_id : UUID.randomUUID().toString();
					User creator = ModelFactory.getTransactionUser(m_tranID);
					String creatorId = creator != null && creator.getObjectId() != null ? creator.getObjectId().toString() : null;
					update(conn, "INSERT INTO model_record (provider, id, kind, name, owner_id, creator_id, gen_time, mod_time, props, links) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							m_provider, id, m_kind, m_name, m_ownerId, creatorId, m_genTime, now, JSON.toJSONString(m_props), getLinks());
					m_id = id;
					m_creatorId = creatorId;
				}
				saveMore(conn);
				conn.commit();
			}
			catch(SQLException e)
			{
				conn.rollback();
				throw e;
			}
			m_modTime = now;
			m_load = true;
			return true;
		}
		catch(SQLException e)
		{
			m_error = e.getMessage();
			logger.error("保存记录{}（{}）失败：{}", m_id, m_provider, m_error);
			return false;
		}
	}

	/**
	 * 关系记录的链接（JSON），其他记录为null
	 */
	protected String getLinks()
	{
		return null;
	}

	protected void setLinks(String links)
	{
	}

	/**
	 * 在保存记录的同一事务中写入其他表
	 */
	protected void saveMore(Connection conn) throws SQLException
	{
	}

	/**
	 * 连接数据库，首次使用时建表
	 */
	protected static Connection connect() throws SQLException
	{
		if(!g_tablesReady)
		{
			try
			{
				Class.forName("org.mariadb.jdbc.Driver");
			}
			catch(ClassNotFoundException e)
			{
				logger.error("找不到MariaDB驱动");
			}
		}
		Connection conn = DriverManager.getConnection(Configuration.get("system.model.db.url", ""),
				Configuration.get("system.model.db.user", ""), Configuration.get("system.model.db.password", ""));
		if(!g_tablesReady)
		{
			try(Statement st = conn.createStatement())
			{
				for(String ddl : DDL)
				{
					st.execute(ddl);
				}
			}
			g_tablesReady = true;
		}
		return conn;
	}

	/**
	 * 执行带参数的更新语句，返回影响的行数
	 */
	protected static int update(Connection conn, String sql, Object... params) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * 读取记录：providerName为null时不限提供者；id为null时读取该类记录的全部
	 */
	protected static <R extends Data> List<R> loadRecords(String providerName, String kind, String id, Supplier<R> factory)
	{
		List<Object> params = new ArrayList<Object>();
		params.add(kind);
		StringBuilder sql = new StringBuilder("SELECT * FROM model_record WHERE kind=?");
		if(providerName != null)
		{
			sql.append(" AND provider=?");
			params.add(providerName);
		}
		if(id != null)
		{
			sql.append(" AND id=?");
			params.add(id);
		}
		List<R> records = new ArrayList<R>();
		try(Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql.toString()))
		{
			for(int i = 0; i < params.size(); i++)
			{
				ps.setObject(i + 1, params.get(i));
			}
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					R record = factory.get();
					((Data)record).read(rs);
					records.add(record);
				}
			}
		}
		catch(SQLException e)
		{
			logger.error("读取记录失败：{}", e.getMessage());
			throw new ModelException(e);
		}
		return records;
	}

	/**
	 * 在提供者的该类记录中查找，排序并分页：page从1开始，size不大于0时返回全部
	 */
	protected static <R extends Data> FindResult<R> findRecords(String providerName, String kind, Supplier<R> factory,
			FindProperty cond, String sortField, boolean asc, int page, int size)
	{
		List<R> matches = new ArrayList<R>();
		for(R record : loadRecords(providerName, kind, null, factory))
		{
			if(cond == null || cond.match(((Data)record)::values))
				matches.add(record);
		}
		if(sortField != null)
		{
			Comparator<R> cmp = (a, b) -> compareValues(((Data)a).values(sortField), ((Data)b).values(sortField));
			Collections.sort(matches, asc ? cmp : Collections.reverseOrder(cmp));
		}
		if(size <= 0)
			return new FindResult<R>(matches, matches.size());
		int from = (int)Math.min((long)(Math.max(page, 1) - 1) * size, matches.size());
		return new FindResult<R>(new ArrayList<R>(matches.subList(from, Math.min(from + size, matches.size()))), matches.size());
	}

	private static int compareValues(List<String> a, List<String> b)
	{
		String x = a != null && !a.isEmpty() ? a.get(0) : null;
		String y = b != null && !b.isEmpty() ? b.get(0) : null;
		if(x == null || y == null)
			return x == null ? (y == null ? 0 : -1) : 1;
		try
		{
			return Long.compare(Long.parseLong(x), Long.parseLong(y));
		}
		catch(NumberFormatException e)
		{
			return x.compareTo(y);
		}
	}

	/**
	 * 查找条件与排序用的值：以下划线开头的名称是记录自身的字段
	 */
	private List<String> values(String name)
	{
		String field;
		if("_owner".equals(name))
			field = m_ownerId;
		else if("_name".equals(name))
			field = m_name;
		else if("_gen_time".equals(name))
			field = String.valueOf(m_genTime);
		else if("_mod_time".equals(name))
			field = String.valueOf(m_modTime);
		else
			return m_props.get(name);
		return field != null ? Collections.singletonList(field) : null;
	}

	private void read(ResultSet rs) throws SQLException
	{
		m_provider = rs.getString("provider");
		m_id = rs.getString("id");
		m_name = rs.getString("name");
		m_ownerId = rs.getString("owner_id");
		m_creatorId = rs.getString("creator_id");
		m_genTime = rs.getLong("gen_time");
		m_modTime = rs.getLong("mod_time");
		String props = rs.getString("props");
		m_props = props != null ? JSON.parseObject(props, new TypeReference<LinkedHashMap<String, List<String>>>(){}) : new LinkedHashMap<String, List<String>>();
		setLinks(rs.getString("links"));
		m_load = true;
		m_error = null;
	}

	/**
	 * 按ID在所有提供者中找用户
	 */
	private static User findUser(String id)
	{
		if(id == null)
			return null;
		List<User> users = loadRecords(null, KIND_USER, id, () -> ModelFactory.getUserMgr(null).create(null));
		return users.isEmpty() ? null : users.get(0);
	}
}
