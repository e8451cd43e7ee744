/*
 * Holds one web user row with id, name, pass and a groups string, plus the shared creator that
 * turns database rows or request parameters into instances and binds an instance to a prepared
 * statement.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class PermsWebminUser implements Entity <PermsWebminUser> {
	
	public static Logger logger = Logger.getLogger(PermsWebminUser.class);

	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	public static final String httpTenantId = "current_tenant_id";
	public static final String sqlTenantId = "tenantid";
	
	/**
	 * Stateless creator shared through getCreator; the row mapper fills id, name and pass only,
	 * while the parameter mapper also fills groups.
	 */
	private static UniCreator<PermsWebminUser> creator = new UniCreator<PermsWebminUser>() {

		@Override
		public PermsWebminUser createBean(ResultSet rs) throws SQLException {
			PermsWebminUser instance = new PermsWebminUser();

			instance.setId(rs.getLong(PermsWebminUser.sqlPkName));
			instance.setName(rs.getString("name"));
			instance.setPass(rs.getString("pass"));
			
			return instance;
		}


		@Override
		public PermsWebminUser createBean(Map<String, String[]> parameters) {
			PermsWebminUser instance = new PermsWebminUser();

			String sid = Utils.getParameterAsString(parameters, PermsWebminUser.httpPkName);
			// The id counts as absent when missing, empty or the text null in any letter case; any
			// other value goes to Long.valueOf, which throws NumberFormatException for non-numeric
			// text.
			if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null")) {
				instance.setId(Long.valueOf(sid));
			} else {
				instance.setId(null);
			}
			instance.setName(Utils.getParameterAsString(parameters, "name"));
			instance.setPass(Utils.getParameterAsString(parameters, "pass"));
			instance.setGroups(Utils.getParameterAsString(parameters, "groups"));
			return instance;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, PermsWebminUser instance) throws SQLException {
			
			// Binds name to index 1 and pass to index 2. The id goes to index 3 only when set, so
			// a null id leaves two values bound, and a SQLException from binding index 3 is logged
			// at debug level and not rethrown.
			stmt.setString(1, instance.getName());
			stmt.setString(2, instance.getPass());
			
			Long id = instance.getId();
			try {
				if (id != null) {
					stmt.setLong(3, instance.getId());
				} 
			} catch (SQLException e) {
				if (PermsWebminUser.logger.isDebugEnabled()) {
					PermsWebminUser.logger.debug("mapStatement id="+id);
				}
			} 
		}
		
		
	};
	
	private Long id;
	private String name;
	private String pass;
	
	private String groups;
	
	public PermsWebminUser() {
		super();
	}
	
	
	public static UniCreator<PermsWebminUser> getCreator() {
		return creator;
	}
	
	/**
	 * Unboxes id, so a null id throws NullPointerException.
	 */
	@Override
	public String getEntityIdAsString() {
		return Long.toString(id);
	}

	@Override
	public String getHttpPkName() {
		return PermsWebminUser.httpPkName;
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


	public String getPass() {
		return pass;
	}


	public void setPass(String pass) {
		this.pass = pass;
	}


	public String getGroups() {
		return groups;
	}


	public void setGroups(String groups) {
		this.groups = groups;
	}
}
