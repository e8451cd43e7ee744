/*
 * Serves as the single entry point that turns a raw request map into a JSON-style response or into
 * export bytes. A caller gets the shared instance from getInstance, which also builds the shared
 * Gson and loads report settings, then calls processRequest or processExportRequest.
 * processRequest loads log4j and c3p0 settings on its first call, and processExportRequest loads
 * only the c3p0 settings; each takes them from the directory named in the map or from the
 * classpath. Both entry points turn every map value into a String array and hand off to a
 * dispatcher that picks a manager, DAO or generator by the service and object parameters, giving
 * it a JdbcHelper for the right database. Lookup lists for the ref service are built by
 * getReferences, and exceptions thrown below are returned as error responses rather than rethrown.
 */
package com.aldaro.pbx.cc.server.jsonservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldaro.pbx.cc.server.bill.AnltcsCallerManager;
import com.aldaro.pbx.cc.server.bill.BillConfigDestgroupManager;
import com.aldaro.pbx.cc.server.bill.BillConfigDestinationManager;
import com.aldaro.pbx.cc.server.bill.BillConfigDirectionManager;
import com.aldaro.pbx.cc.server.bill.BillConfigRateManager;
import com.aldaro.pbx.cc.server.bill.BillConfigRatedetailManager;
import com.aldaro.pbx.cc.server.bill.BillConfigTariffImportManager;
import com.aldaro.pbx.cc.server.bill.BillConfigTariffManager;
import com.aldaro.pbx.cc.server.manager.agent.AgentManager;
import com.aldaro.pbx.cc.server.manager.cdr.CDRReportGenerator;
import com.aldaro.pbx.cc.server.manager.cdr.CDRRowDao;
import com.aldaro.pbx.cc.server.manager.cdr.ViewCdrManager;
import com.aldaro.pbx.cc.server.manager.cdrrecording.CDRRecordingManager;
import com.aldaro.pbx.cc.server.manager.cdrreport.CDRReportManager;
import com.aldaro.pbx.cc.server.manager.changelog.ActivityLogDao;
import com.aldaro.pbx.cc.server.manager.changelog.ActivityLogManager;
import com.aldaro.pbx.cc.server.manager.changelog.ActivityType;
import com.aldaro.pbx.cc.server.manager.changelog.ActivityTypeAdapter;
import com.aldaro.pbx.cc.server.manager.perms.PermsEntityManager;
import com.aldaro.pbx.cc.server.manager.perms.PermsFeatureManager;
import com.aldaro.pbx.cc.server.manager.perms.PermsRoleManager;
import com.aldaro.pbx.cc.server.manager.perms.PermsRolePermissionManager;
import com.aldaro.pbx.cc.server.manager.perms.PermsUserGroupManager;
import com.aldaro.pbx.cc.server.manager.perms.PermsUserPermissionDao;
import com.aldaro.pbx.cc.server.manager.perms.PermsUserPermissionManager;
import com.aldaro.pbx.cc.server.manager.perms.PermsWebminUserManager;
import com.aldaro.pbx.cc.server.manager.provisioningModel.ProvisioningCategoryManager;
import com.aldaro.pbx.cc.server.manager.provisioningModel.ProvisioningCfgfileManager;
import com.aldaro.pbx.cc.server.manager.provisioningModel.ProvisioningModelManager;
import com.aldaro.pbx.cc.server.manager.provisioningModel.ProvisioningTimezoneManager;
import com.aldaro.pbx.cc.server.manager.queue.QueueManager;
import com.aldaro.pbx.cc.server.manager.ref.RefManager;
import com.aldaro.pbx.cc.server.manager.ref.RefNoTManager;
import com.aldaro.pbx.cc.server.manager.report.ReportManager;
import com.aldaro.pbx.cc.server.ref.Ref;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.aldaro.pbx.cc.server.report.ReportCsvCreator;
import com.aldaro.pbx.cc.server.report.ReportGenerator;
import com.aldaro.pbx.cc.server.report.ReportPDFBoxHelper;
import com.aldaro.pbx.server.exception.ApplicationException;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.EntityValidationException;
import com.aldaro.pbx.server.manager.metaFile.MetaDataManager;
import com.aldaro.pbx.server.manager.metaFile.MetaFileListManager;
import com.aldaro.pbx.server.util.UtilsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jdbchelper.BeanCreator;
import jdbchelper.JdbcHelper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.ini4j.Config;

public class RequestProcessor {
	public static Logger logger = Logger.getLogger(RequestProcessor.class);

	
	/**
	 * Status codes placed in error responses through Utils.wrapErrorsAsResponse; within this class
	 * only STATUS_FAILURE (-1) and STATUS_VALIDATION_ERROR (-4) are used, for application failures
	 * and field-validation failures.
	 */
	public static int 	STATUS_FAILURE = -1;
	public static int 	STATUS_SUCCESS = 0;
	public static int 	STATUS_TRANSPORT_ERROR = -90;
	public static int 	STATUS_VALIDATION_ERROR = -4;
	
	/**
	 * Joins the id, recording path, type and existence flag inside the key and value strings of
	 * recording refs; these are split back with String.split, where '#' has no special regex
	 * meaning.
	 */
	private static final String REF_PARTS_SEPARATOR = "###";

	
	/**
	 * Loaded once from report.properties on the classpath when the singleton is first created; an
	 * IOException while loading is only logged.
	 */
	public static Properties reportProperties;
	/**
	 * Filled on the first processRequest or processExportRequest call from c3p0.properties, taken
	 * from module_config_directory or from the classpath; this class only stores the properties
	 * and creates no pool.
	 */
	public static Properties c3p0Properties;
	/**
	 * Lazily created singleton; the configure methods take their class loader from it, so they can
	 * run only after getInstance has set it.
	 */
	private static RequestProcessor processor;
	/**
	 * Shared by every manager and generator built here, so all responses use the same date format,
	 * ActivityType adapter and field exclusions.
	 */
	private static Gson gson;
	/**
	 * Static one-time flags: the first request to reach an entry point decides which config source
	 * is used for the rest of the run.
	 */
	private static boolean isLog4jConfigured = false;
	private static boolean isC3P0Configured = false;
	
	public static RequestProcessor getInstance() {
		return RequestProcessor.getInstance(null);
	}

	/**
	 * Creates the processor, the shared Gson and the report properties on the first call only;
	 * later calls return the same instance.
	 */
	public static RequestProcessor getInstance(Map map) {
		if (processor == null) {
			processor = new RequestProcessor();
			// Dates serialize as 'yyyy-MM-dd HH:mm:ss' with a space between date and time,
			// ActivityType goes through its own adapter, and transient and static fields are left
			// out of the JSON.
			gson = new GsonBuilder().setDateFormat("yyyy-MM-dd' 'HH:mm:ss")
										.registerTypeAdapter(ActivityType.class, new ActivityTypeAdapter()) 
										.excludeFieldsWithModifiers( Modifier.TRANSIENT, Modifier.STATIC )
										.create();
			
			// Must follow the assignment of processor, since configureReportProperties takes the
			// class loader from it.
			RequestProcessor.configureReportProperties();
			
			// Switches the process-wide ini4j Config to strict-operator mode once, so every later
			// INI parse in this JVM uses that setting.
			Config.getGlobal().setStrictOperator(true);
		}
		return processor;
	}
	
