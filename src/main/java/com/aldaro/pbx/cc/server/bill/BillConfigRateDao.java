/*
 * Builds the SQL that the inherited entity DAO runs against bill_rates, and hands it
 * BillConfigRate's creator to turn result rows and request parameters into beans. Reads join each
 * rate to its destination, direction and tariff, and count the rate's detail rows. Writes touch
 * only tariffid, destid and ghost_min_perc, keyed by id. getSqlByParameters turns request criteria
 * into optional filters, then adds LIMIT offset,count paging.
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

public class BillConfigRateDao extends EntityDaoAbstract<BillConfigRate> {

	public static Logger logger = Logger.getLogger(BillConfigRateDao.class);

	public BillConfigRateDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<BillConfigRate> getCreator() {
		return BillConfigRate.getCreator();
	}

	@Override
	public BillConfigRate createEntity(String pkValue) {
		BillConfigRate entity = new BillConfigRate();
		// Only the id is filled in. A pkValue that is not a whole number makes Long.valueOf throw
		// NumberFormatException.
		entity.setId(Long.valueOf(pkValue));
		return entity;
	}

	private String select_from() {
		// The outer joins keep a rate whose destination, direction or tariff row is missing, with
		// those columns null. The correlated subquery yields ratedetails as the number of
		// bill_ratedetails rows whose rateid is this rate's id.
		String sql = "SELECT r.id, r.tariffid, t.name as tariff, r.destid, de.name as destname, de.prefix, de.dircode, di.name as direction, de.subcode, r.ghost_min_perc, "
				+ "(select count(*) from bill_ratedetails where rateid = r.id) as ratedetails"
				+ " FROM bill_rates r "
				+ "\tLEFT OUTER JOIN bill_destinations de ON r.destid = de.id "
				+ "\tLEFT OUTER JOIN bill_directions   di ON de.dircode = di.code "
				+ "\tLEFT OUTER JOIN bill_tariffs       t ON r.tariffid = t.id";
		return sql;
	}

	// Escapes a value for use inside a single-quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// Rebuilds a comma-separated list of numeric ids
	private static String toIdList(String idsAsCSV) {
		StringBuilder ids = new StringBuilder();
		// Example: " 4, 7,,9 " becomes "4,7,9". Blank parts are skipped, and parseLong throws
		// NumberFormatException on any other non-numeric part. As a result, only digits and commas
		// reach the IN clause, and an input made only of blanks yields an empty string.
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
		// Lists every rate, ordered by direction name and then destination prefix.
		String sql = select_from() + " ORDER BY di.name, de.prefix";
		return sql;
	}

	@Override
	public String getSqlDelete() {
		String sql = "DELETE " + " FROM bill_rates" + " WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		// The ids are passed through toIdList rather than inserted raw, so the IN list holds only
		// parsed numbers.
		String sql = "DELETE FROM bill_rates WHERE id in (" + toIdList(idsAsCSV) + ")";
		return sql;
	}

	@Override
	public String getSqlUpdate() {
		// The placeholder order tariffid, destid, ghost_min_perc, then id must match the order in
		// which the creator's mapStatement binds values.
		return "UPDATE bill_rates SET tariffid = ?, destid = ?, ghost_min_perc = ?"
				+ " WHERE id = ?";
	}

	@Override
	public String getSqlEntityById() {
		String sql = select_from() + " WHERE r.id = ? ";
		return sql;
	}

	@Override
	public String getSqlInsert() {
		// id is not in the column list; only the three rate fields are bound.
		String sql = "INSERT INTO bill_rates (tariffid, destid, ghost_min_perc)"
				+ " VALUES (?, ?, ?)";
		return sql;
	}

	@Override
	public List<BillConfigRate> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public BillConfigRate getEntity(Map<String, String[]> parameters) {
		return null;
	}


	@Override
	public String getSqlByParameters(Map<String, String[]> parameters, String pageNum, String pageSize) {
		String sql = "";

		String prefix = "";
		String tariffid = "";
		String destname = "";
		// Criteria are parsed from the request parameters using the inherited gson.
		List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);
		if(criteriaList != null && criteriaList.size() > 0)
		{
			if (logger.isDebugEnabled()) {logger.debug("BillConfigRateDao: criteriaList.size=" + criteriaList.size()); }
			for(Criteria c: criteriaList)
			{
				if(c != null)
				{
					// Unknown field names are ignored. If a field name repeats, the last criterion
					// wins because each match overwrites the earlier value.
					if ("prefix".equals(c.getFieldName())) 
					{prefix = c.getValue();} else
					if ("tariffid".equals(c.getFieldName())) 
					{tariffid = c.getValue();}else
					if ("destname".equals(c.getFieldName())) 
					{destname = c.getValue();}
				}
			}
		}
		// "WHERE 1=1" lets each optional filter be appended with AND. Destination name and prefix
		// match as starts-with, so prefix "44" matches "441" and "4420". tariffid is compared as a
		// quoted literal. Each value is escaped first.
		sql = select_from()
				+ "  WHERE 1=1 "
				+ (destname != null && !destname.isEmpty()?   " AND de.name LIKE '" + escapeSqlLiteral(destname) + "%'"  : "") +
				(prefix   != null && !prefix.isEmpty()?   " AND de.prefix LIKE '" + escapeSqlLiteral(prefix) + "%'"  : "") +
				(tariffid != null && !tariffid.isEmpty()? " AND r.tariffid = '" + escapeSqlLiteral(tariffid) + "'" : "") +
				" ORDER BY de.name, de.prefix";

		// Paging applies only when both values are present, and pageNum counts from 1: pageSize 20
		// with pageNum 3 gives " limit 40,20". Non-numeric values make Integer.valueOf throw
		// NumberFormatException.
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
