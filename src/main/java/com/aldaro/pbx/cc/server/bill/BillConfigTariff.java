/*
 * Holds one billing tariff row and converts it in both directions through a single shared creator.
 * The creator builds an instance either from a JDBC result row or from HTTP request parameters,
 * and it binds an instance's fields to the placeholders of a prepared statement. The key and
 * tenant names are kept as constants for both the SQL side and the HTTP side, so the DAO's SQL
 * text and this binding stay in step. Rates are filled only from the result row: the HTTP path
 * never sets them and the statement binding never writes them.
 */
package com.aldaro.pbx.cc.server.bill;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class BillConfigTariff implements Entity<BillConfigTariff>{
	/**
	 * Shared by the creator, which logs at debug level when binding the tenant or the id fails.
	 */
	public static Logger logger = Logger.getLogger(BillConfigTariff.class);
	public static final String httpPkName = "id";
	
	public static final String sqlPkName = "id";
	public static final String httpTenantId = "current_tenant_id";
    public static final String sqlTenantId = "tenantid";
	
	
	public static UniCreator<BillConfigTariff> getCreator(){
		return creator;
	}
	
	/**
	 * A single static creator serves every instance and is handed out by getCreator, so the DAO
	 * and the manager parse and bind tariffs the same way.
	 */
	private static UniCreator<BillConfigTariff> creator = new UniCreator<BillConfigTariff>(){
		/******SQL***BEAN***/
		@Override
		public BillConfigTariff createBean(ResultSet rs) throws SQLException {
			BillConfigTariff instance = new BillConfigTariff();
			instance.setId(rs.getLong(sqlPkName));
			// ResultSet.getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing
			// tenant as null rather than tenant 0.
			long tid = rs.getLong(sqlTenantId);
			instance.setTenantid(rs.wasNull() ? null : tid);
			instance.setName(rs.getString("name"));
			instance.setPurpose(rs.getString("purpose"));
			instance.setCurrency(rs.getString("currency"));
			instance.setRates(rs.getString("rates"));
			
			return instance;
		}
		
		/*******HTTP***BEAN***/
		@Override
		public BillConfigTariff createBean(Map<String, String[]> parameters) {
			BillConfigTariff instance = new BillConfigTariff();

            String tid = Utils.getParameterAsString(parameters, httpTenantId);
            // A missing, empty or literal "null" tenant parameter becomes null; any other value
            // goes through Long.valueOf, which throws NumberFormatException on text such as "abc".
            if (tid!=null && !tid.isEmpty() && !tid.equalsIgnoreCase("null"))
                instance.setTenantid(Long.valueOf(tid));
            else instance.setTenantid(null);
            
            // The id gets the same treatment as the tenant, so a new tariff with no id parameter
            // keeps a null id.
            String sid = Utils.getParameterAsString(parameters, httpPkName);
            if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null"))
                instance.setId(Long.valueOf(sid));
            else instance.setId(null);
                			
			instance.setName(Utils.getParameterAsString(parameters, "name"));
			instance.setPurpose(Utils.getParameterAsString(parameters, "purpose"));
			instance.setCurrency(Utils.getParameterAsString(parameters, "currency"));
			
			return instance;
		}
		
		@Override
		public void mapStatement(PreparedStatement stmt, BillConfigTariff instance)	throws SQLException {
			// Placeholders are bound in a fixed order: tenant 1, name 2, purpose 3, currency 4,
			// then id 5. This order must match the column order in the DAO's INSERT and UPDATE
			// text.
			int param = 1;
				Long tid = instance.getTenantid();
                try {
                if (tid!=null)
                    stmt.setLong(param, tid);
                else
                    stmt.setNull(param, java.sql.Types.BIGINT);
                }
                catch (SQLException e){
                    if (logger.isDebugEnabled()){
                        logger.debug("mapStatement tenantid="+tid);
                    }
                }
			++param;
			stmt.setString(param, instance.getName());
			++param;
			stmt.setString (param, instance.getPurpose());
			++param;
			stmt.setString(param, instance.getCurrency());
			++param;
			// The id goes to placeholder 5 only when it is non-null, so the four-placeholder
			// INSERT is bound without touching a fifth index.
			Long id = instance.getId();
			try {
				if (id!=null)
					stmt.setLong(param, instance.getId());
			}
			catch (SQLException e){
                    if (logger.isDebugEnabled()){
                        logger.debug("mapStatement id="+id);
                    }
			}
		}
	};	
	
	private Long id;
	private String name;
	private String purpose;
	private String currency;
	private Long tenantid;
	/**
	 * Filled from the "rates" result column, which the DAO's select fills with a count of rate
	 * rows.
	 */
	private String rates;
	
	/**
	 * Long.toString unboxes id, so calling this before an id is set throws NullPointerException.
	 */
	public String getEntityIdAsString() {
		return Long.toString(id);
	}
	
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
	public Long getTenantid() {
		return tenantid;
	}
	public void setTenantid(Long tenantid) {
		this.tenantid = tenantid;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getRates() {
		return rates;
	}

	public void setRates(String rates) {
		this.rates = rates;
	}
	
}
