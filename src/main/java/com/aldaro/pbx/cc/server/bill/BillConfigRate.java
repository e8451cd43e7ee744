/*
 * Holds one billing rate, which ties a tariff to a destination and carries a ghost minimum
 * percentage. Fields such as tariff, destname, direction and ratedetails are read only from result
 * rows. The static creator builds a rate from a result row, where ids of 0 become null, or from
 * request parameters. It binds tariffid, destid, ghostMinPercent and then, when set, id into a
 * prepared statement, so a matching statement needs its placeholders in that order.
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

public class BillConfigRate implements Entity<BillConfigRate> {
	public static Logger logger = Logger.getLogger(BillConfigRate.class);

	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	
	private Long id;
	private Long destid;
	private String prefix;
	private String destname;
	private String dircode;
	private String direction;
	/**
	 * Kept as text. A missing or empty request value is stored as null.
	 */
	private String ghostMinPercent;
	private String subcode;
	private Long tariffid;
	private String tariff;
	private String ratedetails;
		
	private static UniCreator<BillConfigRate> creator = new UniCreator<BillConfigRate>() {
		
		@Override
		public BillConfigRate createBean(ResultSet rs) throws SQLException {
			BillConfigRate instance = new BillConfigRate();
			instance.setId(rs.getLong("id"));
		  	// ResultSet.getLong returns 0 for a SQL NULL, so 0 is turned back into null for
		  	// tariffid and here for destid. The id is not converted this way and stays 0.
		  	Long tariffid = rs.getLong("tariffid");
		  	if(tariffid!=null && tariffid==0) {
		  		instance.setTariffid(null);
		  	} else {
		  		instance.setTariffid(tariffid);
		  	}
		  	// These column labels, including tariff, destname, direction, ghost_min_perc and
		  	// ratedetails, must all be present in the query's result. An unknown label makes the
		  	// JDBC getter throw SQLException.
		  	instance.setTariff(rs.getString("tariff"));
		  	Long destid = rs.getLong("destid");
		  	if(destid!=null && destid==0) {
		  		instance.setDestid(null);
		  	} else {
		  		instance.setDestid(destid);
		  	}
		  	instance.setPrefix(rs.getString("prefix"));
		  	instance.setDestname(rs.getString("destname"));
		  	instance.setSubcode(rs.getString("subcode"));
		  	instance.setDircode(rs.getString("dircode"));
	  	  	instance.setDirection(rs.getString("direction"));
		  	instance.setGhostMinPercent(rs.getString("ghost_min_perc"));
		  	instance.setRatedetails(rs.getString("ratedetails"));
		  	
			return instance;
		}

		@Override
		public BillConfigRate createBean(Map<String, String[]> parameters) {
			BillConfigRate instance = new BillConfigRate();
			
			String sid = Utils.getParameterAsString(parameters, "id"); 
			// The id, tariffid and destid each follow the same rule: missing, empty or "null" (any
			// case) becomes null, and any other text must parse as a long or NumberFormatException
			// is thrown.
			if(sid==null || sid.isEmpty() || sid.equalsIgnoreCase("null")) {
				instance.setId(null);
			} else {
				instance.setId(Long.valueOf(sid));
			}
			String tariffid = Utils.getParameterAsString(parameters, "tariffid"); 
			if(tariffid==null || tariffid.isEmpty() || tariffid.equalsIgnoreCase("null")) {
				instance.setTariffid(null);
			} else {
				instance.setTariffid(Long.valueOf(tariffid));
			}
			String destid = Utils.getParameterAsString(parameters, "destid"); 
			if(destid==null || destid.isEmpty() || destid.equalsIgnoreCase("null")) {
				instance.setDestid(null);
			} else {
				instance.setDestid(Long.valueOf(destid));
			}
			// An empty string becomes null, so it is bound as a null value rather than as "".
			String ghostMinPercent = Utils.getParameterAsString(parameters, "ghostMinPercent");
			instance.setGhostMinPercent(ghostMinPercent == null || ghostMinPercent.isEmpty() ? null : ghostMinPercent);
		    // Direction, tariff and ratedetails are not read from the request, so beans built here
		    // leave them null.
		    instance.setDircode(Utils.getParameterAsString(parameters, "dircode"));
		    instance.setPrefix(Utils.getParameterAsString(parameters, "prefix"));
		    instance.setDestname(Utils.getParameterAsString(parameters, "destname"));
		    instance.setSubcode(Utils.getParameterAsString(parameters, "subcode"));

			return instance;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, BillConfigRate instance) throws SQLException {
			// The bind order is tariffid, destid, ghostMinPercent, then id when it is present. A
			// null tariffid or destid is sent as a typed BIGINT NULL.
			int param = 1;
			Long tariffid = instance.getTariffid(); 
			try {
				if(tariffid!=null) {
					// param++ is evaluated before the call, so even if the bind throws and the
					// exception is logged, the index still advances and later values keep their
					// own positions.
					stmt.setLong(param++, tariffid);
				} else {
					stmt.setNull(param++, Types.BIGINT);
				}
			} catch(SQLException e) {
				if(logger.isDebugEnabled()) logger.debug("mapStatement tariffid=" + tariffid);
			}				
			Long destid = instance.getDestid(); 
			try {
				if(destid!=null) {
					stmt.setLong(param++, destid);
				} else {
					stmt.setNull(param++, Types.BIGINT);
				}
			} catch(SQLException e) {
				if(logger.isDebugEnabled()) logger.debug("mapStatement destid=" + destid);
			}				
			stmt.setString(param++, instance.getGhostMinPercent());
			Long id = instance.getId();
			try {
				// The id is bound in the fourth position only when it is set. That lets one
				// mapping serve a statement with three placeholders and one with four.
				if(id!=null) stmt.setLong(param++, instance.getId());
			} catch(SQLException e) {}				
		}
	};
	
	public static UniCreator<BillConfigRate> getCreator() {
		return creator;
	}
	
	@Override
	public String getEntityIdAsString() {
		// The id must be set: a null id throws NullPointerException when it is unboxed.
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

	public String getDestname() {
		return destname;
	}

	public void setDestname(String name) {
		this.destname = name;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getDircode() {
		return dircode;
	}

	public void setDircode(String dircode) {
		this.dircode = dircode;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getSubcode() {
		return subcode;
	}

	public void setSubcode(String subcode) {
		this.subcode = subcode;
	}

	public String getGhostMinPercent() {
		return ghostMinPercent;
	}

	public void setGhostMinPercent(String ghostMinPercent) {
		this.ghostMinPercent = ghostMinPercent;
	}

	public Long getTariffid() {
		return tariffid;
	}

	public void setTariffid(Long tariffid) {
		this.tariffid = tariffid;
	}

	public String getTariff() {
		return tariff;
	}

	public void setTariff(String tariff) {
		this.tariff = tariff;
	}

	public Long getDestid() {
		return destid;
	}

	public void setDestid(Long destid) {
		this.destid = destid;
	}

	public String getRatedetails() {
		return ratedetails;
	}

	public void setRatedetails(String ratedetails) {
		this.ratedetails = ratedetails;
	}

}
