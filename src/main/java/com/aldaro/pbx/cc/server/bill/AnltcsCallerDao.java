/*
 * Builds and runs the SQL for a per-caller call analytics report over the cdr table.
 * getSqlByParameters turns request criteria into filter values. getSqlList selects only the cdr
 * columns that exist and appends the filters from getCommonWhere plus a user/direction clause from
 * createAdditionalWhere. That query is then wrapped in an aggregating SELECT grouped by caller and
 * a three-character prefix. getListBy adds paging and maps rows through AnltcsCaller's creator,
 * and getRecordsCountBy counts the unpaged groups. The write and single-entity hooks return null.
 */
package com.aldaro.pbx.cc.server.bill;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.aldaro.pbx.common.notification.DisplayType;
import com.aldaro.pbx.server.exception.ApplicationException;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;
import jdbchelper.JdbcUtil;

import org.apache.log4j.Logger;

public class AnltcsCallerDao extends EntityDaoAbstract<AnltcsCaller> {
	public static Logger logger = Logger.getLogger(AnltcsCallerDao.class);
	private JdbcHelper jdbcHelper;
	private Gson gson;
	private RefDao refDao;

	public AnltcsCallerDao(JdbcHelper jdbcHelper, RefDao refDao, Gson gson) {
		this.jdbcHelper = jdbcHelper;
		this.gson = gson;
		this.refDao = refDao;
	}
	
	@Override
	public UniCreator<AnltcsCaller> getCreator() {
		return AnltcsCaller.getCreator();
	}

	@Override
	public List<AnltcsCaller> getListBy(Map<String, String[]> parameters) {
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");
		
		String sql = getSqlByParameters(parameters, pageNum, pageSize);
		if(logger.isDebugEnabled()) {
			logger.debug("AnltcsCallerDao:getListBy: sql=" + sql);
		}
		List<AnltcsCaller> list = getListBySql(sql);
		if(logger.isDebugEnabled()) {
			logger.debug("AnltcsCallerDao:getListBy: list size=" + (list == null ? "null" : list.size()));
		}
		return list;
	}
	@Override
	public int getRecordsCountBy(Map<String, String[]> parameters) {
		// The count runs over the grouped query, so it counts source/country groups, not cdr rows,
		// which matches what getListBy pages through.
		String sql = "SELECT COUNT(*) FROM (" + getSqlByParameters(parameters, null, null) + ") a";
		return jdbcHelper.queryForInt(sql);
	}

	@Override
	public String getSqlByParameters(Map<String, String[]> parameters, String pageNum, String pageSize) {
		// Only country, tenant, direction, trunk and the two dates are filled from criteria below.
		// The other filters stay empty, so getCommonWhere adds no condition for them on this path.
		String accountcode = "";
		String tenant = "";
		String callerid = "";
		String source_extension = "";
		String destination_extension = "";
		String disposition = "";
		String billsec = "";
		String direction = "";
		String did = "";
		String trunk = "";
		String country = "";

		// The date bounds start as null instead of empty, but getCommonWhere skips a bound in
		// either case.
		String calldateFrom = null;
		String calldateTo = null;

		List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);
		if (criteriaList != null && criteriaList.size() > 0) {
			if(logger.isDebugEnabled()) {
				logger.debug("AnltcsCallerDao: criteriaList=" + criteriaList);
			}
			for (Criteria c : criteriaList) {
				if (c != null) {
					if ("calldateFrom".equals(c.getFieldName())) {
						calldateFrom = c.getValue();
					} else if ("calldateTo".equals(c.getFieldName())) {
						calldateTo = c.getValue();
					} else if ("country".equals(c.getFieldName())) {
						country = c.getValue();
					} else if ("userfield".equals(c.getFieldName())) {
						tenant = c.getValue();
					} else if ("direction".equals(c.getFieldName())) {
						direction = c.getValue();
					}else if ("trunk".equals(c.getFieldName())) {
						trunk = c.getValue();
					}
				}
			}
		}
		
		String current_tenant_name = Utils.getParameterAsString(parameters, "current_tenant_name");
		if(logger.isDebugEnabled()) {
			logger.debug("AnltcsCallerDao: tenant=" + tenant + " current_tenant_name=" + current_tenant_name);
		}
		if(tenant == null || "".equals(tenant)) {
			tenant = current_tenant_name;
		}
		
		String cdr_effective_user_phone = Utils.getParameterAsString(parameters, "cdr_effective_user_phone");
		if(logger.isDebugEnabled()) {
			logger.debug("AnltcsCallerDao: cdr_effective_user_phone=" + cdr_effective_user_phone);
		}

