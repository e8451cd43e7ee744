/*
 * A permission entity record: code, name, numeric order code, and the table, key column and label
 * column that PermissionsEI uses to look up instance labels. Its shared creator builds instances
 * from a database row or from HTTP request parameters, and binds them to prepared statements. The
 * SQL in PermsEntityDao must therefore list columns and placeholders in the creator's binding
 * order.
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

public class PermsEntity implements Entity<PermsEntity>{

	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	private Long id;
	private String chrcode;
	private String name;
	private Long numcode;
	private String dbtable;
	private String pk_field;
	private String label_field;
	
	/**
	 * A single stateless creator shared by PermsEntityDao and PermsEntityManager through
	 * getCreator.
	 */
	private static UniCreator<PermsEntity> creator = new UniCreator<PermsEntity>() {

		@Override
		public PermsEntity createBean(ResultSet rs) throws SQLException {
			PermsEntity instance = new PermsEntity();
			instance.setId(rs.getLong("id"));
			instance.setChrcode(rs.getString("chrcode"));
			instance.setName(rs.getString("name"));
			// getLong returns 0 for SQL NULL, so a stored null numcode reads back as 0, not null.
			instance.setNumcode(rs.getLong("numcode"));
			instance.setDbtable(rs.getString("dbtable"));
			instance.setPk_field(rs.getString("pk_field"));
			instance.setLabel_field(rs.getString("label_field"));
			return instance;
		}
		
		@Override
		public PermsEntity createBean(Map<String, String[]> parameters){
			PermsEntity instance = new PermsEntity();
			String sid = Utils.getParameterAsString(parameters, httpPkName);
			// The id and numcode parameters become null when absent, empty or the text "null" in
			// any case; any other text must parse as a long, or Long.valueOf throws
			// NumberFormatException.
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
			instance.setDbtable(Utils.getParameterAsString(parameters, "dbtable"));
			instance.setPk_field(Utils.getParameterAsString(parameters, "pk_field"));
			instance.setLabel_field(Utils.getParameterAsString(parameters, "label_field"));
			return instance;
		}
		
		@Override
		public void mapStatement(PreparedStatement stmt, PermsEntity instance) throws SQLException {
			// Binds chrcode, name, numcode, dbtable, pk_field and label_field to places 1 to 6,
			// matching both the insert and the update of PermsEntityDao; a null numcode is bound
			// as a typed BIGINT NULL.
			int param = 1;
			stmt.setString(param++, instance.getChrcode());
			stmt.setString(param++, instance.getName());
			Long numcode = instance.getNumcode(); 
			try {
				if (numcode != null) {
					stmt.setLong(param, instance.getNumcode());
				} else {
					stmt.setNull(param, Types.BIGINT);
				}
			} catch (SQLException e) {}
			// param advances outside the try, so dbtable and the later values keep their fixed
			// places.
			param++;
			stmt.setString(param++, instance.getDbtable());
			stmt.setString(param++, instance.getPk_field());
			stmt.setString(param++, instance.getLabel_field());
			// id is bound last, for the WHERE clause of the update
			Long id = instance.getId();
			try {
				if (id != null) {
					stmt.setLong(param, instance.getId());
				}
			} catch (SQLException e) {}
		}
	};
	
	public PermsEntity(){
	}
	
	public static UniCreator<PermsEntity> getCreator() {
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

	public String getDbtable() {
		return dbtable;
	}

	public void setDbtable(String dbtable) {
		this.dbtable = dbtable;
	}

	public String getPk_field() {
		return pk_field;
	}

	public void setPk_field(String pk_field) {
		this.pk_field = pk_field;
	}

	public String getLabel_field() {
		return label_field;
	}

	public void setLabel_field(String label_field) {
		this.label_field = label_field;
	}

	public String getChrcode() {
		return chrcode;
	}

	public void setChrcode(String chrcode) {
		this.chrcode = chrcode;
	}

}
