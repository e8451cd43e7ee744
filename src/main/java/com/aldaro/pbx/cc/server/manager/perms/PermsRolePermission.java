/*
 * Holds one row of perms_role_permissions together with display columns from joined tables. It
 * adds role and feature fields to the entity and instance fields it inherits from PermissionsEI.
 * The static creator does all the mapping: it builds a bean from a result set or from request
 * parameters, and it binds a bean's ids into a prepared statement. Ids are Long, so an absent
 * value can be null rather than 0.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

public class PermsRolePermission extends PermissionsEI implements Entity<PermsRolePermission> {


	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	/**
	 * This is the same parameter key that PermsRoleManager.getList reads for the tenant.
	 */
	public static final String httpTenantId = "current_tenant_id";
	
	private static UniCreator<PermsRolePermission> creator = new UniCreator<PermsRolePermission>(){
		@Override
		public PermsRolePermission createBean(ResultSet rs) throws SQLException {
			PermsRolePermission instance = new PermsRolePermission();
			instance.setId(rs.getLong("id"));
			instance.setRoleid(rs.getLong("roleid"));
			instance.setRole(rs.getString("role"));
			// getLong returns 0 for SQL NULL; wasNull turns that back into null for entityid,
			// instanceid and featureid.
			Long entityId = rs.getLong("entityid"); 
			if(rs.wasNull()){
				entityId = null;
			}
			instance.setEntityid(entityId);
			instance.setEntity(rs.getString("entity"));
			instance.setDbtable(rs.getString("dbtable"));
			instance.setPk_field(rs.getString("pk_field"));
			instance.setLabel_field(rs.getString("label_field"));
			Long instanceid = rs.getLong("instanceid"); 
			if(rs.wasNull()){
				instanceid = null;
			}
			instance.setInstanceid(instanceid);
			Long featureid = rs.getLong("featureid"); 
			if(rs.wasNull()){
				featureid = null;
			}
			instance.setFeatureid(featureid);
			instance.setFeature(rs.getString("feature"));
			instance.setFeature_chrcode(rs.getString("feature_chrcode"));
			return instance;
		}

		@Override
		public PermsRolePermission createBean(Map<String, String[]> parameters) {
			PermsRolePermission rp = new PermsRolePermission();
			String sid = Utils.getParameterAsString( parameters, "id");
			// A missing value, an empty value and "null" in any case all map to null. Any other
			// value must be a decimal long, or Long.valueOf throws NumberFormatException. The same
			// rule is repeated for roleid, entityid, instanceid and featureid.
			if(sid == null || sid.isEmpty() || sid.equalsIgnoreCase("null")){
				rp.setId(null);
			} else {
				rp.setId(Long.valueOf(sid));
			}
			String roleid = Utils.getParameterAsString(parameters, "roleid");
			if(roleid == null || roleid.isEmpty() || roleid.equalsIgnoreCase("null")){
				rp.setRoleid(null);
			} else {
				rp.setRoleid(Long.valueOf(roleid));
			}
			String entityid = Utils.getParameterAsString(parameters, "entityid");
			if(entityid == null || entityid.isEmpty() || entityid.equalsIgnoreCase("null")){
				rp.setEntityid(null);
			} else {
				rp.setEntityid(Long.valueOf(entityid));
			}
			String instanceid = Utils.getParameterAsString(parameters, "instanceid");
			if(instanceid == null || instanceid.isEmpty() || instanceid.equalsIgnoreCase("null")){
				rp.setInstanceid(null);
			} else {
				rp.setInstanceid(Long.valueOf(instanceid));
			}
			String featureid = Utils.getParameterAsString(parameters, "featureid");
			if(featureid == null || featureid.isEmpty() || featureid.equalsIgnoreCase("null")){
				rp.setFeatureid(null);
			} else {
				rp.setFeatureid(Long.valueOf(featureid));
			}
			// featureIds is kept as the raw text, for example "3,5,9", without parsing.
			String featureIds = Utils.getParameterAsString(parameters, "featureIds");
			if(featureIds == null || featureIds.isEmpty() || featureIds.equalsIgnoreCase("null")){
				rp.setFeatureIds(null);
			} else {
				rp.setFeatureIds(featureIds);
			}
			return rp;
    	}
		@Override
		public void mapStatement(PreparedStatement stmt, PermsRolePermission instance) throws SQLException {
			// Binds roleid, entityid, instanceid and featureid to positions 1 to 4, each as a
			// BIGINT NULL when absent, and then id to position 5. The statement's placeholders
			// must follow that order.
			int param = 1;
			Long roleid = instance.getRoleid();
			try{
			if(roleid != null){  
				stmt.setLong(param, roleid);  
			} else {  
				stmt.setNull(param, Types.BIGINT);  
			}  
			} catch (SQLException e){}
			param++;
			Long entityid = instance.getEntityid();
			try{
			if(entityid != null){  
				stmt.setLong(param, entityid);  
			} else {  
				stmt.setNull(param, Types.BIGINT);  
			}  
			} catch (SQLException e){}
			param++;
			Long instanceid = instance.getInstanceid(); 
			try{
			if(instanceid != null){  
				stmt.setLong(param, instanceid);  
			} else {  
				stmt.setNull(param, Types.BIGINT);  
			}  
			} catch (SQLException e){}
			param++;
			Long featureid = instance.getFeatureid();
			try{
			if(featureid != null){  
				stmt.setLong(param, featureid);  
			} else {  
				stmt.setNull(param, Types.BIGINT);  
			}  
			} catch (SQLException e){}
			param++;
			Long id = instance.getId();
			try{
			// id is bound only when set, so a null id leaves position 5 without a value.
			if(id != null){  
				stmt.setLong(param, id);  
			} 
			} catch (SQLException e){}
		}
	};
	
	public static UniCreator<PermsRolePermission> getCreator(){
		return creator;
	}
	private Long id;
	private Long roleid;
	private String role;
	private Long featureid;
	private String feature;
	private String feature_chrcode;
	private String featureIds; // comma separated ids, optional
	
	public PermsRolePermission() {
		super();
	}
	@Override
	public String getEntityIdAsString() {
		// Unboxes id, so a null id throws NullPointerException.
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
	public Long getRoleid() {
		return roleid;
	}
	public void setRoleid(Long roleid) {
		this.roleid = roleid;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public Long getFeatureid() {
		return featureid;
	}
	public void setFeatureid(Long featureid) {
		this.featureid = featureid;
	}
	public String getFeature() {
		return feature;
	}
	public void setFeature(String feature) {
		this.feature = feature;
	}
	public String getFeature_chrcode() {
		return feature_chrcode;
	}
	public void setFeature_chrcode(String feature_chrcode) {
		this.feature_chrcode = feature_chrcode;
	}
	public String getFeatureIds() {
		return featureIds;
	}
	public void setFeatureIds(String featureIds) {
		this.featureIds = featureIds;
	}
}
