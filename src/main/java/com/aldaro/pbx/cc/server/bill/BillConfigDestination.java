/*
 * Holds one billing destination row (its group link, prefix, codes, name and location) and the
 * shared creator that builds it from a JDBC ResultSet or from HTTP request parameters and binds it
 * to a prepared statement. The ResultSet path reads a destgroup column beside destgroupid, but
 * mapStatement binds the group only by its id. It then binds prefix, dircode, subcode, name, city
 * and state, and the id last when present. Any SQL that uses this creator must list its
 * placeholders in that order.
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

public class BillConfigDestination implements Entity<BillConfigDestination> {
	public static Logger logger = Logger.getLogger(BillConfigDestination.class);
    public static final String httpPkName = "id";
    public static final String sqlPkName = "id";
	private static UniCreator<BillConfigDestination> creator = new UniCreator<BillConfigDestination>() {
		@Override
		public BillConfigDestination createBean(ResultSet rs) throws SQLException {
    		BillConfigDestination instance = new BillConfigDestination();
            instance.setId(rs.getLong("id"));
            // getLong returns 0 for SQL NULL, so a group id of 0 is read as no group and stored as
            // null; a stored group id of 0 is treated the same way.
            Long destgroupid = rs.getLong("destgroupid");
            if (destgroupid!=null && destgroupid.longValue()==0L) {
                instance.setDestgroupid(null);
            } else {
                instance.setDestgroupid(rs.getLong("destgroupid"));
            }
            instance.setDestgroup(rs.getString("destgroup"));
            instance.setPrefix(rs.getString("prefix"));
            instance.setDircode(rs.getString("dircode"));
            instance.setName(rs.getString("name"));
            instance.setSubcode(rs.getString("subcode"));
            instance.setCity(rs.getString("city"));
            instance.setState(rs.getString("state"));
            return instance;
		}
		@SuppressWarnings("rawtypes")
		@Override
		public BillConfigDestination createBean(Map<String, String[]> parameters) {
    		BillConfigDestination instance = new BillConfigDestination();
    		String sid = Utils.getParameterAsString(parameters, "id");
            if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null"))
            	instance.setId(Long.valueOf(sid));
            else
            	instance.setId(null);
            
    		String destgroupid = Utils.getParameterAsString(parameters, "destgroupid");
            if (destgroupid != null && !destgroupid.isEmpty() && !destgroupid.equalsIgnoreCase("null"))
            	instance.setDestgroupid(Long.valueOf(destgroupid));
            else
            	instance.setDestgroupid(null);

            instance.setDestgroup(Utils.getParameterAsString(parameters, "destgroup"));
            instance.setDircode(Utils.getParameterAsString(parameters, "dircode"));
            instance.setPrefix(Utils.getParameterAsString(parameters, "prefix"));
            instance.setName(Utils.getParameterAsString(parameters, "name"));
            instance.setSubcode(Utils.getParameterAsString(parameters, "subcode"));
            instance.setCity(Utils.getParameterAsString(parameters, "city"));
            instance.setState(Utils.getParameterAsString(parameters, "state"));
            return instance;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, BillConfigDestination instance) throws SQLException {
            int param = 1;
            Long dgid = instance.getDestgroupid();
            try {
	            if (dgid!=null) {
	                stmt.setLong(param++, dgid);
	            } else {
	                stmt.setNull(param++, Types.BIGINT);
	            }
            } catch (SQLException ex) {
            	if (logger.isDebugEnabled()) logger.debug("mapStatement dgid="+dgid);
            }
            stmt.setString(param++, instance.getPrefix());
            stmt.setString(param++, instance.getDircode());
            stmt.setString(param++, instance.getSubcode());
            stmt.setString(param++, instance.getName());
            stmt.setString(param++, instance.getCity());
            stmt.setString(param++, instance.getState());

            Long id = instance.getId();
            try {
	            if (id!=null) {
	                stmt.setLong(param++, instance.getId());
	            } 
            } catch (SQLException ex) {
            }
		}
	};

	public static UniCreator<BillConfigDestination> getCreator() {
		return creator;
	}

	private Long id;
	private Long destgroupid;
	private String destgroup;
	private String prefix;
	private String name;
	private String dircode;
	private String direction;
	private String subcode;
	private String city;
	private String state;
	
	@Override
	public String getEntityIdAsString() {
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getDestgroupid() {
		return destgroupid;
	}

	public void setDestgroupid(Long destgroupid) {
		this.destgroupid = destgroupid;
	}

	public String getDestgroup() {
		return destgroup;
	}

	public void setDestgroup(String destgroup) {
		this.destgroup = destgroup;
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

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

}
