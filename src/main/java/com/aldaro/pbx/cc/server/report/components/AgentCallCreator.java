/*
 * Turns each query result row into an AgentCallBean by copying the named columns, trimming the
 * call date and deriving a display duration from data2. One shared instance is handed out through
 * getCreator.
 */
package com.aldaro.pbx.cc.server.report.components;

import com.aldaro.pbx.server.manager.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

import jdbchelper.BeanCreator;

import org.apache.log4j.Logger;

public class AgentCallCreator implements BeanCreator<AgentCallBean>{

	public static Logger logger = Logger.getLogger(AgentCallCreator.class);
	/**
	 * The creator keeps no per-row state, so this one instance can serve every query.
	 */
	private static AgentCallCreator creator = new AgentCallCreator();
	
	public AgentCallCreator() {
		super();
	}
	
	@Override
	public AgentCallBean createBean(ResultSet rs) throws SQLException {
		AgentCallBean bean = new AgentCallBean();
		bean.setId(rs.getLong("uniqueRowCount"));
		bean.setQueue_id(rs.getString("queue_id"));
		bean.setAgent(rs.getString("agentName"));
		bean.setTime_unix(rs.getLong("timeId"));
		bean.setEvent(rs.getString("eventName"));
		bean.setData2(rs.getString("data2"));
		bean.setCaller_id(rs.getString("caller_id"));
		String call_date = rs.getString("call_date");
		// Keeps only the first 19 characters, so the column must be non-null and at least that
		// long, or this line throws.
		call_date = call_date.substring(0, 19);
		bean.setCall_date(call_date);
		bean.setCallid(rs.getString("callid"));
		// data2 holds the call duration in seconds
		String duration = bean.getData2();
		// With a null or empty data2, call_time stays null.
		if (duration != null && !duration.isEmpty()){
			long lduration = Utils.parseLongIfNull(duration, 0L);
			bean.setCall_time(Utils.convertSecsToMS(lduration));
		}
		if (logger.isDebugEnabled())
			logger.debug("AgentCallCreator: createBean: bean="+bean);
		return bean;
	}

	public static AgentCallCreator getCreator() {
		return creator;
	}

}