		// createAdditionalWhere throws when cdr_effective_user_phone is missing or empty, so every
		// request must supply it. The country criterion is compared with the first three
		// characters of src.
		String additionalWhere = createAdditionalWhere(cdr_effective_user_phone, direction)
				+ (country != null && !country.isEmpty() ? " AND (LEFT(src,3) = '" + escapeSqlLiteral(country) + "')" : "");
		
		// The filtered cdr rows become derived table a, which the next select groups by src and
		// LEFT(src,3). cost is the summed billsec. asr is the percentage of rows with duration
		// above zero, and acd is total duration divided by that count. For example, 10 rows with 7
		// above zero and 350 seconds in total give asr 70 and acd 50.
		String sql = getSqlList(calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension,
							destination_extension, disposition, billsec, direction, did, trunk, additionalWhere);
			
		// define aggregation in wrapping select and groupping
		sql = "SELECT " +
			"a.src as source, " +
			"LEFT(a.src,3) as country, " +
			"COUNT(*) as calls, " +
			"SUM(a.duration) as duration, " +
			"SUM(a.billsec * 1) as cost, " +
			"SUM(IF(a.duration > 0, 1, 0))*100/COUNT(*) as asr, " +
			"SUM(a.duration)/SUM(IF(a.duration > 0, 1, 0)) acd" +
			" FROM (" + sql + ") a" +
			" GROUP BY source, country";
		
		// Parse pagination parameters
		if(pageSize != null && !pageSize.isEmpty() && pageNum != null && !pageNum.isEmpty()) {
			// Non-numeric paging text makes Integer.valueOf throw NumberFormatException. Pages are
			// 1-based: page 3 with size 20 gives start 20*(3-1)=40 and " limit 40,20".
			int ps = Integer.valueOf(pageSize);
			int pn = Integer.valueOf(pageNum);
			if(pageSize != null && pageNum != null) {
				int start = ps * (pn - 1);
				sql += String.format(" limit %d,%d", start, ps);
			}
		}

