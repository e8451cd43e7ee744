/*
 * Data access for role permission grants stored in perms_role_permissions, supplying the SQL
 * strings that the shared EntityDaoAbstract base runs through the JdbcHelper and building beans
 * through PermsRolePermission's creator. Listing and single lookups left-join roles, entities and
 * features so each grant carries role, entity and feature names, and the tenant listing is then
 * handed on to PermissionsEI. A second, two-value query resolves the distinct feature and entity
 * codes a named user reaches through group membership. Deletes by id list first rebuild the list
 * from parsed numbers.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class PermsRolePermissionDao extends EntityDaoAbstract<PermsRolePermission>{

	public static Logger logger = Logger.getLogger(PermsRolePermissionDao.class);
		
	public PermsRolePermissionDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}
	
	@Override
	public UniCreator<PermsRolePermission> getCreator() {
		return PermsRolePermission.getCreator();
	}

	@Override
	public PermsRolePermission createEntity(String pkValue) {
		PermsRolePermission entity = new PermsRolePermission();
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}

	@Override
	public String getSqlListByUser(String tenantId) {
		// The tenant condition is appended only for a non-empty tenantId, so the number of bound
		// parameters must match; "WHERE 1=1" lets the optional " and ..." attach either way. Left
		// joins keep grants whose entity or feature row is missing, and IFNULL sorts a null entity
		// or instance as an empty string, ahead of named ones.
		String sql = "SELECT"
				+ " f.id, f.roleid, r.name as role, f.entityid, e.name as entity,"
				+ " e.dbtable, e.pk_field, e.label_field, f.instanceid, f.featureid, fe.name as feature,"
				+ " fe.chrcode as feature_chrcode"
				+ " FROM perms_role_permissions f"
				+ " left outer join perms_roles r on r.id = f.roleid"
				+ " left outer join perms_entities e on e.id = f.entityid"
				+ " left outer join perms_features fe on fe.id = f.featureid"
				+ " WHERE 1=1" + (UtilsServer.isValueEmpty(tenantId) ? "" : " and r.tenantid = ? ")
				+ " ORDER BY r.name, IFNULL(e.name,''), IFNULL(f.instanceid,''), fe.name";
		return sql;
	}

	@Override
	public String getSqlEntityById() {
		// Same columns and joins as the listing, restricted to one grant by its id.
		String sql = "SELECT "
				+ " f.id, f.roleid, r.name as role, f.entityid, e.name as entity,"
				+ " e.dbtable, e.pk_field, e.label_field, f.instanceid, f.featureid, fe.name as feature,"
				+ " fe.chrcode as feature_chrcode"
				+ " FROM perms_role_permissions f"
				+ " left outer join perms_roles r on r.id = f.roleid"
				+ " left outer join perms_entities e on e.id = f.entityid"
				+ " left outer join perms_features fe on fe.id = f.featureid"
				+ " WHERE f.id = ? ";
		return sql;
	}

	@Override
	public List<PermsRolePermission> getListBy(String tenantId) {
		// The base class runs the tenant listing query; the result list and tenant are then passed
		// to PermissionsEI.fillEIListWithInstanceValues with the same JdbcHelper before being
		// returned.
		List<PermsRolePermission> list = super.getListBy(tenantId);
		PermissionsEI.fillEIListWithInstanceValues(list, tenantId, jdbcHelper);
		return list;
	}

	/**
	 * p1 remote_user, p2 tenantId
	 */
	@Override
	public String getSqlListByUser(String ... values) {
		String remote_user = values[0];
		String tenantId = values[1];
		// values[0] is the user name and values[1] the tenant id, so at least two values are
		// required. Requiring u.name drops rows whose join chain reaches no user, and DISTINCT
		// collapses repeats: a user in groups A and B that both hold the role granting feature F
		// on entity E gets one row.
		String sql = "SELECT DISTINCT fe.chrcode as feature_chrcode, e.chrcode as entity_chrcode, rp.instanceid"
				+ " FROM perms_role_permissions rp "
				+ "   left outer join perms_group_roles gr on gr.roleid = rp.roleid "
				+ "   left outer join perms_group_users gu on gu.groupid = gr.groupid "
				+ "   left outer join webmin_user u on u.id = gu.userid "
				+ "   left outer join perms_groups g on g.id = gu.groupid "
				+ "   left outer join perms_roles r on r.id = rp.roleid "
				+ "   left outer join perms_entities e on e.id = rp.entityid "
				+ "   left outer join perms_features fe on fe.id = rp.featureid "
				+ "WHERE u.name = ? " + (UtilsServer.isValueEmpty(tenantId) ? "" : " and r.tenantid = ? ")
				+ " ORDER BY fe.name, e.name, rp.instanceid";
		return sql;
	}

	public List<PermsRolePermission> getListForUser(String remote_user, String tenantId) {
		// Arguments go in the order user then tenant, matching values[0] and values[1] of the
		// two-value query.
		return super.getListBy(remote_user, tenantId);
	}

	@Override
	public String getSqlDelete() {
		String sql = "DELETE FROM perms_role_permissions WHERE id in (?)";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		// The id list is rebuilt from parsed numbers before it is placed inside the IN clause.
		String sql = "DELETE FROM perms_role_permissions WHERE id in (" + toNumericIdList(idsAsCSV) + ")";
		return sql;
	}

	/**
	 * Splits on commas, trims each token, skips empty ones and re-emits each as a parsed long; for
	 * example " 3, 7,,12 " becomes "3,7,12". A null input returns null.
	 */
	private static String toNumericIdList(String idsAsCSV) {
		if (idsAsCSV == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String token : idsAsCSV.split(",")) {
			String id = token.trim();
			if (id.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			// Long.parseLong throws NumberFormatException on any non-numeric token, so the whole
			// call fails rather than emitting partial text; "007" is written back as "7".
			sb.append(Long.parseLong(id));
		}
		return sb.toString();
	}
	
	@Override
	public String getSqlUpdate() {
		return "UPDATE perms_role_permissions SET roleid = ?, entityid = ?, instanceid = ?, featureid = ? WHERE id = ?";
	}

	@Override
	public String getSqlInsert() {
		String sql = "INSERT INTO perms_role_permissions (roleid, entityid, instanceid, featureid)"
				+ " VALUES (?, ?, ?, ?)";
		return sql;
	}

	@Override
	public List<PermsRolePermission> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public PermsRolePermission getEntity(Map<String, String[]> parameters) {
		return null;
	}

}
