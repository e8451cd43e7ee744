/*
 * Data access for permission groups, built on EntityDaoAbstract, with the group row in
 * perms_groups and two detail tables, perms_group_users and perms_group_roles, linked by groupid.
 * The base class calls the detail queries to read member and role ids, then setDetailIdsAsCSV to
 * store them on the bean as comma-separated strings. Writes go through deleteDetails and
 * insertDetails, which pass the bean's CSV strings to the base insertDetails and deleteDetails
 * helpers with groupid as the parent column.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class PermsUserGroupDao extends EntityDaoAbstract<PermsUserGroup>{

	public static Logger logger = Logger.getLogger(PermsUserGroupDao.class);
	
	public PermsUserGroupDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}
	
	@Override
	public UniCreator<PermsUserGroup> getCreator() {
		return PermsUserGroup.getCreator();
	}

	@Override
	public PermsUserGroup createEntity(String pkValue) {
		PermsUserGroup instance = new PermsUserGroup();
		// pkValue must be a decimal long or Long.valueOf throws NumberFormatException.
		instance.setId(Long.valueOf(pkValue));
		return instance;
	}

	@Override
	public String getSqlUpdate() {
		String sql = "UPDATE perms_groups SET tenantid = ?, name = ?, description = ? WHERE id = ?";
		return sql;
	}
	
	@Override
	public List<String> getSqlList4Details(){
		// The order matters: index 0 must be the user query and index 1 the role query, because
		// setDetailIdsAsCSV reads the detail results by those positions.
		List<String> list = new ArrayList<String>();
		list.add("SELECT userid FROM perms_group_users WHERE groupid = ?");
		list.add("SELECT roleid FROM perms_group_roles WHERE groupid = ?");
		return list;
	}

	@Override
	public String getSqlEntityById() {
		String sql = "SELECT id, tenantid, name, description FROM perms_groups WHERE id = ? ";
		return sql;
	}	

	@Override
	public void setDetailIdsAsCSV(PermsUserGroup instance, List<List<String>> details) {
		// details.get(0) holds the user ids and details.get(1) the role ids, each joined into one
		// CSV string.
		instance.setUsers(Utils.getListAsCSV(details.get(0)));
		instance.setRoles(Utils.getListAsCSV(details.get(1)));
	}

	@Override
	public String getSqlInsert() {
		String sql = "INSERT INTO perms_groups (tenantid, name, description)"
				+ " VALUES (?, ?, ?)";
		return sql;
	}

	@Override
	public void deleteDetails(String parentId) {
		// Removes every user link and role link for the group id.
		deleteInstanceDetails("perms_group_users", parentId);
		deleteInstanceDetails("perms_group_roles", parentId);
	}

	@Override
	public void insertDetails(PermsUserGroup instance, String parentId) {
		// Each CSV list of ids is written to its detail table with the group id as parent and
		// bound as INTEGER.
		insertInstanceDetails("perms_group_users","userid",Types.INTEGER,instance.getUsers(), parentId);
		insertInstanceDetails("perms_group_roles","roleid",Types.INTEGER,instance.getRoles(), parentId);
	}
	
	/**
	 * Fixes groupid as the parent column for the base insertDetails helper.
	 */
	private void insertInstanceDetails(String detailTable, String detailIdName, int targetSQLType, String detailIdsAsCSV, String parentId){
		insertDetails(detailTable, "groupid", detailIdName, targetSQLType, detailIdsAsCSV, parentId);
	}

	private void deleteInstanceDetails(String detailTable, String parentId){
		deleteDetails(detailTable, "groupid", parentId);
	}

	@Override
	public String getSqlDelete() {
		String sql = "DELETE  FROM perms_groups WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		// The id list is rebuilt from parsed numbers before it goes inside the IN clause.
		String sql = "DELETE FROM perms_groups WHERE id in (" + toNumericIdList(idsAsCSV) + ")";
		return sql;
	}

	/**
	 * Trims each comma-separated token, skips blanks and re-emits it as a parsed long, so "5, ,8"
	 * gives "5,8"; a non-numeric token throws NumberFormatException and null input returns null.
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
			sb.append(Long.parseLong(id));
		}
		return sb.toString();
	}

	@Override
	public String getSqlListByUser(String tenantId){
		// The WHERE clause, and its single parameter, appear only for a non-empty tenantId; groups
		// are always ordered by name.
		String sql = "SELECT id, tenantid, name, description FROM perms_groups" 
				+ (UtilsServer.isValueEmpty(tenantId)?"" : " WHERE tenantid = ?") 
				+ " ORDER BY name";
		return sql;		
	}
	
	@Override
	public List<PermsUserGroup> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public PermsUserGroup getEntity(Map<String, String[]> parameters) {
		return null;
	}

}
