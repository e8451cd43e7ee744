/*
 * Serves CDR requests through one shared manager instance. processRequestParameters reads service,
 * object, objecttype and the operation type from the request map and routes to listing, CSV
 * export, recording deletion or update, all delegated to a CDRRowDao. Listing wraps the DAO rows
 * with a total count into a paged JSON response. Export has the DAO write a uniquely named file
 * under /tmp. Deletion removes the database row, then the recording file, but only when that file
 * lies inside the given spool directory.
 */
package com.aldaro.pbx.cc.server.manager.cdr;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;
import com.aldaro.pbx.server.util.UtilsServer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.commons.io.FileUtils;

public class ViewCdrManager extends EntityManagerAbstract<CDRRow, CDRRowDao> {
	private static ViewCdrManager manager;
	private Gson gson;
	private CDRRowDao dao;
	private List<Criteria> filter;
	
	/**
	 * Lazily creates the single instance under the class lock; arguments of later calls are
	 * ignored, so every caller shares the DAO and Gson from the first call.
	 */
	public static synchronized ViewCdrManager getInstance(JdbcHelper jdbcHelper, RefDao refDao, Gson gson) {
		if( manager == null ) {
			manager = new ViewCdrManager( new CDRRowDao( jdbcHelper, refDao, gson ), gson );
		}
		return manager;
	}

	private ViewCdrManager(CDRRowDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}
	
