/*
 * Builds and runs SQL that decides what a web user may see or do from role permissions. Each
 * permission row is reached through role, group and user joins, and is tied either to one entity
 * instance or, when its instance id is null or 0, to all instances. Instance methods use the
 * jdbcHelper and database name held by the object to load a user's permission rows, the per-user
 * permission map, recording-feature sets per queue or agent, and a yes/no check. Static helpers
 * read user, tenant and database name from request parameters and return SQL fragments or
 * comma-separated lists for other queries to embed.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;
import jdbchelper.NoResultException;
import jdbchelper.QueryResult;

import org.apache.log4j.Logger;

public class PermsUserPermissionDao extends EntityDaoAbstract<PermsUserPermission> {
	
	public static Logger logger = Logger.getLogger(PermsUserPermissionDao.class);
	
	/**
	 * Database name that getSQL_FROM puts in front of every permission table for the instance
	 * methods; null or empty means unqualified table names.
	 */
	private String dbName;

	/**
	 * Stores the shared jdbcHelper in the inherited field and reads backend_dbname once; the name
	 * is not read again later, so a different database needs a new DAO.
	 */
	public PermsUserPermissionDao(JdbcHelper jdbcHelper, Map<String, String[]> parameters) {
		super();
		this.jdbcHelper = jdbcHelper;
		this.dbName =  Utils.getParameterAsString(parameters, "backend_dbname");
	}

	@Override
	public UniCreator<PermsUserPermission> getCreator() {
		return PermsUserPermission.getCreator();
	}

	@Override
	public PermsUserPermission createEntity(String pkValue) {
		return null;
	}

	@Override
	public String getSqlListByUser(String tenantId) {
		return null;
	}

	@Override
	public List<PermsUserPermission> getListBy(String columnValue) {
		return null;
	}

	public static String getSQLFromWhereWithPerms4Queues(String remote_user, String tenantId, Map<String, String[]> parameters) {
		return getSQLFromWhereWithPerms("queues", "QUEUE", remote_user, tenantId, parameters);
	}

	public static String getSQLFromWhereWithPerms4Agents(String remote_user, String tenantId, Map<String, String[]> parameters) {
		return getSQLFromWhereWithPerms("agents", "AGENT", remote_user, tenantId, parameters);
	}

	/**
	 * Returns a FROM ... WHERE fragment for the caller to put after its own SELECT list. An id
	 * qualifies if an instance-level grant names it (permsOne), or if any grant of the entity code
	 * has no instance or instance 0, which admits every row of the table (permsAll). Example:
	 * queues, QUEUE, user bob, tenant 3 gives " FROM queues WHERE (id IN (...) OR id IN (...) )
	 * and tenantid = '3'"; with an empty tenant all three tenant filters drop out.
	 */
	private static String getSQLFromWhereWithPerms(String table, String entityChrcode, String remote_user, String tenantId, Map<String, String[]> parameters) {
		String result = null;
		boolean isTenantNotEmpty = !UtilsServer.isValueEmpty(tenantId);

		String dbName =  Utils.getParameterAsString(parameters, "backend_dbname");
		// The fragment leaves the method as plain text with no parameter list, so user and tenant
		// are embedded as quoted literals built by toSqlLiteral.
		String userLiteral = toSqlLiteral(remote_user);
		String tenantLiteral = isTenantNotEmpty? toSqlLiteral(tenantId) : null;
		String permsOne = "select rp.instanceid FROM " + getSQL_FROM(dbName) + 
				" WHERE u.name = " + userLiteral +
				(isTenantNotEmpty? "  and r.tenantid = " + tenantLiteral:"") +
					" and e.chrcode = '"+ entityChrcode + "'" + 
					" and (rp.instanceid is not null"+
					" AND rp.instanceid != 0"+					/* not show instance with ID=0 */
					" AND rp.featureid is null)";

		// Cross joins the target table with the permission joins: once the user has a matching
		// grant without an instance, every row of the table, limited to the tenant when one is
		// given, yields its id, and DISTINCT removes the repeats the cross join produces.
		String permsAll = " SELECT DISTINCT q.id FROM "+table+" q, " + getSQL_FROM(dbName) + 
				" WHERE e.chrcode = '" + entityChrcode + "'" +
					" and (rp.instanceid is null OR rp.instanceid = 0)" +
					" and u.name = " + userLiteral +
					(isTenantNotEmpty?"  and r.tenantid = " + tenantLiteral:"")+
					(isTenantNotEmpty?"  and q.tenantid = " + tenantLiteral:"");

		result = " FROM " + table + 
				" WHERE (id IN (" + permsOne + ")" +
				" OR id IN (" + permsAll + ")"+
				" ) " +
				(isTenantNotEmpty?"  and tenantid = " + tenantLiteral:"");
		return result;
	}

	/**
	 * Null becomes the bare keyword NULL; otherwise backslashes are doubled, single quotes are
	 * doubled and the result is wrapped in quotes, so O'Neil becomes 'O''Neil'.
	 */
	private static String toSqlLiteral(String value) {
		if (value == null) return "NULL";
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	/**
	 * Shared join chain from a permission row to its role, the role's groups, their users and the
	 * group and role rows; callers' SELECT and WHERE clauses rely on the aliases rp, gr, gu, u, g,
	 * r, e and f. Entities and features are outer joins, so a grant with no entity or no feature
	 * still yields a row with null e or f columns. A non-empty dbName prefixes each table as the
	 * name followed by a dot.
	 */
	public static String getSQL_FROM(String dbName) {
		String db = dbName!=null && !dbName.isEmpty()?dbName+".":"";
		return
				db+"perms_role_permissions rp" +
				"    inner join "+db+"perms_group_roles gr on gr.roleid = rp.roleid" +
				"    inner join "+db+"perms_group_users gu on gu.groupid = gr.groupid" +
				"    inner join "+db+"webmin_user u on u.id = gu.userid" +
				"    inner join "+db+"perms_groups g on g.id = gu.groupid" +
				"    inner join "+db+"perms_roles r on r.id = rp.roleid" +
				"    left outer join "+db+"perms_entities e on e.id = rp.entityid" +
				"    left outer join "+db+"perms_features f on f.id = rp.featureid";
	}

	/**
	 * columnValue[0] is the user and an optional columnValue[1] the tenant; the tenant placeholder
	 * is added only when that value is non-empty, so the values bound to this query must follow
	 * the same order and count.
	 */
	@Override
	public String getSqlListByUser(String... columnValue) {
		String remote_user = columnValue[0];
		String tenantId = null;
		if (columnValue.length>1) tenantId = columnValue[1];
		String sql = "SELECT DISTINCT f.chrcode as feature_chrcode, e.chrcode as entity_chrcode, rp.instanceid FROM " + 
				getSQL_FROM(getDbName()) + 
				" WHERE u.name = ? " +
				(UtilsServer.isValueEmpty(tenantId)? "":" and r.tenantid = ? ") +
				" ORDER BY f.name, e.name, rp.instanceid";
		return sql;
	}

	/**
	 * With an empty tenant the user alone is passed, wrapped in an explicit array so the call does
	 * not resolve to this class's single-String getListBy overload; otherwise user and tenant are
	 * passed in the order getSqlListByUser expects.
	 */
	public List<PermsUserPermission> getListForUser(String remote_user, String tenantId) {
		List<PermsUserPermission> list = null;
		if (UtilsServer.isValueEmpty(tenantId)) {
			list = getListBy(new String[] {remote_user});
		} else {
			list = getListBy(remote_user, tenantId);
		}
		return list;
	}

	/**
	 * Composite key FEATURE///ENTITY///INSTANCE: REC_LISTEN, QUEUE and 5 give
	 * REC_LISTEN///QUEUE///5, and string concatenation writes a null part as the text null.
	 */
	private String feiToString(String feature_chrcode, String entity_chrcode, String instanceid) {
		return feature_chrcode+"///"+entity_chrcode+"///"+instanceid;
	}
	
	/**
	 * Loads every user's grants in one query and groups them by user name into maps of permission
	 * key to "1". The ORDER BY u.name is what lets the loop open a new inner map only when the
	 * name changes, since each new map replaces any earlier one under the same name. Returns null
	 * when the query yields no rows.
	 */
	public HashMap<String, HashMap<String, String>> getAllPermissions() {
		HashMap<String, HashMap<String, String>> result = null;
		String sql = "SELECT DISTINCT u.name, f.chrcode as feature_chrcode, e.chrcode as entity_chrcode, rp.instanceid FROM " + 
				getSQL_FROM(getDbName()) + 
				" ORDER BY u.name, f.chrcode, e.chrcode, rp.instanceid";
		if (logger.isDebugEnabled()) {
			logger.debug("getAllPermissions: sql="+sql);
		}
		
		QueryResult qr = null;
		try {
			qr = jdbcHelper.query(sql);
			String name = "";
			String name_old = "";
			HashMap<String, String> userHash = null;
			while (qr.next()) {
				name = qr.getString("name");
				if (name == null) name="";
				if (!name.equals(name_old)) {
					if (result == null) result = new HashMap<String, HashMap<String, String>>();
					name_old = name;
					userHash = new HashMap<String, String>();
					result.put(name_old, userHash);
					
					if (logger.isDebugEnabled()) {
						logger.debug("getAllPermissions: name="+name_old+"="+userHash);
					}
				}
				String feature_chrcode = qr.getString("feature_chrcode");
				String entity_chrcode = qr.getString("entity_chrcode");
				String instanceid = qr.getString("instanceid");
				
				// A grant is keyed by its feature code alone unless both entity code and instance
				// id are present; a grant with an entity but no instance therefore also falls back
				// to the feature code, which may be null.
				String key = feature_chrcode;
				if (!UtilsServer.isValueEmpty(entity_chrcode) &&
					!UtilsServer.isValueEmpty(instanceid)
					) {
					key = feiToString(feature_chrcode, entity_chrcode, instanceid);
				}
				userHash.put(key, "1");
			}
		} catch (JdbcException e) {
			String message = e.getMessage();
			logger.debug("getAllPermissions: JdbcException: e.message="+message);
			throw e;
		} finally {
			//Cleanup QueryResult if query throws an error/exception.
			if(qr != null) {
				logger.debug("getAllPermissions: finally and close");
				qr.close();
			}
		}
		return result;
	}

	//Map<Queue name, set of recording feature chrcodes REC_LISTEN, REC_EXPORT, REC_DELETE>
	public HashMap<String, Set<String>> getRecPerms4Queues(String remote_user, String tenantId) {
		// Returns null when no row matches. Grants whose instance id matches no queue, such as
		// all-queue grants with null or 0, come back with a null queue name and are collected
		// under the empty-string key.
		HashMap<String, Set<String>> result = null;
		// Only QUEUE grants with one of the three recording features are read; the tenant
		// placeholder is added only for a non-empty tenant, matching the params array built below.
		String sql = "SELECT q.name, f.chrcode as feature_chrcode FROM " +
				getSQL_FROM(getDbName())+
				" 	LEFT OUTER JOIN queues q ON q.id = rp.instanceid" +
				" WHERE u.name = ?" +
					(UtilsServer.isValueEmpty(tenantId)? "":" AND r.tenantid = ?")+
					" AND e.chrcode='QUEUE'" +
					" AND f.chrcode IN ('REC_LISTEN','REC_EXPORT','REC_DELETE')";
		Object[] params = UtilsServer.isValueEmpty(tenantId)? new Object[] {remote_user} : new Object[] {remote_user, tenantId};
		if (logger.isDebugEnabled()) {
			logger.debug("getRecPerms4Queues: sql="+sql+
					"\n tenantId="+tenantId+
					" remote_user="+remote_user);
		}
		
		QueryResult qr = null;
		try {
			qr = jdbcHelper.query(sql, params);
			String name = "";
			String name_old = null;
			Set<String> recPermsFeatureChrcodes = null;
			while (qr.next()) {
				name = qr.getString("name");
				if (name == null) name="";
				// There is no ORDER BY here, so a name's rows may come apart. When the name differs
				// from the previous row, the name's earlier set is taken up again, or a new one.
				if (!name.equals(name_old)) {
					if (result == null) result = new HashMap<String, Set<String>>();
					name_old = name;
					recPermsFeatureChrcodes = result.containsKey(name_old) ? result.get(name_old) : new HashSet<String>();
					result.put(name_old, recPermsFeatureChrcodes);
					
					if (logger.isDebugEnabled()) {
						logger.debug("getRecPerms4Queues: name="+name_old+" recPermsFeatureChrcodes="+recPermsFeatureChrcodes);
					}
				}
				String feature_chrcode = qr.getString("feature_chrcode");
				if (feature_chrcode != null)	recPermsFeatureChrcodes.add(feature_chrcode);
				if (logger.isDebugEnabled()) {
					logger.debug("getRecPerms4Queues: name="+name_old+" feature_chrcode="+feature_chrcode+" recPermsFeatureChrcodes="+recPermsFeatureChrcodes);
				}
			}
		} catch (JdbcException e) {
			String message = e.getMessage();
			logger.debug("getRecPerms4Queues: JdbcException: e.message="+message);
			throw e;
		} finally {
			//Cleanup QueryResult if query throws an error/exception.
			if(qr != null) {
				logger.debug("getRecPerms4Queues: finally and close");
				qr.close();
			}
		}
		return result;
	}

	//Map<Agent name, set of recording feature chrcodes REC_LISTEN, REC_EXPORT, REC_DELETE>
	public HashMap<String, Set<String>> getRecPerms4Agents(String remote_user, String tenantId) {
		// Same grouping as getRecPerms4Queues: null when nothing matches, and grants with no
		// matching agent, such as all-agent grants, land under the empty-string key.
		HashMap<String, Set<String>> result = null;
		// The agents table gets the same database prefix as the permission tables, added only when
		// the name is non-empty.
		String sql = "SELECT a.name, f.chrcode as feature_chrcode FROM " +
				getSQL_FROM(getDbName())+
				" 	LEFT OUTER JOIN "+(UtilsServer.isValueEmpty(getDbName())? "" : getDbName()+".")+"agents a ON a.id = rp.instanceid" +
				" WHERE u.name = ?" +
					(UtilsServer.isValueEmpty(tenantId)? "":" AND r.tenantid = ?")+
					" AND e.chrcode='AGENT'" +
					" AND f.chrcode IN ('REC_LISTEN','REC_EXPORT','REC_DELETE')";
		Object[] params = UtilsServer.isValueEmpty(tenantId)? new Object[] {remote_user} : new Object[] {remote_user, tenantId};
		if (logger.isDebugEnabled()) {
			logger.debug("getRecPerms4Agents: sql="+sql+
					"\n tenantId="+tenantId+
					" remote_user="+remote_user);
		}
		
		QueryResult qr = null;
		try {
			qr = jdbcHelper.query(sql, params);
			String name = "";
			String name_old = null;
			Set<String> recPermsFeatureChrcodes = null;
			while (qr.next()) {
				name = qr.getString("name");
				if (name == null) name="";
				if (!name.equals(name_old)) {
					if (result == null) result = new HashMap<String, Set<String>>();
					name_old = name;
					// Rows arrive in no set order, so a returning name reuses its earlier set;
					// rows for A, B, A leave A with the features of both of its rows.
					recPermsFeatureChrcodes = result.containsKey(name_old) ? result.get(name_old) : new HashSet<String>();
					result.put(name_old, recPermsFeatureChrcodes);
					
					if (logger.isDebugEnabled()) {
						logger.debug("getRecPerms4Agents: name="+name_old+" recPermsFeatureChrcodes="+recPermsFeatureChrcodes);
					}
				}
				String feature_chrcode = qr.getString("feature_chrcode");
				if (feature_chrcode != null)	recPermsFeatureChrcodes.add(feature_chrcode);
				if (logger.isDebugEnabled()) {
					logger.debug("getRecPerms4Agents: name="+name_old+" feature_chrcode="+feature_chrcode+" recPermsFeatureChrcodes="+recPermsFeatureChrcodes);
				}
			}
		} catch (JdbcException e) {
			String message = e.getMessage();
			logger.debug("getRecPerms4Agents: JdbcException: e.message="+message);
			throw e;
		} finally {
			//Cleanup QueryResult if query throws an error/exception.
			if(qr != null) {
				logger.debug("getRecPerms4Agents: finally and close");
				qr.close();
			}
		}
		return result;
	}

	/**
	 * True when at least one permission row reaches the user, whatever its entity, feature or
	 * instance; the tenant filter applies only for a non-empty columnValue[1], and a
	 * NoResultException leaves the count at 0 and gives false.
	 */
	public boolean hasUserAnyPerms(String... columnValue) {
		String remote_user = columnValue[0];
		String tenantId = null;
		if (columnValue.length>1) tenantId = columnValue[1];
		String sql = "SELECT count(*) as cnt FROM " + 
				getSQL_FROM(getDbName()) + 
				" WHERE u.name = ?" +
				(UtilsServer.isValueEmpty(tenantId)? "":" and r.tenantid = ?");
		Object[] params = UtilsServer.isValueEmpty(tenantId)? new Object[] {remote_user} : new Object[] {remote_user, tenantId};
		
		if (logger.isDebugEnabled()) {
			logger.debug("hasUserAnyPerms: sql="+sql);
		}
		int count = 0;
		try {
			count = jdbcHelper.queryForInt(sql, params);
		} catch (NoResultException e) {
		}
		return (count!=0);
	}

	/*
	 * get field value as CSV from table with tbl_name like entityChrcode for specific USER by full SELECT query with conditions:
	 * select CSVfieldName from tbl_name WHERE idFieldName IN (entity_ids)
	 * where: idFieldName - id field name for the entityChrcode table
	 * e.g. 
select t.caption from trunks t where t.caid IN
(
		select rp.instanceid FROM perms_role_permissions rp
	    	inner join perms_group_roles gr on gr.roleid = rp.roleid
	    	inner join perms_group_users gu on gu.groupid = gr.groupid
	    	inner join webmin_user u on u.id = gu.userid
	    	inner join perms_groups g on g.id = gu.groupid
	    	inner join perms_roles r on r.id = rp.roleid
	    	left outer join perms_entities e on e.id = rp.entityid
	    	left outer join perms_features f on f.id = rp.featureid 
    	WHERE u.name = 'abc'
		  and r.tenantid = 1
		  and e.chrcode = 'TRKS'
		  and (rp.instanceid is not null 
			AND rp.instanceid != 0
			AND rp.featureid is null)
)
*/
	public static String getStringFieldAsCsvByCharcode(String entityChrcode, String fieldName, JdbcHelper jdbcHelper, Map<String, String[]> parameters) {
		// Looks up the entity's table and key column in perms_entities, then reads fieldName from
		// that table for the user's granted instance ids and joins the values as a quoted CSV.
		String result = "";
		
		String entityIdsAsCsv = 
				getIdsByCharcode(entityChrcode, jdbcHelper, parameters);
		// pk_field and dbtable come back as one string joined by ///, split below into key column
		// and table; both pass through PermissionsEI.checkIdentifier before entering the SQL.
		String qres = jdbcHelper.queryForString("select concat(pk_field,'///',dbtable) FROM perms_entities WHERE chrcode = ?", entityChrcode);
		if (logger.isDebugEnabled()) {
			logger.debug("getFieldAsCsvByCharcode: qres="+qres);
		}
		String [] id_tbl = qres.split("///");
		String idName = PermissionsEI.checkIdentifier(id_tbl[0]);
		String tblName = PermissionsEI.checkIdentifier(id_tbl[1]);

		// WHERE 1=1 lets the IN condition be appended or left out; when the user has no
		// instance-level grant for the entity the id list is empty and every row of the table is
		// selected.
		String sql = "SELECT "+fieldName+""
				+ " FROM "+tblName
				+ " WHERE 1=1 "
			+(UtilsServer.isValueEmpty(entityIdsAsCsv)?"":
				" AND "+idName+" IN ("+entityIdsAsCsv+")")
			;
		List<String> fieldValueList = jdbcHelper.queryForStringList(sql);
		result = UtilsServer.getStringListAsCSVwithQuotes(fieldValueList);
		return result;
	}

	/*
	 * get IDs as CSV of the entityChrcode instances granted to the USER
	 * (instance-level permissions only: instanceid set, not 0, no feature),
	 * optionally restricted to the current tenant
	 */
	public static String getIdsByCharcode(String entityChrcode, JdbcHelper jdbcHelper, Map<String, String[]> parameters) {
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		String remote_user = Utils.getParameterAsString(parameters, "remote_user");
		String dbName =  Utils.getParameterAsString(parameters, "backend_dbname");

		boolean isTenantNotEmpty = !UtilsServer.isValueEmpty(tenantId);
		if (logger.isDebugEnabled()) {
			logger.debug("getIdsByCharcode: entityChrcode="+
					entityChrcode+
					" tenantId="+tenantId+
					" remote_user="+remote_user+
					" dbName="+dbName);
		}
		String permsSql = "select rp.instanceid FROM " + getSQL_FROM(dbName) + 
				" WHERE u.name = ?" +
				(isTenantNotEmpty? "  and r.tenantid = ?":"") +
					" and e.chrcode = ?" + 
					" and (rp.instanceid is not null"+
					" AND rp.instanceid != 0"+					/* not show instance with ID=0 */
					" AND rp.featureid is null)";
		// Values follow the placeholder order: user, then the tenant only when present, then the
		// entity code.
		Object[] params = isTenantNotEmpty? new Object[] {remote_user, tenantId, entityChrcode} : new Object[] {remote_user, entityChrcode};
		if (logger.isDebugEnabled()) {
			logger.debug("getIdsByCharcode: sql="+permsSql);
		}
		List<String> entityIdsList = jdbcHelper.queryForStringList(permsSql, params);
		// The ids are joined as an unquoted comma-separated list for embedding in an IN (...)
		// clause.
		String entityIdsAsCsv = UtilsServer.getStringListAsCSV(entityIdsList);
		if (logger.isDebugEnabled()) {
			logger.debug("getIdsByCharcode: entityIdsAsCsv="+entityIdsAsCsv);
		}
		return entityIdsAsCsv;
	}
	
	public String getDbName() {
		return dbName;
	}

}
