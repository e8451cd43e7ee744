/*
 * Holds one row of the queues table as a bean, together with the shared row mapper that builds it
 * from a JDBC result set. The mapper reads columns by name, so every query feeding it must select
 * id, name, maxlen, strategy, announce_holdtime, announce_frequency and showRecordings4UniqueId.
 * QueueDao's SELECT computes the last of these as an alias.
 */
package com.aldaro.pbx.cc.server.manager.queue;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class Queue implements	Entity<Queue>
{
	/**
	 * HTTP parameter names paired with their SQL columns; the tenant arrives as current_tenant_id
	 * and is matched against tenantid.
	 */
	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	public static final String httpTenantId  = "current_tenant_id";
	public static final String sqlTenantId   = "tenantid";
	
	/**
	 * One creator instance, shared by every caller through getCreator.
	 */
	private static UniCreator<Queue> creator = new UniCreator<Queue>() 
	{
		@Override
		public Queue createBean(ResultSet rs) throws SQLException 
		{
			Queue instance = new Queue();

			// rs.getLong returns 0 for a SQL NULL, so a mapped bean holds 0 there rather than
			// null.
			instance.setId( rs.getLong("id"));
			instance.setName(rs.getString("name"));
			instance.setMaxlen(rs.getString("maxlen"));
			instance.setStrategy(rs.getString("strategy"));
			instance.setAnnounce_holdtime(rs.getString("announce_holdtime"));
			instance.setAnnounce_frequency(rs.getString("announce_frequency"));
			instance.setShowRecordings4UniqueId(rs.getString("showRecordings4UniqueId"));

			return instance;
		}

		@Override
		public Queue createBean(Map<String, String[]> parameters) 
		{
			return null;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, Queue r) throws SQLException 
		{
		}
	};
	public static UniCreator<Queue> getCreator() 
	{
		return creator;
	}
	
	@Override
	public String getEntityIdAsString() 
	{
		// Unboxes id, so a bean whose id was never set throws NullPointerException here.
		return Long.toString(id);
	}

	@Override
	public String getHttpPkName() 
	{
		return httpPkName;
	}
	
	private Long   id;
	private String name;
	private String maxlen;
	private String strategy;
	private String announce_holdtime;
	private String announce_frequency;
	
	/**
	 * Filled from the computed 1 or 0 column, kept as a string.
	 */
	private String showRecordings4UniqueId;
	
	public Queue()
	{
		super();
	}
	
	public Long  getId()    { return id;    }
	public void setId(Long id) { this.id = id; }
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getMaxlen() { return maxlen; }
	public void setMaxlen(String maxlen) { this.maxlen = maxlen; }

	public String getStrategy() { return strategy; }
	public void setStrategy(String strategy) { this.strategy = strategy; }
	
	public String getAnnounce_holdtime() { return announce_holdtime; }
	public void setAnnounce_holdtime(String announce_holdtime) { this.announce_holdtime = announce_holdtime; }

	public String getAnnounce_frequency() { return announce_frequency; }
	public void setAnnounce_frequency(String announce_frequency) { this.announce_frequency = announce_frequency; }
	
	public String getShowRecordings4UniqueId() {
		return showRecordings4UniqueId;
	}
	public void setShowRecordings4UniqueId(String showRecordings4UniqueId) {
		this.showRecordings4UniqueId = showRecordings4UniqueId;
	}

}
