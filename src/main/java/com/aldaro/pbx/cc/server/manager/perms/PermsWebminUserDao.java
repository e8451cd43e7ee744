/*
 * Supplies EntityDaoAbstract with the SQL and detail hooks for webmin_user, leaving the running of
 * queries to the base class. Group membership is a single detail query whose groupid values become
 * the user's groups CSV when read. deleteDetails and insertDetails clear and rewrite the
 * perms_group_users rows by userid, with groupid bound as SQL INTEGER.
 */
package com.aldaro.pbx.cc.server.manager.perms;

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

/**
 * DAO for webmin_user. A user's groups are the detail rows in perms_group_users, keyed by userid.
 */
public class PermsWebminUserDao extends EntityDaoAbstract<PermsWebminUser> {

	public static Logger logger = Logger.getLogger(PermsWebminUserDao.class);

	public PermsWebminUserDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<PermsWebminUser> getCreator() {
		return PermsWebminUser.getCreator();
	}

	@Override
	public PermsWebminUser createEntity(String pkValue) {
		PermsWebminUser instance = new PermsWebminUser();
		// pkValue must be a number; Long.valueOf throws NumberFormatException otherwise.
		instance.setId(Long.valueOf(pkValue));
		return instance;
	}

	@Override
	public String getSqlListByUser(String tenantId) {
		// tenantId is not used: every user is listed, ordered by name.
		return "SELECT id, name, pass FROM webmin_user ORDER BY name";
	}

	@Override
	public String getSqlEntityById() {
		return "SELECT id, name, pass FROM webmin_user WHERE id = ? ";
	}

	@Override
	public List<String> getSqlList4Details() {
		List<String> list = new ArrayList<String>();
		list.add("SELECT groupid FROM perms_group_users WHERE userid = ?");
		return list;
	}

	@Override
	public void setDetailIdsAsCSV(PermsWebminUser instance, List<List<String>> details) {
		// details.get(0) is the result of the only query in getSqlList4Details, so the two must
		// stay in step.
		instance.setGroups(Utils.getListAsCSV(details.get(0)));
	}

	@Override
	public String getSqlInsert() {
		return "INSERT INTO webmin_user (name, pass) VALUES (?, ?)";
	}

	@Override
	public String getSqlUpdate() {
		return "UPDATE webmin_user SET name = ?, pass = ? WHERE id = ?";
	}

	@Override
	public void deleteDetails(String parentId) {
		deleteDetails("perms_group_users", "userid", parentId);
	}

	@Override
	public void insertDetails(PermsWebminUser instance, String parentId) {
		insertDetails("perms_group_users", "userid", "groupid", Types.INTEGER, instance.getGroups(), parentId);
	}

	@Override
	public String getSqlDelete() {
		return "DELETE FROM webmin_user WHERE id = ? ";
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		StringBuilder ids = new StringBuilder();
		for (String id : idsAsCSV.split(",")) {
			if (ids.length() > 0) ids.append(",");
			// Each entry is passed through Long.parseLong before it goes into the SQL, e.g. " 3,
			// 7" gives IN (3,7); a non-numeric or empty entry throws NumberFormatException.
			ids.append(Long.parseLong(id.trim()));
		}
		return "DELETE FROM webmin_user WHERE id in (" + ids + ")";
	}

	@Override
	public List<PermsWebminUser> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public PermsWebminUser getEntity(Map<String, String[]> parameters) {
		return null;
	}

}
