/*
 * Agent is a data bean for an agent row, with a static UniCreator that converts it to and from
 * JDBC and HTTP form. createBean(ResultSet) fills it from a query row, and createBean(Map) fills
 * it from request parameters. mapStatement writes it back as PreparedStatement parameters in a
 * fixed order. The paths cover different fields: first and last name, web user name and pass come
 * only from the database, and teams comes only from the request.
 */
package com.aldaro.pbx.cc.server.manager.agent;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class Agent implements Entity<Agent>
{
	/**
	 * These are the parameter and column names the creator uses; the key and the tenant id have
	 * separate HTTP and SQL spellings.
	 */
	public static final String httpPkName			= "id";
	public static final String sqlPkName			= "id";
	public static final String httpTenantId		= "current_tenant_id";
	public static final String httpTenantName		= "current_tenant_name";
	public static final String sqlTenantId 		= "tenantid";
	
	/**
	 * A single shared creator is handed out by getCreator; it has no fields, so all callers can
	 * reuse it.
	 */
	private static UniCreator<Agent> creator = new UniCreator<Agent>() {
		// Reads columns by name, so the query must select every column listed here. id and
		// tenantid go through getLong, which gives 0 rather than null for SQL NULL.
		@Override
		public Agent createBean(ResultSet rs) throws SQLException {
			Agent bean = new Agent();

			// allocate  from table
			bean.setId(rs.getLong("id"));
			bean.setTenantid(rs.getLong(sqlTenantId));
			bean.setName(rs.getString("name"));
			bean.setFirst_name(rs.getString("first_name"));
			bean.setLast_name(rs.getString("last_name"));
			bean.setDescription(rs.getString("description"));
			
			bean.setPassword(rs.getString("password"));
			bean.setWeb_users_name(rs.getString("web_users_name"));
			bean.setPass(rs.getString("pass"));
			
			bean.setOptions(rs.getString("options"));
			
			bean.setCrm_type(rs.getString("crm_type"));
			bean.setCrm_username(rs.getString("crm_username"));
			bean.setCrm_password(rs.getString("crm_password"));
			bean.setCrm_token(rs.getString("crm_token"));			
			
			return bean;
		}

		// id and tenant id become null when they are absent, empty or the text "null" in any case;
		// otherwise Long.valueOf parses them, so "12" gives 12 and "abc" throws
		// NumberFormatException.
		@Override
		public Agent createBean(Map<String, String[]> parameters) {
			Agent bean = new Agent();
			String tid = Utils.getParameterAsString(parameters, httpTenantId); 
			if (tid != null && !tid.isEmpty()&& !tid.equalsIgnoreCase("null")) {
				bean.setTenantid(Long.valueOf(tid));
			} else {
				bean.setTenantid(null);
			}
			
			String sid = Utils.getParameterAsString(parameters, httpPkName); 
			if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null")) {
				bean.setId(Long.valueOf(sid));
			} else {
				bean.setId(null);
			}
			
			// first_name, last_name, web_users_name and pass are not read from the request and
			// stay null.
			bean.setName(Utils.getParameterAsString(parameters, "name"));
			bean.setDescription(Utils.getParameterAsString(parameters, "description"));
			bean.setPassword(Utils.getParameterAsString(parameters, "password"));
			bean.setOptions(Utils.getParameterAsString(parameters, "options"));
			
			bean.setCrm_type(Utils.getParameterAsString(parameters, "crm_type"));
			bean.setCrm_username(Utils.getParameterAsString(parameters, "crm_username"));
			bean.setCrm_password(Utils.getParameterAsString(parameters, "crm_password"));
			bean.setCrm_token(Utils.getParameterAsString(parameters, "crm_token"));
			
			// teams is taken as one CSV string, and mapStatement does not write it.
			bean.setTeams(Utils.getParameterAsString(parameters, "teams"));
			
			return bean;
		}

		// Binds placeholders in this order: name, description, tenant id, password, options,
		// crm_type, crm_username, crm_password, crm_token, then id as the tenth only when it is
		// non-null. The SQL that uses it must list its placeholders in the same order; with a null
		// id only nine are bound.
		@Override
		public void mapStatement(PreparedStatement stmt, Agent r) throws SQLException {
			int pn = 0; 

			stmt.setString(++pn, r.getName());
			stmt.setString(++pn, r.getDescription());
			Long tid = r.getTenantid();
			try {
				// The index moves forward before the null check, so the later parameters keep
				// their positions whether or not a tenant id exists.
				++pn;
				if (tid != null) {
					stmt.setLong(pn, tid);
				} else {
					stmt.setNull(pn, java.sql.Types.BIGINT);
				}
			} catch (SQLException e) {
			}
			stmt.setString(++pn, r.getPassword());
			stmt.setString(++pn, r.getOptions());
			stmt.setString(++pn, r.getCrm_type());
			stmt.setString(++pn, r.getCrm_username());
			stmt.setString(++pn, r.getCrm_password());
			stmt.setString(++pn, r.getCrm_token());
			Long id = r.getId();
			try {
				if (id != null) stmt.setLong(++pn, id);
			} catch (SQLException e) {
			}
		}
	};

	public static UniCreator<Agent> getCreator() {
		return creator;
	}

	private Long 		id;
	private Long		tenantid;
	private String		name;
	private String		first_name;
	private String		last_name;
	private String		description;
	
	private String		password;
	private String		web_users_name;
	private String		pass;
	
	private String		options;		
	
	private String 		crm_type; 		// CRM system type
	private String 		crm_username; 	// username for the CRM system if applicable
	private String 		crm_password; 	// password for the CRM system if applicable
	private String 		crm_token; 		// token for the CRM system if applicable
	
	private String		teams;			// teams as CSV
	
	/**
	 * Long.toString unboxes id, so the bean needs a non-null id when this is called.
	 */
	public String getEntityIdAsString() {
		return Long.toString(id);
	}
	/**
	 * Returns the shared HTTP key name "id", so every agent uses the same request parameter for
	 * its key.
	 */
	public String getHttpPkName() { return httpPkName; }

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	public Long getTenantid() {
		return tenantid;
	}
	public void setTenantid(Long tenantid) {
		this.tenantid = tenantid;
	}
	public void setTeams(String teamsAsCSV) {
		this.teams = teamsAsCSV;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTeams() {
		return teams;
	}
	public String getFirst_name() {
		return first_name;
	}
	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}
	public String getLast_name() {
		return last_name;
	}
	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	public String getWeb_users_name() {
		return web_users_name;
	}
	public void setWeb_users_name(String web_users_name) {
		this.web_users_name = web_users_name;
	}
	public String getPass() {
		return pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}
	public String getCrm_type() {
		return crm_type;
	}
	public void setCrm_type(String crm_type) {
		this.crm_type = crm_type;
	}
	public String getCrm_username() {
		return crm_username;
	}
	public void setCrm_username(String crm_username) {
		this.crm_username = crm_username;
	}
	public String getCrm_password() {
		return crm_password;
	}
	public void setCrm_password(String crm_password) {
		this.crm_password = crm_password;
	}
	public String getCrm_token() {
		return crm_token;
	}
	public void setCrm_token(String crm_token) {
		this.crm_token = crm_token;
	}
	
}