	private static void configureLog4J_0(){
		Properties propertiesLog4j = new Properties();
		String fileName = "log4j.properties";

		
		ClassLoader classLoader = processor.getClass().getClassLoader();
		try {
			InputStream inStream = classLoader.getResourceAsStream(fileName);
			propertiesLog4j.load(inStream);
		} catch (IOException e) {
			if(logger.isEnabledFor(Level.ERROR))
				logger.error("Cannot read file '" + fileName + "':" + e);
		}

		PropertyConfigurator.configure(propertiesLog4j);
	}

	/**
	 * Chooses the log4j source: a module_config_directory entry in the request map points to a
	 * log4j.properties file; without it, the file on the classpath is used. Failures are only
	 * logged at debug level, which leaves log4j as it was.
	 */
	private static void configureLog4J(Map map){
		String fileName = "log4j.properties";
		String path = (String) map.get("module_config_directory");

		if(path != null) {
			// Example: directory /etc/m with a '/' separator gives /etc/m/log4j.properties.
			path = path + System.getProperty("file.separator") + fileName;
			try {

				File file = new File ( path ) ;
				String absolutePath = file.getCanonicalPath ( ) ;
				   
				System.out.println(absolutePath);
				// configureAndWatch starts a log4j watchdog that re-reads this file when it
				// changes, so log levels can be edited without a restart.
				PropertyConfigurator.configureAndWatch(path);
			    
			    if(logger.isDebugEnabled())
			    	logger.debug("configureLog4J: OK. log4j.properties file=["+absolutePath+"]");
			} catch (Exception e) {
				if(logger.isDebugEnabled())
					logger.debug("configureLog4J: Cannot read file ["+path+"]:\n" + Utils.getStackTrace(e));
			}
		}else{
			// With no directory given, the classpath copy is loaded and applied once, without
			// watching.
			ClassLoader classLoader = processor.getClass().getClassLoader();
			try {
				Properties propertiesLog4j = new Properties();
				InputStream inStream = classLoader.getResourceAsStream(fileName);
				propertiesLog4j.load(inStream);
			    PropertyConfigurator.configure(propertiesLog4j);
			} catch (IOException e) {
				if(logger.isDebugEnabled())
					logger.debug("Cannot read file '" + fileName + "':" + e);
			}
		}

	}
	
	/**
	 * Picks its file the same way configureLog4J does. The result is stored only in the public
	 * c3p0Properties field; this method creates no pool.
	 */
	private static void configureC3P0(Map map){
		
		String fileName = "c3p0.properties";
		String path = (String) map.get("module_config_directory");

		if(path != null) {
			
			// obtenemos el fichero directamente con el path del directorio de configuracion
			path = path + System.getProperty("file.separator") + fileName;
			try {

			    File file = new File ( path ) ;
			    String absolutePath = file.getCanonicalPath ( ) ;

			    // A fresh Properties object is assigned before reading, so a failed load leaves an
			    // empty or partly filled set instead of an earlier one.
			    c3p0Properties = new Properties();
			    FileReader reader = new FileReader(file);
			    c3p0Properties.load(reader);
			    reader.close();

			    if(logger.isDebugEnabled())
				    logger.debug("configureC3P0: OK. c3p0.properties file=["+absolutePath+"]");
			} catch (Exception e) {
				if(logger.isDebugEnabled())
					logger.debug("configureC3P0: Cannot read file ["+path+"]:\n" + Utils.getStackTrace(e));
			}
		}else{
			// cojemos el fichero c3p0.properties del classpath
			ClassLoader classLoader = processor.getClass().getClassLoader();
			try {
			    c3p0Properties = new Properties();
			    InputStream inStream = classLoader.getResourceAsStream(fileName);
			    c3p0Properties.load(inStream);
			} catch (IOException e) {
				if( logger.isDebugEnabled())
					logger.debug("configureC3P0:Cannot read file '" + fileName + "':" + e);
			}
		}

	}
	
	private static void configureReportProperties() {
		reportProperties = new Properties();
		String fileName = "report.properties";
		
		ClassLoader classLoader = processor.getClass().getClassLoader();
		try {
			InputStream inStream = classLoader.getResourceAsStream(fileName);
			reportProperties.load(inStream);
		} catch (IOException e) {
			if(logger.isDebugEnabled()) {
				logger.debug("Cannot read file '" + fileName + "':" + e);
			}
			if(logger.isDebugEnabled()) {
				logger.debug("The default Report parameters will be used.");
			}
		}		
	}

	/**
	 * Entry point for ordinary requests. It configures logging and the pool on first use, converts
	 * the map, dispatches, and turns any Throwable from the conversion or the dispatch into an
	 * error response instead of an exception.
	 */
	public Object processRequest(Map m) {

		Object result;

	     // Done before the try block, so if the first request has no module_config_directory, the
	     // classpath files stay in use for the rest of the run.
	     if (!isLog4jConfigured) {
	    	 configureLog4J(m);
	    	 isLog4jConfigured = true;
		 }

	     if (!isC3P0Configured) {
	    	 configureC3P0(m);
	    	 isC3P0Configured = true;
		 }

	     UtilsServer.logMemory("processRequest:", logger);
	     
	     if(logger.isDebugEnabled()) logger.debug("XXXXXX 0 processRequest m="+m);
	         
	     Map<String,String[]> map;
		 try {

			 map = new HashMap<String,String[]>();

			 // Normalises every value to String[]: a plain String becomes a one-element array, a
			 // String[] is kept, and any other type is stored as null under its key.
			 for(Iterator it = m.keySet().iterator(); it.hasNext();){
				 
				 String [] value = null;
				 String key = (String) it.next();
			     Object val = m.get(key);

			     if (val instanceof String) {
				     // criteria arrives as one string whose entries are separated by NUL
				     // characters; e.g. "c1\0c2" becomes ["c1", "c2"]. No other key is ever split.
				     if(key.equals("criteria")) {
				    	 value = ((String)val).split("\\x00");
				     }else {
						 value = new String[]{(String)val};
				     }

				 } else if (val instanceof String[]) {
					 value = (String[]) val;
				 }
 			 	map.put(key, value);
			}

			 if(logger.isDebugEnabled()) logger.debug("XXXXXX 1 before ccProcessRequestParameters");

			 result = ccProcessRequestParameters(map);
			 
			 if(logger.isDebugEnabled()) logger.debug("XXXXXX 10 after ccProcessRequestParameters");

		} catch (Throwable e) {

			if(logger.isDebugEnabled()) logger.debug("XXXXXX 2 Throwable");

			String message = e.getMessage();
			List<String> errorList = new ArrayList<String>();
			
			HashMap<String,String> errorFields = null;
			

			// A validation failure becomes a STATUS_VALIDATION_ERROR response that carries one
			// field name mapped to its message and no error list.
			if( e instanceof EntityValidationException  ){
				
				if(logger.isDebugEnabled()) logger.debug("XXXXXX 3 EntityValidationException");
				EntityValidationException exc = ((EntityValidationException) e);
				String fieldName = exc.getFieldName();
				String validationMessage = exc.getValidationMessage();
				errorFields = new HashMap<String,String>();
				errorFields.put(fieldName, validationMessage);
				
				if(logger.isDebugEnabled()) logger.debug("XXXXXX 31 EntityValidationException: fieldName="+fieldName+" validationMessage="+validationMessage );
				result = Utils.wrapErrorsAsResponse(STATUS_VALIDATION_ERROR, null, errorFields, null);
			
			} else if( e instanceof ApplicationException) {

				if(logger.isDebugEnabled()) logger.debug("XXXXXX 4 ApplicationException");
				// An application error keeps its display type and sends both the message and the
				// stack trace with STATUS_FAILURE.
				ApplicationException ae = (ApplicationException) e;
				String stackTrace = "\n\n" + "ccProcessRequest:" + Utils.getStackTrace(e);
				if(logger.isDebugEnabled()) logger.debug("XXXXXX 4 ApplicationException: stackTrace="+stackTrace);
				errorList.add( message);
				errorList.add( stackTrace);

				result = Utils.wrapErrorsAsResponse(STATUS_FAILURE, errorList, errorFields, message, ae.getDisplayType());

			} else {

				if(logger.isDebugEnabled()) logger.debug("XXXXXX 5 else");
				// Any other Throwable, including runtime errors from the managers, uses the
				// overload without a status code and again sends the message and the stack trace.
				String stackTrace = "\n" + "ccProcessRequest:" + Utils.getStackTrace(e);
				if(logger.isDebugEnabled()) logger.debug(stackTrace);
				
				errorList.add( message);
				errorList.add( stackTrace);

				result = Utils.wrapErrorsAsResponse(errorList, message);

			}

		}

		return result;
	}

