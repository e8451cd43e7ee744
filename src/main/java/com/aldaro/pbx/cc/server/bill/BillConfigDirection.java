/*
 * Holds one billing direction: its id, name and code, plus dests, the count of destinations using
 * that code. The static creator maps it both ways. From a database row it reads all four fields.
 * From request parameters it reads id, name and code. It binds name, code and, when present, id
 * into a statement, which fits BillConfigDirectionDao's insert (name, code) and update (name,
 * code, id) statements.
 */
package com.aldaro.pbx.cc.server.bill;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * 		billConfigDirections
 */
public class BillConfigDirection implements Entity<BillConfigDirection> {

	/**
	 * The request key and the column key share the name "id".
	 */
	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	
	private Long id;
	private String name;
	private String code;
	private String dests;
	
	private static UniCreator<BillConfigDirection> creator = new UniCreator<BillConfigDirection>() {
		
		@Override
		public BillConfigDirection createBean(ResultSet rs) throws SQLException {
			BillConfigDirection instance = new BillConfigDirection();
			// ResultSet.getLong returns 0 for a SQL NULL, so a NULL id shows up here as 0.
			instance.setId(rs.getLong("id"));
		  	instance.setCode(rs.getString("code"));
		  	instance.setName(rs.getString("name"));
		  	// dests is read as text from the count(*) column that the direction queries compute.
		  	// It is not stored in bill_directions.
		  	instance.setDests(rs.getString("dests"));
			return instance;
		}

		@Override
		public BillConfigDirection createBean(Map<String, String[]> parameters) {
			BillConfigDirection instance = new BillConfigDirection();
			
			String sid = Utils.getParameterAsString(parameters, "id"); 
			// A missing, empty or "null" (any case) id leaves the key null, as a new row needs.
			// Any other text must parse as a long, or NumberFormatException is thrown.
			if(sid==null || sid.isEmpty() || sid.equalsIgnoreCase("null")) {
				instance.setId(null);
			} else {
				instance.setId(Long.valueOf(sid));
			}
		  	// dests is never taken from the request, because it is only a computed count.
		  	instance.setCode(Utils.getParameterAsString(parameters, "code"));
		  	instance.setName(Utils.getParameterAsString(parameters, "name"));
			return instance;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, BillConfigDirection instance) throws SQLException {
			// The bind order is name, code, then id. The id is bound only when it is set, so the
			// same mapping fills both the two-placeholder insert and the three-placeholder update.
			int param = 1;
			stmt.setString(param++, instance.getName());
			stmt.setString(param++, instance.getCode());
			Long id = instance.getId();
			try {
				if(id!=null) stmt.setLong(param++, instance.getId());
			} catch(SQLException e) {}				
		}
	};
	
	public static UniCreator<BillConfigDirection> getCreator() {
		return creator;
	}
	
	@Override
	public String getEntityIdAsString() {
		// The id must be set: a null id throws NullPointerException when it is unboxed here.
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDests() {
		return dests;
	}

	public void setDests(String dests) {
		this.dests = dests;
	}

}
