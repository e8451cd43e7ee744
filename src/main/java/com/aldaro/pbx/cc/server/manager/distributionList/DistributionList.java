/*
 * Holds one email distribution list row and maps it between a JDBC row, HTTP request parameters
 * and statement parameters. The shared creator builds beans from a ResultSet or a request
 * parameter map. It also binds a bean's fields into the INSERT and UPDATE statements from
 * DistributionListDao, in their placeholder order. Request and column names are kept as separate
 * constants because they differ for the tenant.
 */
package com.aldaro.pbx.cc.server.manager.distributionList;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class DistributionList implements Entity<DistributionList> {

    public final static String httpPkName = "id";
    public final static String sqlPkName = "id";

    /**
     * The request parameter current_tenant_id carries the value stored in the tenantid column.
     */
    public final static String httpTenantId = "current_tenant_id";
    public final static String sqlTenantId = "tenantid";

	private Long id;
	private String email;
	private String description;
	private Long tenantid;

	/**
	 * One stateless instance, shared by every caller through getCreator.
	 */
	private static UniCreator<DistributionList> creator = new UniCreator<DistributionList>() {
			
		@Override
		public DistributionList createBean(ResultSet rs) throws SQLException {
			DistributionList entity = new DistributionList();
			entity.setId(rs.getLong(sqlPkName));
			// JDBC getLong returns 0 for SQL NULL, so a row with no tenant gets tenantid 0 here,
			// not null.
			entity.setTenantid(rs.getLong(sqlTenantId));
			entity.setEmail(rs.getString("email"));
			entity.setDesc(rs.getString("description"));
			return entity;
		}

		@Override
		public DistributionList createBean(Map<String, String[]> parameters) {
			DistributionList entity = new DistributionList();

			String tid = Utils.getParameterAsString(parameters, httpTenantId);
			// An absent or empty value, or the literal text "null", gives a null tenant. Any other
			// text must parse as a long, for example "7" gives 7, or Long.valueOf throws
			// NumberFormatException.
			if (tid == null || tid.isEmpty() || tid.equalsIgnoreCase("null")) {
				entity.setTenantid(null);
			}
			else{
				entity.setTenantid(Long.valueOf(tid));
			}			

			String sid = Utils.getParameterAsString(parameters, httpPkName);
			if (sid == null || sid.isEmpty() || sid.equalsIgnoreCase("null")) {
				entity.setId(null);
			}
			else{
				entity.setId(Long.valueOf(sid));
			}			
			entity.setEmail(Utils.getParameterAsString(parameters, "email"));
			entity.setDesc(Utils.getParameterAsString(parameters, "description"));
						
			return entity;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, DistributionList r) throws SQLException {
			
			// Indices 1 to 3 follow the column order shared by INSERT and UPDATE, and setObject
			// with BIGINT lets a null tenant bind as SQL NULL.
			stmt.setObject(1, r.getTenantid(), java.sql.Types.BIGINT);
			stmt.setString(2, r.getEmail());
			stmt.setString(3, r.getDesc());

			// the id parameter exists only in the update statement
			Long id = r.getId();
			// A failure while binding index 4 is dropped, so it never aborts the mapping.
			try {
				if (id != null) {
					stmt.setLong(4, r.getId());
				}
			} catch (SQLException ee) {
				// ignore
			}
		}
	};	
	
	public static UniCreator<DistributionList> getCreator() {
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

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the description
	 */
	public String getDesc() {
		return description;
	}

	/**
	 * @param desc the description to set
	 */
	public void setDesc(String desc) {
		this.description = desc;
	}

	/**
	 * @return the tenantid
	 */
	public Long getTenantid() {
		return tenantid;
	}

	/**
	 * @param tenantid the tenantid to set
	 */
	public void setTenantid(Long tenantid) {
		this.tenantid = tenantid;
	}

}