	/**
	 * Dispatches on the service and object parameters through an ordered if-else chain. The first
	 * matching branch wins, and a pair that matches no branch returns null. The backend JdbcHelper
	 * is obtained up front for every request, even when the chosen branch uses another database.
	 */
	public Object ccProcessRequestParameters(Map<String, String[]> parameters) {

		Object result = null;

		String service = Utils.getParameterAsString(parameters,"service");
		String object = Utils.getParameterAsString(parameters,"object");

		if(logger.isDebugEnabled()) logger.debug("ccProcessRequestParameters:parameters==:"+Utils.toStringMap(parameters));
		if(logger.isDebugEnabled()) logger.debug("ccProcessRequestParameters: service==:"+service);
		if(logger.isDebugEnabled()) logger.debug("ccProcessRequestParameters: object==:"+object);

		JdbcHelper jdbcHelperBackend = JdbcHelperFactory.getBackendJdbcHelper(parameters);

		if(logger.isDebugEnabled()) logger.debug("created BackendJdbcHelper");

		// Exact service/object pairs are tested first. The provisioning branches below also claim
		// some 'ref' objects, so those never reach the generic ref branch at the end.
		if (service.equals("entity") && object.equals("ccChangeLog")) {
			if(logger.isDebugEnabled()) logger.debug("service=entity, object=ccChangeLog section.");
			if(logger.isDebugEnabled()) logger.debug("jdbc helper was created with getBackendJdbcHelper.");
			ActivityLogDao logDao = new ActivityLogDao(jdbcHelperBackend);
			if(logger.isDebugEnabled()) logger.debug("ActivityLogDao was created.");
			ActivityLogManager logManager = new ActivityLogManager(logDao, gson);
			if(logger.isDebugEnabled()) logger.debug("ActivityLogManager was created.");
			if(logger.isDebugEnabled()) logger.debug("Trying to call logManager.processRequestParameters(parameters).");
			result = logManager.processRequestParameters(parameters);
		
		}else if (service.equals("entity") && object.equals("ccMetaFileList") ) {
			
			// Metadata managers are keyed by a directory path taken from the request, not by a
			// database.
			String metaFilePath = Utils.getParameterAsString(parameters, "metadata_directory");
			MetaFileListManager manager = MetaFileListManager.getInstance(metaFilePath, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("MetaFileManager == null");
			}
			
			result = manager.processRequestParameters(parameters);
		
		}else if (service.equals("entity") && object.equals("ccMetaFile") ) {
			String metaFilePath = Utils.getParameterAsString(parameters, "metadata_directory");
			MetaDataManager manager = MetaDataManager.getInstance(metaFilePath, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("MetaFileManager == null");
			}
			
			result = manager.processRequestParameters(parameters);		

		} else if (service.equals("entity" ) && object.equals("ccProvisioningCategory") 
												|| service.equals("ref" ) && object.equals("ccProvisioningModelCategory")) {
			
			// && binds tighter than ||, so this branch takes entity/ccProvisioningCategory or
			// ref/ccProvisioningModelCategory; the provisioning managers are built from
			// provisioning_directory.
			String provisioningModelDirectory = Utils.getParameterAsString(parameters, "provisioning_directory"); 
			
			ProvisioningCategoryManager manager = ProvisioningCategoryManager.getInstance(provisioningModelDirectory, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("ProvisioningCategoryManager == null");
			}
			
			result = manager.processRequestParameters(parameters);
			
		} else if (service.equals("entity" ) && object.equals("ccProvisioningTimezone") 
				|| service.equals("ref" ) && object.equals("ccProvisioningTimezoneCategory")
				|| service.equals("ref" ) && object.equals("ccProvisioningTimezonemapForModel")) {
			
			String provisioningModelDirectory = Utils.getParameterAsString(parameters, "provisioning_directory"); 
			
			// Only the timezone manager receives the backend JdbcHelper in addition to the
			// directory.
			ProvisioningTimezoneManager manager = ProvisioningTimezoneManager.getInstance(provisioningModelDirectory, jdbcHelperBackend, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("ProvisioningTimezoneManager == null");
			}
			
			result = manager.processRequestParameters(parameters);
			
		} else if (service.equals("entity" ) && object.equals("ccProvisioningModel")
				|| service.equals("ref" ) && object.equals("ccProvisioningModelFiles")) {
			
			String provisioningModelDirectory = Utils.getParameterAsString(parameters, "provisioning_directory"); 
			
			ProvisioningModelManager manager = ProvisioningModelManager.getInstance(provisioningModelDirectory, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("ProvisioningModelManager == null");
			}
			
			result = manager.processRequestParameters(parameters);
			
		} else if (service.equals("entity" ) && object.equals("ccProvisioningCfgfile")) {
			
			String provisioningModelDirectory = Utils.getParameterAsString(parameters, "provisioning_directory"); 
			
			ProvisioningCfgfileManager manager = ProvisioningCfgfileManager.getInstance(provisioningModelDirectory, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("ProvisioningCfgfileManager == null");
			}
			
			result = manager.processRequestParameters(parameters);
			
		}
		
		 else if (service.equals("entity") && object.equals("ccReportRun")) {
			// OBTENEMOS EL OBJETO QueueLogJdbcHelper DE QUEUELOG
			JdbcHelper jdbcHelperQL = JdbcHelperFactory.getQueueLogJdbcHelper(parameters);

			// Report data comes through the queue-log helper, while the RefDao passed alongside
			// reads the backend database.
			RefDao refDao = new RefDao(jdbcHelperBackend);
			result = ReportGenerator.generate(parameters, jdbcHelperQL, refDao);

		} else if (service.equals("entity") && (object.equals("qlQueueAgentLastState"))) {
			// OBTENEMOS EL OBJETO QueueLogJdbcHelper DE QUEUELOG
			JdbcHelper jdbcHelperQL = JdbcHelperFactory.getQueueLogJdbcHelper(parameters);

			// The agent queries below receive both the queue-log helper and the backend helper.
			result = ReportGenerator.getQueueAgentLastState(parameters, jdbcHelperQL, jdbcHelperBackend);
			
			if(logger.isDebugEnabled()) logger.debug("ReportProcessor:ReportGenerator.getQueueAgentLastState: result="+result);


		} else if (service.equals("entity") && (object.equals("ccQMAgentLastCalls"))) {
			// OBTENEMOS EL OBJETO QueueLogJdbcHelper DE QUEUELOG
			JdbcHelper jdbcHelperQL = JdbcHelperFactory.getQueueLogJdbcHelper(parameters);

			result = ReportGenerator.getAgentLastCalls(parameters, jdbcHelperQL, jdbcHelperBackend, gson);

			if(logger.isDebugEnabled()) logger.debug("ReportProcessor:ReportGenerator.ccQMAgentLastCalls: result="+result);
			
		
		} else if (service.equals("entity") && (object.equals("ccQMAgentCurrentSessionTime"))) {
			// OBTENEMOS EL OBJETO QueueLogJdbcHelper DE QUEUELOG
			JdbcHelper jdbcHelperQL = JdbcHelperFactory.getQueueLogJdbcHelper(parameters);

			result = ReportGenerator.getAgentCurrentSessionTime(parameters, jdbcHelperQL, jdbcHelperBackend, gson);

			if(logger.isDebugEnabled()) logger.debug("ReportProcessor:ReportGenerator.ccQMAgentCurrentSessionTime: result="+result);
			
		} else if (service.equals("entity") && (object.equals("ccQMAgentPauseTime"))) {
			// OBTENEMOS EL OBJETO QueueLogJdbcHelper DE QUEUELOG
			JdbcHelper jdbcHelperQL = JdbcHelperFactory.getQueueLogJdbcHelper(parameters);

			result = ReportGenerator.getAgentPauseTime(parameters, jdbcHelperQL, jdbcHelperBackend, gson);

			if(logger.isDebugEnabled()) logger.debug("ReportProcessor:ReportGenerator.ccQMAgentPauseTime: result="+result);
			
		} else if (service.equals("entity") && (object.equals("ccReportManagement"))) {

			// Saved report definitions are handled through the management database's own
			// JdbcHelper.
			JdbcHelper jdbcHelper = JdbcHelperFactory.getManagementJdbcHelper(parameters);

			ReportManager manager = ReportManager.getInstance(jdbcHelper, gson);
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("reportManager == null");
			}

			result = manager.processRequestParameters(parameters);
		
		
		} else if (service.equals("entity") && object.equals("ccperms_agent")) {
			// The agent and queue branches call getListForUser rather than
			// processRequestParameters.
			AgentManager manager = AgentManager.getInstance(jdbcHelperBackend, gson);
			
			result = manager.getListForUser(parameters);

			
		} else if (service.equals("entity") && object.equals("ccperms_queue")) {
			QueueManager manager = QueueManager.getInstance(jdbcHelperBackend, gson);
			
			result = manager.getListForUser(parameters);

			
		} else if (service.equals("entity") && object.equals("ccperms_entities")) {
			PermsEntityManager manager = PermsEntityManager.getInstance(jdbcHelperBackend, gson);
			
			result = manager.processRequestParameters(parameters);

			
		} else if (service.equals("entity") && object.equals("ccperms_features")) {
			PermsFeatureManager manager = PermsFeatureManager.getInstance(jdbcHelperBackend, gson);
			
			result = manager.processRequestParameters(parameters);

		} else if (service.equals("entity") && object.equals("ccperms_webmin_users")) {
			PermsWebminUserManager manager = PermsWebminUserManager.getInstance(jdbcHelperBackend, gson);
			
			result = manager.processRequestParameters(parameters);
			
		} else if (service.equals("entity") && object.equals("ccperms_groups")) {
			PermsUserGroupManager manager = PermsUserGroupManager.getInstance(jdbcHelperBackend, gson);
			
			result = manager.processRequestParameters(parameters);
			
		} else if (service.equals("entity") && object.equals("ccperms_role")) {
			PermsRoleManager manager = PermsRoleManager.getInstance(jdbcHelperBackend, gson);
			
			result = manager.processRequestParameters(parameters);
			
		} else if (service.equals("entity") && object.equals("ccperms_role_permissions")) {
			PermsRolePermissionManager manager = PermsRolePermissionManager.getInstance(jdbcHelperBackend, gson);
			
			result = manager.processRequestParameters(parameters);
			
		} else if (service.equals("entity") && object.equals("ccperms_user_permissions")) {
			// The user-permission manager is built with the request parameters.
			// ccperms_user_permissions asks it for a per-user list, while
			// ccperms_all_user_permissions calls getAllPermissions on the same kind of manager.
			PermsUserPermissionManager manager = PermsUserPermissionManager.getInstance(jdbcHelperBackend, gson, parameters);
			
			result = manager.getListForUser(parameters);
			
		} else if (service.equals("entity") && object.equals("ccperms_all_user_permissions")) {
			PermsUserPermissionManager manager = PermsUserPermissionManager.getInstance(jdbcHelperBackend, gson, parameters);
			
			result = manager.getAllPermissions();
			
		} else if (service.equals("entity") && (object.equals("ccViewCdr") || object.equals("ccViewCdrExp"))) {
			// OBTENEMOS EL OBJETO JdbcHelper DE asteriskcdrdb
			JdbcHelper jdbcHelperCDR = JdbcHelperFactory.getCDRJdbcHelper(parameters);

			// CDR browsing uses the CDR database helper, with null passed as the second helper;
			// ccViewCdr and ccViewCdrExp share this manager.
			ViewCdrManager manager = ViewCdrManager.getInstance(jdbcHelperCDR, null, gson);

			
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("ViewCdrManager == null");
			}

