/*
 * Builds the SQL text for storing, reading, deleting and searching billing destinations in
 * bill_destinations, and joins bill_destgroups for each destination's group name. The shared base
 * class runs these statements, using the jdbcHelper set in the constructor and the gson it also
 * provides. The row and bean mapping comes from BillConfigDestination's creator. Searches combine
 * up to three criteria taken from the request with optional paging, and bulk deletes take a comma
 * separated list of ids.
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

public class BillConfigDestinationDao extends EntityDaoAbstract<BillConfigDestination> {
	public static Logger logger = Logger.getLogger(BillConfigDestinationDao.class);

	public BillConfigDestinationDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}
	
	@Override
	public UniCreator<BillConfigDestination> getCreator() {
		return BillConfigDestination.getCreator();
	}
	
	@Override
	public BillConfigDestination createEntity(String pkValue) {
		// Only the key is set on this entity. pkValue must parse as a long, or Long.valueOf throws
		// NumberFormatException.
		BillConfigDestination entity = new BillConfigDestination();
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}
	
	@Override
	public String getSqlListByUser(String tenantId) {
    	// The left outer join keeps destinations that have no matching group, and their destgroup
    	// column comes back null. Rows are ordered by name and then prefix.
    	String sql = 
    		"SELECT d.id, d.destgroupid, d.prefix, d.dircode, d.subcode, d.name, d.city, d.state "
    			+ ", g.name as destgroup "
    		+ "FROM bill_destinations d "
    		+ "	LEFT OUTER JOIN bill_destgroups g ON d.destgroupid = g.id "
			+ "ORDER BY d.name, d.prefix" ;
    	return sql;
	}

	@Override
	public String getSqlDelete() {
	    String sql = "DELETE  FROM bill_destinations WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
	    // The ids are not spliced in as given: each one is first re-rendered as a long by
	    // toIdList.
	    String sql = "DELETE FROM bill_destinations WHERE id in ("+toIdList(idsAsCSV)+")";
		return sql;
	}

	// Rebuilds a comma separated list of numeric ids
	private static String toIdList(String idsAsCSV) {
		StringBuilder sb = new StringBuilder();
		// Example: " 4, 15 ,9" becomes "4,15,9". An empty or non-numeric element, as in "4,,9",
		// makes Long.parseLong throw NumberFormatException, while a trailing comma is dropped by
		// split.
		for(String id : idsAsCSV.split(",")) {
			if(sb.length()>0) sb.append(",");
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}

	@Override
	public String getSqlUpdate() {
	  	// Whatever binds this statement must supply the seven columns in this order, with the id
	  	// last.
	  	return "UPDATE bill_destinations SET destgroupid = ?, prefix = ?, dircode = ?, subcode = ?, name = ?, city = ?, state = ? " + 
	  		"WHERE id = ?";
	}

	@Override
	public String getSqlEntityById() {
	    String sql = "SELECT d.id, d.destgroupid, d.prefix, d.dircode, d.subcode, d.name, d.city, d.state "
	    		+ ", g.name as destgroup "
	    		+ "FROM bill_destinations d "
	    		+ "	LEFT OUTER JOIN bill_destgroups g ON d.destgroupid = g.id "
	    		+ "WHERE d.id = ? ";
		return sql;
	}

	@Override
	public String getSqlInsert() {
		// The id is not in the column list. The seven placeholders follow the same order as the
		// first seven of the update.
		String sql = "INSERT INTO bill_destinations (destgroupid, prefix, dircode, subcode, name, city, state) " + 
				"VALUES (?, ?, ?, ?, ?, ?, ?)";			
    	return sql;
	}
	
	@Override
    public List<BillConfigDestination> getListByFilter(List<Criteria> criteria) {
    	return null;
    }
    
	@Override
	public BillConfigDestination getEntity(Map<String,String[]> parameters) {
        return null;
	}

	// Escapes a value for use inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Backslashes and single quotes are doubled, so a'b\c becomes a''b\\c. A null value throws
		// NullPointerException, which is why callers check for null first.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getSqlByParameters(Map<String,String[]> parameters, String pageNum, String pageSize) {
   		String sql = "";
   		String name = "";
   		String dircode = "";
   		String destgroupid = "";
		
		// gson is inherited from the base class. For each of name, dircode and destgroupid, the
		// last matching criterion wins, and criteria for any other field are ignored.
		List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);

		if(criteriaList!=null && criteriaList.size()>0) {
			if(logger.isDebugEnabled()) logger.debug("BillConfigDestinationDao: criteriaList.size=" + criteriaList.size());
			for(Criteria c : criteriaList) {
				if(c!=null) {
					if("name".equals(c.getFieldName())) {
						name = c.getValue();
					}
					if("dircode".equals(c.getFieldName())) {
						dircode = c.getValue();
					}
					if("destgroupid".equals(c.getFieldName())) {
						destgroupid = c.getValue();
					}
				}
			}
		} 
		
		// "WHERE 1=1" lets each optional filter start with AND. The name is a prefix match ("Lon"
		// gives LIKE 'Lon%'). The dircode uses LIKE with no % appended, so it only widens when the
		// value itself holds wildcards. The destgroupid is compared as quoted text.
		sql = "SELECT d.id, d.destgroupid, d.prefix, d.dircode, d.subcode, d.name, d.city, d.state "
				+ ", g.name as destgroup "
				+ "FROM bill_destinations d "
				+ "	LEFT OUTER JOIN bill_destgroups g ON d.destgroupid = g.id "
				+ " WHERE 1=1 "
				+ (name==null || name.isEmpty()? "" : " AND d.name LIKE '" + escapeSql(name) + "%'")
				+ (dircode==null || dircode.isEmpty()? "" : " AND d.dircode LIKE '" + escapeSql(dircode) + "'")
				+ (destgroupid==null || destgroupid.isEmpty()? "" : " AND destgroupid = '" + escapeSql(destgroupid) + "'")
				+ " ORDER BY d.name, d.prefix";

		// Paging is added only when both values are non-empty. For example, pageSize "20" and
		// pageNum "3" give " limit 40,20". Non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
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
