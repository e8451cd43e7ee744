/*
 * Implements generic CRUD over JdbcHelper for any Entity. Subclasses supply SQL text through the
 * getSql hooks and a UniCreator that maps rows to beans and beans to statement parameters.
 * getEntity reads the row and runs any detail queries on the same held connection, then passes
 * their results to setDetailIdsAsCSV. Inserts and updates run in one transaction that writes the
 * master row, rewrites detail rows and reads the row back before committing. Any failure rolls
 * back and is rethrown as RuntimeException. Hooks left at their defaults return null or do
 * nothing.
 */
package com.aldaro.pbx.cc.server.manager.entity;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;
import jdbchelper.MappingBatchFeeder;
import jdbchelper.StatementMapper;

import org.apache.log4j.Logger;

public abstract class EntityDaoAbstract<T extends Entity> implements EntityDao<T> {

	public static Logger logger = Logger.getLogger(EntityDaoAbstract.class);

	protected JdbcHelper jdbcHelper;
	protected Gson gson = new Gson();

	@Override
	public abstract UniCreator<T> getCreator();

	@Override
	public List<T> getListBy(Map<String, String[]> parameters){
		// Page size and page number come from tl_pageSize and tl_page and are passed to
		// getSqlByParameters, which builds the query.
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");

		String sql =  getSqlByParameters(parameters, pageNum, pageSize);
		if (logger.isDebugEnabled()) logger.debug("EntityDaoAbstract: getListBy: sql="+ sql);
		
		List<T> list = getListBySql(sql);

		if (logger.isDebugEnabled()) logger.debug("EntityDaoAbstract: getListBy: list size=" + (list == null ? ("null") : list.size()));	
		return list;
	}
	
	/**
	 * Runs a complete SQL string with no bound parameters. A JdbcException is rethrown as
	 * RuntimeException with the SQL in its message.
	 */
	public List<T> getListBySql(String sql){
		logger.debug("EntityDaoAbstract: getListBySql: sql="+ sql);
		List<T> list = null;
		try {
			list = jdbcHelper.queryForList(sql, getCreator());
			logger.debug("EntityDaoAbstract: getListBySql:list size=" + (list == null ? ("null") : list.size()));	
		} catch (JdbcException e) {
			logger.debug(Utils.getStackTrace(e));
			throw new RuntimeException("EntityDaoAbstract:getList:" + sql + " e="+ e.getMessage());
		}
		return list;
	}
	
	@Override
	public int getRecordsCountBy(Map<String, String[]> parameters){
		String sql = getSqlByParameters4Count(parameters);
		
		int cnt = jdbcHelper.queryForInt(sql);

		return cnt;
	}	
	
	@Override
	public String getSqlByParameters4Count(Map<String, String[]> parameters) {
		
		// Counts by wrapping the unpaged query as a derived table, for example "SELECT COUNT(*)
		// FROM (SELECT id FROM t) a". Passing null page values keeps paging out of the count.
		return "SELECT COUNT(*) FROM (" +  getSqlByParameters(parameters, null, null) + ") a";
		
	}	

	@Override
	public String getSqlByParameters(Map<String, String[]> parameters, String pageNum, String pageSize) {
		
		return null;
	}	
	
	
	@Override
	public String getSqlListByUser(String values) {
		return null;
	}

	@Override
	public String getSqlListByUser(String... values) {

		return null;
	}