			result = manager.processRequestParameters(parameters);
			
		} else if (service.equals("entity") && (object.equals("ccRecordedCall"))) {
			// OBTENEMOS EL OBJETO JdbcHelper DE asteriskcdrdb
			JdbcHelper jdbcHelperCDR = JdbcHelperFactory.getCDRJdbcHelper(parameters);
			
			// The recordings manager needs the CDR helper as well as the backend helper.
			CDRRecordingManager manager = CDRRecordingManager.getInstance(jdbcHelperCDR, jdbcHelperBackend, gson);

			result = manager.processRequestParameters(parameters);

		
		} else if (service.equals("entity") && object.equals("ccCdrReportRun")) {
			// OBTENEMOS EL OBJETO JdbcHelper DE ASTERISKCDR
			JdbcHelper jdbcHelperCDR = JdbcHelperFactory.getCDRJdbcHelper(parameters);

			result = CDRReportGenerator.generate(parameters, jdbcHelperCDR,null);

		} else if (service.equals("entity") && (object.equals("ccCdrReportManagement"))) {

			JdbcHelper jdbcHelper = JdbcHelperFactory.getManagementJdbcHelper(parameters);

			CDRReportManager manager = CDRReportManager.getInstance(jdbcHelper, gson);
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("reportManager == null");
			}

			result = manager.processRequestParameters(parameters);
			
		}
		
		else if (service.equals("entity" ) && object.equals("billAnltcsCountry")) {
			
			String asterisk_root = Utils.getParameterAsString(parameters, "asterisk_root");
			
			// Serves a static JSON file instead of a database query: asterisk_root plus
			// /ds/billAnltcsCountry.data.json, returned as one string. A missing file raises a
			// RuntimeException, which processRequest reports as an error.
			result = outFetchResponseFromFileToString(asterisk_root + "/ds/billAnltcsCountry.data.json");

		} 

		else if (service.equals("entity" ) && object.equals("billAnltcsCaller")) {
			// OBTENEMOS EL OBJETO JdbcHelper DE asteriskcdrdb
			JdbcHelper jdbcHelperCDR = JdbcHelperFactory.getCDRJdbcHelper(parameters);

			AnltcsCallerManager manager = AnltcsCallerManager.getInstance(jdbcHelperCDR, null, gson);

			
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("manager == null");
			}

			result = manager.processRequestParameters(parameters);
		}

      else if (service.equals("entity" ) && object.equals("billConfigDirection")) {

			// The billing configuration managers below all work on the backend database and are
			// called through the same processRequestParameters contract.
			BillConfigDirectionManager manager = BillConfigDirectionManager.getInstance(jdbcHelperBackend, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("manager == null");
			}
			
			result = manager.processRequestParameters(parameters);
			
		}

      else if (service.equals("entity" ) && object.equals("billConfigTariff")) {
			
			BillConfigTariffManager manager = BillConfigTariffManager.getInstance(jdbcHelperBackend, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("manager == null");
			}
			
			result = manager.processRequestParameters(parameters);
			
		}

		
      else if (service.equals("entity" ) && object.equals("billConfigTariffImport")) {

         BillConfigTariffImportManager manager = BillConfigTariffImportManager.getInstance(jdbcHelperBackend, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("manager == null");
			}
			
			result = manager.processRequestParameters(parameters);
			
		}

	  else if (service.equals("entity" ) && object.equals("billConfigRate")) {
			
			BillConfigRateManager manager = BillConfigRateManager.getInstance(jdbcHelperBackend, gson);
			
			if (manager == null) {
				if(logger.isDebugEnabled()) logger.debug("manager == null");
			}
			
			result = manager.processRequestParameters(parameters);
			
		}

	  else if (service.equals("entity" ) && object.equals("billConfigRatedetail")) {
		
		BillConfigRatedetailManager manager = BillConfigRatedetailManager.getInstance(jdbcHelperBackend, gson);
		
		if (manager == null) {
			if(logger.isDebugEnabled()) logger.debug("manager == null");
		}
		
		result = manager.processRequestParameters(parameters);
		
	}

	else if (service.equals("entity" ) && object.equals("billConfigDestgroup")) {
		
		BillConfigDestgroupManager manager = BillConfigDestgroupManager.getInstance(jdbcHelperBackend, gson);
		
		if (manager == null) {
			if(logger.isDebugEnabled()) logger.debug("manager == null");
		}
		
		result = manager.processRequestParameters(parameters);
		
	}

	else if (service.equals("entity") && object.equals("billConfigDestination")) {
	
		BillConfigDestinationManager manager = BillConfigDestinationManager.getInstance(jdbcHelperBackend, gson);
	
		if (manager == null) {
			if(logger.isDebugEnabled()) logger.debug("manager == null");
		}
	
		result = manager.processRequestParameters(parameters);
	
	}

	
