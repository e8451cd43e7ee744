/*
 * Holds one destination-group row (id, name, desttype, flag, dests) and the shared creator that
 * builds it from a JDBC ResultSet or from HTTP request parameters and binds it to insert and
 * update statements. The dests value comes only from query results, where the DAO fills it with a
 * count of the group's destinations; request parameters never set it and statements never bind it.
 */
package com.aldaro.pbx.cc.server.bill;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class BillConfigDestgroup implements Entity<BillConfigDestgroup> {
    public static final String httpPkName = "id";
    public static final String sqlPkName = "id";
    private static UniCreator<BillConfigDestgroup> creator;

    static {
	creator = new UniCreator<BillConfigDestgroup>() {
	    public BillConfigDestgroup createBean(ResultSet rs) throws SQLException {
		BillConfigDestgroup instance = new BillConfigDestgroup();
		instance.setId(rs.getLong("id"));
		instance.setName(rs.getString("name"));
		instance.setDesttype(rs.getString("desttype"));
		instance.setFlag(rs.getString("flag"));
		instance.setDests(rs.getString("dests"));
		return instance;
	    }

	    @SuppressWarnings("rawtypes")
	    public BillConfigDestgroup createBean(Map<String, String[]> parameters) {
		BillConfigDestgroup instance = new BillConfigDestgroup();

		String sid = Utils.getParameterAsString(parameters, "id");
		if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null"))
		    instance.setId(Long.valueOf(sid));
		else
		    instance.setId(null);

		instance.setName(Utils.getParameterAsString(parameters, "name"));
		instance.setDesttype(Utils.getParameterAsString(parameters, "desttype"));
		instance.setFlag(Utils.getParameterAsString(parameters, "flag"));
		return instance;
	    }

	    @Override
	    public void mapStatement(PreparedStatement stmt, BillConfigDestgroup instance) throws SQLException {
		int param = 1;
		stmt.setString(param++, instance.getName());
		stmt.setString(param++, instance.getDesttype());
		stmt.setString(param++, instance.getFlag());

		Long id = instance.getId();
		try {
		    if (id != null)
			stmt.setLong(param++, instance.getId());
		} catch (SQLException ex) {
		}
	    }
	};
    }

    public static UniCreator<BillConfigDestgroup> getCreator() {
	return creator;
    }

    private Long id;
    private String name;
    private String desttype;
    private String flag;
    private String dests;

    /**
     * Long.toString unboxes id, so calling this on a bean with no id throws NullPointerException.
     */
    public String getEntityIdAsString() {
	return Long.toString(id);
    }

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

    public String getDesttype() {
	return desttype;
    }

    public void setDesttype(String desttype) {
	this.desttype = desttype;
    }

    public String getFlag() {
	return flag;
    }

    public void setFlag(String flag) {
	this.flag = flag;
    }

    public String getDests() {
	return dests;
    }

    public void setDests(String dests) {
	this.dests = dests;
    }
}
