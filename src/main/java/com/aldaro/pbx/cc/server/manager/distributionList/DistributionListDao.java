/*
 * Supplies the SQL text for the email_distribution_lists table and reuses the shared
 * DistributionList creator. Execution, transactions and read-back are left to EntityDaoAbstract.
 * Placeholders line up with the creator's mapStatement: tenantid, email and description, then id
 * for updates.
 */
package com.aldaro.pbx.cc.server.manager.distributionList;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class DistributionListDao extends EntityDaoAbstract<DistributionList> {

	public static Logger logger = Logger.getLogger(DistributionListDao.class);

	public DistributionListDao(JdbcHelper jdbcHelper) {
		super();
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<DistributionList> getCreator() {
		return DistributionList.getCreator();
	}

	@Override
	public DistributionList getEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public DistributionList createEntity(String pkValue) {
		DistributionList entity = new DistributionList();
		// Builds a stub holding only the id, which deleteEntity returns after a successful delete.
		// A non-numeric key throws NumberFormatException.
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}

	@Override
	public List<DistributionList> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public String getSqlListByUser(String tenantId) {
		// The WHERE clause is added only when a tenant id is given. This matches
		// getListBy(String), which binds that value as the single parameter in that same case
		// only.
		String sql = "SELECT id, tenantid, email, description FROM email_distribution_lists" + (UtilsServer.isValueEmpty(tenantId) ? "" : " WHERE tenantid = ?") + " ORDER BY email";
		return sql;
	}

	@Override
	public String getSqlDelete() {
		String sql = "DELETE  FROM email_distribution_lists WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		// only digits and commas may reach the SQL text
		String safeIds = idsAsCSV == null ? null : idsAsCSV.replaceAll("[^0-9,]", "");
		// Example: "3, 7x" becomes "3,7", and the statement deletes ids 3 and 7.
		String sql = "DELETE FROM email_distribution_lists WHERE id in (" + safeIds + ")";
		return sql;
	}

	@Override
	public String getSqlUpdate(){
		return "UPDATE email_distribution_lists SET tenantid = ?, email = ?, description = ? WHERE id = ?";
	}

	@Override
	public String getSqlEntityById() {
		String sql = "SELECT id, tenantid, email, description FROM email_distribution_lists WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlInsert(){
		String sql = "INSERT INTO email_distribution_lists (tenantid, email, description) VALUES (?, ?, ?)";
		return sql;
	}

}
