/*
 * Supplies the SQL for the perms_entities table to EntityDaoAbstract, which runs it through the
 * given JdbcHelper and builds beans with the PermsEntity creator. The select lists must name every
 * column the creator reads. The placeholder order of insert and update must match mapStatement.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class PermsEntityDao extends EntityDaoAbstract<PermsEntity> {

	public static Logger logger = Logger.getLogger(PermsEntityDao.class);
	
	public PermsEntityDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<PermsEntity> getCreator() {
		return PermsEntity.getCreator();
	}

	@Override
	public PermsEntity createEntity(String pkValue){
		PermsEntity entity = new PermsEntity();
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}

	@Override
	public String getSqlListByUser(String tenantId) {
		// tenantId plays no part; every row is returned, sorted by numcode.
		String sql = "SELECT " 
				   + "id, chrcode, name, numcode, dbtable, pk_field, label_field " 
				   + "FROM perms_entities "
				   + "ORDER BY numcode";
		return sql;
	}

	@Override
	public String getSqlDelete() {
		String sql = "DELETE "
				   + " FROM perms_entities"
				   + " WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		// idsAsCSV goes straight into the IN list, so callers must pass only comma-separated
		// numeric ids, e.g. "4,8".
		String sql = "DELETE FROM perms_entities" 
				   + " WHERE " + "id" + " in (" + idsAsCSV + ")";
		return sql;
	}

	@Override
	public String getSqlUpdate() {
		// id is the seventh placeholder, which mapStatement binds last.
		return "UPDATE perms_entities SET chrcode = ?, name = ?, numcode = ?, dbtable = ?, pk_field = ?, label_field =? WHERE id = ?";
	}

	@Override
	public String getSqlEntityById() {
		String sql = "SELECT "
				   + "id, chrcode, name, numcode, dbtable, pk_field, label_field "
				   + "FROM perms_entities "
				   + "WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlInsert() {
		String sql = "INSERT INTO perms_entities (chrcode, name, numcode, dbtable, pk_field, label_field) VALUES (?, ?, ?, ?, ?, ?)";
		return sql;
	}

	@Override
	public List<PermsEntity> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public PermsEntity getEntity(Map<String, String[]> parameters) {
		return null;
	}
	
}