		return sql;
	}

	// escapes a value for use inside a single-quoted SQL string literal
	private static String escapeSqlLiteral(String value) {
		if(value == null) {
			return null;
		}
		// Backslashes are doubled and single quotes are doubled, so it's becomes it''s.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * The value "all" adds no condition. Otherwise the text between the first slash and the first
	 * dash is compared with src and dst, and the whole value must match as a prefix of the channel
	 * name followed by a dash. A missing or empty value throws ApplicationException with key
	 * viewcdr_internal_error.
	 */
	public static String createAdditionalWhere(String cdr_effective_user_phone, String direction) {
		// Generate conditions
		String additionalWhere = "";
		String strippedUser = null;
		if(cdr_effective_user_phone != null && !cdr_effective_user_phone.isEmpty()) {
			if(!"all".equals(cdr_effective_user_phone)) {
				int slashIndex = cdr_effective_user_phone.indexOf("/");
				if(slashIndex == -1) {
					slashIndex = 0;
				}
				// Without a dash the stripped part runs to the end of the string.
				int dashIndex = cdr_effective_user_phone.indexOf("-");
				if(dashIndex == -1) {
					dashIndex = cdr_effective_user_phone.length();
				}
				// Trace for SIP/1001-abc: the slash is at index 3 and the dash at index 8, so
				// substring(4, 8) gives 1001 for the src/dst match.
				strippedUser = escapeSqlLiteral(cdr_effective_user_phone.substring(slashIndex + 1, dashIndex));
				String phone = escapeSqlLiteral(cdr_effective_user_phone);
				// A received call checks the destination side, a dialed call checks the source
				// side, and any other direction accepts a match on either side.
				if(direction.equals("received")) {
					additionalWhere = " AND (dst = '" + strippedUser + "'" + " OR dstchannel REGEXP '^" + phone + "\\-.*\\$')";
				} else if(direction.equals("dialed")) {
					additionalWhere = " AND (src = '" + strippedUser + "'" + " OR channel REGEXP '^" + phone + "\\-.*\\$')";
				} else {
					additionalWhere = " AND "
						+ "((src = '" + strippedUser + "'" + " OR dst = '" + strippedUser + "') OR "
						+ "(channel REGEXP '^" + phone + "\\-.*\\$' OR dstchannel REGEXP '^" + phone + "\\-.*\\$'))";
				}
			}
		} else {
			throw new ApplicationException("viewcdr_internal_error", DisplayType.WINDOW);
		}
		
		return additionalWhere;
	}
	
	private String getSqlList(String calldateFrom, String calldateTo, String tenant, String accountcode,
			String callerid, String source_extension, String destination_extension, String disposition, String billsec,
			String direction, String did, String trunk, String additionalWhere) {
		// The SELECT list follows the HashMap's key order, not the order in getSqlFieldListAsCSV.
		// The same map then tells getCommonWhere which columns it may filter on.
		Map<String, String> availableFields = getSqlFieldListSafe(getSqlFieldListAsCSV());
		StringBuilder result = new StringBuilder();
		if(availableFields.size() > 0) {
			int i = 0;
			for(String key: availableFields.keySet()) {
				result.append((i == 0 ? "" : ", ") + availableFields.get(key));
				i++;
			}
		}
		logger.debug("AnltcsCallerDao.getSqlList tenant = " + tenant);
		return "SELECT "
				+ result
				+ " FROM cdr" 
				+ " WHERE 1=1"
				+ getCommonWhere(calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension,
						destination_extension, disposition, billsec, direction, did, trunk, additionalWhere, availableFields)
				+ " "
				+ getOrderBy();
	}

	private String getOrderBy() {
		return " ORDER BY calldate DESC";
	}

	private String getSqlFieldListAsCSV() {
		return "calldate, clid, src, dst, dcontext, channel, dstchannel, lastapp, lastdata, duration, " +
				"billsec, disposition, amaflags, accountcode, uniqueid, userfield, did, trunk, recording";
	}
	
	/**
	 * Runs a query whose WHERE clause is always false, so only column metadata is read, then drops
	 * every desired name the table lacks. Names are trimmed but matched case-sensitively. The
	 * statement and connection are released in finally even on failure, and an SQLException is
	 * rethrown as a RuntimeException carrying only its message.
	 */
	private Map<String,String> getSqlFieldListSafe(String desiredFieldListAsCSV) {
		if(desiredFieldListAsCSV == null || desiredFieldListAsCSV.isEmpty())
			return null;
		
		// create map of desired fields
		Map<String,String> desiredMap = null;
		String[] array = desiredFieldListAsCSV.split(",");
		if(array != null && array.length > 0) {
			desiredMap = new HashMap<>();
			String name;
			for(int i = 0; i < array.length; i++){
				name = array[i].trim();
				desiredMap.put(name, name);
			}
		}
		// create map of available fields
		Map<String,String> availableMap = null;
    	Connection connection = null;
    	Statement st = null;
    	ResultSet rs = null;
		try {
	    	connection = jdbcHelper.getConnection();
			st = connection.createStatement();
			rs = st.executeQuery("select * from cdr where 1 = 2");
			ResultSetMetaData meta = rs.getMetaData();
			int iColumnCount = meta.getColumnCount();
			if(iColumnCount > 0) {
				availableMap = new HashMap<>();
				for(int i = 0; i < iColumnCount; i++){
					String name = meta.getColumnName(i + 1);
					availableMap.put(name, name);
				}
			}
		} catch (SQLException sqle) {
			logger.debug("AnltcsCallerDao.getSqlFieldList " + Utils.getStackTrace(sqle));
			throw new RuntimeException(sqle.getMessage());
		} finally {
			JdbcUtil.close(st, rs);
			jdbcHelper.freeConnection(connection);
		}

		// remove desired fields that are missing from the table of CDRs
		if(desiredMap != null && desiredMap.keySet().size() > 0) {
			Iterator<Map.Entry<String, String>> itr = desiredMap.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry<String, String> entry=itr.next();
				if(availableMap.get(entry.getKey()) == null) {
					itr.remove();
				}
			}
		}

		return desiredMap;
	}
	
	/**
	 * A condition is added only when its column is in availableFields and its value is non-empty.
	 * Literal values pass through escapeSqlLiteral, and the LIKE filters on accountcode, clid, src
	 * and dst match by prefix.
	 */
	private String getCommonWhere(String calldateFrom, String calldateTo, String tenant, String accountcode,
			String callerid, String source_extension, String destination_extension, String disposition, String billsec,
			String direction, String did, String trunk, String additionalWhere, Map<String, String> availableFields) {
		StringBuilder result = new StringBuilder();

		logger.debug("AnltcsCallerDao.getCommonWhere availableFields.get(userfield) = " + availableFields.get("userfield") + " tenant=[" + tenant + "]");
		if(availableFields.get("userfield") != null) {
		result.append(tenant != null && !tenant.isEmpty() && !"all".equals(tenant) ? 
				" AND (userfield = '" + escapeSqlLiteral(tenant) + "')" : "");
		}
		logger.debug("AnltcsCallerDao.getCommonWhere result after userfield = " + result.toString());
		if(availableFields.get("accountcode") != null) {
		result.append(accountcode != null && !accountcode.isEmpty() ? 
				" AND (accountcode LIKE '" + escapeSqlLiteral(accountcode) + "%')" : "");
		}
		if(availableFields.get("clid") != null) {
		result.append(callerid != null && !callerid.isEmpty() ? 
				" AND (clid LIKE '" + escapeSqlLiteral(callerid) + "%')" : "");
		}
		if(availableFields.get("src") != null) {
		result.append(source_extension != null && !source_extension.isEmpty() ? 
				" AND (src LIKE '" + escapeSqlLiteral(source_extension) + "%')" : "");
		}
		if(availableFields.get("dst") != null) {
		result.append(destination_extension != null && !destination_extension.isEmpty() ? 
				" AND (dst LIKE '" + escapeSqlLiteral(destination_extension) + "%')" : "");
		}
		if(availableFields.get("disposition") != null) {
		result.append(disposition != null && !disposition.isEmpty() && !disposition.equalsIgnoreCase("ALL") ? 
				" AND (disposition = '" + escapeSqlLiteral(disposition) + "')" : "");
		}
		if(availableFields.get("calldate") != null) {
		// The lower bound uses the call's end time (calldate plus duration seconds), so calls
		// already running at calldateFrom are kept. The upper bound compares the start time.
		result.append(calldateFrom != null && !calldateFrom.isEmpty() ? 
				" AND (calldate + INTERVAL duration SECOND > '" + escapeSqlLiteral(calldateFrom) + "')" : "");
		}
		if(availableFields.get("calldate") != null) {
		result.append(calldateTo != null && !calldateTo.isEmpty() ? 
				" AND (calldate < '" + escapeSqlLiteral(calldateTo) + "')" : "");
		}
		if(availableFields.get("billsec") != null) {
		result.append(billsec != null && !billsec.isEmpty() ? 
				" AND (billsec > '" + escapeSqlLiteral(billsec) + "')" : "");
		}
		if(availableFields.get("did") != null) {
			// A did with no leading or trailing % is wrapped on both sides, so 555 becomes %555%
			// and matches any did containing it. This filter is skipped for dialed calls, just as
			// the trunk filter is skipped for received calls and for trunk "all".
			did = did.trim();
			result.append(did != null && !did.isEmpty() && !"dialed".equals(direction) ? 
				" AND (did  LIKE '" + escapeSqlLiteral(did.startsWith("%") || did.endsWith("%") ? did : ("%" + did + "%")) + "')" : "");
		}
		if(availableFields.get("trunk") != null) {
		result.append(trunk != null && !trunk.isEmpty() && !"all".equals(trunk) && !"received".equals(direction) ? 
				" AND (trunk  LIKE '" + escapeSqlLiteral(trunk) + "')" : "");
		}

		// direction manipulations:
		// received calls must have a did, dialed calls must have a trunk
		if(availableFields.get("did") != null) {
			// The direction checks below only add conditions for "received" and "dialed". Any
			// other value leaves the rows unrestricted here, though createAdditionalWhere still
			// uses it.
			result.append(direction != null && !direction.isEmpty() ? 
					("received".equals(direction) ? " AND (did is not null AND did <> '')" : "") : "");
		}
		if(availableFields.get("trunk") != null) {
			result.append(direction != null && !direction.isEmpty() ? 
					("dialed".equals(direction) ? " AND (trunk is not null AND trunk <> '')" : "") : "");
		}
		result.append(additionalWhere);
		
		return result.toString();
	}

	public List<AnltcsCaller> getList(String calldateFrom, String calldateTo, String tenant, String accountcode,
			String callerid, String source_extension, String destination_extension, String disposition, String billsec,
			String direction, String did, String trunk, String additionalWhere) {
		String sql = getSqlList(calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension, disposition,
						billsec, direction, did, trunk, additionalWhere);
		return getListBySql(sql);
	}

	@Override
	public List<AnltcsCaller> getListBySql(final String sql) {
		logger.debug("getListBySql: sql=" + sql);
		List<AnltcsCaller> list = null;
		try {
			list = jdbcHelper.queryForList(sql, AnltcsCaller.getCreator());
			logger.debug("getListBySql:list size=" + (list == null ? "null" : list.size()));
			return list;
		} catch (JdbcException e) {
			logger.debug(Utils.getStackTrace(e));
			throw new RuntimeException("getList:" + sql + " e=" + e.getMessage());
		}
	}
	/**
	 * These remaining DAO hooks all return null, so this report has no criteria list, entity
	 * lookup, or insert, update or delete SQL.
	 */
	@Override
	public List<AnltcsCaller> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public String getSqlDelete() {
		return null;
	}


	@Override
	public String getSqlUpdate() {
		return null;
	}

	@Override
	public String getSqlInsert() {
		return null;
	}

	@Override
	public AnltcsCaller createEntity(String pkValue) {
		return null;
	}
	
	@Override
	public String getSqlListByUser(String value) {
		return null;
	}

	@Override
	public AnltcsCaller getEntity(Map<String, String[]> parameters) {
		return null;
	}
	
}
