/*
 * Holds one permission role and converts it between database rows, HTTP request parameters and SQL
 * statement parameters through a single shared UniCreator. Reading from a ResultSet fills only id,
 * tenantid, name and description, while parsing a request also fills the permission and
 * recording-scope strings. mapStatement binds tenantid, name and description as parameters 1 to 3,
 * and binds id as parameter 4 only when it is present. rolePermissionsEI holds JSON text that
 * transformEI2List turns into PermissionsEI objects, and the resulting list is kept in a transient
 * field.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PermsRole implements Entity<PermsRole> {
	
	/** The log4j logger */
	public static Logger logger = Logger.getLogger(PermsRole.class);
	
	/**
	 * Both the HTTP parameter and the SQL column for the primary key are named "id".
	 */
	public final static String httpPkName = "id";
	public final static String sqlPkName = "id";
	
	/**
	 * The tenant arrives in requests under a different name from its SQL column.
	 */
	public final static String httpTenantId = "current_tenant_id";
	public final static String sqlTenantId = "tenantid";
	/**
	 * Keeps no per-call state, so one creator is shared by all callers.
	 */
	private static UniCreator<PermsRole> creator = new UniCreator<PermsRole>() {
		@Override
		public PermsRole createBean(ResultSet rs) throws SQLException {
			PermsRole instance = new PermsRole();
			instance.setId( rs.getLong("id"));
			instance.setTenantid( rs.getLong("tenantid") );
			instance.setName( rs.getString("name") );
			instance.setDescription( rs.getString("description") );
			return instance;
		}
		@Override
		public PermsRole createBean(Map<String,String[]> parameters) {
			PermsRole instance = new PermsRole();
			// Missing, empty or "null" values leave tenantid and id as null
			String tid = Utils.getParameterAsString(parameters, PermsRole.httpTenantId);
			// For example, "42" gives 42L, while "", "NULL" or a missing parameter give null; a
			// non-numeric value such as "abc" makes Long.valueOf throw NumberFormatException.
			if (tid != null && !tid.isEmpty() && ! tid.equalsIgnoreCase("null") )
				instance.setTenantid(Long.valueOf(tid));
			else
				instance.setTenantid(null);
			String sid = Utils.getParameterAsString(parameters, PermsRole.httpPkName);
			if (sid != null && !sid.isEmpty() && ! sid.equalsIgnoreCase("null") )
				instance.setId(Long.valueOf(sid));
			else
				instance.setId(null);
			// These values are copied as raw strings with no checks.
			instance.setName( Utils.getParameterAsString(parameters, "name"));
			instance.setDescription( Utils.getParameterAsString(parameters, "description") );
			instance.setRolePermissions( Utils.getParameterAsString(parameters, "rolePermissions") );
			instance.setRolePermissionsEI( Utils.getParameterAsString(parameters, "rolePermissionsEI") );
			instance.setRecordings_perms_level( Utils.getParameterAsString(parameters, "recordings_perms_level") );
			instance.setRecordings_perms_queues( Utils.getParameterAsString(parameters, "recordings_perms_queues") );
			instance.setRecordings_perms_agents( Utils.getParameterAsString(parameters, "recordings_perms_agents") );
			instance.setPerms_queues( Utils.getParameterAsString(parameters, "perms_queues") );
			instance.setPerms_agents( Utils.getParameterAsString(parameters, "perms_agents") );
			return instance;
		}
		@Override
		public void mapStatement(PreparedStatement stmt, PermsRole instance) throws SQLException {
			Long tid = instance.getTenantid();
			try {
				// A null tenant is bound as SQL NULL of type BIGINT; if the bind throws, the error
				// is logged at debug level and binding continues.
				if (tid != null)
					stmt.setLong(1, tid);
				else
					stmt.setNull(1, java.sql.Types.BIGINT);
			}
			catch (SQLException e) {
				if ( logger.isDebugEnabled() )
					logger.debug( "mapStatement tenantid=" + tid );
			}
			stmt.setString(2, instance.getName());
			stmt.setString(3, instance.getDescription());
			Long id = instance.getId();
			try {
				// Parameter 4 is bound only when id is non-null; if the bind throws, the exception
				// is caught and logged at debug level.
				if (id != null)
					stmt.setLong(4, instance.getId());
			}
			catch (SQLException e) {
				if ( logger.isDebugEnabled() )
					logger.debug( "mapStatement id=" + id );
			}
		}
	};
	
	public static UniCreator<PermsRole> getCreator() {
		return creator;
	}
	
	@Override
	public String getEntityIdAsString() {
		// Unboxes id and formats it, so an id of 7 gives "7".
		return Long.toString( id );
	}
	
	@Override
	public String getHttpPkName(){
		return PermsRole.httpPkName; 
	}
	
	/**
	 * Returns null rather than an empty list for null or empty input, while the JSON "[]" gives an
	 * empty list; malformed JSON makes Gson throw JsonSyntaxException.
	 */
	public static List<PermissionsEI> transformEI2List(String rolePermissionsEI, Gson gson) {
		List<PermissionsEI> result = null;
		if (rolePermissionsEI != null && ! rolePermissionsEI.isEmpty()) {
			// TypeToken keeps the generic list type for deserialization
			result = gson.fromJson(rolePermissionsEI, new TypeToken<ArrayList<PermissionsEI>>(){}.getType());
		}
		return result; 
	}

	// ********************************
	//    Fields
	// ********************************
			
	private Long id;
	private String name;
	private String description;
	private Long tenantid;
	private String rolePermissions;
	/**
	 * Raw JSON text of the EI permissions, which transformEI2List parses.
	 */
	private String rolePermissionsEI;
	/**
	 * Marked transient, so Gson skips it when serializing; neither creator method fills it, and it
	 * is set only through its setter.
	 */
	private transient List<PermissionsEI> rolePermissionsEIList;
	/**
	 * The recording and perms scope strings are stored exactly as received from the request.
	 */
	private String recordings_perms_level;
	private String recordings_perms_queues;
	private String recordings_perms_agents;
	private String perms_queues;
	private String perms_agents;
	
	// ********************************
	// Getters / setters 
	// ********************************
	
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

	public String getRolePermissions() {
		return rolePermissions;
	}
	
	public void setRolePermissions(String rolePermissions) {
		this.rolePermissions = rolePermissions;
	}
	
	public String getRolePermissionsEI() {
		return rolePermissionsEI;
	}
	
	public void setRolePermissionsEI(String rolePermissionsEI) {
		this.rolePermissionsEI = rolePermissionsEI;
	}

	public List<PermissionsEI> getRolePermissionsEIList() {
		return rolePermissionsEIList;
	}

	public void setRolePermissionsEIList(List<PermissionsEI> rolePermissionsEIList) {
		this.rolePermissionsEIList = rolePermissionsEIList;
	}

	public String getRecordings_perms_level() {
		return recordings_perms_level;
	}

	public void setRecordings_perms_level(String recordings_perms_level) {
		this.recordings_perms_level = recordings_perms_level;
	}

	public String getRecordings_perms_queues() {
		return recordings_perms_queues;
	}

	public void setRecordings_perms_queues(String recordings_perms_queues) {
		this.recordings_perms_queues = recordings_perms_queues;
	}

	public String getRecordings_perms_agents() {
		return recordings_perms_agents;
	}

	public void setRecordings_perms_agents(String recordings_perms_agents) {
		this.recordings_perms_agents = recordings_perms_agents;
	}

	public String getPerms_queues() {
		return perms_queues;
	}

	public void setPerms_queues(String perms_queues) {
		this.perms_queues = perms_queues;
	}

	public String getPerms_agents() {
		return perms_agents;
	}

	public void setPerms_agents(String perms_agents) {
		this.perms_agents = perms_agents;
	}

}
