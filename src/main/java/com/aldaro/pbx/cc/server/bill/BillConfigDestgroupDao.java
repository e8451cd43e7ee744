/*
 * Supplies the SQL for destination groups in bill_destgroups to the EntityDaoAbstract base and
 * maps rows with BillConfigDestgroup's creator. Each SELECT adds a dests column, a correlated
 * count of bill_destinations rows whose destgroupid equals the group id. List requests go through
 * getListBy, which builds a filtered, name-ordered and optionally paged query in
 * getSqlByParameters and runs it with the inherited getListBySql. The column order of the insert
 * and update statements must stay in step with the creator's mapStatement.
 */
package com.aldaro.pbx.cc.server.bill;

import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class BillConfigDestgroupDao extends EntityDaoAbstract<BillConfigDestgroup> {
	public static  Logger logger = Logger.getLogger(BillConfigDestgroupDao.class);

    public BillConfigDestgroupDao(JdbcHelper jdbcHelper) {
		super();
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<BillConfigDestgroup> getCreator() {
		return BillConfigDestgroup.getCreator();
	}

	@Override
	public BillConfigDestgroup createEntity(String pkValue) {
		BillConfigDestgroup entity = new BillConfigDestgroup();
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}

	@Override
	public String getSqlListByUser(String tenantId) {
        String sql = "SELECT g.id, g.name, g.desttype, g.flag, (select count(*) from bill_destinations where destgroupid = g.id) as dests "
		+ "FROM bill_destgroups g "
        + "ORDER BY g.name";
		return sql;
	}

	@Override
	public String getSqlDelete() {
        String sql = "DELETE  FROM bill_destgroups WHERE " + BillConfigDestgroup.sqlPkName + " = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
        String sql = "DELETE FROM bill_destgroups WHERE "+BillConfigDestgroup.sqlPkName+" in (" + idsAsCSV + ")";
		return sql;
	}

	@Override
	public String getSqlUpdate() {
        // Placeholders are name, desttype, flag, then the id of the row to change, the order in
        // which mapStatement binds them.
        return "UPDATE bill_destgroups SET "
			+ "name = ?, desttype = ?, flag = ?"
        + " WHERE " + BillConfigDestgroup.sqlPkName + " = ?" ;
	}

	@Override
	public String getSqlEntityById() {
        String sql = "SELECT g.id, g.name, g.desttype, g.flag, (select count(*) from bill_destinations where destgroupid = g.id) as dests "
        + "FROM bill_destgroups g WHERE " + BillConfigDestgroup.sqlPkName + " = ? ";
		return sql;
	}

	@Override
	public String getSqlInsert() {
        // No id column is listed, and mapStatement binds nothing for the id while the bean's id is
        // null, so the three placeholders line up.
        String sql = "INSERT INTO bill_destgroups "
        + "(name, desttype, flag) VALUES (?, ?, ?)";
		return sql;
	}

	@Override
	public List<BillConfigDestgroup> getListByFilter(List<Criteria> criteria) {
        return null;
	}

	@Override
	public BillConfigDestgroup getEntity(Map<String, String[]> parameters) {
        return null;
	}

	@Override
	public List<BillConfigDestgroup> getListBy(Map<String, String[]> parameters) {
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");
		String sql = getSqlByParameters(parameters, pageNum, pageSize);
        if (logger.isDebugEnabled()) logger.debug("BillConfigDestgroupDao: getListBy: sql="+sql);
		List<BillConfigDestgroup> list = getListBySql(sql);
        if (logger.isDebugEnabled()) logger.debug("BillConfigDestgroupDao: getListBy: list size="+(list==null?"null":list.size()));
        return list;
	}

	@Override
	public String getSqlByParameters(Map<String, String[]> parameters, String pageNum, String pageSize) {
        String sql = "";
        String name = "";
        int ps, pn;
        // gson is the inherited field; this class never sets one itself.
        List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);
        if (criteriaList!=null && criteriaList.size()>0) {
            if (logger.isDebugEnabled()) logger.debug("BillConfigDestgroupDao: criteriaList.size="+criteriaList.size());
            for (Criteria c : criteriaList) {
                if (c!=null && "name".equals(c.getFieldName())) {
                	name = c.getValue();
                }
            }
        }
        // the name filter is embedded in the SQL literal, so quotes and backslashes are escaped
        sql = "SELECT g.id, g.name, g.desttype, g.flag, (select count(*) from bill_destinations where destgroupid = g.id) as dests "
                + "FROM bill_destgroups g "
                + " WHERE 1=1 "
                + (name != null && !name.isEmpty() ? " AND g.name LIKE '" + name.replace("\\", "\\\\").replace("'", "''") + "%'":"")
        		+ " ORDER BY g.name";

        // A limit is added only when both values are present. Pages count from 1, so pageSize 20
        // and page 3 give limit 40,20, which skips 40 rows and returns 20. Non-numeric values
        // throw NumberFormatException.
        if (pageSize != null && !pageSize.isEmpty() && pageNum != null && !pageNum.isEmpty()) {
            ps = Integer.valueOf(pageSize);
            pn = Integer.valueOf(pageNum);
            if (pageSize != null && pageNum != null) {
                sql += String.format(" limit %d,%d", ps * (pn - 1), ps);
            }
        }

        return sql;
	}
}
