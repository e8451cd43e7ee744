/*
 * Handles the request-level operations on distribution lists. It turns request parameters into
 * beans through the DistributionList creator, runs them through the DAO, and uses Gson to wrap the
 * results into response strings. One instance is created on the first getInstance call and reused
 * after that.
 */
package com.aldaro.pbx.cc.server.manager.distributionList;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class DistributionListManager extends EntityManagerAbstract<DistributionList, DistributionListDao> {

	public static Logger logger = Logger.getLogger(DistributionListManager.class);
	private static DistributionListManager manager;

	private Gson gson;
	private DistributionListDao dao;
	private List<Criteria> filter;

	/**
	 * The JdbcHelper and Gson from the first call are kept, and the arguments of later calls are
	 * ignored once the instance exists.
	 */
	public static DistributionListManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		if (manager == null) {
			DistributionListDao dao = new DistributionListDao(jdbcHelper);
			manager = new DistributionListManager(dao, gson);
		}
		return manager;
	}

	private DistributionListManager(DistributionListDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return DistributionList.httpPkName;
	}
	
	@Override
	public void setFilter(Map<String, String[]> parameters) {
		
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
		
	}

	@Override
	public String getList(Map<String, String[]> parameters) {
		List<DistributionList> list = null;

		// tenantId filter
		String tenantId = Utils.getParameterAsString(parameters, DistributionList.httpTenantId);
		// Rows are loaded only when no criteria list has been set. A non-empty tenant parameter
		// restricts the query to that tenant, and an empty one returns every tenant's lists.
		if (filter == null) {
			list = dao.getListBy(tenantId);
		}
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
	
		DistributionList distributionList = DistributionList.getCreator().createBean(parameters);

		// The returned bean is the row read back by its generated id, not the bean built from the
		// request.
		DistributionList createdDistributionList = dao.insertEntity(distributionList);

		return Utils.wrapOneAsResponse(createdDistributionList, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {

		// Returns a stub holding only the id when a row was deleted, or null when no row matched.
		DistributionList distributionList = dao.deleteEntity(pkValue);

		return Utils.wrapOneAsResponse(distributionList, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		DistributionList distributionList = dao.getEntity(pkValue);
		return Utils.wrapOneAsResponse(distributionList, gson);
	}
	
	@Override
	public String updateEntity(Map<String, String[]> parameters) {

		// The request must carry the id, because the UPDATE binds it as its WHERE parameter and
		// the reload looks the row up by it.
		DistributionList distributionList = DistributionList.getCreator().createBean(parameters);


		DistributionList updatedDistributionList = dao.updateEntity(distributionList);

		return Utils.wrapOneAsResponse(updatedDistributionList, gson);
	}

	@Override
	public DistributionListDao getDao() {
		return dao;
	}

	public void setDao(DistributionListDao dao) {
		this.dao = dao;
	}

	@Override
	protected DistributionList createEntityFromDefault() {
		return null;
	}

	@Override
	public DistributionList createBeanFromMap(Map parameters) {
		return null;
	}

}
