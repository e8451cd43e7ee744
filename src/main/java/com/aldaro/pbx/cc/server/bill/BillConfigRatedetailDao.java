/*
 * Builds the SQL that the inherited entity DAO runs against bill_ratedetails, with
 * BillConfigRatedetail's creator mapping rows and parameters to beans. Every statement keys on id.
 * The insert and update column order matches the positions that the creator's mapStatement binds.
 * getSqlByParameters narrows the list to one rate through a rateid criterion and optionally pages
 * it with LIMIT offset,count.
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

public class BillConfigRatedetailDao extends EntityDaoAbstract<BillConfigRatedetail> {

	public static Logger logger = Logger.getLogger(BillConfigRatedetailDao.class);

	public BillConfigRatedetailDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<BillConfigRatedetail> getCreator() {
		return BillConfigRatedetail.getCreator();
	}

	@Override
	public BillConfigRatedetail createEntity(String pkValue) {
		BillConfigRatedetail entity = new BillConfigRatedetail();
		// A pkValue that is not a whole number makes Long.valueOf throw NumberFormatException.
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}

	private String select_from() {
		// These column names are the ones the creator reads by name from each row.
		String sql = "SELECT id, rateid, starttime, endtime, rate, connectionfee, increment, mintime, daytype FROM bill_ratedetails";
		return sql;
	}

	// Escapes a value for use inside a single-quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// Rebuilds a comma-separated list of numeric ids
	private static String toIdList(String idsAsCSV) {
		StringBuilder ids = new StringBuilder();
		// Example: "3, 8,,12" becomes "3,8,12". Blank parts are skipped, and a non-numeric part
		// makes parseLong throw NumberFormatException, so only parsed numbers reach the IN clause.
		for (String part : idsAsCSV.split(",")) {
			String trimmed = part.trim();
			if (trimmed.isEmpty()) { continue; }
			if (ids.length() > 0) { ids.append(','); }
			ids.append(Long.parseLong(trimmed));
		}
		return ids.toString();
	}
	
	@Override
	public String getSqlListByUser(String tenantId) {
		// Lists every detail row, ordered by start time.
		String sql = select_from() + " ORDER BY starttime";
		return sql;
	}

	@Override
	public String getSqlDelete() {
		String sql = "DELETE " + " FROM bill_ratedetails" + " WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		String sql = "DELETE FROM bill_ratedetails WHERE id in (" + toIdList(idsAsCSV) + ")";
		return sql;
	}

	@Override
	public String getSqlUpdate() {
		// Parameters 1 to 8 follow mapStatement's field order, and id is the ninth, bound only
		// when the bean has one.
		return "UPDATE bill_ratedetails "
				+ " SET rateid = ?, starttime = ?, endtime = ?, rate = ?, connectionfee = ?, increment = ?, mintime = ?, daytype = ? "
				+ "WHERE id = ?";
	}

	@Override
	public String getSqlEntityById() {
		String sql = select_from() + " WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlInsert() {
		// id is not in the column list, so mapStatement's first eight positions fill the eight
		// placeholders.
		String sql = "INSERT INTO bill_ratedetails (rateid, starttime, endtime, rate, connectionfee, increment, mintime, daytype)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		return sql;
	}

	@Override
	public List<BillConfigRatedetail> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public BillConfigRatedetail getEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public String getSqlByParameters(Map<String, String[]> parameters, String pageNum, String pageSize) {
		String sql = "";
		
		String rateid = "";
		List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);
		if(criteriaList != null && criteriaList.size() > 0)
		{
			if (logger.isDebugEnabled()) {logger.debug("BillConfigRatedetailDao: criteriaList.size=" + criteriaList.size()); }
			for(Criteria c: criteriaList)
			{
				if(c != null)
				{
					// Other field names are ignored, and a repeated rateid criterion overwrites
					// the earlier one.
					if ("rateid".equals(c.getFieldName())) 
					{rateid = c.getValue();}
				}
			}
		}
		// The rateid is compared as an escaped, quoted literal. Without a rateid, the details of
		// all rates are returned.
		sql = select_from()
			+ "  WHERE 1=1 "
			+ (rateid != null && !rateid.isEmpty()? " AND rateid = '" + escapeSqlLiteral(rateid) + "'" : "")
			+ " ORDER BY starttime";
		// Paging runs only when both values are present, and pageNum counts from 1: pageSize 10
		// with pageNum 2 gives " limit 10,10". Non-numeric values throw NumberFormatException.
		if(pageSize != null && !pageSize.isEmpty() && pageNum != null && !pageNum.isEmpty())
		{
			int ps = Integer.valueOf(pageSize);
			int pn = Integer.valueOf(pageNum);

			if(pageSize != null && pageNum != null)
			{ sql += String.format(" limit %d,%d", ps*(pn-1), ps); }

		}
		return sql;
	}

}
