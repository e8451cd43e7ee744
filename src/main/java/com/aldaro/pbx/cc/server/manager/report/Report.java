/*
 * Report bean for a user-owned report row (id, username, name, description) plus a string of
 * component ids, with one shared UniCreator that builds beans from JDBC rows or HTTP parameter
 * maps and binds a bean's fields to insert and update statements. The binding order (username,
 * name, description, then id) must match the SQL the report DAO issues. Components never come from
 * the reports row; they arrive only from request parameters or are filled in later from a separate
 * detail table by the DAO.
 */
package com.aldaro.pbx.cc.server.manager.report;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Report obj.
 */
public class Report implements Entity {

	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	public static final String httpUser = "usr";
	public static final String sqlUser = "username";
	public static final String completeReportFakeIdAsString = "-1";
	public static final String completeReportNameKey = "cc_report_complete_name";
	public static final String completeReportDescKey = "cc_report_complete_desc";
	
	/**
	 * Single stateless creator shared by every caller through getCreator.
	 */
	private static UniCreator<Report> creator = new UniCreator<Report>() {
		
		// Builds a bean from the current row; components stay null because the reports columns
		// read here do not include them.
		@Override
		public Report createBean(ResultSet rs) throws SQLException {
			Report report = new Report();
			report.setId(rs.getLong(sqlPkName));
			report.setUser(rs.getString(sqlUser));
			report.setName(rs.getString("name"));
			report.setDesc(rs.getString("description"));
			return report;
		}

		@Override
		public Report createBean(Map<String, String[]> parameters) {
			Report report = new Report();
			String user = Utils.getParameterAsString(parameters, httpUser);
			// The literal text "null", in any letter case, counts as absent just like a missing or
			// empty parameter, so the bean gets a null user.
			if (user != null && !user.isEmpty() && !user.equalsIgnoreCase("null")){
				report.setUser(user);
			} else {
				report.setUser(null);
			}
			String sid = Utils.getParameterAsString(parameters, httpPkName);
			if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null")){
				// A non-numeric id such as "abc" makes Long.valueOf throw NumberFormatException
				// out of createBean.
				report.setId(Long.valueOf(sid));
			} else {
				report.setId(null);
			}
			
			report.setName(Utils.getParameterAsString(parameters, "name"));
			report.setDesc(Utils.getParameterAsString(parameters, "desc"));
			report.setComponents(Utils.getParameterAsString(parameters, "components"));
			return report;
		}

		/**
		 * sql params for insert:
		 * username, name, description
		 * sql params for update:
		 * username, name, description, id 
		 */
		@Override
		public void mapStatement(PreparedStatement stmt, Report r) throws SQLException {

			// username
			String user = r.getUser();
			// Parameters 1 to 3 are bound on every call; parameter 4 is bound only when the bean
			// has an id, which for an update supplies the WHERE id value.
			try {
				if (user != null) {
					stmt.setString(1, user);
				} else {
					stmt.setNull(1, Types.VARCHAR);
				}
			} catch (SQLException e) {
			}
			
			// name
			stmt.setString(2, r.getName());

			// desc
			stmt.setString(3, r.getDesc());
			
			// id, not used for INSERT, set if got a value
			Long id = r.getId();
			try {
				if (id != null) {
					stmt.setLong(4, id);
				}
			} catch (SQLException e) {
			}
		}
	};
	
	
	public static UniCreator<Report> getCreator() {
		return creator;
	}
	
	/*
	 * ----- Bean fields, getters and setters ------
	 */
	private Long id;
	private String name;
	private String desc;
	private String user;
	/**
	 * Component ids as one comma-separated string, written to and read from the report_components
	 * table by the DAO.
	 */
	private String components;

	/*
	 * (non-Javadoc)
	 * @see com.aldaro.pbx.server.manager.entity.Entity#getEntityIdAsString()
	 */
	@Override
	public String getEntityIdAsString(){
		// Unboxes id, so the bean needs a non-null id when this is called.
		return Long.toString( this.id );
	}
	
	@Override
	public String getHttpPkName(){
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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getComponents() {
		return components;
	}

	public void setComponents(String componentsAsCSV) {
		this.components = componentsAsCSV;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