	@Override
	public String getHttpPkName(){
		return "id";
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {
		
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}
	
	@Override
	public String processRequestParameters(Map<String, String[]> parameters){
		String jsonResult=null;
		String service=Utils.getParameterAsString(parameters, "service");
	    String object=Utils.getParameterAsString(parameters, "object");    
	    String objecttype=Utils.getParameterAsString(parameters, "objecttype");
	    String operationType=Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
	    String pk=Utils.getParameterAsString(parameters, getHttpPkName());        
	    // All four routing parameters must be present; otherwise a plain error string, not JSON,
	    // is returned.
	    if(service==null||object==null||objecttype==null||operationType==null){
    		logger.debug("service="+service+" object="+object+" objecttype="+objecttype+" operationType="+operationType);
    		return "wrong parameters in processRequestParameters";
    	}
	    setFilter(parameters);
	    
	    // A grid fetch exports CSV when exp is csv and lists rows otherwise. expMysql exports only
	    // when exportType is csv, and any other type, objecttype or operation leaves the result
	    // null.
	    if(operationType.equals(DSOperationType.FETCH.getValue())){
	    	if(objecttype.equals("grid")){
				String exp = Utils.getParameterAsString(parameters, "exp");
				if("csv".equals(exp)){
	    			jsonResult = exportAsCsvByMysql(parameters);
	    		}else{
	    			jsonResult = getList(parameters);
	    		}
	    	} else if(objecttype.equals("form")){
	    		jsonResult = getEntity(parameters);
	    	} else if(objecttype.equals("expMysql")) {
	    		String exportType = Utils.getParameterAsString(parameters, "exportType");
	    		if("csv".equals(exportType)){
	    			jsonResult = exportAsCsvByMysql(parameters);
	    		}
	         }
	    } else if (operationType.equals(DSOperationType.UPDATE.getValue())) {
	    	jsonResult = updateEntity(parameters);
	    } else if (operationType.equals(DSOperationType.ADD.getValue())) {
	    	jsonResult=createEntity(parameters);
	    } else if (operationType.equals(DSOperationType.REMOVE.getValue())) {
	    	jsonResult=deleteEntity(pk);
	    }
		
		return jsonResult;
	}
	
	public String exportAsCsvByMysql(Map<String, String[]> parameters){
		String result = null;
		// The name is /tmp/cdr- plus optional tenant and user parts, each followed by a dash, then
		// System.nanoTime(): tenant t1 and user u give /tmp/cdr-t1-u-<nanos>.csv, both missing
		// give /tmp/cdr-<nanos>.csv.
		String current_tenant_name = Utils.getParameterAsString(parameters, "current_tenant_name");
		String usr = Utils.getParameterAsString(parameters, "usr");
		//put fileName into the parameters if fileName existed then replace it
		String fileName = "/tmp/cdr-" + 
		(current_tenant_name!=null && !current_tenant_name.isEmpty()?current_tenant_name+"-"   : "") + 
		(usr !=null && !usr.isEmpty()?usr+"-" : "") + 
		System.nanoTime() + 
		".csv";
		String[] value = {fileName};
		// The caller's map is modified: any existing fileName entry is replaced, and the DAO reads
		// the name from it.
		parameters.put("fileName", value);
		
		result = dao.exportAsCsvByMysql(parameters);
		return result;
	}
	
	@Override
	public String getList(Map<String, String[]> parameters){
		// Paging applies only when both tl_pageSize and tl_page are non-empty; Integer.valueOf
		// throws NumberFormatException on a non-numeric value.
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");
		
		// Two DAO calls with the same parameters, one for the rows and one for the total count;
		// the count is fetched even when no paging is requested.
		List<CDRRow> list = dao.getListBy(parameters);
		int totalRows = dao.getRecordsCountBy(parameters);
		String result = null;
		if (pageSize != null && !pageSize.isEmpty() &&
			pageNum != null && !pageNum.isEmpty()) {
			result = Utils.wrapListAsResponse(list, gson, totalRows, 
					Integer.valueOf(pageNum).intValue(), Integer.valueOf(pageSize).intValue());
		} else {
			result = Utils.wrapListAsResponse(list, gson);
		}
		for (CDRRow cdrRow : list) {
			cdrRow = null;
		}
		list = null;
		return result;
	}
	
	/**
	 * return the CDR list as CSV
	 * @param parameters
	 * @return
	 */
	public String getListAsCSV(Map<String, String[]> parameters){
		String result=null;
		// The whole result list and its CSV string are held in memory; the memory log lines
		// bracket loading and conversion.
		UtilsServer.logMemory("getListAsCSV: before dao.getListBy(parameters) ", logger);
		List<CDRRow> list = dao.getListBy(parameters);
		UtilsServer.logMemory("getListAsCSV: after dao.getListBy(parameters) ", logger);
	    result=CDRRow.listToCsv(list);
	    UtilsServer.logMemory("getListAsCSV: after CDRRow.listToCsv(list))", logger);
	    for (CDRRow cdrRow : list) {
			cdrRow = null;
		}
		list = null;
		return result;
	}
	
	//Not implemented yet
	@Override
	public String createEntity(Map<String, String[]> parameters){return null;}
	
	//Not implemented yet
	@Override
	public String deleteEntity(String pkValue){return null;}
	
	//Not implemented yet
	@Override
	public String getEntity(String pkValue){return null;}

	/**
	 * deletes the record and its recording file when delete=1,
	 * otherwise updates the record
	 */
	@Override
	public String updateEntity(Map<String, String[]> parameters){
		String delete = Utils.getParameterAsString(parameters, "delete");
		String relpath = Utils.getParameterAsString(parameters, "path");
		String recDir = Utils.getParameterAsString(parameters, "spool_directory");
		// With delete equal to "1" the row is removed first, then the recording path is resolved
		// from spool_directory and path; any other value, including a missing one, takes the
		// update branch.
		if("1".equals(delete)){
			String id = Utils.getParameterAsString(parameters, "id");
			dao.deleteEntity(id);
			if (logger.isDebugEnabled()) logger.debug("ViewCdrManager: spool_directory=" +recDir);
			String ext = CDRRowDao.ifFileExistsGetExt(recDir, relpath);
			String fileName = CDRRowDao.getRecordingFileName(recDir, relpath, ext);
			if (logger.isDebugEnabled()) logger.debug("ViewCdrManager:updateEntity: fileName=" +fileName);
			
			File file = new File(fileName);
			// The file is deleted only if it lies under recDir and exists; in both other cases the
			// outcome is only logged, and the row stays deleted.
			if (!isInDirectory(recDir, file)) {
				if (logger.isDebugEnabled()) logger.debug("ViewCdrManager: file " + file.getAbsolutePath() + " is not inside " + recDir);
			} else if (file.exists()) {
				if (logger.isDebugEnabled()) logger.debug("ViewCdrManager:updateEntity: exists!: " +"fileName=" + file.getAbsolutePath());
				try {
					FileUtils.forceDelete(file);
					if (logger.isDebugEnabled()) logger.debug("ViewCdrManager: FileUtils.forceDelete(file): " + file.getAbsolutePath());
				} catch (IOException ioe) {
					if (logger.isDebugEnabled()) logger.debug("ViewCdrManager: Exception while delete " + 
							file.getAbsolutePath() + "\n" + Utils.getStackTrace(ioe));
					// An IOException becomes a RuntimeException after the database row has already
					// been removed.
					throw new RuntimeException("ViewCdrManager: delete " + file.getAbsolutePath() + " e=" + ioe.getMessage());
				}
			} else {
				if (logger.isDebugEnabled()) logger.debug("ViewCdrManager: Exception file " + file.getAbsolutePath() + " does not exist.");
			}
			
			List<CDRRow> list = null;
			return Utils.wrapListAsResponse(list, gson);
		} else {
			//otherwise update the account code of the associated record
			if (logger.isDebugEnabled()) logger.debug("ViewCdrManager: update account code");
			dao.updateEntity(parameters);
			List<CDRRow> list = null;
			return Utils.wrapListAsResponse(list, gson);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator is appended so that base /rec accepts /rec/a.wav but rejects /rec2/a.wav. A null
	 * dir becomes the empty path, whose canonical form is the working directory. Any IOException
	 * returns false, which keeps the file.
	 */
	private static boolean isInDirectory(String dir, File file) {
		try {
			String base = new File(dir == null ? "" : dir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public CDRRowDao getDao() {
		return dao;
	}

	public void setDao(CDRRowDao dao) {
		this.dao = dao;
	}

	@Override
	protected CDRRow createEntityFromDefault() {
		return null;
	}

	@Override
	public CDRRow createBeanFromMap(Map parameters) {
		return null;
	}
}
