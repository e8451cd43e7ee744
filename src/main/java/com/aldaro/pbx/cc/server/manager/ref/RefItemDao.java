/*
 * Builds the SQL for listing, reading, inserting, updating and deleting rows of one reference
 * table whose name is fixed at construction, while EntityDaoAbstract runs it through the given
 * JdbcHelper. The tenant flag chooses the column list, the WHERE clause of the list query and the
 * RefItem creator, so placeholders and parameter binding stay in the same order.
 */
package com.aldaro.pbx.cc.server.manager.ref;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

/**
 * DAO for the rows (id, name) of one reference table, within a tenant (tenantid) or without one.
 */
public class RefItemDao extends EntityDaoAbstract<RefItem> {

	public static Logger logger = Logger.getLogger(RefItemDao.class);

	private final String table;
	private final boolean tenant;

	public RefItemDao(JdbcHelper jdbcHelper, String tableName, boolean tenant) {
		this.jdbcHelper = jdbcHelper;
		// Backticks inside the name are doubled and the whole is wrapped in backticks, so the name
		// stays one quoted identifier in every statement.
		this.table = "`" + tableName.replace("`", "``") + "`";
		this.tenant = tenant;
	}

	@Override
	public UniCreator<RefItem> getCreator() {
		return RefItem.getCreator(tenant);
	}

	@Override
	public RefItem createEntity(String pkValue) {
		RefItem instance = new RefItem();
		// A non-numeric primary key throws NumberFormatException.
		instance.setId(Long.valueOf(pkValue));
		return instance;
	}

	private String columns() {
		return tenant ? "id, tenantid, name" : "id, name";
	}

	/** A table without tenant ignores the tenant id. */
	@Override
	public List<RefItem> getListBy(String tenantId) {
		// The tenant id is dropped before reaching the base class, so a table without tenant is
		// never given a value to filter by.
		return super.getListBy(tenant ? tenantId : null);
	}

	@Override
	public String getSqlListByUser(String tenantId) {
		// The filter applies only to a tenant table with a non-empty tenant id; otherwise every
		// row is listed, always ordered by name.
		return "SELECT " + columns() + " FROM " + table
				+ (tenant && !UtilsServer.isValueEmpty(tenantId) ? " WHERE tenantid = ?" : "") + " ORDER BY name";
	}

	@Override
	public String getSqlEntityById() {
		return "SELECT " + columns() + " FROM " + table + " WHERE id = ? ";
	}

	@Override
	public String getSqlInsert() {
		return tenant ? "INSERT INTO " + table + " (name, tenantid) VALUES (?, ?)" : "INSERT INTO " + table + " (name) VALUES (?)";
	}

	@Override
	public String getSqlUpdate() {
		return "UPDATE " + table + " SET name = ?" + (tenant ? ", tenantid = ?" : "") + " WHERE id = ?";
	}

	@Override
	public String getSqlDelete() {
		return "DELETE FROM " + table + " WHERE id = ? ";
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		StringBuilder ids = new StringBuilder();
		// Each id is parsed as a long and written back, so only numbers reach the SQL; e.g. " 3,
		// 7" gives id in (3,7), while an empty string or a non-numeric id throws
		// NumberFormatException.
		for (String id : idsAsCSV.split(",")) {
			if (ids.length() > 0) ids.append(",");
			ids.append(Long.parseLong(id.trim()));
		}
		return "DELETE FROM " + table + " WHERE id in (" + ids + ")";
	}

	@Override
	public List<RefItem> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public RefItem getEntity(Map<String, String[]> parameters) {
		return null;
	}

}
