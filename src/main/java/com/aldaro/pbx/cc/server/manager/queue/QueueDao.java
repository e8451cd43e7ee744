/*
 * Builds and runs the SQL that lists queues for a request, limited by tenant, an optional name
 * filter and the caller's permissions. getListForUser chooses between the tenant-only query from
 * getSqlList and the permission-filtered query from getSqlListByUser. Both start from
 * sqlSelectFromWhere and append AND clauses. Only the tenant id is bound as a parameter: each
 * builder adds its single placeholder exactly when the tenant id is non-empty, which lets the
 * caller bind either zero or one argument. The name filter and the CDR database name are escaped
 * or quoted before they enter the SQL text.
 */
package com.aldaro.pbx.cc.server.manager.queue;

import com.google.gson.JsonSyntaxException;
import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.cc.server.manager.perms.PermsUserPermissionDao;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class QueueDao  extends EntityDaoAbstract<Queue>	
{
	public static Logger 		logger = Logger.getLogger( QueueDao.class);
 
	/**
	 * Column list shared by all three SELECT builders; showRecordings4UniqueId is appended
	 * separately.
	 */
	private static String QUEUE_LIST_FIELDS = "id, tenantid, name, maxlen, strategy, announce_holdtime, announce_frequency";
	
	public QueueDao(JdbcHelper jdbcHelper)
	{
		this.jdbcHelper = jdbcHelper;
	}

	
	@Override
	public UniCreator<Queue> getCreator() 
	{
		return Queue.getCreator();
	}

	/**
	 * Builds a queue holding only its key; Long.valueOf throws NumberFormatException for a
	 * non-numeric key.
	 */
	@Override
	public Queue createEntity(String pkValue) 
	{
		Queue queue = new Queue();
		queue.setId( Long.valueOf( pkValue ) );
		return queue;
	}
	

	/**
	 * Returns the queues visible to remote_user. The explicit-permission lookup runs first for
	 * every user, root included, because its result decides the branch.
	 */
	public List<Queue> getListForUser(Map<String, String[]> parameters) 
	{
		String tenantId = Utils.getParameterAsString( parameters, Queue.httpTenantId );
		String remote_user = Utils.getParameterAsString( parameters, "remote_user" );
		String grant_permissions_by_default = Utils.getParameterAsString( parameters, "grant_permissions_by_default" );

		List<Queue> list = null;
		String sql = null;

		// check whether we have explicit permissions for the user
		PermsUserPermissionDao upermsDao = new PermsUserPermissionDao( this.getJdbcHelper(),
													  				   parameters );
		boolean hasUserAnyPerms = upermsDao.hasUserAnyPerms( remote_user, tenantId );

		try {

			// if "permissions by default" is on (and no explicit perms) or the user is root,
			// return the list filtered by tenant only
			if (("1".equals(grant_permissions_by_default) && !hasUserAnyPerms)
				|| "root".equals(remote_user))
			{
				sql = getSqlList(parameters);

				if (logger.isDebugEnabled()) {
					logger.debug("getListForUser: 1 sql="+ sql);
				}
				// The tenant is bound only when the built SQL holds its placeholder, which is
				// exactly when the tenant id is non-empty.
				if (UtilsServer.isValueEmpty( tenantId )) {
					list = jdbcHelper.queryForList( sql, this.getCreator() );
				} else {
					list = jdbcHelper.queryForList( sql, this.getCreator(),
							  						tenantId );
				}
			}
			// return permitted by-user entities in the TENANT
			else
			{
				sql = this.getSqlListByUser(parameters);

				if (logger.isDebugEnabled()) {
					logger.debug("getListForUser: 2 sql="+ sql);
				}
				if (UtilsServer.isValueEmpty( tenantId )) {
					list = jdbcHelper.queryForList( sql, this.getCreator() );
				} else {
					list = jdbcHelper.queryForList( sql, this.getCreator(),
							  						tenantId );
				}
			}
			
		} catch (JdbcException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("getListForUser: sql="+ sql);
			}
			if (logger.isDebugEnabled()) {
				logger.debug( Utils.getStackTrace(e) );
			}
			// Both catch blocks rethrow as RuntimeException carrying the SQL text, so callers see
			// the failing statement; the stack trace is logged only at debug level.
			throw new RuntimeException("getListForUser: "+ sql +" e="+ e.getMessage());
		
		} catch (Exception ee) {
			if (logger.isDebugEnabled()) {
				logger.debug("getListForUser: "+ sql +" ee="+ ee.getMessage());
			}
			if (logger.isDebugEnabled()) {
				logger.debug( Utils.getStackTrace(ee) );
			}
			throw new RuntimeException("getListForUser: "+ sql +" ee="+ ee.getMessage());
		}

		return list;
	}

	
	
	/**
	 * Parses every JSON criterion in the criteria parameter and keeps the value of the last one on
	 * field name, escaped for a quoted literal. It returns null when there is none. A malformed
	 * criterion aborts the request with a RuntimeException.
	 */
	private String getQueueNameCriteria(Map<String, String[]> parameters)
	{
		String name = null;
		String[] criteria = parameters.get( "criteria" );
		if (criteria != null && criteria.length > 0) {
			for (int i = 0; i < criteria.length; i++) {
				Criteria crt = null;
				try {
					crt = getGson().fromJson( criteria[i], Criteria.class );
				}
				catch ( JsonSyntaxException jse ) {
					logger.debug( Utils.getStackTrace( jse ) );
					throw new RuntimeException( jse );
				}
				if (crt != null && crt.getFieldName().equals("name")) {
					name = escapeSqlLiteral( crt.getValue() );
				}
			}
		}
		return name;
	}

	// escapes a value for use inside a quoted SQL string literal
	private static String escapeSqlLiteral(String value)
	{
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes so the added characters are not escaped twice, for
		// example a\b'c becomes a\\b''c.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// quotes a value for use as an SQL identifier (e.g. a database name)
	private static String quoteIdentifier(String value)
	{
		if (value == null) {
			return null;
		}
		// For example, my`db becomes `my``db`.
		return "`" + value.replace("`", "``") + "`";
	}
	
	@Override
	public String getSqlList(Map<String, String[]> parameters) 
	{
		String tenantId = Utils.getParameterAsString( parameters, Queue.httpTenantId );
		String name = getQueueNameCriteria(parameters);
		String new_recording_mechanism = Utils.getParameterAsString( parameters, "new_recording_mechanism" );
		String cdrDbName = Utils.getParameterAsString( parameters, "cdr_rep_dbname" );
		
		logger.debug("QueueDao.getSqlList new_recording_mechanism = " + new_recording_mechanism);
		logger.debug("QueueDao.getSqlList queue name = " + name);

		// Example: tenant 5 with name filter sales gives the base SELECT, then AND tenantid = ?,
		// then AND name like '%sales%', then ORDER BY name. The caller binds the 5.
		String sql = sqlSelectFromWhere(new_recording_mechanism,cdrDbName) + (UtilsServer.isValueEmpty(tenantId) ? "" : " AND tenantid = ?") +
																			 (UtilsServer.isValueEmpty(name) ? "" : " AND name like '%" + name + "%'") +
																			 " ORDER BY name";
		
		logger.debug("QueueDao.getSqlList sql = " + sql);
		return sql;
	}

	/**
	 * The WHERE 1 = 1 base lets callers append conditions that all start with AND. When
	 * new_recording_mechanism is 1, each row gets 1 if the named CDR database has a recordings row
	 * of type queue whose dst equals the queue name, else 0. Any other value gives a constant 0
	 * and does not touch that database.
	 */
	private String sqlSelectFromWhere(String new_recording_mechanism, String cdrDbName) {
		String sqlStatement = new StringBuilder()
								.append("SELECT ").append(QUEUE_LIST_FIELDS)
								.append("1".equals(new_recording_mechanism) ? ", " + 
										"if (exists(select r.id from "+ 
										quoteIdentifier( cdrDbName ) +
										".recordings r where r.type = 'queue' and r.dst = queues.name) ," +
										"1 ," +
										"0) as showRecordings4UniqueId " 
										: ", 0 as showRecordings4UniqueId")
								.append(" FROM queues")
								.append(" WHERE 1 = 1 ")
								.toString();
		return sqlStatement;
	}
	
	/**
	 * return queues filtered by user permissions
	 */
	public String getSqlListByUser(Map<String, String[]> parameters)
	{
		String tenantId = Utils.getParameterAsString( parameters, Queue.httpTenantId );
		String cdrDbName = Utils.getParameterAsString( parameters, "cdr_rep_dbname" );
		String new_recording_mechanism = Utils.getParameterAsString( parameters, "new_recording_mechanism" );
		String name = getQueueNameCriteria(parameters);
		
		boolean isTenantNotEmpty = !UtilsServer.isValueEmpty( tenantId );

		// Comma-separated ids the user may see for QUEUE. A null result becomes AND 1=2, so the
		// query returns no rows rather than every queue.
		String idsAsCsv = PermsUserPermissionDao.getIdsByCharcode( "QUEUE", getJdbcHelper(), parameters );
		
		String sql = sqlSelectFromWhere(new_recording_mechanism,cdrDbName)
					+ (idsAsCsv != null ? " AND id IN (" + idsAsCsv + ") " : " AND 1=2 ")
					+ (isTenantNotEmpty ? " AND tenantid = ?" : "")
					+ (UtilsServer.isValueEmpty(name) ? "" : " AND name like '%" + name + "%'")
					+ " ORDER BY name";
		
		logger.debug("QueueDao.getSqlListByUser sql = " + sql);
		return sql;
	}
	
	
	/**
	 * return queues filtered by user permissions, built with permission subqueries
	 * @see com.aldaro.pbx.cc.server.manager.queue.QueueDao#getSqlListByUser(Map)
	 */
	public String getSqlListByUser0(Map<String, String[]> parameters)
	{
		String tenantId = Utils.getParameterAsString( parameters, Queue.httpTenantId );
		String remote_user = Utils.getParameterAsString( parameters, "remote_user" );
		String dbName = Utils.getParameterAsString( parameters, "backend_dbname" );
		String cdrDbName = Utils.getParameterAsString( parameters, "cdr_rep_dbname" );
		String new_recording_mechanism = Utils.getParameterAsString( parameters, "new_recording_mechanism" );
		String name = getQueueNameCriteria(parameters);
		
		boolean isTenantNotEmpty = !UtilsServer.isValueEmpty( tenantId );
		
		String entityChrcode = "QUEUE";

		// Selects ids granted one by one: a non-zero instance id with no feature id, for the user
		// and, when given, the tenant.
		String permsOne = new StringBuilder()
							.append("select rp.instanceid FROM ").append( PermsUserPermissionDao.getSQL_FROM( dbName ) )
							.append(" WHERE u.name = ? ")
							.append(  isTenantNotEmpty ? "  and r.tenantid = ? " 
         							: ""
							   )
							.append(" and e.chrcode = '").append( entityChrcode ).append("'")
							.append(" and (rp.instanceid is not null AND rp.instanceid != 0 AND rp.featureid is null)")
							.toString();

		// Covers grants on the whole entity type, where the instance id is null or 0. Such a grant
		// yields every queue id, within the tenant when one is given. The outer query accepts a
		// queue listed by either subquery and then applies the tenant and name filters.
		String permsAll = new StringBuilder()
							.append(" SELECT q.id FROM queues q, ").append( PermsUserPermissionDao.getSQL_FROM( dbName ) )
							.append (" WHERE e.chrcode = '").append(entityChrcode).append("'")
							.append(" and (rp.instanceid is null OR rp.instanceid = 0)")
							.append(" and u.name = '").append( escapeSqlLiteral( remote_user ) ).append("'")
							.append(  isTenantNotEmpty ? "  and r.tenantid = '" + escapeSqlLiteral( tenantId ) + "'"
							                           : ""
							   )
							.append(  isTenantNotEmpty ? "  and q.tenantid = '" + escapeSqlLiteral( tenantId ) + "'"
													   : ""
							   )
							.toString();

		// PERMITTED ENTITIES
		String sqlStatement = new StringBuilder()
								.append("SELECT ")
								.append(QUEUE_LIST_FIELDS)
								.append("1".equals(new_recording_mechanism) ? ", " + 
										"if (exists(select r.id from "+ 
										quoteIdentifier( cdrDbName ) +
										".recordings r where r.type = 'queue' and r.dst = queues.name) ," +
										"1 ," +
										"0) as showRecordings4UniqueId " 
										: ", 0 as showRecordings4UniqueId")
								.append(" FROM queues")
								.append(" WHERE (id IN (").append( permsOne ).append(") OR id IN (").append( permsAll ).append(") ) ")
								.append(  ( isTenantNotEmpty ? "  AND tenantid = '" + escapeSqlLiteral( tenantId ) + "'" : "" ) )
								.append((UtilsServer.isValueEmpty(name) ? "" : " AND name like '%" + name + "%'"))
								.append(" ORDER BY name")
								.toString();
		
		
		return sqlStatement;
	}
	
	
	@Override
	public List<Queue> getListByFilter( List<Criteria> criteria ) 
	{
		return null;
	}
	@Override
	public Queue getEntity( Map<String, String[]> parameters ) 
	{
		return null;
	}
}
