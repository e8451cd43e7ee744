/*
 * Request dispatcher for reports: one shared instance reads the service, object, objecttype and
 * operation parameters, rejects requests missing any of them, and routes fetch, update, add and
 * remove to the DAO, returning each result as a JSON string built with the shared Gson. Beans for
 * add and update are built from the same parameter map by Report's creator, so the parameter names
 * it reads (id, usr, name, desc, components) form the request contract. Request handling is
 * synchronized on the instance, so requests run one at a time.
 */
package com.aldaro.pbx.cc.server.manager.report;

import com.google.gson.Gson;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManager;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

/**
 * Reports Manager.
 */
public class ReportManager implements EntityManager<ReportDao> {
	
	public static Logger logger = Logger.getLogger(ReportManager.class);

	/**
	 * Created lazily in getInstance and never replaced there.
	 */
	private static ReportManager manager;
	
	private Gson gson;
	private ReportDao dao;
	/**
	 * Set only through setFilter(List); getList queries by user only while this is null.
	 */
	private List<Criteria> filter;

	/**
	 * Singleton access.
	 * @param jdbcHelper
	 * @param gson
	 * @return ReportManager
	 */
	public synchronized static ReportManager getInstance(JdbcHelper jdbcHelper, Gson gson){
		// Only the first call builds the DAO and manager, so the helper and Gson passed to any
		// later call are ignored.
		if (manager == null){
			ReportDao dao = new ReportDao(jdbcHelper);
			manager = new ReportManager(dao, gson);
		}
		return manager;
	}

	
	/**
	 * Constructor.
	 * @param dao
	 * @param gson
	 */
	private ReportManager(ReportDao dao, Gson gson){
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public synchronized String processRequestParameters(Map<String, String[]> parameters){
		String jsonResult = null;
		
		// get parameters
		String service = Utils.getParameterAsString(parameters, "service");
		String object = Utils.getParameterAsString(parameters, "object");
		String objecttype = Utils.getParameterAsString(parameters, "objecttype");
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
		
		if (logger.isDebugEnabled()){
			logger.debug("ReportManager:processRequestParameters:service="+(service)
					+" object="+(object)
					+" objecttype="+(objecttype)
					+" operationType="+operationType
					);
		}
		// Read up front because form fetch and both remove branches need only the key, while
		// update and add rebuild the whole bean from the parameters.
		String pk = Utils.getParameterAsString(parameters, getHttpPkName());
		
		// check main parameters
		if ( !( (service==null)|| object==null || objecttype==null|| operationType==null)){}
		else{
			if (logger.isDebugEnabled()){
				logger.debug("ReportManager:processRequestParameters:service="+(service)
						+" object="+(object)
						+" objecttype="+(objecttype)
						+" operationType="+operationType
						);
			}
			return "wrong parameters in processRequestParameters";
		}
		
		// set grid filter
		setFilter(parameters);

		// Grid and form differ only for fetch: grid returns the list for the usr parameter, form
		// returns the single report named by the id parameter. An unrecognised objecttype or
		// operation falls through every branch and returns null.
		if (objecttype.equals("grid")) {
			if (operationType.equals(DSOperationType.FETCH.getValue())) {
				if (logger.isDebugEnabled()){
					logger.debug("processRequestParameters:service:"+service +" parameters:"+parameters);
				}
				jsonResult = getList(parameters);
			} 
			else if ( operationType.equals(DSOperationType.UPDATE.getValue())){
				jsonResult = updateEntity(parameters);
			} 
			else if ( operationType.equals(DSOperationType.ADD.getValue())){
				jsonResult = createEntity(parameters);
			} 
			else if ( operationType.equals(DSOperationType.REMOVE.getValue())){
				jsonResult = deleteEntity(pk);
			}
		}
		else if (objecttype.equals("form")) {
			if (operationType.equals(DSOperationType.FETCH.getValue())) {
				jsonResult = getEntity(pk);
			} 
			else if ( operationType.equals(DSOperationType.UPDATE.getValue())){
				jsonResult = updateEntity(parameters);
			} 
			else if ( operationType.equals(DSOperationType.ADD.getValue())){
				jsonResult = createEntity(parameters);
			} 
			else if ( operationType.equals(DSOperationType.REMOVE.getValue())){
				jsonResult = deleteEntity(pk);
			}
		}
		return jsonResult;
	}
	
	@Override
	public void setFilter(Map<String, String[]> parameters) {
		// not used
	}

	@Override
	public void setFilter(List<Criteria> filter){
		this.filter = filter;
	}
	
	
	@Override
	public String getList(Map<String, String[]> parameters) {
		List<Report> list = null;
		String user = Utils.getParameterAsString(parameters, Report.httpUser);
		// When a filter has been set, list stays null and that null is what gets wrapped.
		if (filter == null){
			list = dao.getListBy(user);
		}
		return Utils.wrapListAsResponse(list, gson);
	}
	
	
	@Override
	public String createEntity(Map<String, String[]> parameters) {
		// The DAO returns the created report, which is wrapped as a single JSON object.
		Report report = Report.getCreator().createBean(parameters);
		Report createdReport = dao.insertEntity(report);
		return Utils.wrapOneAsResponse(createdReport, gson);
	}
	
	
	@Override
	public String deleteEntity(String pkValue){
		Report report = dao.deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(report, gson);
	}
	
	
	@Override
	public String deleteEntityIdsAsCSV(String pkValuesAsCsv){
		return null;
	}

	
	@Override
	public String getEntity(Map<String, String[]> parameters){
		String pkValue = Utils.getParameterAsString(parameters, getHttpPkName());
		return getEntity(pkValue);
	}
	

	@Override
	public String getEntity(String pkValue){
		Report report = dao.getEntity(pkValue);
		return Utils.wrapOneAsResponse(report, gson);
	}
	
	
	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		// The id parameter must be present and numeric, since it becomes the WHERE id value bound
		// as parameter 4 of the UPDATE.
		Report report = Report.getCreator().createBean(parameters);
		Report updatedReport = dao.updateEntity(report);
		return Utils.wrapOneAsResponse(updatedReport, gson);
	}


	@Override
	public ReportDao getDao() {
		return dao;
	}


	public void setDao(ReportDao dao) {
		this.dao = dao;
	}


	@Override
	public String getHttpPkName() {
		return Report.httpPkName;
	}


	@Override
	public boolean checkDuplicates(Map<String, String[]> parameters) {
		// Reports no duplicates for any parameters.
		return false;
	}


	@Override
	public Gson getGson() {
		return gson;
	}

}
