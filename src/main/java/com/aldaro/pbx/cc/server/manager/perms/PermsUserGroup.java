/*
 * Bean for a permission group row in perms_groups plus its member users and roles, carried as
 * comma-separated id strings. Its static creator builds instances from a JDBC row or from HTTP
 * parameters and binds them to insert and update statements. Rows from the database fill only the
 * group columns; the users and roles strings are set separately by PermsUserGroupDao from detail
 * queries.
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

public class PermsUserGroup implements Entity<PermsUserGroup>{

	public static Logger logger = Logger.getLogger(PermsUserGroup.class);

	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	/**
	 * Name of the HTTP parameter that supplies the tenant, while sqlTenantId is the matching
	 * column.
	 */
	public static final String httpTenantId = "current_tenant_id";
	public static final String sqlTenantId = "tenantid";

	
	private Long id;
	private String name;
	private String description;
	private Long tenantid;
	/**
	 * Comma-separated user ids of the group's members.
	 */
	private String users;
	/**
	 * Comma-separated role ids attached to the group.
	 */
	private String roles;
	
	public static UniCreator<PermsUserGroup> getCreator() {
		return creator;
	}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public Long getTenantid() {
		return tenantid;
	}

	public void setTenantid(Long tenantid) {
		this.tenantid = tenantid;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	private static UniCreator<PermsUserGroup> creator =  new UniCreator<PermsUserGroup>() {

		@Override
		public PermsUserGroup createBean(ResultSet rs) throws SQLException {

			PermsUserGroup instance = new PermsUserGroup();
			instance.setId(rs.getLong("id"));
			// getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing tenant as
			// null instead of tenant 0.
			Long tenantid = rs.getLong("tenantid");
			instance.setTenantid(rs.wasNull() ? null : tenantid);
			instance.setName(rs.getString("name"));
			instance.setDescription(rs.getString("description"));

			return instance;
		}

		@Override
		public PermsUserGroup createBean(Map<String, String[]> parameters) {
			
			PermsUserGroup instance = new PermsUserGroup(); 
			
			String tid = Utils.getParameterAsString(parameters, httpTenantId);
			// Only a non-empty value other than the literal "null" in any case is parsed; "null"
			// from the client becomes a null tenant.
			if(tid != null && !tid.isEmpty() && !tid.equalsIgnoreCase("null")) {
				instance.setTenantid(Long.valueOf(tid));
			} else {
				instance.setTenantid(null);
			}

			String sid = Utils.getParameterAsString(parameters, httpPkName);
			// Same rule for the id: absent, empty or "null" leaves the id null, as for a new
			// group.
			if(sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null")) {
				instance.setId(Long.valueOf(sid));
			} else {
				instance.setId(null);
			}

			instance.setName(Utils.getParameterAsString(parameters, "name"));
			instance.setDescription(Utils.getParameterAsString(parameters, "description"));
			instance.setUsers(Utils.getParameterAsString(parameters, "users"));
			instance.setRoles(Utils.getParameterAsString(parameters, "roles"));
			
			return instance;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, PermsUserGroup instance) throws SQLException {

			// Parameters 1 to 3 are tenant, name and description, the order used by both the
			// insert and the update SQL; a null tenant is bound as BIGINT NULL.
			Long tid = instance.getTenantid();
			try {
				if (tid != null) {
					stmt.setLong(1, tid);
				} else {
					stmt.setNull(1, java.sql.Types.BIGINT);
				}
			} catch (SQLException e){
				;
			}
			stmt.setString(2, instance.getName());
			stmt.setString(3, instance.getDescription());
			// Index 4 is the WHERE id of the update statement; it is set only when an id exists,
			// and an SQLException from setting it is logged at debug level only.
			Long id = instance.getId();
			try {
				if (id != null) {
					stmt.setLong(4, instance.getId());
				} 
			} catch (SQLException e){
				if(logger.isDebugEnabled()) {
					logger.debug("mapStatement id="+id);
				}
			}			
		}
		
	};

}