	@Override
	public String getSqlList(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public T getEntity(String pkValue) {
		// A null or empty key returns null before any SQL runs. A non-numeric key makes
		// Long.valueOf below throw NumberFormatException.
		if (pkValue == null || pkValue.isEmpty()){
			return null;
		}
		String sql = getSqlEntityById();
		logger.debug("getEntity:sql="+sql + " pkValue="+pkValue);
		if (sql != null && !sql.isEmpty()) {	

			Long pk = Long.valueOf(pkValue);
			T t = null;
			List<String> sqlList4Details = getSqlList4Details();
			List<List<String>> details = null;
			try {
				// Holding the connection keeps the main query and every detail query on one
				// connection. The finally block releases it even when a query fails.
				jdbcHelper.holdConnection();
				t = jdbcHelper.queryForObject(sql, getCreator(), pk);

				// Each detail query takes the same primary key and yields one list of strings, so
				// details.get(i) holds the result of the i-th query.
				if (sqlList4Details != null && sqlList4Details.size() > 0) {
					for (String sqld : sqlList4Details) {
						logger.debug("sqld=" + sqld);
						if (details == null) {
							details = new ArrayList<List<String>>();
						}
						List<String> detail = jdbcHelper.queryForStringList(sqld, pk);
						details.add(detail);
					}

				}
			} catch (Exception je) {
				logger.debug(sql);
				logger.debug(Utils.getStackTrace(je));
				throw new RuntimeException("getEntity:" + sql + " e=" + je.getMessage());
			} finally{
				try {
					jdbcHelper.releaseConnection();
				} catch (RuntimeException e) {
					throw new RuntimeException("releaseConnection: " + sql + " e=" + e.getMessage());
				}
			}
			
			// Detail results are passed only after the connection is released, and details is null
			// when the subclass defines no detail queries.
			setDetailIdsAsCSV(t, details);
			return t;
		}
		return null;
	}

	@Override
	public List<String> getSqlList4Details(){
		return null;
	}
	
	@Override
	public String getSqlEntityById() {
		return null;
	}

	@Override
	public void setDetailIdsAsCSV(T t, List<List<String>> details){
		
	}
	
	@Override
	public T deleteEntity(String pkValue) {
		T t = null;
		String sql = getSqlDelete();
		int rows = 0;
		try {
			// pkValue is bound as the single parameter of getSqlDelete.
			rows = jdbcHelper.execute(sql, pkValue);
		} catch (JdbcException je) {
			logger.debug(sql);
			logger.debug(Utils.getStackTrace(je));
			throw new RuntimeException("deleteEntity:" + sql + " e=" + je.getMessage());
		}
		// Zero affected rows gives null. Otherwise a stub comes from createEntity, because the
		// deleted row can no longer be read.
		if (rows > 0) {
			
			t = createEntity(pkValue);
		}
		return t;
	}	
	
	@Override
	public String getSqlDelete(){
		return null;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV){
		return null;
	}

	@Override
	public String deleteEntityIdsAsCSV(String pkValuesAsCsv) {
		// Returns the input string unchanged, whatever number of rows was removed.
		String sql = getSqlDeleteIdsAsCSV(pkValuesAsCsv);
		logger.debug("deleteEntityIdsAsCSV:" + sql);
		int rows = 0;
		try {
			rows = jdbcHelper.execute(sql);
		} catch (JdbcException je) {
			logger.debug(sql);
			logger.debug(Utils.getStackTrace(je));
			throw new RuntimeException("deleteEntityIdsAsCSV:" + sql + " e=" + je.getMessage());
		}
		return pkValuesAsCsv;
	}

	@Override
	public List<T> getListBy(String value) {

		String sql = getSqlListByUser(value);
		List<T> list = null;
		if (logger.isDebugEnabled()) {
			logger.debug("getListBy: sql=" + sql); 
		}
		try {
			// With an empty value the SQL runs with no parameters, so getSqlListByUser must leave
			// out its placeholder in that case, as DistributionListDao does.
			if (!UtilsServer.isValueEmpty(value)){
				list = jdbcHelper.queryForList(sql, getCreator(), value);
			}
			else{
				list = jdbcHelper.queryForList(sql, getCreator());
			}
		} catch (JdbcException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("getListBy: sql=" + sql); 
			}
			if (logger.isDebugEnabled()) {
				logger.debug(Utils.getStackTrace(e));
			}
			throw new RuntimeException("getListBy:" + sql + " e="+ e.getMessage());
		}catch (Exception ee) {
			if (logger.isDebugEnabled()) {
				logger.debug("getListBy:" + sql + " ee=" + ee.getMessage());
			}			
			if (logger.isDebugEnabled()) {
				logger.debug(Utils.getStackTrace(ee));
			}			
			throw new RuntimeException("getListBy:" + sql + " ee=" + ee.getMessage());
		} catch (Throwable ee) {
			if (logger.isDebugEnabled()) {
				logger.debug("getListBy:" + sql + " Throwable: ee=" + ee.getMessage());
			}			
			if (logger.isDebugEnabled()) {
				logger.debug(Utils.getStackTrace(ee));
			}			
			throw new RuntimeException("getListBy:" + sql + " Throwable: ee=" + ee.getMessage());
		}
		return list;
	}

