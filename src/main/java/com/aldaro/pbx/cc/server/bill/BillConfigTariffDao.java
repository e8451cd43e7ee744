/*
 * Supplies the SQL text for the bill_tariffs table, plus the tariff creator, to the operations
 * inherited from EntityDaoAbstract. The manager uses those inherited operations, such as
 * getListBy, insertEntity, updateEntity, deleteEntity and getEntity. Each SQL string's placeholder
 * order must match BillConfigTariff's mapStatement, or its tenant-only and id-only lookups.
 */
package com.aldaro.pbx.cc.server.bill;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class BillConfigTariffDao extends EntityDaoAbstract<BillConfigTariff>{
	public static Logger logger = Logger.getLogger(BillConfigTariffDao.class);
	
	/**
	 * The JdbcHelper is stored in the inherited field after super() runs; every query then runs
	 * through that helper.
	 */
	public BillConfigTariffDao(JdbcHelper jdbcHelper){
		super();
		this.jdbcHelper=jdbcHelper;	
	}
	
	@Override
	public UniCreator<BillConfigTariff> getCreator() {
		return BillConfigTariff.getCreator();
	}

	@Override
	public BillConfigTariff createEntity(String pkValue) {
		BillConfigTariff instance = new BillConfigTariff();
		instance.setId(Long.valueOf(pkValue));
		return instance;
	}

	/**
	 * The rates column comes from a correlated subquery that counts the bill_rates rows for each
	 * tariff, so it carries a count rather than the rates themselves.
	 */
	private String select_from(){
		String sql = "SELECT t.id, t.tenantid, t.name, t.purpose, t.currency, "
							+"(select count(*) from bill_rates where tariffid = t.id) as rates "
							+"FROM bill_tariffs t";
		return sql;
	}

	@Override
	public String getSqlListByUser(String tenantId){
		String sql = select_from()+
					(UtilsServer.isValueEmpty(tenantId)?"" :" WHERE t."+ BillConfigTariff.sqlTenantId+" = ?")+
					" ORDER BY t.name";
		return sql;
	}

	@Override
	public String getSqlDelete(){
		String sql = "DELETE "
				+ " FROM bill_tariffs"
				+ " WHERE "+ BillConfigTariff.sqlPkName +" = ? " ;
		return sql;
	}
	
	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		final String sql = "DELETE "
						+"FROM bill_tariffs "
						+"WHERE "+BillConfigTariff.sqlPkName +" in ("+toIdList(idsAsCSV)+")";
		return sql;
	}

	/**
	 * Each comma-separated piece is trimmed, blank pieces are skipped, and the rest are parsed as
	 * long, so only numbers reach the IN list. For example, " 3, ,7" gives "3,7". A non-numeric
	 * piece throws NumberFormatException, and input with no ids gives "in ()".
	 */
	private static String toIdList(String idsAsCSV) {
		StringBuilder sb = new StringBuilder();
		for (String part : idsAsCSV.split(",")) {
			String value = part.trim();
			if (value.isEmpty()) continue;
			if (sb.length() > 0) sb.append(',');
			sb.append(Long.parseLong(value));
		}
		return sb.toString();
	}
	
	@Override
	public String getSqlUpdate(){
		// Placeholders run tenant, name, purpose, currency, then id last, which matches the fifth
		// binding in mapStatement.
		String sql = "UPDATE bill_tariffs SET "+ BillConfigTariff.sqlTenantId+" = ?, name = ?, purpose = ?, currency= ?"
					+ " WHERE "+ BillConfigTariff.sqlPkName +" = ?";
		return sql;
	}

	@Override
	public String getSqlEntityById(){
		String sql = select_from()
					+" WHERE t."+ BillConfigTariff.sqlPkName +" = ? ";
		return sql;
	}

	@Override
	public  String getSqlInsert(){
		// The id column is left out of the insert; mapStatement binds only these four placeholders
		// when the id is null.
		String sql = "INSERT INTO bill_tariffs ("+ BillConfigTariff.sqlTenantId+", name, purpose, currency) "
					+"VALUES (?, ?, ?, ?)";
		return sql;
	}

	@Override
	public List<BillConfigTariff> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public BillConfigTariff getEntity(Map<String, String[]> parameters) {
		return null;
	}

}
