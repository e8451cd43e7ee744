/*
 * Builds the SQL text for billing directions in bill_directions and lets the base class run it.
 * Every read query adds dests, a count of the bill_destinations rows whose dircode equals the
 * direction's code. getListBy reads the paging parameters from the request, builds a filtered
 * query with getSqlByParameters, and runs it through the inherited getListBySql. The row and
 * statement mapping comes from BillConfigDirection's creator.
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

public class BillConfigDirectionDao extends EntityDaoAbstract<BillConfigDirection> {
	public static Logger logger = Logger.getLogger(BillConfigDirectionDao.class);

	public BillConfigDirectionDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}
	
	@Override
	public UniCreator<BillConfigDirection> getCreator() {
		return BillConfigDirection.getCreator();
	}
	
	@Override
	public BillConfigDirection createEntity(String pkValue) {
		BillConfigDirection entity = new BillConfigDirection();
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}
	
	@Override
	public String getSqlListByUser(String tenantId) {
    	// Example: a direction with code "INT" that is referenced by three destinations has
    	// dircode "INT" in each of them, so it gets dests = 3. A direction with no matching
    	// destinations gets 0.
    	String sql = "SELECT d.id, d.name, d.code, (select count(*) from bill_destinations where dircode = d.code) as dests " +
    		"FROM bill_directions d "
			+ "ORDER BY d.name" ;
    	return sql;
	}

	@Override
	public String getSqlDelete() {
	    String sql = "DELETE  FROM bill_directions WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
	    // Each id is re-rendered as a long by toIdList before it is placed inside the IN list.
	    String sql = "DELETE FROM bill_directions WHERE id in ("+toIdList(idsAsCSV)+")";
		return sql;
	}

	// Rebuilds a comma separated list of numeric ids
	private static String toIdList(String idsAsCSV) {
		StringBuilder sb = new StringBuilder();
		// Example: " 2, 8" becomes "2,8". An empty middle element, as in "2,,8", or a non-numeric
		// one throws NumberFormatException.
		for(String id : idsAsCSV.split(",")) {
			if(sb.length()>0) sb.append(",");
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}

	@Override
	public String getSqlUpdate() {
	  	return "UPDATE bill_directions SET name = ?, code = ? " + 
	  		"WHERE id = ?";
	}

	@Override
	public String getSqlEntityById() {
	    String sql = "SELECT d.id, d.name, d.code, (select count(*) from bill_destinations where dircode = d.code) as dests " +
	    		"FROM bill_directions d " +
	    		"WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlInsert() {
		String sql = "INSERT INTO bill_directions (name, code) " + 
				"VALUES (?, ?)";			
    	return sql;
	}
	
	@Override
    public List<BillConfigDirection> getListByFilter(List<Criteria> criteria) {
    	return null;
    }
    
	@Override
	public BillConfigDirection getEntity(Map<String,String[]> parameters) {
        return null;
	}

	@Override
	public List<BillConfigDirection> getListBy(Map<String, String[]> parameters) {
		// The page size and page number come from the tl_pageSize and tl_page request parameters.
		// Either one may be absent, and then no limit is applied.
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");
   		String sql = getSqlByParameters(parameters, pageNum, pageSize);
   		if(logger.isDebugEnabled()) logger.debug("BillConfigDirectionDao: getListBy: sql=" + sql);
  		List<BillConfigDirection> list = getListBySql(sql);
  		if(logger.isDebugEnabled()) logger.debug("BillConfigDirectionDao: getListBy: list size=" + (list==null?"null" : list.size()));
   		return list;
	}

	// Escapes a value for use inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	@Override
	public String getSqlByParameters(Map<String,String[]> parameters, String pageNum, String pageSize) {
   		String sql = "";
   		String name = "";
		
		List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);

		if(criteriaList!=null && criteriaList.size()>0) {
			if(logger.isDebugEnabled()) logger.debug("BillConfigDirectionDao: criteriaList.size=" + criteriaList.size());
			for(Criteria c : criteriaList) {
				// Only the "name" criterion is honoured. If it appears more than once, the last
				// value wins.
				if(c!=null && "name".equals(c.getFieldName())) {
					name = c.getValue();
				}
			}
		}
    	// The name is a prefix match after escaping: "Mob" gives name LIKE 'Mob%'. "WHERE 1=1"
    	// lets the optional clause begin with AND.
    	sql = "SELECT d.id, d.name, d.code, (select count(*) from bill_destinations where dircode = d.code) as dests " +
    		"FROM bill_directions d " + 
   			" WHERE 1=1 " + (name==null || name.isEmpty()? "" : " AND name LIKE '" + escapeSql(name) + "%'")
				+ " ORDER BY d.name";

		// Example: pageSize "10" and pageNum "1" give " limit 0,10", and pageNum "2" gives " limit
		// 10,10". Non-numeric values throw NumberFormatException.
		if(pageSize!=null && !pageSize.isEmpty() && pageNum!=null && !pageNum.isEmpty()) {
   			int ps = Integer.valueOf(pageSize);
   			int pn = Integer.valueOf(pageNum);
   			if(pageSize!=null && pageNum!=null) {
   				sql = sql + String.format(" limit %d,%d", ps*(pn-1), ps);
   			}
		}
		
		return sql;
	}
}
