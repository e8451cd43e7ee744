/*
 * Serves CDR recording requests through one shared manager instance backed by a CDRRecordingDao.
 * processRequestParameters is the entry point: it checks four required parameters, then sends
 * fetches to getList, updates to updateEntity and removals to the DAO, which deletes both the
 * records and their files. Listings are read through the DAO and wrapped as JSON with gson, with
 * paging added when the client sends page parameters. Creation and single-entity reads are stubs
 * that return null.
 */
package com.aldaro.pbx.cc.server.manager.cdrrecording;

import com.google.gson.Gson;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

public class CDRRecordingManager extends EntityManagerAbstract<CDRRecording, CDRRecordingDao> {
	private static CDRRecordingManager manager;
	private Gson gson;

	private CDRRecordingDao dao;
	private List<Criteria> filter;

	/**
	 * Lazily creates the one shared manager on the first call; later calls return that instance
	 * and ignore the helpers and gson they pass.
	 */
	public static CDRRecordingManager getInstance(final JdbcHelper jdbcHelper, final JdbcHelper jdbcHelperBackend,
			final Gson gson) {
		if (CDRRecordingManager.manager == null) {
			CDRRecordingManager.manager = new CDRRecordingManager( new CDRRecordingDao( jdbcHelper, jdbcHelperBackend, gson ), gson );
		}
		return CDRRecordingManager.manager;
	}

	private CDRRecordingManager(final CDRRecordingDao dao, final Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}
	
	@Override
	public String getHttpPkName() {
		return "id";
	}
	@Override
	public void setFilter( Map<String,String[]> parameters ) {
	}
	@Override
	public void setFilter( List<Criteria> filter ) {
		this.filter = filter;
	}
	/*
	 * Processes the supplied request. Checks for validity of the
	 * incoming parameters and hands off to the dedicated route.
	 */
	@Override
	public String processRequestParameters( Map<String,String[]> parameters ) {
		String jsonResult = null;
		String service = Utils.getParameterAsString(parameters, "service");
		String object = Utils.getParameterAsString(parameters, "object");
		String objecttype = Utils.getParameterAsString(parameters, "objecttype");
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
		String pk = Utils.getParameterAsString(parameters, getHttpPkName() );

		// All four of service, object, objecttype and the operation parameter must be present; the
		// pk parameter is not checked here.
		if (service == null || object == null || objecttype == null || operationType == null) {
			logger.debug("service=" + service + " object=" + object + " objecttype=" + objecttype + " operationType="
					+ operationType);
			return "wrong parameters in processRequestParameters";
		}

		setFilter( parameters );
		// An operation that matches no branch, or a fetch whose objecttype is neither grid nor
		// form, leaves jsonResult null, so null is returned.
		if (operationType.equals(DSOperationType.FETCH.getValue())) {
			if(objecttype.equals("grid")) {
				jsonResult = getList( parameters );
			} else if( objecttype.equals("form")) {
				jsonResult = getEntity( parameters );
			}
		} else if (operationType.equals(DSOperationType.UPDATE.getValue())) {
			jsonResult = updateEntity( parameters );
		} else if (operationType.equals(DSOperationType.ADD.getValue())) {
			jsonResult = createEntity( parameters );
		} else if (operationType.equals(DSOperationType.REMOVE.getValue())) {
			String pks[] = null;
			// The pk may list several ids separated by commas: "3,7" becomes {"3","7"}, while "5"
			// becomes {"5"}.
			if(pk.indexOf(",") != -1) {
				pks = pk.split(",");
			} else {
				pks = new String[] { pk };
			}
			jsonResult = getDao().removeRecordsAndFiles(pks, parameters);
		} 
		return jsonResult;
	}

	@Override
	public String getList( Map<String,String[]> parameters ) {
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");

		List<CDRRecording> list = dao.getListBy( parameters );
		// The total count is read even when no paging is requested, because only the paged wrapper
		// uses it.
		int totalRows = dao.getRecordsCountBy( parameters );
		
		String result = null;
		// Paging applies only when both tl_pageSize and tl_page are non-empty; e.g. tl_page=2 and
		// tl_pageSize=25 pass 2 and 25 along with totalRows, and a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		if( pageSize == null || pageSize.isEmpty() || pageNum == null || pageNum.isEmpty() ) {
			result = Utils.wrapListAsResponse( list, gson );
		} else {
			result = Utils.wrapListAsResponse( list, gson, totalRows, Integer.valueOf( pageNum ),Integer.valueOf( pageSize ) );
		}
		
		for(CDRRecording cdrRecording : list) { cdrRecording = null; }
		list = null;
		return result;
	}
	// Not implemented
	@Override
	public String createEntity( Map<String,String[]> parameters ) {
		return null;
	}
	// Not implemented
	@Override
	protected CDRRecording createEntityFromDefault() {
		return null;
	}
	// Not implemented
	@Override
	public String getEntity(String pk) {
		return null; 
	}
	@Override
	public CDRRecording createBeanFromMap(Map parameters) {
		return null;
	}
	@Override
	public String updateEntity( Map<String,String[]> parameters ) {
		String delete = Utils.getParameterAsString(parameters, "delete");
		// Only delete=1 removes the row named by the id parameter; any other update request
		// changes nothing, and in both cases the response is built from a null list.
		if("1".equals(delete)) {
			String id = Utils.getParameterAsString(parameters, getHttpPkName() );
			dao.deleteEntity(id);
		}
		List<CDRRecording> list = null;
		return Utils.wrapListAsResponse( list, gson );
	}


	@Override
	public CDRRecordingDao getDao() {
		return dao;
	}
	public void setDao( CDRRecordingDao dao ) {
		this.dao = dao;
	}

}