	@Override
	public List<T> getListBy(String... values) {
		List<T> list = null;
		String sql = getSqlListByUser(values);
		if (logger.isDebugEnabled()) {
			logger.debug("getListBy...="+sql); 
		} 
		try {
			// Each value binds to one placeholder in order, so the SQL from
			// getSqlListByUser(values) needs exactly values.length placeholders.
			list = jdbcHelper.queryForList(sql, getCreator(), (Object[])values);
		} catch (JdbcException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("getListBy...: sql=" + sql); 
			}
			if (logger.isDebugEnabled()) {
				logger.debug(Utils.getStackTrace(e));
			}
			throw new RuntimeException("getListBy...:" + sql + " e="+ e.getMessage());
		}catch (Exception ee) {
			if (logger.isDebugEnabled()) {
				logger.debug("getListBy...:" + sql + " ee=" + ee.getMessage());
			}			
			if (logger.isDebugEnabled()) {
				logger.debug(Utils.getStackTrace(ee));
			}
			throw new RuntimeException("getListBy...:" + sql + " ee=" + ee.getMessage());
		}
		return list;
	}

	@Override
	public T insertEntity(T t) {
		T inserted = null;
		String sql = null;
		try {
			// All the steps below share one transaction, so a failure while inserting details also
			// undoes the master insert.
			jdbcHelper.beginTransaction();
			sql = getSqlInsert();
			if (logger.isDebugEnabled()) {
				logger.debug(sql);
			}
			// The creator's mapStatement binds the entity's fields into the INSERT placeholders.
			jdbcHelper.execute(sql, t, getCreator());
			// The generated key is used to reload the row, so the caller gets the stored values,
			// and it serves as the master id for the detail rows.
			long lid = jdbcHelper.getLastInsertId();
			inserted = this.getEntity(Long.toString(lid));
			
			// Insert details
			insertDetails(t, Long.toString(lid));

			jdbcHelper.commitTransaction();
		} catch (Exception e) {
			jdbcHelper.rollbackTransaction();
			if (logger.isDebugEnabled()) {
				logger.debug("rollbackTransaction");
			}		
			if (logger.isDebugEnabled()) {
				logger.debug(sql);
			}			
			String stackTrace = Utils.getStackTrace(e);
			// Subclasses can inspect the trace through processStackTrace before the exception is
			// rethrown.
			processStackTrace(stackTrace);
			
			if (logger.isDebugEnabled()) {
				logger.debug(stackTrace);
			}
			throw new RuntimeException("insertEntity:" + sql + " e=" + e.getMessage());
		}
		return inserted;
	}

	protected void processStackTrace(String stackTrace) {
		return;
	}

	@Override
	public T updateEntity(T t) {
		T updated = null;
		String entityId = null;
		String sql = null;
		try {
			jdbcHelper.beginTransaction();
			// The UPDATE binds the id itself through mapStatement; entityId is used only for the
			// detail rows and the reload.
			entityId = t.getEntityIdAsString();
			sql = getSqlUpdate();
			if (logger.isDebugEnabled()) {
				logger.debug(sql);
			} 
			jdbcHelper.execute(sql, t, getCreator());

			// Delete & insert details
			deleteDetails(entityId);
			insertDetails(t, entityId);
			
			// Reloaded inside the transaction, so the returned entity shows the updated values.
			updated = this.getEntity(entityId);
			jdbcHelper.commitTransaction();
		} catch (Exception e) {
			jdbcHelper.rollbackTransaction();
			if (logger.isDebugEnabled()) {
				logger.debug("rollbackTransaction");
			}			
			if (logger.isDebugEnabled()) {
				logger.debug(Utils.getStackTrace(e));
			}			
			throw new RuntimeException("updateEntity:" + sql + " e=" + e.getMessage());
		}
		return updated;
	}

	@Override
	public void deleteDetails(String pkValue){
		
	}
	
	@Override
	public void insertDetails(T t, String pkValue) {
	}
	
	protected void insertDetails(String detailTable, String masterIdName, String detailIdName, int targetSQLType,
			String detailIdsAsCSV, String masterId) {

		// A null or empty list, or the text "null", means there are no details, and nothing is
		// written.
		if (detailIdsAsCSV == null || detailIdsAsCSV.isEmpty() || ("null").equalsIgnoreCase(detailIdsAsCSV)) {
			return;
		}
		
		String[] arr = detailIdsAsCSV.split(",");
		List<String> list = Arrays.asList(arr);
		// Example: detailIdsAsCSV "3,7" with masterId "12" runs a batch of two inserts, (12, 3)
		// and (12, 7).
		String sql = "INSERT INTO " + detailTable + " (" + masterIdName + ", " + detailIdName + ") values ("
				+ masterId + ", ?)";

		if (logger.isDebugEnabled()) {
			logger.debug("masterId=" + masterId + " detailIdsAsCSV=" + detailIdsAsCSV + " sql=" + sql);
		}		

		try {
			jdbcHelper.executeBatch(sql,
					new MappingBatchFeeder<String>(list.iterator(), new StatementMapper<String>() {
						@Override
						public void mapStatement(PreparedStatement stmt, String s) throws SQLException {
							// Each detail id stays a string, and setObject converts it to
							// targetSQLType.
							stmt.setObject(1, s, targetSQLType);
						}
					}));
		} catch (JdbcException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(Utils.getStackTrace(e));
			}		
			throw new RuntimeException("insertDetails:" + sql + " e="+ e.getMessage());
		}

	}

	protected void deleteDetails(String detailTable, String masterIdName, String masterId) {
		String sql = "DELETE  FROM " + detailTable + " WHERE " + masterIdName + " = ? ";
		// masterId must be numeric, or Long.valueOf throws NumberFormatException before any SQL
		// runs.
		Long lid = Long.valueOf(masterId);
		if (logger.isDebugEnabled()) {
			logger.debug(sql+" masterId="+lid);
		}		
		int rows = 0;
		try {
			rows = jdbcHelper.execute(sql, lid);
		} catch (JdbcException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(Utils.getStackTrace(e));
			}			
			throw new RuntimeException("deleteDetails:" + sql + " e=" + e.getMessage());
		}
		if (logger.isDebugEnabled()) {
			logger.debug(" rows=" + rows);
		}		
	}

	@Override
	public List<T> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public T getEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public String getSqlUpdate() {
		return null;}

	@Override
	public String getSqlInsert() {
		return null;
	}

	@Override
	public JdbcHelper getJdbcHelper() {
		return jdbcHelper;
	}

	public Gson getGson() {
		return gson;
	}
	
}
