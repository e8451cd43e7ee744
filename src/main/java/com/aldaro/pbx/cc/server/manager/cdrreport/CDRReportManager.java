/*
 * Handles CDR report requests through one shared manager instance. It turns HTTP parameter maps
 * into CDRReport beans with the shared creator, passes them to a CDRReportDao, and wraps the
 * results as JSON with gson. Listing is by the usr parameter, and single reads, creates, updates
 * and deletes each return the affected report.
 */
package com.aldaro.pbx.cc.server.manager.cdrreport;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class CDRReportManager extends EntityManagerAbstract<CDRReport, CDRReportDao> {

	public static Logger logger = Logger.getLogger(CDRReportManager.class);

	private static CDRReportManager manager;
	private Gson gson;

	private CDRReportDao dao;
	private List<Criteria> filter;

	public static CDRReportManager getInstance(final JdbcHelper jdbcHelper, final Gson gson) {
		// Only the first call builds the DAO and the manager; later calls ignore their arguments.
		if (CDRReportManager.manager == null) {
			CDRReportDao dao = new CDRReportDao(jdbcHelper);
			CDRReportManager.manager = new CDRReportManager( dao, gson );
		}
		return CDRReportManager.manager;
	}

	private CDRReportManager(CDRReportDao dao, final Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {}

	@Override
	public void setFilter(List<Criteria> filter) { this.filter = filter; }

	@Override
	public String getList( Map<String,String[] >parameters ) {
		List<CDRReport> list = null;
		String user = Utils.getParameterAsString(parameters, CDRReport.httpUser);
		// Reports are loaded only while no criteria filter has been set through setFilter(List);
		// once one is set, the list stays null.
		if (filter == null) {
			list = dao.getListBy( user );
		} 
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity( Map<String,String[]> parameters ) {

		// The bean's id is null unless the request sends one; the report the DAO returns from the
		// insert becomes the response.
		CDRReport report = CDRReport.getCreator().createBean(parameters);
		CDRReport createdReport = dao.insertEntity(report);

		return Utils.wrapOneAsResponse( createdReport, gson );
	}

	@Override
	public String deleteEntity(String id) {
		CDRReport report = dao.deleteEntity(id);
		return Utils.wrapOneAsResponse(report, gson);
	}
	/*
	 * Get one entity
	 */
	@Override
	public String getEntity(String pk) {
		CDRReport report = dao.getEntity(pk);
		return Utils.wrapOneAsResponse(report, gson);
	}
	@Override
	public String updateEntity(Map<String,String[]> parameters) {
		// Updates rebuild the whole bean from the request, so the id parameter supplies the value
		// bound to WHERE id = ?.
		CDRReport report = CDRReport.getCreator().createBean(parameters);
		CDRReport updatedReport = dao.updateEntity(report);
		return Utils.wrapOneAsResponse(updatedReport, gson);
	}
	@Override
	public CDRReportDao getDao() {
		return dao;
	}
	public void setDao(CDRReportDao dao) {
		this.dao = dao;
	}

	@Override
	public String getHttpPkName() {
		return "id";
	}

	@Override
	/*
	 * Create an entity based on default values
	 */
	protected CDRReport createEntityFromDefault() {
		// The default entity is whatever the DAO returns for a null key.
		return dao.getEntity((String)null);
	}

	@Override
	public String getEntity( Map<String,String[]> parameters ) {
		// Reads the id parameter and delegates to getEntity(String), so a missing id passes null
		// on to the DAO.
		String pkValue = Utils.getParameterAsString(parameters,getHttpPkName());
		return getEntity(pkValue);
	}

	@Override
	public CDRReport createBeanFromMap(Map parameters) {
		return null;
	}

}
