/*
 * Builds and caches pooled MySQL JdbcHelper instances for the server's databases, one per
 * HelperType. Each public getter reads five request parameters with its own prefix and checks them
 * with throwExceptionIfConnectionNotValid. Only after that check passes does it ask getJdbcHelper
 * for a helper. getJdbcHelper reuses the cached instance unless that instance reports changed
 * connection properties, and in that case getNewMysqlJdbcHelper builds a fresh c3p0 pool. The
 * cache is a lazily created static map that all callers share.
 */
package com.aldaro.pbx.cc.server.jsonservice;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.aldaro.pbx.common.notification.DisplayType;
import com.aldaro.pbx.server.exception.ApplicationException;
import com.aldaro.pbx.server.manager.Utils;

import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class JdbcHelperFactory {

	public static Logger logger = Logger.getLogger(JdbcHelperFactory.class);	
	/**
	 * Holds one helper per HelperType and is created on first use by getJdbcHelper. Entries are
	 * replaced but never removed.
	 */
	private static HashMap<HelperType, JdbcHelper> helperMap;
	
	public enum HelperType { QL, CDR, MANAGEMENT, BACKEND, CHANGE_LOG };

	/**
	 * Reads the backend_* parameters, such as backend_hostname and backend_dbname, and rejects
	 * them before any pool is built, so an incomplete set never reaches the cache.
	 */
	public static TLJdbcHelper getBackendJdbcHelper(Map<String, String[]> parameters) {
		String 			backend_config_database = Utils.getParameterAsString(parameters, "backend_config_database");
		String			hostname = Utils.getParameterAsString(parameters, "backend_hostname");
		String			dbname = Utils.getParameterAsString(parameters, "backend_dbname");
		String			user = Utils.getParameterAsString(parameters, "backend_user");
		String			password = Utils.getParameterAsString(parameters, "backend_password");
		throwExceptionIfConnectionNotValid(backend_config_database, hostname, dbname, user, password, HelperType.BACKEND);
		return getJdbcHelper(HelperType.BACKEND, hostname, dbname, user, password);
	}
	/**
	 * Follows the same flow as the backend getter, but with the queuelog_rep_ prefix, and caches
	 * the helper under QL.
	 */
	public static TLJdbcHelper getQueueLogJdbcHelper(Map<String, String[]> parameters) {
		String 			queuelog_rep_config_database = Utils.getParameterAsString(parameters, "queuelog_rep_config_database");
		String			hostname = Utils.getParameterAsString(parameters, "queuelog_rep_hostname");
		String			dbname = Utils.getParameterAsString(parameters, "queuelog_rep_dbname");
		String			user = Utils.getParameterAsString(parameters, "queuelog_rep_user");
		String			password = Utils.getParameterAsString(parameters, "queuelog_rep_password");		
		throwExceptionIfConnectionNotValid(queuelog_rep_config_database, hostname, dbname, user, password, HelperType.QL);
		return getJdbcHelper(HelperType.QL, hostname, dbname, user, password);
	}
	/**
	 * Follows the same flow with the cdr_rep_ prefix and caches the helper under CDR.
	 */
	public static TLJdbcHelper getCDRJdbcHelper(Map<String, String[]> parameters) {
		String 			cdr_rep_config_database = Utils.getParameterAsString(parameters, "cdr_rep_config_database");
		String			hostname = Utils.getParameterAsString(parameters, "cdr_rep_hostname");
		String			dbname = Utils.getParameterAsString(parameters, "cdr_rep_dbname");
		String			user = Utils.getParameterAsString(parameters, "cdr_rep_user");
		String			password = Utils.getParameterAsString(parameters, "cdr_rep_password");
		throwExceptionIfConnectionNotValid(cdr_rep_config_database, hostname, dbname, user, password, HelperType.CDR);
		return getJdbcHelper(HelperType.CDR, hostname, dbname, user, password);
	}
	/**
	 * Management requests share the BACKEND cache entry and its parameters, so MANAGEMENT is never
	 * passed to getJdbcHelper from here.
	 */
	public static TLJdbcHelper getManagementJdbcHelper(Map<String, String[]> parameters) {
		return getBackendJdbcHelper(parameters);
	}

	/**
	 * Throws ApplicationException in two stages. The first fires when the configuration flag is
	 * null or "0", using an error key chosen by helper type. The second fires when any of host,
	 * database, user or password is null or empty, with a message that lists the values but masks
	 * the password.
	 */
	public static void throwExceptionIfConnectionNotValid(String config_database, String hostname, String dbname, String user, String password, HelperType helperType) {

		String 			keyError 			= "backend_config_database_not_database_error";
		DisplayType 	displayType 		= DisplayType.NOTIFICATION;
		
		// BACKEND, CHANGE_LOG and MANAGEMENT share the backend key, while CDR and QL share the
		// cdr_rep key. All five constants are covered, so the enum as defined never reaches the
		// default branch.
		switch (helperType)  {
			case BACKEND:
			case CHANGE_LOG:  					 
			case MANAGEMENT: 	keyError 		= "backend_config_database_not_database_error"; displayType 	= DisplayType.WINDOW; break;
			case CDR:
			case QL:		 	keyError 		= "cdr_rep_config_database_not_database_error"; displayType 	= DisplayType.WINDOW; break;
			default: displayType = DisplayType.NOTIFICATION; break;
		}
		
		// If blank configuration
		if (config_database == null || "0".equals(config_database)) {
			throw new ApplicationException(keyError, displayType);			
		}			
		
		// Every field is checked before throwing, so one message reports the whole set; for
		// example, host "db1" with an empty user and an empty password still yields a single
		// error.
		boolean notValid = false;
		
		if (hostname == null || hostname.isEmpty()) 				notValid = true;
		if (dbname == null || dbname.isEmpty()) 					notValid = true;
		if (user == null || user.isEmpty()) 						notValid = true;
		if (password == null || password.isEmpty()) 					notValid = true;
		
		if (notValid) {
			String message = "Database connection parameters are not valid: host=[" + hostname + "] dbname=[" + dbname + "] user=[" + user + "] password=[xxxxxx]";
			throw new ApplicationException(message, DisplayType.WINDOW);	  // show it globally
		} 		
	}
	
	/**
	 * Returns the cached helper for helperKey. It builds a new one when nothing is cached, or when
	 * the cached one reports that the given host, database, user or password differ from its own.
	 */
	public static TLJdbcHelper getJdbcHelper(HelperType helperKey, String hostname, String dbname, String user, String password) {

		if (helperMap == null) {
			helperMap = new HashMap<HelperType, JdbcHelper>();
		}
		
		TLJdbcHelper jdbcHelper = (TLJdbcHelper) helperMap.get(helperKey);
		if (jdbcHelper == null || (jdbcHelper != null && jdbcHelper.isConnectionPropertiesChanged(hostname, dbname, user, password))) { 
			// do not create a connection for the Management 

			if (!helperKey.equals(HelperType.MANAGEMENT)) {
				jdbcHelper = getNewMysqlJdbcHelper(hostname, dbname, user, password);
			}
			
			// For MANAGEMENT no helper is built, so the map stores whatever was found (null on the
			// first call), and that value is returned.
			helperMap.put(helperKey, jdbcHelper);
		}
		return jdbcHelper;
	}
	
	
	public static TLJdbcHelper getNewMysqlJdbcHelper(String hostname, String dbname, String user, String password) {
		
		ComboPooledDataSource pooledDs = new ComboPooledDataSource();
        // A veto on the driver class is only logged at debug level, and the pool is still
        // configured and returned.
        try{
        	pooledDs.setDriverClass( "com.mysql.jdbc.Driver" );
        } catch (PropertyVetoException e){
    	    if (logger.isDebugEnabled())  logger.debug("getNewMysqlJdbcHelper: setDriverClass(com.mysql.jdbc.Driver) e=" + e.getMessage());
        }

        // Pool sizing comes from the shared c3p0Properties. A missing or empty entry leaves the
        // c3p0 default, while a non-numeric one makes Integer.valueOf throw NumberFormatException;
        // for example, maxPoolSize "20" leads to setMaxPoolSize(20).
        Properties c3p0Properties = RequestProcessor.c3p0Properties;

        if (logger.isDebugEnabled())  logger.debug("getNewMysqlJdbcHelper: c3p0Properties.toString() = " + c3p0Properties.toString());
		
	    /* 
	     * Connections are tested on checkin and checkout so that the application
	     * is not handed broken or closed connections.
	    */
		pooledDs.setJdbcUrl("jdbc:mysql://" + hostname + "/" + dbname + "?autoReconnectForPools=true");
		pooledDs.setUser(user);
		pooledDs.setPassword(password);
		pooledDs.setTestConnectionOnCheckin( true );
		pooledDs.setTestConnectionOnCheckout( true );
        // SELECT 1 is the query the pool runs for the checkin and checkout tests.
        pooledDs.setPreferredTestQuery("SELECT 1");
		
		String minPoolSize = c3p0Properties.getProperty("minPoolSize");
		if (minPoolSize != null && !minPoolSize.isEmpty()) {
			int iminPoolSize = Integer.valueOf(minPoolSize);									
			if (logger.isDebugEnabled()) logger.debug("minPoolSize 0 = " + iminPoolSize);
			pooledDs.setMinPoolSize( iminPoolSize );
		}
		String maxPoolSize = c3p0Properties.getProperty("maxPoolSize");
		if (maxPoolSize != null && !maxPoolSize.isEmpty()) {
			int imaxPoolSize = Integer.valueOf(maxPoolSize);									
			if (logger.isDebugEnabled()) logger.debug("maxPoolSize 0 = " + imaxPoolSize);
			pooledDs.setMaxPoolSize( imaxPoolSize );
		}		
		String maxIdleTime = c3p0Properties.getProperty("maxIdleTime");
		if (maxIdleTime != null && !maxIdleTime.isEmpty()) {
			int imaxIdleTime = Integer.valueOf(maxIdleTime);									
			pooledDs.setMaxIdleTime( imaxIdleTime );
		}		
		
		TLJdbcHelper jdbcHelper;
		
		jdbcHelper = new TLJdbcHelper(TLJdbcHelper.SqlServerType.MYSQL, pooledDs);

		jdbcHelper.setHostname(hostname);
		jdbcHelper.setUser(user);
		jdbcHelper.setPassword(password);
		jdbcHelper.setDbname(dbname);
		
		// The values are read back from the pool so the debug log shows the effective settings,
		// including the defaults for properties not set above.
		int			imaxPoolSize = pooledDs.getMaxPoolSize();
		int			iminPoolSize = pooledDs.getMinPoolSize();
		int			imaxIdleTime = pooledDs.getMaxIdleTime();
		
		if (logger.isDebugEnabled()) logger.debug("host = " + hostname);				
		if (logger.isDebugEnabled()) logger.debug("user = " + user);				
		if (logger.isDebugEnabled()) logger.debug("password = xxxxxx");			
		if (logger.isDebugEnabled()) logger.debug("dbName = " + dbname);		
		if (logger.isDebugEnabled()) logger.debug("minPoolSize = " + iminPoolSize);		
		if (logger.isDebugEnabled()) logger.debug("maxPoolSize = " + imaxPoolSize);		
		if (logger.isDebugEnabled()) logger.debug("maxIdleTime = " + imaxIdleTime);		
		
		return jdbcHelper;
	}

	/**
	 * Runs DROP TABLE on the given table name; a JdbcException is logged at debug level and not
	 * rethrown.
	 */
	private static void dropTable(TLJdbcHelper jdbcHelper, String table) {
		String	sql = "DROP TABLE " + table;
		try {
			jdbcHelper.execute(sql);
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) logger.debug("DROP TABLE" + table + ": " + Utils.getStackTrace(sqle));
		}
	}	
	
}
