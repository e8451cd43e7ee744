/*
 * Read-only bean for one effective permission of a user: a feature code, an entity code and an
 * instance id. Its ResultSet creator reads the feature_chrcode, entity_chrcode and instanceid
 * aliases produced by the two-value user query in PermsRolePermissionDao. It has no primary key
 * field, so getEntityIdAsString returns null. Building from parameters yields an empty bean, and
 * mapStatement binds no parameters.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class PermsUserPermission implements Entity<PermsUserPermission>{
	
	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	public static final String httpTenantId = "current_tenant_id";

	private String feature_chrcode;
	private String entity_chrcode;
	/**
	 * Kept as a string and read with getString, since it is not parsed as a number here.
	 */
	private String instanceid;

	public static UniCreator<PermsUserPermission> getCreator() {
		return creator;
	}

	@Override
	public String getEntityIdAsString() {
		return null;
	}

	@Override
	public String getHttpPkName() {
		return PermsUserPermission.httpPkName;
	}

	public String getFeature_chrcode() {
		return feature_chrcode;
	}

	public void setFeature_chrcode(String feature_chrcode) {
		this.feature_chrcode = feature_chrcode;
	}

	public String getEntity_chrcode() {
		return entity_chrcode;
	}

	public void setEntity_chrcode(String entity_chrcode) {
		this.entity_chrcode = entity_chrcode;
	}

	public String getInstanceid() {
		return instanceid;
	}

	public void setInstanceid(String instanceid) {
		this.instanceid = instanceid;
	}

	private static UniCreator<PermsUserPermission> creator =  new UniCreator<PermsUserPermission>() {

		@Override
		public PermsUserPermission createBean(ResultSet rs) throws SQLException {

			PermsUserPermission instance = new PermsUserPermission(); 
			
			instance.setFeature_chrcode(rs.getString("feature_chrcode"));
			instance.setEntity_chrcode(rs.getString("entity_chrcode"));
			instance.setInstanceid(rs.getString("instanceid"));

			return instance;
		}

		@Override
		public PermsUserPermission createBean(Map<String, String[]> parameters) {
			PermsUserPermission instance = new PermsUserPermission(); 
			return instance;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, PermsUserPermission instance) throws SQLException{
		}
		
	};

}
