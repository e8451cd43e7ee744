/*
 * Maps one reference-table row between a JDBC result set, HTTP request parameters and
 * prepared-statement parameters. The nested Creator does all three conversions, and its flag
 * decides whether tenantid is read and bound. Two shared creators, one per flag value, are handed
 * out by getCreator, and parseId turns textual ids into Long values for both id and tenant id.
 */
package com.aldaro.pbx.cc.server.manager.ref;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * A row of a reference table: id and name, and tenantid where the table belongs to a tenant.
 */
public class RefItem implements Entity<RefItem> {

	public static final String httpPkName = "id";
	public static final String httpTenantId = "current_tenant_id";
	public static final String sqlTenantId = "tenantid";

	/**
	 * Creators hold only their flag, so one instance per variant serves every DAO.
	 */
	private static UniCreator<RefItem> creator = new Creator(true);
	private static UniCreator<RefItem> creatorNoT = new Creator(false);

	private Long id;
	private Long tenantid;
	private String name;

	/**
	 * The creator for a table with (tenant) or without a tenantid column. Binding order is name,
	 * then tenantid for a tenant table, then id for an update.
	 */
	public static UniCreator<RefItem> getCreator(boolean tenant) {
		return tenant ? creator : creatorNoT;
	}

	private static Long parseId(String value) {
		// An absent, empty or literal "null" value means no id; any other text must parse as a
		// long, or Long.valueOf throws NumberFormatException.
		return (value == null || value.isEmpty() || value.equalsIgnoreCase("null")) ? null : Long.valueOf(value);
	}

	private static class Creator implements UniCreator<RefItem> {

		private final boolean tenant;

		Creator(boolean tenant) {
			this.tenant = tenant;
		}

		@Override
		public RefItem createBean(ResultSet rs) throws SQLException {
			RefItem instance = new RefItem();
			instance.setId(rs.getLong("id"));
			instance.setName(rs.getString("name"));
			if (tenant) {
				// getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing tenant
				// as null rather than 0.
				long tid = rs.getLong(sqlTenantId);
				instance.setTenantid(rs.wasNull() ? null : tid);
			}
			return instance;
		}

		@Override
		public RefItem createBean(Map<String, String[]> parameters) {
			RefItem instance = new RefItem();
			instance.setId(parseId(Utils.getParameterAsString(parameters, httpPkName)));
			instance.setName(Utils.getParameterAsString(parameters, "name"));
			if (tenant) {
				instance.setTenantid(parseId(Utils.getParameterAsString(parameters, httpTenantId)));
			}
			return instance;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, RefItem instance) throws SQLException {
			// Example for an update on a tenant table: name at 1, tenantid at 2, id at 3; without
			// tenant, name at 1 and id at 2.
			int param = 1;
			stmt.setString(param++, instance.getName());
			if (tenant) {
				if (instance.getTenantid() != null) {
					stmt.setLong(param++, instance.getTenantid());
				} else {
					// A null tenant id is bound as SQL NULL of type BIGINT because setLong cannot
					// take null.
					stmt.setNull(param++, Types.BIGINT);
				}
			}
			// An insert carries no id, so nothing is bound here and the count matches the insert's
			// placeholders.
			if (instance.getId() != null) {
				stmt.setLong(param, instance.getId());
			}
		}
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

	public Long getTenantid() {
		return tenantid;
	}

	public void setTenantid(Long tenantid) {
		this.tenantid = tenantid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
