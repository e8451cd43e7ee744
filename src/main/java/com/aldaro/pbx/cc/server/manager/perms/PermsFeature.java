/*
 * A permission feature record: code, name, numeric order code, and links to an entity and a
 * feature group, along with their names for display. The shared creator reads it from a database
 * row or from request parameters, and binds it to a prepared statement. The entity and feature
 * group names are read only from query results; they are never taken from parameters or bound,
 * because the joins in PermsFeatureDao supply them.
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

public class PermsFeature implements Entity<PermsFeature>{

	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	private Long id;
	private String chrcode;
	private String name;
	private Long numcode;
	private Long entityid;
	private String entity;
	private Long feature_groupid;
	private String feature_group;
	
	/**
	 * A single stateless creator shared through getCreator.
	 */
	private static UniCreator<PermsFeature> creator = new UniCreator<PermsFeature>() {

		@Override
		public PermsFeature createBean(ResultSet rs) throws SQLException {
			PermsFeature instance = new PermsFeature();
			instance.setId(rs.getLong("id"));
			instance.setChrcode(rs.getString("chrcode"));
			instance.setName(rs.getString("name"));
			// getLong returns 0 for SQL NULL, so a missing numcode, entityid or feature_groupid
			// reads back as 0; the parameter path gives null instead.
			instance.setNumcode(rs.getLong("numcode"));
			instance.setEntityid(rs.getLong("entityid"));
			// entity and feature_group are the aliases from PermsFeatureDao's queries; the by-id
			// query returns them as null.
			instance.setEntity(rs.getString("entity"));
			instance.setFeature_groupid(rs.getLong("feature_groupid"));
			instance.setFeature_group(rs.getString("feature_group"));
			return instance;
		}
		
		@Override
		public PermsFeature createBean(Map<String, String[]> parameters){
			PermsFeature instance = new PermsFeature();
			String sid = Utils.getParameterAsString(parameters, httpPkName);
			// Each numeric parameter becomes null when absent, empty or "null" in any case, e.g.
			// "NULL"; any other text must parse as a long, or Long.valueOf throws
			// NumberFormatException, e.g. for "abc".
			if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null")) {
				instance.setId(Long.valueOf(sid));	
			} else {
				instance.setId(null);
			}
			instance.setChrcode(Utils.getParameterAsString(parameters, "chrcode"));
			instance.setName(Utils.getParameterAsString(parameters, "name"));
			String numcode = Utils.getParameterAsString(parameters, "numcode");
			if (numcode != null && !numcode.isEmpty()&& !numcode.equalsIgnoreCase("null")) {
				instance.setNumcode(Long.valueOf(numcode));	
			} else {
				instance.setNumcode(null);
			}
			// The entity and feature_group names are not read from parameters, so a bean built for
			// create or update holds only the ids.
			String entityid = Utils.getParameterAsString(parameters, "entityid");
			if (entityid != null && !entityid.isEmpty()&& !entityid.equalsIgnoreCase("null")) {
				instance.setEntityid(Long.valueOf(entityid));	
			} else {
				instance.setEntityid(null);
			}
			String feature_groupid = Utils.getParameterAsString(parameters, "feature_groupid");
			if (feature_groupid != null && !feature_groupid.isEmpty()&& !feature_groupid.equalsIgnoreCase("null")) {
				instance.setFeature_groupid(Long.valueOf(feature_groupid));	
			} else {
				instance.setFeature_groupid(null);
			}
			return instance;
		}
		
		@Override
		public void mapStatement(PreparedStatement stmt, PermsFeature instance) throws SQLException {
			// Places are chrcode 1, name 2, numcode 3, entityid 4, feature_groupid 5 and id 6,
			// matching the five placeholders of the insert and the six of the update.
			int param = 1;
			stmt.setString(param++, instance.getChrcode());
			stmt.setString(param++, instance.getName());
			// A null Long is bound as a typed BIGINT NULL, so setLong is never given a null to
			// unbox.
			Long numcode = instance.getNumcode(); 
			try {
				if (numcode != null) {
					stmt.setLong(param, instance.getNumcode());
				} else {
					stmt.setNull(param, Types.BIGINT);
				}
			} catch (SQLException e) {}
			// param advances outside each try, so every following value keeps its fixed place.
			param++;
			Long entityid = instance.getEntityid(); 
			try {
				if (entityid != null) {
					stmt.setLong(param, instance.getEntityid());
				} else {
					stmt.setNull(param, Types.BIGINT);
				}
			} catch (SQLException e) {}
			param++;
			Long feature_groupid = instance.getFeature_groupid(); 
			try {
				if (feature_groupid != null) {
					stmt.setLong(param, instance.getFeature_groupid());
				} else {
					stmt.setNull(param, Types.BIGINT);
				}
			} catch (SQLException e) {}
			param++;
			// id is bound last, for the WHERE clause of the update
			Long id = instance.getId();
			try {
				if (id != null) {
					stmt.setLong(param, instance.getId());
				}
			} catch (SQLException e) {}
		}
	};
	
	public PermsFeature(){
	}
	
	public static UniCreator<PermsFeature> getCreator() {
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

	public Long getNumcode() {
		return numcode;
	}

	public void setNumcode(Long numcode) {
		this.numcode = numcode;
	}

	public Long getEntityid() {
		return entityid;
	}

	public void setEntityid(Long entityid) {
		this.entityid = entityid;
	}

	public Long getFeature_groupid() {
		return feature_groupid;
	}

	public void setFeature_groupid(Long feature_groupid) {
		this.feature_groupid = feature_groupid;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getFeature_group() {
		return feature_group;
	}

	public void setFeature_group(String feature_group) {
		this.feature_group = feature_group;
	}

	public String getChrcode() {
		return chrcode;
	}

	public void setChrcode(String chrcode) {
		this.chrcode = chrcode;
	}

}
