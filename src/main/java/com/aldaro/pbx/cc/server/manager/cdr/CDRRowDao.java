/*
 * Builds and runs MySQL queries over the cdr call-record table for paged listings, row counts,
 * per-extension totals, traffic series, CSV export to a server-side file and accountcode updates.
 * Request parameters go through getSqlByParameters4Csv or getCommonWhereByParameters, which pull
 * filter criteria, shift the date bounds to server time, resolve the tenant and build the
 * effective-user phone clause. getCommonWhere then adds an AND clause only for columns that
 * getSqlFieldListSafe finds in the live table. getListBy then adds recording play URLs found on
 * disk and shifts calldates to the client zone. Every public listing or export entry point stores
 * its parameters in a field first, because getSqlList4Csv reads new_recording_mechanism from that
 * field.
 */
package com.aldaro.pbx.cc.server.manager.cdr;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCalls4TrafficBean;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCallsByExtBean;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.cc.server.ref.Ref;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.aldaro.pbx.common.notification.DisplayType;
import com.aldaro.pbx.server.exception.ApplicationException;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;
import jdbchelper.JdbcUtil;
import jdbchelper.QueryResult;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

/**
 * Each listing or export call overwrites the parameters field, so it holds only the most recent
 * request's map, and SQL building depends on it being set before getSqlList4Csv runs.
 */