else if (service.equals("entity") && object.startsWith("ccref_")) {

	// Generic reference tables: the suffix after ccref_ names the table, e.g. ccref_xyz gives xyz.
	// Only perms_feature_groups goes to RefNoTManager; every other table goes to RefManager.
	String tableName = object.substring("ccref_".length());

	if ("perms_feature_groups".equals(tableName)) {
		RefNoTManager manager = RefNoTManager.getInstance(jdbcHelperBackend, gson, tableName);
		result = manager.processRequestParameters(parameters);
	} else {	
		RefManager manager = RefManager.getInstance(jdbcHelperBackend, gson, tableName);
		result = manager.processRequestParameters(parameters);
	}
}
	
	else if (service.equals("ref")) {
		RefDao refDao;
		String refObject = Utils.getParameterAsString(parameters,
				"object");
		if(logger.isDebugEnabled()) logger.debug("cc refObject=" + refObject);
		
		String refContext = Utils.getParameterAsString(parameters,
				"context");
		if(logger.isDebugEnabled()) logger.debug(" refContext=" + refContext);
		

		// Lookups about reports, report components, report emails and queue groups read the
		// management database.
		if (refObject.equals("ccReportComponents")
				|| refObject.equals("ccQueueGroups")
				|| refObject.equals("ccReports")
				|| refObject.equals("ccReportEmails")
				|| refObject.equals("ccCdrReportComponents")) {		
				JdbcHelper jdbcHelper = JdbcHelperFactory.getManagementJdbcHelper(parameters);
				refDao = new RefDao(jdbcHelper);
				result = getReferenceResponse(parameters, refDao);
				
		}else if (refObject.equals("ccQueues") 
				|| refObject.equals("qmAgentManagementFormQueues")
				|| refObject.equals("qmAgentManagementFormAgents")
				|| refObject.equals("ccTeamManagementFormAgents") 
				|| refObject.equals("ccAgentManagementFormTeam")
				|| refObject.equals("ccPermsFeatureFormEntity") 
				|| refObject.equals("ccPermsFeatureFormFeatureGroup") 
				|| refObject.equals("ccPermsWebminUserFormGroup") 
				|| refObject.equals("ccPermsUserGroupFormUser")
				|| refObject.equals("ccPermsUserGroupFormRole") 
				|| refObject.startsWith("ccPerms") 
				|| refObject.startsWith("bill")) {	
				// Matched by exact name or by the ccPerms and bill prefixes, so any such object
				// reaches the backend database. A ref object that appears in none of these lists
				// leaves result null.
				refDao = new RefDao(jdbcHelperBackend);
				result = getReferenceResponse(parameters, refDao);
				
		} else if (refObject.equals("ccChangeLogFilterTenant")) {
				// Tenant filter list: an empty Ref is inserted at index 0, so the list starts with
				// a blank choice ahead of the tenants ordered by name.
				refDao = new RefDao(jdbcHelperBackend);
				
				List<Ref> references = getReferences(parameters, refDao);

				Ref r = new Ref();

				r.setK("");
				r.setV("");
				references.add(0,r);
				
			
				result = Utils.wrapListAsResponse(references, gson);
				
}  else if (refObject.equals("ccRecordings4UniqueId")) {
	// OBTENEMOS EL OBJETO JdbcHelper DE CDR
	JdbcHelper jdbcHelperCDR = JdbcHelperFactory.getCDRJdbcHelper(parameters);
	// Recording lookups query the CDR database; getReferences returns early for this object with
	// its own key format.
	refDao = new RefDao(jdbcHelperCDR);
	result = getReferenceResponse(parameters, refDao);
}

}

		if(logger.isDebugEnabled()) logger.debug("ccProcessRequestParameters: service:"+service+" result:"+result);

		return result;

	}

	/**
	 * Reads a whole text file into one string by joining its lines without their line breaks, e.g.
	 * the lines '{"a":' and '1}' become '{"a":1}'. Any IOException, including a missing file, is
	 * rethrown as an unchecked exception that names the file.
	 */
	protected String outFetchResponseFromFileToString(String filename) {
		
		String text="";
		String row="";
		
		if(logger.isDebugEnabled()) logger.debug("outFetchResponseFromFileToString: filename:"+filename+" text:"+text);
		
		
		try {
			
			File file = new File(filename);
			FileReader is=new FileReader(file);
			if(is!=null){
				BufferedReader reader = new BufferedReader(is);
				
				while( (row=reader.readLine())!=null){
					text = text + row;
				}
				reader.close();
			}
		} catch (IOException ioe) {
			if(logger.isDebugEnabled()) logger.debug("outFetchResponseFromFileToString: filename:"+filename+" text:"+text);
			throw new RuntimeException("outFetchResponseFromFileToString: " + filename + " e=" + ioe.getMessage());
		}
		return text;

}
	
	/**
	 * Wraps the lookup list with the shared Gson; an empty list is passed on as null, so
	 * Utils.wrapListAsResponse decides how a response with no rows looks.
	 */
	private String getReferenceResponse(Map<String, String[]> parameters,
			RefDao refDao) {

		List<Ref> references = getReferences(parameters, refDao);

		String result = null;
		if (references.isEmpty()) {
			result = Utils.wrapListAsResponse(null, gson);
		} else {
			result = Utils.wrapListAsResponse(references, gson);
		}
		return result;
	}

	/**
	 * Builds a lookup list of Ref key/value pairs for the ref service. Most branches only choose a
	 * table, key column, value column, order column and an extra WHERE fragment, leaving the SQL
	 * to RefDao.getRefData. Some branches build the full sqlStatement themselves, and the
	 * recordings branch runs its own query and returns directly. Returns null when service isn't
	 * 'ref' or object is empty.
	 */
	private List<Ref> getReferences(Map<String, String[]> parameters,
			RefDao refDao) {
		List<Ref> result = new ArrayList<Ref>();
		String sqlStatement = null;

		String service = Utils.getParameterAsString(parameters, "service");
		String refObject = Utils.getParameterAsString(parameters,
				"object");

		if (service==null ||!service.equals("ref")) {return  null;}

		if (refObject==null ||refObject.isEmpty()) {return  null;}

		if(logger.isDebugEnabled()) logger.debug("getReferenceResponse: refObject="+refObject);
		String refContext = Utils.getParameterAsString(parameters,"context");
		
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		// A tenant id is normalised to digits through asNumber before it is concatenated into SQL;
		// the literal text 'null' is treated like no tenant.
		if (tenantId != null && !tenantId.isEmpty() && !tenantId.equals("null")) {
			tenantId = asNumber(tenantId);
		}
		String remote_user = Utils.getParameterAsString(parameters, "remote_user");
		String grant_permissions_by_default = Utils.getParameterAsString(parameters, "grant_permissions_by_default");
		
		String table = "";
		String kField = "";
		String vField = "";
		String orderField = "";
		String whereContext = "";
		// Default extra filter, e.g. tenant 5 gives ' AND tenantid = 5'. It is cleared when there
		// is no tenant, and branches below reset it for tables they don't filter by tenant.
		whereContext=" AND tenantid = "+tenantId;
		if (tenantId == null || tenantId.isEmpty() || tenantId.equals("null")) {
			whereContext = "";
		}
		
		if (refObject.equals("ccReportComponents")) {

			table = "rep_component";
			kField = "id";
			vField = "description";
			orderField = "ord_num";
			whereContext = "";

		} else if (refObject.equals("ccAgents") || refObject.equals("qmAgentManagementFormAgents")) {

			table = "agents";
			kField = "name";
			vField = "name";
			orderField = "name";
			
			boolean isTenantNotEmpty = !(tenantId == null || tenantId.isEmpty() || "null".equals(tenantId));
		    // Query used when no permission filter applies: all agents of the tenant, or all
		    // agents when no tenant is set.
		    String sqlNoPerms = "SELECT " + kField + " as k, " + vField + " as v FROM " + table + " WHERE 1=1 " + (isTenantNotEmpty  ? "  AND tenantid = " + tenantId : "") + " ORDER BY " + orderField;
		
			// root is never filtered. Other users get the unfiltered list only when
			// grant_permissions_by_default is '1' and they have no permission rows at all;
			// otherwise the list is limited to the agent ids from getIdsByCharcode.
			if ("root".equals(remote_user)) {
				sqlStatement = sqlNoPerms;
			} else {
				
				PermsUserPermissionDao permDao = new PermsUserPermissionDao(refDao.getJdbcHelper(), parameters);

				boolean hasUserAnyPerms = permDao.hasUserAnyPerms(remote_user, tenantId);
				
				if ("1".equals(grant_permissions_by_default) && !hasUserAnyPerms) {
					// Default Policy is ALLOW and the user doesn't have any Permissions record in DB
					sqlStatement = sqlNoPerms;
				} else {
				
					sqlStatement =  "SELECT " + kField + " as k, " + vField + " as v " + PermsUserPermissionDao.getSQLFromWhereWithPerms4Agents(remote_user, tenantId, parameters) + " ORDER BY " + orderField;
					
					String idsAsCsv = PermsUserPermissionDao.getIdsByCharcode("AGENT", refDao.getJdbcHelper(), parameters);
					
					// Example: ids '3,7' and tenant 5 give '... WHERE 1 = 1  AND id IN (3,7)   and
					// tenantid = 5 ORDER BY name'. Null ids add ' AND 1=2', which returns no rows.
					sqlStatement = "SELECT " + kField + " as k, " + vField + " as v " + 
							 		" FROM " + table + 
							 		" WHERE 1 = 1 "  + 
							 				(idsAsCsv != null ? " AND id IN (" + idsAsCsv + ") " : " AND 1=2 ") +
							 				(isTenantNotEmpty  ? "  and tenantid = " + tenantId : "") +
							 		" ORDER BY " + orderField;
					
				}
			}
		} else if (refObject.equals("ccQueues") || refObject.equals("qmAgentManagementFormQueues")) {

			table = "queues";
			kField = "name";
			vField = "name";
			orderField = "name";

			// Queues follow the same root, default-grant and id-list rules as agents, using the
			// QUEUE ids.
			boolean isTenantNotEmpty = !(tenantId == null || tenantId.isEmpty() || "null".equals(tenantId));
			String sqlNoPerms    = "SELECT " + kField + " as k, " + vField + " as v FROM " + table + " WHERE 1=1 " + (isTenantNotEmpty  ? "  AND tenantid = " + tenantId : "") + " ORDER BY " + orderField;
			if ("root".equals(remote_user)) {
				sqlStatement = sqlNoPerms;
			} else {
				
				PermsUserPermissionDao permDao = new PermsUserPermissionDao(refDao.getJdbcHelper(), parameters);

				boolean hasUserAnyPerms = permDao.hasUserAnyPerms(remote_user, tenantId);
				
				if ("1".equals(grant_permissions_by_default) && !hasUserAnyPerms) {
					// Default Policy is ALLOW and the user doesn't have any Permissions record in DB
					sqlStatement = sqlNoPerms;
				} else {
				
					String idsAsCsv = PermsUserPermissionDao.getIdsByCharcode("QUEUE", refDao.getJdbcHelper(), parameters);
					
					sqlStatement = "SELECT " + kField + " as k, " + vField + " as v " + 
							 		" FROM " + table + 
							 		" WHERE 1 = 1 "  + 
							 			(idsAsCsv != null ? " AND id IN (" + idsAsCsv + ") " : " AND 1=2 ") +
							 			(isTenantNotEmpty  ? "  and tenantid = " + tenantId : "") +
							 		" ORDER BY " + orderField;
					
				}
			}
					
		} else if (refObject.equals("ccQueueGroups")) {

			// Queue groups, reports and report emails keep the default tenant filter computed
			// above.
			table = "queue_groups";
			kField = "id";
			vField = "name";
			orderField = "name";

		} else if (refObject.equals("ccReports")) {

			table = "reports";
			kField = "id";
			vField = "name";
			orderField = "name";

		} else if (refObject.equals("ccReportEmails")) {

			table = "email_distribution_lists";
			kField = "id";
			vField = "email";
			orderField = "email";

		} else if (refObject.equals("ccCdrReportComponents")) {

			table = "cdr_rep_component";
			kField = "id";
			vField = "description";
			orderField = "ord_num";
			whereContext = "";

		}else if (refObject.equals("ccChangeLogFilterTenant")) {

				table = "tenants";
				kField = "tenant";
				vField = "tenant";
				orderField = "tenant";
				whereContext = "";

			}else if (refObject.equals("ccTeamManagementFormAgents")) {

				table = "agents";
				kField = "id";
				vField = "name";
				orderField = "name";

				// The tenant filter is rewritten with the a. alias because this branch writes a
				// joined query by hand; e.g. context '12' and tenant 3 give 'where ta.teamid = 12
				// and a.tenantid = 3'.
				if (tenantId == null || tenantId.isEmpty() || tenantId.equals("null")) {
					whereContext = "";
				}else{
					whereContext=" and a.tenantid = "+tenantId;
				}
				sqlStatement = "select a.id as k, a.name as v "+
						" from agents a "+
						" inner join team_agents ta on ta.agentid = a.id "+
						" where ta.teamid = "+asNumber(refContext)+whereContext;

			}else if (refObject.equals("ccAgentManagementFormTeam")) {
				
				table = "teams";
				kField = "id";
				vField = "name";
				orderField = "name";
				if (tenantId == null || tenantId.isEmpty() || tenantId.equals("null")) {
					whereContext = "";
				}else{
					whereContext=" and tenantid = "+tenantId;
				}
						

			}else if (refObject.equals("ccPermsFeatureFormEntity") 
						|| refObject.equals("ccPermsRolePermissionEntity")) {
				//ie perms_entities
				

				table = "perms_entities";
				// These permission tables are not filtered by tenant, so whereContext is cleared,
				// and they are ordered by numcode instead of name.
				kField = "id";
				vField = "name";
				orderField = "numcode";
				
				whereContext = "";

			}else if (refObject.equals("ccPermsFeatureFormFeatureGroup")) {
				//ie perms_feature_groups
				table = "perms_feature_groups";
				kField = "id";
				vField = "name";
				orderField = "numcode";
				
				whereContext = "";
				
			}else if (refObject.equals("ccPermsWebminUserFormGroup")) {
				//ie perms_groups
				table = "perms_groups";
				kField = "id";
				vField = "name";
				orderField = "name";
				
				whereContext = "";
				
			}else if (refObject.equals("ccPermsUserGroupFormUser")) {
				//ie webmin_user
				table = "webmin_user";
				kField = "id";
				vField = "name";
				orderField = "name";
				
				whereContext = "";
				
			}else if (refObject.equals("ccPermsUserGroupFormRole") 
							|| refObject.equals("ccPermsRolePermissionRole")) {
				//ie perms_roles
				table = "perms_roles";
				// Roles keep the default tenant filter, unlike the other permission tables.
				kField = "id";
				vField = "name";
				orderField = "numcode";
				
			
			}else if (refObject.equals("ccPermsRoleGeneralFeature")) {
				//ie perms_features
				table = "perms_features";
				kField = "id";
				vField = "name";
				orderField = "numcode";
				
				// General features are those with no entity, minus the three recording feature
				// codes.
				whereContext = " and entityid is null AND chrcode NOT IN ('REC_LISTEN','REC_EXPORT','REC_DELETE')";
			
			}else if (refObject.equals("ccPermsRolePermissionFeature")) {
				//ie perms_features
				table = "perms_features";
				kField = "id";
				vField = "name";
				orderField = "numcode";
				
				whereContext = "";
				// No context means features not tied to an entity. Otherwise the context must be a
				// numeric entity id, e.g. '4' gives ' and entityid = 4'.
				if (refContext==null || refContext.isEmpty()) {
					whereContext = " and entityid is null";
				}else{
					whereContext = " and entityid = "+asNumber(refContext);
					
				}
			}else if (refObject.startsWith("ccPermsRolePermissionInstance_")) {
				
				// The entity id is the suffix of the object name, e.g.
				// ccPermsRolePermissionInstance_4 gives '4'. RefDao builds the SQL with the
				// current tenant filter.
				String entityid = refObject.substring("ccPermsRolePermissionInstance_".length());
				
				sqlStatement = refDao.getRefSQLByEntityId(entityid, whereContext);
				
			} else  if (refObject.startsWith("ccRecordings4UniqueId")) {
					
					String uniqueid = Utils.getParameterAsString(parameters, "uniqueid");
					String recDir = Utils.getParameterAsString(parameters, "spool_directory");

												
					// The uniqueid is bound as a query parameter. Each row's key is id###recording
					// and its value is recording###type.
					sqlStatement = "select concat(id,'"+REF_PARTS_SEPARATOR+"',recording) as k, concat(recording,'"+REF_PARTS_SEPARATOR+"',type) as v from recordings where uniqueid = ?";
					
					result = refDao.getJdbcHelper().queryForList(sqlStatement, new BeanCreator<Ref>() {
						public Ref createBean(ResultSet rs) throws SQLException {
							Ref r = new Ref();
							r.setK(rs.getString("k"));
							r.setV(rs.getString("v"));
							return r;
						}
					}, uniqueid); 
					
										
					if (result != null && result.size() > 0) {
						
						for (Ref ref : result) {
							String k = ref.getK();
							// ak[0] is the row id and ak[1] the stored relative recording path;
							// the CDRRowDao helpers turn the path into a full file name under
							// spool_directory.
							String[] ak = k.split(REF_PARTS_SEPARATOR);
							String relpath = ak[1];
							String ext = CDRRowDao.ifFileExistsGetExt(recDir, relpath);
							String fileName = CDRRowDao.getRecordingFileName(recDir, relpath, ext);
							
							File file = new File (fileName);
							
							// key: id###file name###1 if the recording file exists, otherwise 0
							k = ak[0]+REF_PARTS_SEPARATOR+fileName;
							
							// The final key becomes id###fileName###1 when the file exists on disk
							// and id###fileName###0 otherwise, e.g. '15###<full path>###1'.
							if (file.exists()) {
								ref.setK(k+REF_PARTS_SEPARATOR+"1");
							} else {
								ref.setK(k+REF_PARTS_SEPARATOR+"0");
							}
							
						}
					}
					
					// Returns here, so these refs never go through getRefData.
					return result;
			
			} else if (refObject.equals("billDestDirs")) {
					table = "bill_directions";
					kField = "code";
					vField = "name";
					orderField = "name";
					
					whereContext = "";
				} else if (refObject.equals("billDestGroups")) {
					table = "bill_destgroups";
					kField = "id";
					vField = "name";
					orderField = "name";
					
					whereContext = "";
				} else if (refObject.equals("billDest")) {
					table = "bill_destinations";
					kField = "id";
					// The value column is an SQL expression, e.g. name 'Mobile' with prefix '6' is
					// shown as 'Mobile (6)'.
					vField = "CONCAT(name,' (', prefix, ')')";
					orderField = "name";
					
					whereContext = "";
				}
		
		// An unknown object leaves table empty and sqlStatement null, so an empty list is returned
		// without any query.
		if ( !table.isEmpty()    ||   sqlStatement != null   ) {
						
			result = refDao.getRefData(sqlStatement, table, kField, vField, orderField, whereContext);

		}

		return result;

	}
	
	/**
	 * Parses the value as a long and prints it back, so ' 007 ' becomes '7'. Text that isn't a
	 * whole number throws NumberFormatException, which processRequest turns into an error
	 * response.
	 */
	private static String asNumber(String value) {
		return value == null ? null : String.valueOf(Long.parseLong(value.trim()));
	}
	
	/**
	 * Entry point for exports. It configures only the c3p0 properties and normalises parameters
	 * like processRequest, but splits criteria with convertCriteriaStringToArray. It returns
	 * either export bytes or, when an Exception is thrown, an error response with a fixed message.
	 */
	public Object processExportRequest(Map m){
	     if (!isC3P0Configured) {
	    	 configureC3P0(m);
	    	 isC3P0Configured = true;
		 }
		Map<String,String[]> parameters = new HashMap<String,String[]>();
		for(Iterator it = m.keySet().iterator(); it.hasNext();){
			
			String key = (String) it.next();
			
			String [] value = null;
		    Object val = m.get(key);
		    
		    if (val instanceof String) {
		    	 String sval = (String) val;
		    	 value = new String[]{sval};
		    	 if(key.equals("criteria")) {
		    		 if(logger.isDebugEnabled()) logger.debug("processExportRequest: 1 criteria sval =" + sval);
		    		 value = convertCriteriaStringToArray(sval);
		    	 }
		     
		     } else if (val instanceof String[]) {
		    	    value = (String[]) val;
		    	    if(key.equals("criteria")) {
		    	    	
		    	    	// A one-element array that isn't empty is handled like a single criteria
		    	    	// string; longer arrays are kept as they are.
		    	    	if (value.length == 1 && !"".equals(value[0])){
		    	    		if(logger.isDebugEnabled()) logger.debug("processExportRequest: 2 criteria=" + value[0]);
		    	    		String sval = value[0];
		    	    		
		    	    		value = convertCriteriaStringToArray(sval);
		    	    		
		    		    }

		    	    }
					
		     }
		    
		   parameters.put(key, value);
		}
		
		Object result = null;
		try {
			
			result = ccProcessExportRequestParameters(parameters);

		} catch (Exception e) {
			String message = e.getMessage();
			List<String> errorList = new ArrayList<String>();
			errorList.add( message);
			
			result = Utils.wrapErrorsAsResponse(errorList, "The server failed to process request.");
			
		} 
			
		return result;
		
	}
	
	/**
	 * Splits a list of brace-delimited objects joined by '}, {' and restores the braces the split
	 * removed. Example: '{a:1}, {b:2}, {c:3}' splits into '{a:1', 'b:2', 'c:3}' and becomes
	 * '{a:1}', '{b:2}', '{c:3}'. With no separator the loop doesn't run and the single string is
	 * returned unchanged.
	 */
	private String[] convertCriteriaStringToArray(String criteriaString){
		String[] result = criteriaString.split("\\}, \\{");
		for(int i=0;result.length>1&&i<result.length;i++){
			if(result[i].startsWith("{")){
				result[i] = result[i]+"}";
			}else if(result[i].endsWith("}")){
				result[i] = "{"+result[i];
			}else{
				result[i] = "{"+result[i]+"}";
			}
		}
	    
		return result;
	}

	/**
	 * Produces the export body. ccViewCdr supports only csv, built from the manager's JSON
	 * response text; other objects go to the PDF or CSV report builders. Any other exportType
	 * leaves the result null.
	 */
	public byte[] ccProcessExportRequestParameters(Map<String,String[]> parameters) {
 
		byte[]  bytes = null;

		if(logger.isDebugEnabled()) logger.debug("==export parameters==:"+Utils.toStringMap(parameters));

		String object = Utils.getParameterAsString(parameters, "object");
		String exportType = Utils.getParameterAsString(parameters, "exportType");
		
		if("ccViewCdr".equals(object)){
			
			if (exportType.equals("csv")){
				// OBTENEMOS EL OBJETO JdbcHelper DE asteriskcdrdb
				JdbcHelper jdbcHelper = JdbcHelperFactory.getCDRJdbcHelper(parameters);

				ViewCdrManager manager = ViewCdrManager.getInstance(jdbcHelper, null, gson);

				if (manager == null) {
					if(logger.isDebugEnabled()) logger.debug("ViewCdrManager == null");
				}
				String json = manager.processRequestParameters(parameters);
				// getBytes encodes the JSON with the platform default charset.
				bytes = json.getBytes();
			}
			
		}else{
			
			if (exportType.equals("pdf")){
				if(logger.isDebugEnabled()) logger.debug("==export parameters2==:"+Utils.toStringMap(parameters));
				bytes = ReportPDFBoxHelper.createPdf(parameters, gson);
			}else if (exportType.equals("csv")){
				bytes = ReportCsvCreator.createCsv(parameters, gson);
			}

		}
		
		return bytes;
	}
	
	public static void main(String[] args){
		if(logger.isDebugEnabled()) logger.debug("");
		//CHECK IF ITS ONLY ONE SLASH
		String value = "_X";
		boolean result = true;
		String val = value;
		if (val == null || val.trim().isEmpty()){
			result = false;
		}
		if (val.trim().startsWith("/") || val.trim().endsWith("/")) {
			result = false;
		}
		
		if (val.trim().indexOf("//") != -1) {
			result = false;
		}

		String[] patterns = value.split("/");
		
		if (patterns != null && patterns.length == 2) {
			
			for (int i = 0; i < patterns.length; i++) {
				
				
				String strng = patterns[i];
			}
			
			
		}else if (patterns != null && patterns.length > 2) {
			result = false;
		}
		else {
			result = true;
		}
		
		if(logger.isDebugEnabled()) logger.debug("==export parameters==:"+patterns.length);
	}
}
