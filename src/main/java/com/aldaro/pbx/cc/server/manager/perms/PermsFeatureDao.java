/*
 * Supplies the SQL for the perms_features table to EntityDaoAbstract, which runs it through the
 * given JdbcHelper and builds beans with the PermsFeature creator. Every select must return all
 * eight columns the creator reads, including the entity and feature_group aliases. The placeholder
 * order of insert and update must match mapStatement.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class PermsFeatureDao extends EntityDaoAbstract<PermsFeature> {

	public static Logger logger = Logger.getLogger(PermsFeatureDao.class);
	
	public PermsFeatureDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<PermsFeature> getCreator() {
		return PermsFeature.getCreator();
	}

	@Override
	public PermsFeature createEntity(String pkValue){
		PermsFeature entity = new PermsFeature();
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}

	@Override
	public String getSqlListByUser(String tenantId) {
		// The left outer joins keep features that have no entity or group, returning null names
		// for them. tenantId is not used.
		String sql = "SELECT " 
				   + "f.id, f.chrcode, f.name, f.numcode, f.entityid, f.feature_groupid, e.name as entity, g.name as feature_group " 
				   + "FROM perms_features f "
				   + "\tleft outer join perms_entities e on e.id = f.entityid "
				   + "\tleft outer join perms_feature_groups g on g.id = f.feature_groupid "
				   + "ORDER BY numcode";
		return sql;
	}

	@Override
	public String getSqlDelete() {
		String sql = "DELETE "
				   + " FROM perms_features"
				   + " WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		// idsAsCSV goes straight into the IN list, so callers must pass only comma-separated
		// numeric ids.
		String sql = "DELETE FROM perms_features" 
				   + " WHERE " + "id" + " in (" + idsAsCSV + ")";
		return sql;
	}

	@Override
	public String getSqlUpdate() {
		// Five values come first, then id as the sixth placeholder, in mapStatement's order.
		return "UPDATE perms_features SET chrcode = ?, name = ?, numcode = ?, entityid = ?, feature_groupid = ? WHERE id = ?";
	}

	@Override
	public String getSqlEntityById() {
		// The nulls fill the entity and feature_group columns the creator reads, without joining,
		// so a feature fetched by id has no display names.
		String sql = "SELECT "
				   + "id, chrcode, name, numcode, entityid, feature_groupid, null as entity, null as feature_group "
				   + "FROM perms_features "
				   + "WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlInsert() {
		String sql = "INSERT INTO perms_features (chrcode, name, numcode, entityid, feature_groupid) VALUES (?, ?, ?, ?, ?)";
		return sql;
	}

	@Override
	public List<PermsFeature> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public PermsFeature getEntity(Map<String, String[]> parameters) {
		return null;
	}
	
}
