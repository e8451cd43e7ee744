/*
 * Builds key/value lookup lists for reference fields: each query returns rows aliased k and v,
 * which RefCreator turns into Ref objects. Callers either pass a complete statement or give the
 * table, key, value and order columns plus an optional WHERE fragment and key list, from which the
 * SELECT is assembled. getRefSQLByEntityId takes the table and column names from a perms_entities
 * row instead and returns statement text in the same k and v shape. Database errors are logged at
 * debug level and rethrown as RuntimeException carrying the SQL.
 */
package com.aldaro.pbx.cc.server.ref;

import com.aldaro.pbx.cc.server.manager.perms.PermissionsEI;
import com.aldaro.pbx.server.manager.Utils;

import java.util.List;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;
import jdbchelper.QueryResult;

import org.apache.log4j.Logger;

/**
 * Ref Data Access Object.
 */
public class RefDao {
	   
    public static Logger logger = Logger.getLogger(RefDao.class);

    private JdbcHelper jdbcHelper;
    
	/**
	 * Constructor.
	 */
	public RefDao(JdbcHelper jdbcHelper){
		super();
		this.jdbcHelper = jdbcHelper;
	}
	


	/**
	 * Returns list of references data for the field and table. 
	 * @param sqlStatement - sql statement, k and v- result fields
	 * @param table
	 * @param kField - key field, k
	 * @param vField - value field, v
	 * @param orderField
	 * @param whereContext
	 * @return list of Ref
	 */
	public List<Ref> getRefData(String sqlStatement, String table, String kField, String vField, String orderField, String whereContext){
		// Same as getRefDataByKeys with no key filter.
		return getRefDataByKeys(sqlStatement, table, kField, vField, orderField, whereContext, null);
	}

	/**
	 * Returns list of references data for the field and table. 
	 * @param sqlStatement
	 * @param table
	 * @param kField - key column
	 * @param vField - value column
	 * @param orderField
	 * @param whereContext
	 * @param keysAsCsv - filter values of keys
	 * @return List<Ref>
	 */
	public List<Ref> getRefDataByKeys(String sqlStatement, String table, String kField, String vField, String orderField, String whereContext, String keysAsCsv){
    	List<Ref> list =  null;
    	
    	// build statement
    	String sql = "";
    	// A non-empty sqlStatement wins and every other argument is ignored; it must alias its
    	// columns k and v for RefCreator.
    	if (sqlStatement != null && sqlStatement.length() > 0) {
    		sql = sqlStatement;
    	} else {
    		// whereContext is appended right after WHERE 1=1, so it must begin with a connective;
    		// with table items, kField id, vField name, whereContext " AND active = 1", keysAsCsv
    		// "2,5" and orderField name, the result is SELECT id as k, name as v FROM items WHERE
    		// 1=1 AND active = 1 AND id IN (2,5) ORDER BY name.
    		sql = new StringBuilder()
				.append("SELECT ").append(kField).append(" as k, ").append(vField).append(" as v")
				.append(" FROM ").append(table)
				.append(" WHERE 1=1 ")
				.append( (whereContext!=null && !whereContext.isEmpty()) ? whereContext : "" )
				.append( (keysAsCsv!=null && !keysAsCsv.isEmpty()) ? " AND "+kField+" IN ("+keysAsCsv+")" : "")
				.append( (orderField!=null && !orderField.isEmpty()) ? " ORDER BY "+orderField : "" )
				.toString();
    	}
    	logger.debug("getRefDataByKeys: keysAsCsv="+keysAsCsv+" sql="+sql);
    	
        try {
        	list =  jdbcHelper.queryForList(sql, RefCreator.getCreator());
		} catch (JdbcException e) {
			logger.debug(Utils.getStackTrace(e));
			// The JdbcException is reduced to its message inside an unchecked exception, so
			// callers need no checked handling.
			throw new RuntimeException("getRefDataByKeys:"+sql+" e="+e.getMessage());
		} 
    	
    	return list;
	}
	


	/**
	 * Returns reference sql query for entity. Entity record has fields with 
	 * information how to build reference statement.
	 * @param entityId
	 * @param whereContext
	 * @return String
	 */
	public String getRefSQLByEntityId(String entityId, String whereContext){
		String sql = "SELECT dbtable, pk_field, label_field "
				+ "FROM perms_entities WHERE id = ?";
		String sqlRef = "";

		QueryResult result = null;
		try {
			// The id is trimmed and parsed, so " 12 " works, while a non-numeric id throws
			// NumberFormatException, which the JdbcException handler does not catch.
			result = jdbcHelper.query(sql, Long.valueOf(entityId.trim()));
			// When no perms_entities row has this id, the empty string is returned.
			if (result.next()){
				
				String dbtable = PermissionsEI.checkIdentifier(result.getString("dbtable"));
				String pk_field = PermissionsEI.checkIdentifier(result.getString("pk_field"));
				// Each stored name passes through PermissionsEI.checkIdentifier before it enters
				// the SQL text; whereContext is appended unchanged after WHERE 1=1, so it must
				// start with a connective such as AND, and rows are always ordered by the label
				// column.
				String label_field = PermissionsEI.checkIdentifier(result.getString("label_field"));

				// build reference sql
				sqlRef = new StringBuilder()
					.append("SELECT ").append(pk_field).append(" as k, ").append(label_field).append(" as v ")
					.append(" FROM ").append(dbtable)
					.append(" WHERE 1=1 ").append(whereContext)
					.append(" ORDER BY ").append(label_field)
					.toString();

				logger.debug("getRefSQLByEntityId: sqlRef="+sqlRef+" (SQL="+sql+")");
			}
			result.close();
		} catch (JdbcException e) {
			logger.debug(Utils.getStackTrace(e));
			throw new RuntimeException("getRefSQLByEntityId:"+sql+" e="+e.getMessage());
		} finally {
			if (result != null){
				logger.debug("getRefSQLByEntityId: finally and close");
				result.close();
			}
		}
		
		return sqlRef;
	}


	public JdbcHelper getJdbcHelper() {
		return jdbcHelper;
	}

	
}
