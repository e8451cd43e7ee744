/*
 * Holds one row of bill_ratedetails and, through a shared UniCreator, converts it to and from JDBC
 * and request form. Rows arrive through createBean(ResultSet) and request parameters through
 * createBean(Map). mapStatement binds the fields to a PreparedStatement in the column order of
 * BillConfigRatedetailDao's insert and update statements. Start and end times, rate and connection
 * fee are kept as unparsed strings. rateid, increment, mintime and daytype are Long values, where
 * null means unset.
 */
package com.aldaro.pbx.cc.server.bill;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.apache.log4j.Logger;

public class BillConfigRatedetail implements Entity<BillConfigRatedetail> {
	public static Logger logger = Logger.getLogger(BillConfigRatedetail.class);
	/**
	 * Both the request parameter name and the SQL key column are "id".
	 */
	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";

	private Long id;
	private Long rateid;
	private String starttime;
	private String endtime;
	private String rate;
	private String connectionfee;
	private Long increment;
	private Long mintime;
	private Long daytype;

	/**
	 * One stateless creator is shared by every caller through getCreator.
	 */
	private static UniCreator<BillConfigRatedetail> creator = new UniCreator<BillConfigRatedetail>() {

		@Override
		public BillConfigRatedetail createBean(ResultSet rs) throws SQLException {
			BillConfigRatedetail instance = new BillConfigRatedetail();
			// Columns are read by name, so they must match the select list in
			// BillConfigRatedetailDao.
			instance.setId(rs.getLong("id"));
			Long rateid = rs.getLong("rateid");
			// JDBC getLong returns 0 for SQL NULL, so a rateid of 0 is stored as null rather than
			// 0.
			if(rateid != null && rateid == 0)
			{instance.setRateid(null);}else{instance.setRateid(rs.getLong("rateid"));}
			instance.setStarttime(rs.getString("starttime"));
			instance.setEndtime(rs.getString("endtime"));
			instance.setRate(rs.getString("rate"));
			instance.setConnectionfee(rs.getString("connectionfee"));
			// Unlike rateid, a NULL increment, mintime or daytype is read as 0.
			instance.setIncrement(rs.getLong("increment"));
			instance.setMintime(rs.getLong("mintime"));
			instance.setDaytype(rs.getLong("daytype"));
			return instance;
		}

		@Override
		public BillConfigRatedetail createBean(Map<String, String[]> parameters) {
			BillConfigRatedetail instance = new BillConfigRatedetail();
			String sid = Utils.getParameterAsString(parameters, "id");
			// An id that is absent, empty or the text "null" in any letter case becomes null. Any
			// other value goes through Long.valueOf, so "12a" throws NumberFormatException.
			// rateid, increment, mintime and daytype follow the same rule.
			if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null")) 
			{instance.setId(Long.valueOf(sid));} else {instance.setId(null);}
			String rateid = Utils.getParameterAsString(parameters, "rateid");
			if (rateid != null && !rateid.isEmpty() && !rateid.equalsIgnoreCase("null")) 
			{instance.setRateid(Long.valueOf(rateid));} else {instance.setRateid(null);}
			// String fields are copied as given and stay null when the parameter is absent.
			instance.setStarttime(Utils.getParameterAsString(parameters, "starttime"));
			instance.setEndtime(Utils.getParameterAsString(parameters, "endtime"));
			instance.setRate(Utils.getParameterAsString(parameters, "rate"));
			instance.setConnectionfee(Utils.getParameterAsString(parameters, "connectionfee"));
			String increment = Utils.getParameterAsString(parameters, "increment");
			if (increment != null && !increment.isEmpty() && !increment.equalsIgnoreCase("null")) 
			{instance.setIncrement(Long.valueOf(increment));} else {instance.setIncrement(null);}
			String mintime = Utils.getParameterAsString(parameters, "mintime");
			if (mintime != null && !mintime.isEmpty() && !mintime.equalsIgnoreCase("null")) 
			{instance.setMintime(Long.valueOf(mintime));} else {instance.setMintime(null);}

			String daytype = Utils.getParameterAsString(parameters, "daytype");
			if (daytype != null && !daytype.isEmpty() && !daytype.equalsIgnoreCase("null")) 
			{instance.setDaytype(Long.valueOf(daytype));} else {instance.setDaytype(null);}
			return instance;
		}

		@Override
		public void mapStatement(PreparedStatement stmt,
				BillConfigRatedetail instance) throws SQLException {

			// Positions are fixed: 1 rateid, 2 to 5 the four strings, 6 increment, 7 mintime, 8
			// daytype, 9 id.
			int param = 1;
			Long rateid = instance.getRateid();
			// A null Long is bound as SQL NULL of type BIGINT, so the column is set to NULL rather
			// than skipped.
			try{if(rateid != null){stmt.setLong(param, rateid);}else{stmt.setNull(param, Types.BIGINT);}}catch(SQLException e){if(logger.isDebugEnabled()){logger.debug("mapStatement rateid=" + rateid);}}
			param++;stmt.setString(param, instance.getStarttime());
			param++;stmt.setString(param, instance.getEndtime());
			param++;stmt.setString(param, instance.getRate());
			param++;stmt.setString(param, instance.getConnectionfee());
			param++;
			Long increment = instance.getIncrement();
			try{if(increment != null){stmt.setLong(param, increment);}else{stmt.setNull(param, Types.BIGINT);}}catch(SQLException e){if(logger.isDebugEnabled()){logger.debug("mapStatement increment=" + increment);}}
			param++;
			Long mintime = instance.getMintime();
			try{if(mintime != null){stmt.setLong(param, mintime);}else{stmt.setNull(param, Types.BIGINT);}}catch(SQLException e){if(logger.isDebugEnabled()){logger.debug("mapStatement mintime=" + mintime);}}
			param++;
			Long daytype = instance.getDaytype();
			try{if(daytype != null){stmt.setLong(param, daytype);}else{stmt.setNull(param, Types.BIGINT);}}catch(SQLException e){if(logger.isDebugEnabled()){logger.debug("mapStatement daytype=" + daytype);}}
			param++;
			// id is bound as the ninth parameter only when it is non-null. This matches the WHERE
			// id = ? of the update statement; the insert statement has eight placeholders.
			Long id = instance.getId();
			try{if(id != null){stmt.setLong(param, instance.getId());}}catch(SQLException e){}
		}

	};

	/**
	 * Returns the same shared creator on each call.
	 */
	public static UniCreator<BillConfigRatedetail> getCreator() {
		return creator;
	}

	@Override
	public String getEntityIdAsString() {
		// Unboxes id, so an entity whose id is null throws NullPointerException here.
		return Long.toString(id);
	}

	@Override
	public String getHttpPkName() {
		return httpPkName;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRateid() {
		return rateid;
	}

	public void setRateid(Long rateid) {
		this.rateid = rateid;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getConnectionfee() {
		return connectionfee;
	}

	public void setConnectionfee(String connectionfee) {
		this.connectionfee = connectionfee;
	}

	public Long getIncrement() {
		return increment;
	}

	public void setIncrement(Long increment) {
		this.increment = increment;
	}

	public Long getMintime() {
		return mintime;
	}

	public void setMintime(Long mintime) {
		this.mintime = mintime;
	}

	public Long getDaytype() {
		return daytype;
	}

	public void setDaytype(Long daytype) {
		this.daytype = daytype;
	}
}