public class CDRRowDao
    extends EntityDaoAbstract<CDRRow> {

	/**
	 * Read only by the three-argument createAdditionalWhere0, which looks up a user's phones in
	 * user_extensions through it.
	 */
	private RefDao refDao;
    public static Logger logger = Logger.getLogger(CDRRowDao.class);
    
    /**
     * getListBy prepends this to the absolute recording path it builds, and adds the tenant name
     * as a further query argument when one is given.
     */
    public static String PLAY_URL_PREFIX = "../get_file.cgi?path=";
    public static String DOWNLOAD_URL_PREFIX = "../get_file.cgi?download=1&path=";
    
    /**
     * ifFileExistsGetExt probes these suffixes in this order for a recording name that has no dot.
     * The loop does not stop at a match, so the last existing one wins: if both x.gsm and x.wav
     * exist, "wav" is returned.
     */
    private static String[] FILE_EXT = new String[] {"gsm", "WAV", "wav"};
    
    private Map<String, String[]> parameters;
    
    /**
     * checkAvailableSpace multiplies the row count by this estimate, so 10,000 matching rows are
     * taken to need 5,000,000 bytes of free disk.
     */
    private static int EXPORT_ROW_LENGTH_EST = 500; //bytes per row
    
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    
    /**
     * jdbcHelper and gson are fields inherited from EntityDaoAbstract. gson is later used to
     * decode the filter criteria, and jdbcHelper supplies every connection and query.
     */
    public CDRRowDao(JdbcHelper jdbcHelper,
    		RefDao refDao,
    		Gson gson
    		) {
        super();
        this.jdbcHelper = jdbcHelper;
        this.gson = gson;
        this.refDao = refDao;
    }
    
    @Override
    public UniCreator<CDRRow> getCreator() {
        return CDRRow.getCreator();
    }
    
    /**
     * Returns one page of rows for the request map. Paging comes from tl_pageSize and tl_page.
     * Each row is then given a play URL when the legacy recording mechanism is in use, and has its
     * calldate moved from server time to client time.
     */
    @Override
    public List<CDRRow> getListBy(Map<String, String[]> parameters) {
    	
    	// This must happen before getSqlByParameters, because getSqlList4Csv reads
    	// new_recording_mechanism from this field and not from the argument.
    	this.parameters = parameters;
    	
    	String pageSize = Utils.
    			getParameterAsString(parameters, "tl_pageSize");
    	String pageNum = Utils.
    			getParameterAsString(parameters, "tl_page");
    	
    	String recDir = Utils.
    			getParameterAsString(parameters, "spool_directory");
    	
        String current_tenant_name = Utils.
        		getParameterAsString(parameters, "current_tenant_name");
    	
        // Both page values are passed as strings; a LIMIT clause is added only when both are
        // non-empty.
        String sql = getSqlByParameters(parameters, pageNum, pageSize);
        
        if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao:getListBy: sql="+sql);
        }
        
        List<CDRRow> list = getListBySql(sql);
        
        if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao:getListBy: list size="+(list == null ? "null" : list.size()));
        }

        //recording url
        String new_recording_mechanism = Utils.
        		getParameterAsString(parameters, "new_recording_mechanism");
        
        // When new_recording_mechanism is "1", the SQL adds a showRecordings4UniqueId flag column
        // instead, and no file-system probing is done here. Rows whose recording is null or empty
        // keep whatever play URL the row creator set.
        if (!"1".equals(new_recording_mechanism) && list != null && list.size() > 0) {
        	
        	for(CDRRow instance : list) {
        		String relPath = instance.getRecording();
        		if (relPath != null && !relPath.isEmpty()) {
        			// ifFileExistsGetExt returns an empty string when no matching file exists,
        			// which sends the row to the branch that sets an empty play URL.
        			String ext = ifFileExistsGetExt(recDir, relPath);
        			if (logger.isDebugEnabled()) {
        				logger.debug("CDRRowDao:getListBy: ext="+ext);
        			}
        			if (ext != null && !ext.isEmpty()) {
		        		// Example with / as separator: recDir "/var/spool" and recording
		        		// "call-1.wav", with that file present, give the prefix followed by
		        		// "/var/spool/monitor/call-1.wav".
		        		String playUrl = PLAY_URL_PREFIX + 
		        				getRecordingFileName(recDir, relPath, ext);
		        		if (current_tenant_name != null && !current_tenant_name.isEmpty()) {
		        			playUrl += ("&current_tenant_name="+current_tenant_name);
		        		}
		        		instance.setPlayUrl(playUrl);
        			}
        			else {
        				instance.setPlayUrl("");
        			}
        		}
        	}
        }

        //timeZone
		String clientTimeZoneOffset = Utils.
				getParameterAsString(parameters, "offset_mins");
		
		String serverTimeZoneOffset = Utils.
				getParameterAsString(parameters, "server_offset_mins");
		
		// The delta is added directly to Date.getTime(), so it is in milliseconds. A delta of zero
		// skips the loop and leaves every calldate in server time.
		int delta = 
				Utils.getClientTimeZoneDelta(serverTimeZoneOffset, 
        			clientTimeZoneOffset);
		
        if (delta != 0 && list != null && list.size() > 0) {
        	
        	for(CDRRow instance : list) {
        		Date calldate = instance.getCalldate();
        		if (calldate != null) {
		            if (logger.isDebugEnabled()) {
		            	logger.debug("CDRRowDao:getListBy: calldate="+calldate);
		            }
        			// The Date held by the row is changed in place. The setter then stores the
        			// same object back, so shifting a row twice would move its time twice.
        			calldate.setTime(calldate.getTime()+delta);
		            if (logger.isDebugEnabled()) {
		            	logger.debug("CDRRowDao:getListBy: after tz calldate="+calldate);
		            }
        			instance.setCalldate(calldate);
        		}
        	}
        }
        
        return list;
    }

	/**
	 * Drops the name's last extension when ext is non-empty, then puts the folder from
	 * getRealPathByName in front and appends ext. Example: "conf-7.WAV" with ext "wav" gives
	 * recDir/meetme/conf-7.wav. With ext "", the name is kept exactly and no dot is added.
	 */
	public static String getRecordingFileName(String recDir, String fileName, String ext) {
		String result = fileName;
		
		if (!"".equals(ext)) {
			int dotIndex = fileName.lastIndexOf(".");
			if (dotIndex != -1) {
				result = fileName.substring(0, dotIndex);
			}
			else {
				result = fileName;
			}
		}
		result = (getRealPathByName(recDir, result) + result + (!"".equals(ext) ? "."+ext : ""));
		return result; 
	}
	
	/**
	 * The folder is created when it is missing, so merely probing for a recording can create the
	 * monitor or meetme directory under recDir. The result of mkdirs is not checked.
	 */
	private static File getFile(String recDir, String fileName) {
		String folder = getRealPathByName(recDir, fileName); 
		File recDirFolder = new File(folder);
		if (!recDirFolder.exists()) {
			recDirFolder.mkdirs();
            if (logger.isDebugEnabled()) {
            	logger.debug("CDRRowDao: getFile: mkdirs recDirFolder="+recDirFolder.getAbsolutePath());
            }
		}
		
		return new File(folder, fileName);
	}
    
    /**
     * Names starting with "conf-" resolve to the meetme folder and all others to monitor. The
     * result always ends with a separator, so callers append the file name directly.
     */
    public static String getRealPathByName(String recDir, String fileName) {
    	String result = "";
    	if (fileName.startsWith("conf-")) {
    		result = recDir + File.separator + "meetme" + File.separator;
    	}
    	else {
    		result = recDir + File.separator + "monitor" + File.separator;
    	}
        if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: getRealPathByName: result="+result);
        }
    	return result;
    }
    
	/**
	 * Returns the extension of an existing recording, or "" when none is found. A name containing
	 * a dot is checked as given, and its text after the last dot is returned. A name without a dot
	 * is tried with each FILE_EXT suffix; for example, "abc" with only abc.WAV present returns
	 * "WAV".
	 */
	public static String ifFileExistsGetExt(String recDir, String fileName) {
        if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: ifFileExistsGetExt: recDir="+recDir+" fileName="+fileName);
        }
		
		String result = "";
		// lastIndexOf takes only the final suffix, so "a.b.gsm" is checked as a whole and yields
		// "gsm".
		int dotIndex = fileName.lastIndexOf(".");
		if (dotIndex != -1) {
			File file = getFile(recDir, fileName);
            if (logger.isDebugEnabled()) {
            	logger.debug("CDRRowDao: ifFileExistsGetExt: file.getAbsolutePath()="+file.getAbsolutePath() +
            			" file.getName()="+file.getName());
            }
			if (file.exists()) {
				result = fileName.substring(dotIndex+1);
			}
		}
		else {
			for(int i = 0; i < FILE_EXT.length; i++) {
				String ext = FILE_EXT[i];				
				String newName = fileName + "." + ext;
				File file = getFile(recDir, newName);
				if (file.exists()) {
					result = ext;
				}
			}
		}
        if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: ifFileExistsGetExt: result="+result);
        }
		return result;
	}
    
	/**
	 * Throws an ApplicationException with the viewcdr_insufficient_space_error key when the
	 * estimated export size is at least the free space. The row count comes from the inherited
	 * getRecordsCountBy, which runs the SQL from getSqlByParameters4Count.
	 */
	public void checkAvailableSpace(Map<String, String[]> parameters) {
		
		int totalRows = getRecordsCountBy(parameters);

        if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: checkAvailableSpace: totalRows="+totalRows);
        }
		
		// The cast to long comes before the multiply. Without it, 5,000,000 rows times 500
		// (2,500,000,000) would overflow int and could turn negative, which would pass the check.
		long spaceNeeded = 
				(long) EXPORT_ROW_LENGTH_EST * totalRows;
		
	    // Free space is measured on the filesystem holding "/", whatever path fileName names.
	    File tmp = new File("/");
	    long space = tmp.getFreeSpace();
        if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: checkAvailableSpace: space="+space);
        }
	    
        // Equal values also fail, so exactly 1,000 bytes needed against 1,000 free is rejected.
        if (spaceNeeded >= space) {
			throw new ApplicationException(
					"viewcdr_insufficient_space_error", 
					DisplayType.WINDOW);
        }
	}
	
	
    /**
     * Builds a SELECT ... INTO OUTFILE statement so the database server writes the CSV file
     * itself, runs it, and returns a JSON envelope with status 0 and the requested file name. The
     * space check runs first and throws before any query is sent.
     */
    public String exportAsCsvByMysql(Map<String, String[]> parameters) {
    	String jsonResult = null;
    	
    	this.parameters = parameters;
    	
    	checkAvailableSpace(parameters);
    	
        // Null page arguments mean no LIMIT, so the whole filtered set is exported. The true flag
        // adds the header row and the INTO OUTFILE clause.
        String sql = getSqlByParameters4Csv(parameters, null, null, true);
        String fileName = 
        		Utils.
    			getParameterAsString(parameters, "fileName");

        QueryResult result = null;
        Object[] params = new Object[0];
        try {
        	logger.debug("CDRRowDao.exportAsCsvByMysql: before query: sql="+sql);
        	result = jdbcHelper.query(sql, params);
        	result.setFetchSize(100);
            // The loop reads and discards whatever the statement returns; the output goes to the
            // server-side file, not to this process.
            while (result.next()) {
            	// drain the result so the export completes
            }
			// JSONValue.escape escapes quotes and backslashes in the file name, so a name such as
			// a"b appears as a\"b inside the JSON string.
			jsonResult = "{\"response\":{\"status\":0,\"data\":[{\"fileName\":\"" + JSONValue.escape(fileName) + "\"}]}}";
			logger.debug("CDRRowDao.exportAsCsvByMysql jsonResult="+jsonResult);
        } 
        catch (JdbcException e) {
        	String message = e.getMessage();
        	Utils.getStackTrace(e);
        	logger.debug("CDRRowDao.exportAsCsvByMysql: JdbcException: e.message="+message);
        	// A JdbcException whose message mentions ResultSet is answered with the same success
        	// JSON as the normal path. Any other failure is logged and rethrown.
        	if (message.indexOf("ResultSet") != -1) {
        		jsonResult = "{\"response\":{\"status\":0,\"data\":[{\"fileName\":\"" + JSONValue.escape(fileName) + "\"}]}}";
        	}
        	else {
            	logger.debug(Utils.getStackTrace(e));
        		// The ApplicationException carries the generated SQL text as its message.
        		throw new ApplicationException(
        	    		sql, 
        				DisplayType.WINDOW);
        	}
        }
        finally {
        	// result stays null when the query throws before assignment, so close is called only
        	// for a result that was actually obtained.
        	if (result != null) {
            	logger.debug("CDRRowDao.exportAsCsvByMysql: finally and close");
            	result.close();
        	}
        }
        
        return jsonResult;
    }
    
    /**
     * The paged, non-CSV form of the query that getListBy runs.
     */
    @Override
    public String getSqlByParameters(Map<String, String[]> parameters, String pageNum,
            String pageSize) {
        return getSqlByParameters4Csv(parameters, pageNum, pageSize, false);
    }
    
    
    /**
     * Collects filter values from the criteria list and from plain parameters, shifts the date
     * bounds to server time, resolves the tenant and the effective-user phone clause, and builds
     * the SELECT through getSqlList4Csv. It then appends LIMIT when both page values are present.
     * getCommonWhereByParameters repeats the same steps for counts, so the two must be changed
     * together or the count will disagree with the listing.
     */
    private String getSqlByParameters4Csv(Map<String, String[]> parameters, String pageNum,
            String pageSize, boolean asCsv) {
    	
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
    	
        String clientTimeZoneOffset = "";
        
		String calldateFrom = null;
		String calldateTo = null;

		if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: parameters="+parameters);
        }
		
	    List<Criteria> criteriaList = Utils.
	            getCriteriaList(parameters, gson, logger);

	    if (criteriaList != null && criteriaList.size() > 0) {

	        if (logger.isDebugEnabled()) {
	        	logger.debug("CDRRowDao: criteriaList="+criteriaList);
	        }
	        
    		// Null criteria are skipped. When a field name appears more than once, the last value
    		// wins because each match just overwrites the variable.
    		for (Criteria c : criteriaList) {
    			if(c == null)
    	            continue;
    			if ("calldateFrom".equals(c.getFieldName())) {
    				calldateFrom = c.getValue();
    			}
    			if ("calldateTo".equals(c.getFieldName())) {
    				calldateTo = c.getValue();
    			}
    			else if ("userfield".equals(c.getFieldName())) {
    				tenant = c.getValue();
    			}
    			else if ("accountcode".equals(c.getFieldName())) {
    				accountcode = c.getValue();
    			}
    			else if ("callerid".equals(c.getFieldName())) {
    				callerid = c.getValue();
    			}
    			else if ("source_extension".equals(c.getFieldName())) {
    				source_extension = c.getValue();
    			}
    			else if ("destination_extension".equals(c.getFieldName())) {
    				destination_extension = c.getValue();
    			}
    			else if ("disposition".equals(c.getFieldName())) {
    				disposition = c.getValue();
    			}
    			else if ("billsec".equals(c.getFieldName())) {
    				billsec = c.getValue();
    			}
    			else if ("direction".equals(c.getFieldName())) {
    				direction = c.getValue();
    			}
    			else if ("did".equals(c.getFieldName())) {
    				did = c.getValue();
    			}
    			else if ("trunk".equals(c.getFieldName())) {
    				trunk = c.getValue();
    			}
    		}
		} 
		
		String managed_usr = Utils.
				getParameterAsString(parameters, "managed_usr");
		
		String remote_user = Utils.
				getParameterAsString(parameters, "remote_user");
		
		String current_tenant_name = Utils.
				getParameterAsString(parameters, "current_tenant_name");

		String enduser = Utils.
				getParameterAsString(parameters, "enduser");

		clientTimeZoneOffset = Utils.
				getParameterAsString(parameters, "offset_mins");
		
		String serverTimeZoneOffset = Utils.
				getParameterAsString(parameters, "server_offset_mins");
		
		// Dates are shifted here, before escaping, so the bounds compared in SQL are in server
		// time while the user entered them in client time.
		calldateFrom = Utils.
				shiftDateToServerTimeZone(calldateFrom, clientTimeZoneOffset, serverTimeZoneOffset);
		
		calldateTo = Utils.
				shiftDateToServerTimeZone(calldateTo, clientTimeZoneOffset, serverTimeZoneOffset);

		if (!"1".equals(enduser) && !managed_usr.isEmpty()) {
	        remote_user = managed_usr;
		}
		
		if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: tenant="+tenant+" current_tenant_name="+current_tenant_name);
		}
        
		// A userfield criterion sent by the client takes priority; otherwise the current tenant
		// name becomes the tenant filter.
		if (tenant == null || "".equals(tenant)) { 
			tenant = current_tenant_name;
		}
        
		String multi = Utils.
				getParameterAsString(parameters, "multi");

		// Tenant filtering applies only in multi mode. With multi absent, empty or "0", tenant
		// becomes null and getCommonWhere emits no userfield clause. With multi "1" and current
		// tenant t1, the clause AND (cdr.userfield = 't1') is added.
		if (multi == null || multi.isEmpty() || "0".equals(multi)) {
			tenant = null;
		}
		
		String cdr_effective_user_phone = Utils.
				getParameterAsString(parameters, "cdr_effective_user_phone");
		
		if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: cdr_effective_user_phone="+cdr_effective_user_phone);
		}
		
		// This call throws an ApplicationException when cdr_effective_user_phone is null or empty,
		// so every listing and count needs that parameter. The value "all" produces an empty
		// clause, which means no per-user restriction.
		String additionalWhere = createAdditionalWhere(cdr_effective_user_phone, direction);
		
		String additionalWhere4Recordings = createAdditionalWhere4Recordings(cdr_effective_user_phone, direction);
		
        String fileName = Utils.
        		getParameterAsString(parameters, "fileName");
		
		String sql = getSqlList4Csv(calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, 
				destination_extension, disposition, billsec, direction, did, trunk, asCsv, fileName,
				additionalWhere, additionalWhere4Recordings);
		
		// Offset is page size times (page minus one): size 50 and page 3 give " limit 100,50".
		// Non-numeric values make Integer.valueOf throw NumberFormatException.
		if (pageSize != null && !pageSize.isEmpty()
                && pageNum != null && !pageNum.isEmpty()) {
            int ps = Integer.valueOf(pageSize);
            int pn = Integer.valueOf(pageNum);

            if (pageSize != null && pageNum != null) {
                sql += String.format(" limit %d,%d",
                        ps * (pn - 1),
                        ps
                        );
            }
        }

		return sql;
	}

    
    /**
     * Uses the same WHERE builder as the listing, without ORDER BY or LIMIT, so the count covers
     * every row the paged listing could return.
     */
    @Override
    public String getSqlByParameters4Count(Map<String, String[]> parameters) {
    	
    	Map<String, String> availableFields = 
    			getSqlFieldListSafe(getSqlFieldListAsCSV());
    	
        String sql = "SELECT COUNT(*) FROM cdr WHERE 1=1" + 
        		getCommonWhereByParameters(parameters, availableFields);
        
        if (logger.isDebugEnabled()) {
            logger.debug("CDRRowDao:getSqlByParameters4Count="+sql);
        }
        
        return sql;
    }
    
    /**
     * Same user parsing as createAdditionalWhere, but it matches the src2 and dst2 columns rather
     * than channel patterns. Its result is empty for "all", and it throws for a null or empty
     * value.
     */
    public static String createAdditionalWhere_1(String cdr_effective_user_phone, String direction) {
    	
    	String additionalWhere = "";
    	String strippedUser = null;
    	if (cdr_effective_user_phone != null && !cdr_effective_user_phone.isEmpty()) {
    		if (!"all".equals(cdr_effective_user_phone)) {
    			// The extension is the text between the first slash and the first dash:
    			// "SIP/201-abc" gives slash 3 and dash 7, so "201". With no slash the start
    			// becomes 0+1, so the first character is skipped: "201" gives "01".
    			int slashIndex = cdr_effective_user_phone.indexOf("/");
    			if (slashIndex == -1) {
    				slashIndex = 0;
    			}
    			int dashIndex = cdr_effective_user_phone.indexOf("-");
    			if (dashIndex == -1) {
    				dashIndex = cdr_effective_user_phone.length();
    			}
	    		strippedUser = escapeSqlLiteral(cdr_effective_user_phone.substring(slashIndex+1, dashIndex));
	
	    		// This extra alternative matches rows whose last application was VoiceMail and
	    		// whose lastdata starts with the extension followed by "@default-". Those rows are
	    		// included in every direction.
	    		String voiceMailPart = " OR (cdr.lastapp='VoiceMail' AND cdr.lastdata REGEXP '^"+strippedUser+"@default-') ";
	    		if ("received".equals(direction)) {
	    			additionalWhere =
	                    " AND ( (cdr.dst = '"+strippedUser+"') OR (cdr.dst2 = '"+strippedUser+"')" +
	                    		voiceMailPart +
	                    		")";
	    		}
	    		else if ("dialed".equals(direction)) {
	    			additionalWhere =
	                    " AND ((cdr.src = '"+strippedUser+"') OR (cdr.src2 = '"+strippedUser+"')" +
	                    		voiceMailPart +
	                    		")";
	    		}
	    		else {
	    			additionalWhere =
	                    " AND ((cdr.src = '"+strippedUser+"' OR cdr.dst = '"+strippedUser+"') OR (cdr.src2 = '"+strippedUser+"')" +
	                    		" OR (cdr.dst2 = '"+strippedUser+"')" +
	                    		voiceMailPart +
	                    		")";
	    		}
    		}
    	} else {
    		throw new ApplicationException("viewcdr_internal_error", DisplayType.WINDOW);
    	}
    	
    	return additionalWhere;
    }

    /**
     * Builds the per-user clause used by listings, counts and exports. "received" matches dst or
     * dstchannel, "dialed" matches src or channel, and any other direction matches all four plus
     * voicemail. The whole value is matched as a channel prefix followed by a dash, so "SIP/201"
     * matches channel "SIP/201-0000a1".
     */
    public static String createAdditionalWhere(String cdr_effective_user_phone, String direction) {
    	
    	String additionalWhere = "";
    	String strippedUser = null;
    	if (cdr_effective_user_phone != null && !cdr_effective_user_phone.isEmpty()) {
    		if (!"all".equals(cdr_effective_user_phone)) {
    			int slashIndex = cdr_effective_user_phone.indexOf("/");
    			if (slashIndex == -1) {
    				slashIndex = 0;
    			}
    			int dashIndex = cdr_effective_user_phone.indexOf("-");
    			if (dashIndex == -1) {
    				dashIndex = cdr_effective_user_phone.length();
    			}
	    		strippedUser = escapeSqlLiteral(cdr_effective_user_phone.substring(slashIndex+1, dashIndex));
	    		// The full value is escaped separately because the REGEXP patterns use it, while
	    		// the equality tests use only the stripped extension.
	    		cdr_effective_user_phone = escapeSqlLiteral(cdr_effective_user_phone);
	
	    		String voiceMailPart = " OR (cdr.lastapp='VoiceMail' AND cdr.lastdata REGEXP '^"+strippedUser+"@default-') ";
	    		if ("received".equals(direction)) {
	    			additionalWhere =
	                    " AND ( (cdr.dst = '"+strippedUser+"') OR (cdr.dstchannel REGEXP '^"+cdr_effective_user_phone+"\\-.*\\$')" +
	                    		voiceMailPart +
	                    		")";
	    		}
	    		else if ("dialed".equals(direction)) {
	    			additionalWhere =
	                    " AND ((cdr.src = '"+strippedUser+"') OR (cdr.channel REGEXP '^"+cdr_effective_user_phone+"\\-.*\\$')" +
	                    		voiceMailPart +
	                    		")";
	    		}
	    		else {
	    			additionalWhere =
	                    " AND ((cdr.src = '"+strippedUser+"' OR cdr.dst = '"+strippedUser+"') OR (cdr.channel REGEXP '^"+cdr_effective_user_phone+"\\-.*\\$')" +
	                    		" OR (cdr.dstchannel REGEXP '^"+cdr_effective_user_phone+"\\-.*\\$')" +
	                    		voiceMailPart +
	                    		")";
	    		}
    		}
    	} else {
    		throw new ApplicationException("viewcdr_internal_error", DisplayType.WINDOW);
    	}
    	
    	return additionalWhere;
    }

    /**
     * Builds text identical to createAdditionalWhere for the same inputs, including the "all" and
     * empty-value rules.
     */
    public static String createAdditionalWhere0(String cdr_effective_user_phone, String direction) {
    	
    	String additionalWhere = "";
    	String strippedUser = null;
    	if (cdr_effective_user_phone != null && !cdr_effective_user_phone.isEmpty()) {
    		if (!"all".equals(cdr_effective_user_phone)) {
    			int slashIndex = cdr_effective_user_phone.indexOf("/");
    			if (slashIndex == -1) {
    				slashIndex = 0;
    			}
    			int dashIndex = cdr_effective_user_phone.indexOf("-");
    			if (dashIndex == -1) {
    				dashIndex = cdr_effective_user_phone.length();
    			}
	    		strippedUser = escapeSqlLiteral(cdr_effective_user_phone.substring(slashIndex+1, dashIndex));
	    		cdr_effective_user_phone = escapeSqlLiteral(cdr_effective_user_phone);
	
	    		String voiceMailPart = " OR (cdr.lastapp='VoiceMail' AND cdr.lastdata REGEXP '^"+strippedUser+"@default-') ";
	    		if ("received".equals(direction)) {
	    			additionalWhere =
	                    " AND ( (cdr.dst = '"+strippedUser+"') OR (cdr.dstchannel REGEXP '^"+cdr_effective_user_phone+"\\-.*\\$')" +
	                    		voiceMailPart +
	                    		")";
	    		}
	    		else if ("dialed".equals(direction)) {
	    			additionalWhere =
	                    " AND ((cdr.src = '"+strippedUser+"') OR (cdr.channel REGEXP '^"+cdr_effective_user_phone+"\\-.*\\$')" +
	                    		voiceMailPart +
	                    		")";
	    		}
	    		else {
	    			additionalWhere =
	                    " AND ((cdr.src = '"+strippedUser+"' OR cdr.dst = '"+strippedUser+"') OR (cdr.channel REGEXP '^"+cdr_effective_user_phone+"\\-.*\\$')" +
	                    		" OR (cdr.dstchannel REGEXP '^"+cdr_effective_user_phone+"\\-.*\\$')" +
	                    		voiceMailPart +
	                    		")";
	    		}
    		}
    	} else {
    		throw new ApplicationException("viewcdr_internal_error", DisplayType.WINDOW);
    	}
    	
    	return additionalWhere;
    }

    /**
     * Restricts a query whose recordings table is aliased as r: the user must be r.src with the
     * caller flag set, or r.dst with the callee flag set. The direction argument is not consulted.
     */
    public static String createAdditionalWhere4Recordings(String cdr_effective_user_phone, String direction) {
    	
    	String additionalWhere = "";
    	String strippedUser = null;

    	if (cdr_effective_user_phone != null && !cdr_effective_user_phone.isEmpty()) {
    		if (!"all".equals(cdr_effective_user_phone)) {
    			int slashIndex = cdr_effective_user_phone.indexOf("/");
    			if (slashIndex == -1) {
    				slashIndex = 0;
    			}
    			int dashIndex = cdr_effective_user_phone.indexOf("-");
    			if (dashIndex == -1) {
    				dashIndex = cdr_effective_user_phone.length();
    			}
	    		strippedUser = escapeSqlLiteral(cdr_effective_user_phone.substring(slashIndex+1, dashIndex));
	
	    		additionalWhere =
                    " AND (   (r.src = '"+strippedUser+"' AND r.caller = 1) " +
                    " OR " +
                    		"   (r.dst = '"+strippedUser+"' AND r.callee = 1) " +
                    		")";
    		}
    	} else {
    		throw new ApplicationException("viewcdr_internal_error", DisplayType.WINDOW);
    	}
    	
    	return additionalWhere;
    }

	/**
	 * Resolves the managed user's extension by removing the tenant name and one separator
	 * character. For example, "t1_201" with tenant "t1" gives "201". The tenant name only has to
	 * occur somewhere in the user name for this branch. The user's phone list then comes from
	 * user_extensions, and the first phone is used as the channel prefix. The result is empty when
	 * the user name is empty, nothing is left after stripping, or no row is found.
	 */
	private String createAdditionalWhere0(String managed_usr, String current_tenant_name, String direction) {
		String additionalWhere = "";
		
		String whereContext = "";
		String phones = "";
		String strippedUser = null;
		String[] myphones = null;

		if (managed_usr != null && !managed_usr.isEmpty()) {
			if (managed_usr.indexOf(current_tenant_name) != -1) {
				strippedUser = managed_usr.substring(current_tenant_name.length()+1);
			}
			if (strippedUser != null && !strippedUser.isEmpty()) {
				strippedUser = escapeSqlLiteral(strippedUser);
	
				String table = "user_extensions";
				String kField = "name";
				String vField = "phones";
		        String orderField = null;
				// The key is passed as a ready-quoted, escaped SQL literal, because the lookup
				// takes key text rather than a bound parameter.
				List<Ref> users = refDao.getRefDataByKeys(null,
						table, kField, vField, orderField, whereContext, "'" + escapeSqlLiteral(managed_usr) + "'");
				if (users != null && users.size() > 0) {
					phones = users.get(0).getV();
					// The phones column is split on commas, and only the first entry takes part in
					// the channel patterns.
					myphones = phones.split(",");
				}
				
				if (myphones != null && myphones.length > 0) {
					myphones[0] = escapeSqlLiteral(myphones[0]);
					if (direction.equals("received")) {
						additionalWhere =
						    " AND (dst = '"+strippedUser+"' OR dstchannel REGEXP '^"+myphones[0]+"\\-.*\\$')";
					}
					else if(direction.equals("dialed")) {
						additionalWhere =
							" AND (src = '"+strippedUser+"' OR channel REGEXP '^"+myphones[0]+"\\-.*\\$')";
					}
					else {
						additionalWhere =
						   " AND ((src = '"+strippedUser+"' OR dst = '"+strippedUser+"') OR (channel REGEXP '^"+myphones[0]+"\\-.*\\$' OR dstchannel REGEXP '^"+myphones[0]+"\\-.*\\$'))";
			    	}
				}
			}
		}
		
		return additionalWhere;
	}

    /**
     * Non-CSV wrapper: no header row, no INTO OUTFILE, and an empty file name.
     */
    private String getSqlList(String calldateFrom, String calldateTo, String tenant, String accountcode, String callerid, String source_extension, String destination_extension,
    		String disposition, String billsec, String direction, String did, String trunk, String additionalWhere, String additionalWhere4Recordings) {
    	return getSqlList4Csv(calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension,
				disposition, billsec, direction, did, trunk, false, "", additionalWhere, additionalWhere4Recordings);
    }
    
    /**
     * Builds the main SELECT from the columns that exist in cdr. With forCsv it puts a header row
     * of quoted column names before the data and writes the result to fileName with
     * comma-separated, double-quote-enclosed fields. The column order follows HashMap iteration,
     * not the order in getSqlFieldListAsCSV.
     */
    private String getSqlList4Csv(String calldateFrom, String calldateTo, String tenant, String accountcode, String callerid, String source_extension, String destination_extension,
    		String disposition, String billsec, String direction, String did, String trunk, boolean forCsv, String fileName, 
    		String additionalWhere, String additionalWhere4Recordings) {
        
    	Map<String, String> availableFields = 
    			getSqlFieldListSafe(getSqlFieldListAsCSV());
    	
        StringBuilder fieldsAsCsv = new StringBuilder();
        StringBuilder fieldsAsCsvQuoted = new StringBuilder();
        
        if (availableFields.size() > 0) {
        	
        	int i = 0;
            // Both builders are filled in one pass over the same key set, so header names line up
            // with the data columns even though the order is not the declared one.
            for(String key : availableFields.keySet()) {
            	fieldsAsCsv.append((i == 0 ? "" : ", ") +
            			availableFields.get(key));
            	fieldsAsCsvQuoted.append((i == 0 ? "" : ", ") +
            			"'" + availableFields.get(key) + "'");
            	i++;
            }
        } 

        logger.debug("CDRRowDao.getSqlList tenant = "+tenant);
        
        //recording url
        String new_recording_mechanism = Utils.
        		getParameterAsString(parameters, "new_recording_mechanism");

        logger.debug("CDRRowDao.getSqlList new_recording_mechanism = "+new_recording_mechanism);
        
        // for CSV export a header row of quoted column names is prepended
        String result = 
                (forCsv ? "SELECT " + fieldsAsCsvQuoted +  
                		(("1".equals(new_recording_mechanism)) ? ", 'isRecordings4UniqueId'" : "") + 
                		" UNION ALL " : "") + 
        		"SELECT " +
                        fieldsAsCsv +
                        (("1".equals(new_recording_mechanism)) ? 
                        		", if(recording is null or recording = '',0,1) as showRecordings4UniqueId"
                        		: "") +
                        " FROM cdr" +
                        " WHERE 1=1" +
                        getCommonWhere(
		                		calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension, 
		                		disposition, billsec, direction, did, trunk,  
		                    	additionalWhere,
			                    availableFields) +
                        " " + getOrderBy() +
                        (forCsv ? " INTO OUTFILE '" + escapeSqlLiteral(fileName) + 
                        		"' FIELDS TERMINATED BY ',' OPTIONALLY ENCLOSED BY '\"' ESCAPED BY '\"' " + 
                        		" LINES TERMINATED BY '\\n' " : "");


        return result;
    }
    
    /**
     * Returns one row per extension from pbxconf.user_extensions that appears on a cdr row as src,
     * dst, or the extension inside channel or dstchannel. The row holds total calls, in and out
     * counts, and billed seconds. A call between two known extensions counts under each of them,
     * and a row where the same extension is on both ends adds to both calls_in and calls_out.
     */
    private String getSqlListByExt(String calldateFrom, String calldateTo, String tenant, String accountcode, String callerid, String source_extension, String destination_extension,
    		String disposition, String billsec, String direction, String did, String trunk, String additionalWhere, String additionalWhere4Recordings) {
    	
    	StringBuilder result = new StringBuilder();
        
    	Map<String, String> availableFields = 
    			getSqlFieldListSafe(getSqlFieldListAsCSV());

    	result.append("SELECT ");
    	
    	result.append(" e.ext ");
    	
    	result.append(" ,COUNT(*) as calls \n");
    	
    	// SUBSTRING_INDEX keeps the text after the last slash and then before the first dash:
    	// "SIP/201-0000a1" becomes "201-0000a1" and then "201".
    	result.append(" ,SUM( IF(e.ext = cdr.src OR e.ext = SUBSTRING_INDEX(SUBSTRING_INDEX(cdr.channel, '/', -1) , '-', 1) , 1, 0)) as calls_out \n");
    	result.append(" ,SUM( IF(e.ext = cdr.dst OR e.ext = SUBSTRING_INDEX(SUBSTRING_INDEX(cdr.dstchannel, '/', -1) , '-', 1) ,1,0)) as calls_in \n");
    	
    	// A NULL billsec counts as 0, so a row with no billing still adds to calls without
    	// changing the second totals.
    	result.append(" ,SUM(IFNULL(cdr.billsec,0)) as bill_secs \n");
    	result.append(" ,SUM( IF(e.ext = cdr.src OR e.ext = SUBSTRING_INDEX(SUBSTRING_INDEX(cdr.channel, '/', -1) , '-', 1) , IFNULL(cdr.billsec,0), 0)) as bill_secs_out \n");
    	result.append(" ,SUM( IF(e.ext = cdr.dst OR e.ext = SUBSTRING_INDEX(SUBSTRING_INDEX(cdr.dstchannel, '/', -1) , '-', 1) ,IFNULL(cdr.billsec,0),0)) as bill_secs_in \n");

    	result.append(" FROM pbxconf.user_extensions e INNER JOIN pbxlogs.cdr \n");
    	result.append(" ON (    \n");
    	result.append("\t   e.ext = cdr.src OR e.ext = SUBSTRING_INDEX(SUBSTRING_INDEX(cdr.channel, '/', -1) , '-', 1) \n");
    	result.append("\tOR e.ext = cdr.dst OR e.ext = SUBSTRING_INDEX(SUBSTRING_INDEX(cdr.dstchannel, '/', -1) , '-', 1) \n");
    	result.append("\t) \n");
    	
    	result.append(" WHERE 1=1\n");
    	result.append(getCommonWhere(
        		calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension, 
        		disposition, billsec, direction, did, trunk,  
        		additionalWhere, 
                availableFields));
    	
    	result.append("\n\tGROUP BY e.ext ");
    	
        return result.toString();
    }
    
    /**
     * Newest calls first. getListBy's paging relies on this fixed order so that pages do not
     * overlap.
     */
    private String getOrderBy() {
    	return 
    			" ORDER BY calldate DESC";
    }
    
    /**
     * Doubles backslashes and then single quotes, so O'Neil becomes O''Neil and a\b becomes a\\b,
     * making a value safe to place inside single quotes. Percent and underscore are left alone, so
     * they still act as wildcards inside LIKE clauses. Null is returned as null.
     */
    private static String escapeSqlLiteral(String value) {
    	if (value == null) {
    		return null;
    	}
    	return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    /**
     * The columns the listing wants. getSqlFieldListSafe drops any of them that the deployed cdr
     * table lacks, such as did, trunk or recording.
     */
    private String getSqlFieldListAsCSV() {
    	return
    	"calldate, clid, src, dst, dcontext, channel, dstchannel, lastapp, lastdata, " +
        "duration, billsec, disposition, amaflags, accountcode, uniqueid, userfield, did, trunk, recording";
    }
    
    /**
     * Returns a name-to-name map of the desired columns that actually exist in cdr. It learns the
     * table's columns from result-set metadata and returns null for an empty desired list. Each
     * call opens a connection and runs a query, and every SQL builder calls it once.
     */
    private Map<String, String> getSqlFieldListSafe(String desiredFieldListAsCSV) {
    
    	if (desiredFieldListAsCSV == null || desiredFieldListAsCSV.isEmpty()) {
    		return null;
    	}
    	
    	//Full desired field list
    	Map<String, String> desiredMap = null;
    	String[] array = desiredFieldListAsCSV.split(",");
    	if (array != null && array.length > 0) {
    		desiredMap = new HashMap<String, String>();
    		for(int i = 0; i < array.length; i++) {
    			String name = array[i].trim();
    			desiredMap.put(name, name);
    		}
    	}
    	
    	//All available fields
    	Map<String, String> availableMap = null;
    	Connection connection = null;
        Statement st = null;
        ResultSet rs = null;
    	try {
    		connection = jdbcHelper.getConnection();
	        st = connection.createStatement();
	        // The condition 1 = 2 returns no rows, but the result metadata still describes every
	        // column, which is all this query needs.
	        rs = st.executeQuery(
		        "select * from cdr" +
		        " where 1 = 2");
	        
	        ResultSetMetaData meta   = rs.getMetaData();
	    	int    iColumnCount = meta.getColumnCount();
	    	if (iColumnCount > 0) {
	    		availableMap = new HashMap<String, String>();
	    		for(int i = 0; i < iColumnCount; i++) {
	    			String name = meta.getColumnName(i+1);
	    			availableMap.put(name, name);
	    		}
	    	}
    	}
    	catch(SQLException sqle) {
            // The SQLException is rethrown as a RuntimeException carrying only its message; the
            // stack trace goes to the debug log.
            logger.debug("CDRRowDao.getSqlFieldList "+Utils.getStackTrace(sqle));
            throw new RuntimeException(sqle.getMessage());
    	}
        finally {
        	// The statement, result set and connection are released whether or not the metadata
        	// query succeeded.
        	JdbcUtil.close(st, rs);
            jdbcHelper.freeConnection(connection);
        }
    	
    	//Keep only the desired fields that exist in the table
    	if (desiredMap != null && desiredMap.keySet().size() > 0) {
    		// Entries are removed through the iterator; removing them from the map inside a
    		// for-each loop would throw ConcurrentModificationException.
    		Iterator<Map.Entry<String, String>> itr = desiredMap.entrySet().iterator();
    		while(itr.hasNext()) {
    			Map.Entry<String, String> entry = itr.next();
    			if (availableMap.get(entry.getKey()) == null) {
    				itr.remove();
    			}
    		}
    	}
    	
    	return desiredMap;
    }

    /**
     * Repeats getSqlByParameters4Csv's parameter handling but returns only the WHERE fragment, for
     * the count query. Any change to criteria parsing, tenant or multi rules, or the user clause
     * must be made in both methods.
     */
    private String getCommonWhereByParameters(Map<String, String[]> parameters, Map<String, String> availableFields) {
    	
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
    	
        String clientTimeZoneOffset = "";
        
		String calldateFrom = null;
		String calldateTo = null;

		if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: parameters="+parameters);
        }
		
	    List<Criteria> criteriaList = Utils.
	            getCriteriaList(parameters, gson, logger);

	    if (criteriaList != null && criteriaList.size() > 0) {

	        if (logger.isDebugEnabled()) {
	        	logger.debug("CDRRowDao: criteriaList="+criteriaList);
	        }
	        
    		for (Criteria c : criteriaList) {
    			if(c == null)
    	            continue;
    			if ("calldateFrom".equals(c.getFieldName())) {
    				calldateFrom = c.getValue();
    			}
    			if ("calldateTo".equals(c.getFieldName())) {
    				calldateTo = c.getValue();
    			}
    			else if ("userfield".equals(c.getFieldName())) {
    				tenant = c.getValue();
    			}
    			else if ("accountcode".equals(c.getFieldName())) {
    				accountcode = c.getValue();
    			}
    			else if ("callerid".equals(c.getFieldName())) {
    				callerid = c.getValue();
    			}
    			else if ("source_extension".equals(c.getFieldName())) {
    				source_extension = c.getValue();
    			}
    			else if ("destination_extension".equals(c.getFieldName())) {
    				destination_extension = c.getValue();
    			}
    			else if ("disposition".equals(c.getFieldName())) {
    				disposition = c.getValue();
    			}
    			else if ("billsec".equals(c.getFieldName())) {
    				billsec = c.getValue();
    			}
    			else if ("direction".equals(c.getFieldName())) {
    				direction = c.getValue();

    			}
    			else if ("did".equals(c.getFieldName())) {
    				did = c.getValue();
    			}
    			else if ("trunk".equals(c.getFieldName())) {
    				trunk = c.getValue();
    			}
    		}
		} 
		
		String managed_usr = Utils.
				getParameterAsString(parameters, "managed_usr");
		
		String remote_user = Utils.
				getParameterAsString(parameters, "remote_user");
		
		String current_tenant_name = Utils.
				getParameterAsString(parameters, "current_tenant_name");

		String enduser = Utils.
				getParameterAsString(parameters, "enduser");

		clientTimeZoneOffset = Utils.
				getParameterAsString(parameters, "offset_mins");
		
		String serverTimeZoneOffset = Utils.
				getParameterAsString(parameters, "server_offset_mins");
		
		calldateFrom = Utils.
				shiftDateToServerTimeZone(calldateFrom, clientTimeZoneOffset, serverTimeZoneOffset);
		
		calldateTo = Utils.
				shiftDateToServerTimeZone(calldateTo, clientTimeZoneOffset, serverTimeZoneOffset);

		if (!"1".equals(enduser) && !managed_usr.isEmpty()) {
	        remote_user = managed_usr;
		}
		
		if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: tenant="+tenant+" current_tenant_name="+current_tenant_name);
		}
        
		if (tenant == null || "".equals(tenant)) { 
			tenant = current_tenant_name;
		}
        
		String multi = Utils.
				getParameterAsString(parameters, "multi");

		if (multi == null || multi.isEmpty() || "0".equals(multi)) {
			tenant = null;
		}
		
		String cdr_effective_user_phone = Utils.
				getParameterAsString(parameters, "cdr_effective_user_phone");
		
		if (logger.isDebugEnabled()) {
        	logger.debug("CDRRowDao: cdr_effective_user_phone="+cdr_effective_user_phone);
		}
		
		String additionalWhere = createAdditionalWhere(cdr_effective_user_phone, direction);
		
		String additionalWhere4Recordings = createAdditionalWhere4Recordings(cdr_effective_user_phone, direction);
		
        String fileName = Utils.
        		getParameterAsString(parameters, "fileName");
		
		
		return getCommonWhere(
        		calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension, 
        		disposition, billsec, direction, did, trunk,  
        		additionalWhere,
                availableFields);
    }
  
    /**
     * Escapes every filter value, then adds each clause only when its column exists and its value
     * is set, so an unset filter or a missing column adds nothing. The result starts with " AND"
     * or is empty, and callers append it after "WHERE 1=1".
     */
    private String getCommonWhere(String calldateFrom, String calldateTo, String tenant, String accountcode, String callerid, String source_extension, String destination_extension,
    		String disposition, String billsec, String direction, String did, String trunk, String additionalWhere, 
    		Map<String, String> availableFields) {
    	
    	StringBuilder result = new StringBuilder();
    	
    	logger.debug("CDRRowDao.getCommonWhere availableFields.get(userfield) = "+availableFields.get("userfield")+" tenant=["+tenant+"]");
    	
    	calldateFrom = escapeSqlLiteral(calldateFrom);
    	calldateTo = escapeSqlLiteral(calldateTo);
    	tenant = escapeSqlLiteral(tenant);
    	accountcode = escapeSqlLiteral(accountcode);
    	callerid = escapeSqlLiteral(callerid);
    	source_extension = escapeSqlLiteral(source_extension);
    	destination_extension = escapeSqlLiteral(destination_extension);
    	disposition = escapeSqlLiteral(disposition);
    	billsec = escapeSqlLiteral(billsec);
    	did = escapeSqlLiteral(did);
    	trunk = escapeSqlLiteral(trunk);
    	
        // A tenant of "all" is treated like no tenant, so the userfield filter is omitted.
        result.append(availableFields.get("userfield") != null ? 
                    ( tenant != null && !tenant.isEmpty() && !"all".equals(tenant) ? " AND (cdr.userfield = '"+tenant+"')" : "") 
                    : ""
        		);
    	
    	logger.debug("CDRRowDao.getCommonWhere result after userfield = "+result.toString());
    	
        // accountcode, caller id, source and destination are prefix matches: source "20" matches
        // 201 and 2099 but not 120.
        result.append(availableFields.get("accountcode") != null ? 
                    (accountcode != null && !accountcode.isEmpty() ? " AND (cdr.accountcode LIKE '"+accountcode+"%')" : "") 
                    : ""
        		);
        result.append(availableFields.get("clid") != null ? 
                    (callerid != null && !callerid.isEmpty() ? " AND (cdr.clid LIKE '"+callerid+"%')" : "") 
                    : ""
        		);
        result.append(availableFields.get("src") != null ? 
                    (source_extension != null && !source_extension.isEmpty() ? " AND (cdr.src LIKE '"+source_extension+"%')" : "") 
                    : ""
        		);
        result.append(availableFields.get("dst") != null ? 
                    (destination_extension != null && !destination_extension.isEmpty() ? " AND (cdr.dst LIKE '"+destination_extension+"%')" : "") 
                    : ""
        		);
        // Disposition "ALL", in any case, means no filter; any other value must match exactly.
        result.append(availableFields.get("disposition") != null ? 
                    (disposition != null && !disposition.isEmpty() && !disposition.equalsIgnoreCase("ALL") ? " AND (cdr.disposition = '"+disposition+"')" : "") 
                    : ""
        		);
        // The date range is half-open: calldateFrom is inclusive and calldateTo exclusive, so a
        // call stamped exactly at calldateTo is left out.
        result.append(availableFields.get("calldate") != null ?
                    (calldateFrom != null && !calldateFrom.isEmpty() ? " AND (cdr.calldate >= '"+calldateFrom+"')" : "") 
                    : ""
        		);
        result.append(availableFields.get("calldate") != null ?
                    (calldateTo != null && !calldateTo.isEmpty() ? " AND (cdr.calldate < '"+calldateTo+"')" : "") 
                    : ""
        		);
        // Strictly greater than: billsec "0" keeps only calls that had some billed time.
        result.append(availableFields.get("billsec") != null ? 
                    (billsec != null && !billsec.isEmpty() ? " AND (cdr.billsec > '"+billsec+"')" : "") 
                    : ""
        		);
        if (availableFields.get("did") != null) {
            did = did.trim();
        }
        // The did filter is skipped for dialed calls. A value without a leading or trailing % gets
        // % on both sides, so "555" becomes '%555%', while "555%" is used as given.
        result.append(availableFields.get("did") != null ?
                  (did != null && !did.isEmpty() && !"dialed".equals(direction) ? 
                		  " AND (cdr.did  LIKE '"+ ( (!did.startsWith("%") && !did.endsWith("%")) ? "%" + did + "%" : did )+"')" : "") 
                  : ""
      		);
        // Trunk is matched with LIKE and no added wildcards, and it is skipped for "all" and for
        // received calls.
        result.append(availableFields.get("trunk") != null ?
                  (trunk != null && !trunk.isEmpty() && !"all".equals(trunk) && !"received".equals(direction) ? " AND (cdr.trunk  LIKE '"+trunk+"')" : "") 
                  : ""
      		);
        // Direction itself is expressed by column presence: received calls must have a non-empty
        // did, and dialed calls must have a non-empty trunk.
        result.append(availableFields.get("did") != null ? 
                  (direction != null && !direction.isEmpty() ? ("received".equals(direction) ? " AND (cdr.did is not null AND cdr.did <> '')" : "") : "") 
                  : ""
      		);
        result.append(availableFields.get("trunk") != null ? 
              (direction != null && !direction.isEmpty() ? ("dialed".equals(direction) ? " AND (cdr.trunk is not null AND cdr.trunk <> '')" : "") : "") 
              : ""
  		);
        // additionalWhere is appended as given, so any value placed in it must already be escaped;
        // createAdditionalWhere escapes its own parts.
        result.append(additionalWhere);

        return result.toString();
    }


    /**
     * Takes already-parsed filter values, so unlike getListBy there is no time-zone shift of the
     * dates or rows, no play URL, no paging, and no user clause unless one is supplied.
     */
    public List<CDRRow> getList(String calldateFrom, String calldateTo, String tenant, String accountcode, String callerid, String source_extension, String destination_extension,
    		String disposition, String billsec, String direction, String did, String trunk, String additionalWhere, Map<String, String[]> parameters) {
    	
    	this.parameters = parameters;
    	
        String sql = getSqlList(calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension,
				disposition, billsec, direction, did, trunk, additionalWhere, "");
        
        return getListBySql(sql);
    }
    
    /**
     * Runs the per-extension summary with the given filters and maps each row through
     * getCreatorByExt. A JdbcException becomes a RuntimeException that includes the SQL.
     */
    public List<CDRCallsByExtBean> getListByExt(String calldateFrom, String calldateTo, String tenant, String accountcode, String callerid, String source_extension, String destination_extension,
    		String disposition, String billsec, String direction, String did, String trunk, String additionalWhere, Map<String, String[]> parameters) {
    	
    	this.parameters = parameters;
    	
        String sql = getSqlListByExt(calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension,
				disposition, billsec, direction, did, trunk, additionalWhere, "");
        
        logger.debug("CDRRowDao: getListByExt: sql="+sql);
        
        List<CDRCallsByExtBean> list = null;
    	try {
    		list = jdbcHelper.queryForList(sql, getCreatorByExt(), new Object[0]);
            logger.debug("CDRRowDao: getListByExt: list size="+(list == null ? "null" : list.size()));
	        	
    	} catch (JdbcException e) {
        	logger.debug(Utils.getStackTrace(e));
            throw new RuntimeException("CDRRowDao: getListByExt:"+sql+" e="+e.getMessage());
        }

    	return list;
    }
    
    /**
     * The column labels read here must match the aliases in getSqlListByExt. The bean cannot be
     * built from request parameters, and mapStatement binds nothing, so this creator only reads
     * rows.
     */
    public UniCreator<CDRCallsByExtBean> getCreatorByExt() {
        return new UniCreator<CDRCallsByExtBean>() {
            @Override
            public CDRCallsByExtBean createBean(ResultSet rs)
                    throws SQLException {
            	CDRCallsByExtBean instance = new CDRCallsByExtBean();
                instance.setExt(rs.getString("ext"));
                instance.setCalls(rs.getLong("calls"));
                instance.setCalls_in(rs.getLong("calls_in"));
                instance.setCalls_out(rs.getLong("calls_out"));
                instance.setBill_secs(rs.getLong("bill_secs"));
                instance.setBill_secs_in(rs.getLong("bill_secs_in"));
                instance.setBill_secs_out(rs.getLong("bill_secs_out"));
                return instance;
            }

            @Override
            public CDRCallsByExtBean createBean(Map<String, String[]> parameters) {
                // CDR can't be created over JSON
                return null;
            }

            @Override
            public void mapStatement(PreparedStatement stmt, CDRCallsByExtBean r)
                    throws SQLException {
            }

        };
    }
    
    /**
     * Returns calldate and billsec for every matching call in ascending time order. There is no
     * paging, so the result size equals the number of matching rows.
     */
    public List<CDRCalls4TrafficBean> getList4Traffic(String calldateFrom, String calldateTo, String tenant, String accountcode, String callerid, String source_extension, 
    		String destination_extension,
    		String disposition, String billsec, String direction, String did, String trunk, String additionalWhere, Map<String, String[]> parameters) {
    	
    	this.parameters = parameters;
    	
        String sql = getSqlList4Traffic(calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension,
				disposition, billsec, direction, did, trunk, additionalWhere, "");
        
        logger.debug("CDRRowDao: getList4Traffic: sql="+sql);
        
        List<CDRCalls4TrafficBean> list = null;
    	try {
    		list = jdbcHelper.queryForList(sql, getCreator4Traffic(), new Object[0]);
            logger.debug("CDRRowDao: getList4Traffic: list size="+(list == null ? "null" : list.size()));
	        	
    	} catch (JdbcException e) {
        	logger.debug(Utils.getStackTrace(e));
            throw new RuntimeException("CDRRowDao: getList4Traffic:"+sql+" e="+e.getMessage());
        }

    	return list;
    }
    
    /**
     * Reads only the two columns selected by getSqlList4Traffic. The other methods are empty
     * because these beans are only read.
     */
    public UniCreator<CDRCalls4TrafficBean> getCreator4Traffic() {
        return new UniCreator<CDRCalls4TrafficBean>() {
            @Override
            public CDRCalls4TrafficBean createBean(ResultSet rs)
                    throws SQLException {
            	CDRCalls4TrafficBean instance = new CDRCalls4TrafficBean();
                instance.setCalldate(rs.getTimestamp("calldate"));
                instance.setBillsec(rs.getLong("billsec"));
                return instance;
            }

            @Override
            public CDRCalls4TrafficBean createBean(Map<String, String[]> parameters) {
                // CDR can't be created over JSON
                return null;
            }

            @Override
            public void mapStatement(PreparedStatement stmt, CDRCalls4TrafficBean r)
                    throws SQLException {
            }

        };
    }
    
    private String getSqlList4Traffic(String calldateFrom, String calldateTo, String tenant, String accountcode, String callerid, String source_extension, String destination_extension,
    		String disposition, String billsec, String direction, String did, String trunk, String additionalWhere, String additionalWhere4Recordings) {
    	
    	StringBuilder result = new StringBuilder();
        
    	Map<String, String> availableFields = 
    			getSqlFieldListSafe(getSqlFieldListAsCSV());
    	
        result.append("SELECT ");
        
    	result.append(" cdr.calldate ");
    	
    	result.append(" ,cdr.billsec \n");
    	
    	result.append(" FROM cdr \n");
    	
    	result.append(" WHERE 1=1\n");
    	result.append(getCommonWhere(
        		calldateFrom, calldateTo, tenant, accountcode, callerid, source_extension, destination_extension, 
        		disposition, billsec, direction, did, trunk,  
        		additionalWhere, 
                availableFields));
    	
    	// Oldest first, the reverse of getOrderBy, so the rows come back in time order.
    	result.append("\n\tORDER BY cdr.calldate ");
    	
        return result.toString();
    }

    @Override
    public List<CDRRow> getListByFilter(List<Criteria> criteria) {
        return null;
    }

    /**
     * Sets accountcode on cdr rows matched by any of userfield, uniqueid, calldate and duration
     * that are present. With none present, the WHERE is just 1=1 and every row in cdr is updated.
     * Placeholders and params are appended under the same conditions in the same order, so they
     * stay aligned.
     */
    public void updateEntity(Map<String, String[]> parameters) {
    	
        String userfield = Utils.
        		getParameterAsString(parameters, "userfield");
        
        String uniqueid = Utils.
        		getParameterAsString(parameters, "uniqueid");
        
        String calldate = Utils.
        		getParameterAsString(parameters, "calldate");
        
        String duration = Utils.
        		getParameterAsString(parameters, "duration");
        
        String accountcode = Utils.
        		getParameterAsString(parameters, "accountcode");
        
        String sql = 
        	"update cdr set accountcode = ?" + 
            " where 1=1" + 
            (userfield != null && !userfield.isEmpty() ? " and userfield = ?" : "") +
            (uniqueid != null && !uniqueid.isEmpty() ? " and uniqueid = ?" : "") +
            (calldate != null && !calldate.isEmpty() ? " and calldate = ?" : "") +
            (duration != null && !duration.isEmpty() ? " and duration = ?" : "")
            		;

        List<Object> params = new ArrayList<Object>();
        // String.valueOf turns a missing accountcode (null) into the four-letter text "null",
        // which is then stored.
        params.add(String.valueOf(accountcode));
        if (userfield != null && !userfield.isEmpty()) {
            params.add(userfield);
        }
        if (uniqueid != null && !uniqueid.isEmpty()) {
            params.add(uniqueid);
        }
        if (calldate != null && !calldate.isEmpty()) {
            params.add(calldate);
        }
        if (duration != null && !duration.isEmpty()) {
            params.add(duration);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("CDRRowDao: updateEntity: sql="+sql);
        }
        
        try {
            // The update runs in its own transaction. Any exception rolls it back and is rethrown
            // as a RuntimeException carrying the SQL and the message.
            jdbcHelper.beginTransaction();
            jdbcHelper.execute(sql, params.toArray());
            jdbcHelper.commitTransaction();
        } catch (Exception e) {
            jdbcHelper.rollbackTransaction();
            if (logger.isDebugEnabled()) {
                logger.debug("rollbackTransaction");
            }
            if (logger.isDebugEnabled()) {
                logger.debug(Utils.getStackTrace(e));
            }
            throw new RuntimeException("updateEntity:"+sql+" e="+e.getMessage());
        }
    }

    @Override
    public String getSqlDelete() {
    	// The delete targets the recordings table by id, not the cdr table.
    	String sql = "delete from recordings where id = ?";
		return sql;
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
    public CDRRow createEntity(String pkValue) {
        return null;
    }

    @Override
    public String getSqlListByUser(String value) {
        return null;
    }

    @Override
    public CDRRow getEntity(Map<String, String[]> parameters) {
        return null;
    }
}
