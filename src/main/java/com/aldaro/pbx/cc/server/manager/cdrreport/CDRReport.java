/*
 * Holds one CDR report definition (owner, name, description, id and a comma-separated list of
 * component ids) and supplies a shared UniCreator that converts it between result-set rows, HTTP
 * parameter maps and prepared-statement parameters. The DAO reads rows through
 * createBean(ResultSet), the manager builds beans from requests through createBean(Map), and
 * mapStatement binds a bean to the insert and update statements.
 */
package com.aldaro.pbx.cc.server.manager.cdrreport;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

public class CDRReport implements Entity<CDRReport> {

	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	public static final String httpUser = "usr";
	public static final String sqlUser = "username";
	public static final String completeReportFakeIdAsString = "-1";
	public static final String completeReportNameKey = "cdr_report_complete_name";
	public static final String completeReportDescKey = "cdr_report_complete_desc";

	private static UniCreator<CDRReport> creator = new UniCreator<CDRReport>() {
		@Override
		public CDRReport createBean(final ResultSet rs) throws SQLException {
			// Components are not part of the report row; the DAO fills them in separately from the
			// component link table.
			CDRReport report = new CDRReport();
			report.setId(rs.getLong(CDRReport.sqlPkName));
			report.setUser(rs.getString(CDRReport.sqlUser));
			report.setName(rs.getString("name"));
			report.setDesc(rs.getString("description"));
			return report;
		}
		@Override
		public CDRReport createBean( Map<String,String[]> parameters ) {
			CDRReport report = new CDRReport();

			String user = Utils.getParameterAsString(parameters, CDRReport.httpUser );
			if(user == null || user.isEmpty() || user.equalsIgnoreCase("null")) {
				report.setUser(null); // we leave user of null in the bean in order to make it "null"
				// when mapped into statement
			} else {
				report.setUser(user);
			}

			String sid = Utils.getParameterAsString(parameters, CDRReport.httpPkName );
			// The id follows the same rule as the user, so a create request without an id yields a
			// bean with a null id; a non-numeric id such as "abc" makes Long.valueOf throw
			// NumberFormatException.
			if (sid == null || sid.isEmpty() || sid.equalsIgnoreCase("null")) {
				report.setId(null);
			} else {
				report.setId(Long.valueOf(sid));
			}
			
			report.setName(Utils.getParameterAsString(parameters, "name"));
			report.setDesc(Utils.getParameterAsString(parameters, "desc"));
			report.setComponents(Utils.getParameterAsString(parameters, "components"));

			return report;

		}

		@Override
		public void mapStatement(final PreparedStatement stmt, final CDRReport r) throws SQLException {
			// Binds user, name and description to positions 1 to 3 and the id to position 4 only
			// when it is set, so the same mapper fits the three-placeholder insert and the
			// four-placeholder update whose WHERE id = ? comes last.
			String user = r.getUser();
			try {
				if (user == null) {
					stmt.setNull(1, Types.VARCHAR);
				} else {
					stmt.setString(1, user);
				}
			} catch (SQLException e) { }
			stmt.setString(2, r.getName());
			stmt.setString(3, r.getDesc());
			Long id = r.getId();
			try {
				if (id != null) {
					stmt.setLong(4, id);
				}
			} catch (SQLException e) {
			}

		}
	};
	private Long id;
	private String name;
	private String desc;
	private String user;
	private String components;

	public static UniCreator<CDRReport> getCreator() {
		return creator;
	}
	@Override
	public String getEntityIdAsString() {
		// Expects id to be set; with a null id, the unboxing for Long.toString throws
		// NullPointerException.
		return Long.toString(id);
	}
	@Override
	public String getHttpPkName() {
		return CDRReport.httpPkName;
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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getComponents() {
		return components;
	}

	public void setComponents(String componentsAsCSV) {
		this.components = componentsAsCSV;
	}

}
