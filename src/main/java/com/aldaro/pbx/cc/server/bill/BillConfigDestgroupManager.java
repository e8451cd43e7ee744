/*
 * Handles destination-group requests by turning request parameters into BillConfigDestgroup beans,
 * passing them to one BillConfigDestgroupDao and wrapping the result as JSON with
 * Utils.wrapOneAsResponse. Create and update both build the bean with the entity's shared creator,
 * so they rely on it reading id, name, desttype and flag from the same parameter names.
 */
package com.aldaro.pbx.cc.server.bill;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class BillConfigDestgroupManager extends EntityManagerAbstract<BillConfigDestgroup, BillConfigDestgroupDao> {
	public static  Logger logger = Logger.getLogger(BillConfigDestgroupManager.class);
	/**
	 * Built on the first getInstance call only; the JdbcHelper and Gson passed to any later call
	 * are ignored.
	 */
	private static BillConfigDestgroupManager manager;
	private Gson gson;
	private BillConfigDestgroupDao dao;
	private List<Criteria> filter;

	public static BillConfigDestgroupManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		if (manager == null) {
			BillConfigDestgroupDao dao = new BillConfigDestgroupDao(jdbcHelper);
			manager = new BillConfigDestgroupManager(dao, gson);
		}
		return manager;
	}

	private BillConfigDestgroupManager(BillConfigDestgroupDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return BillConfigDestgroup.httpPkName;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void setFilter(Map<String, String[]> parameters) {
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String createEntity(Map<String, String[]> parameters) {
		// The creator leaves id null when the request has none, which fits the three-column
		// insert. The JSON wraps what insertEntity returns, not the bean built from the request.
		BillConfigDestgroup instance = BillConfigDestgroup.getCreator().createBean(parameters);
		BillConfigDestgroup createdInstance = getDao().insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		BillConfigDestgroup instance = getDao().deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		BillConfigDestgroup instance = getDao().getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		// The request must carry the id, because mapStatement binds it last, for the WHERE clause,
		// only when it is set.
		BillConfigDestgroup instance = BillConfigDestgroup.getCreator().createBean(parameters);
		BillConfigDestgroup updatedInstance = getDao().updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);
	}

	@Override
	public BillConfigDestgroupDao getDao() {
		return dao;
	}

	@Override
	public Gson getGson() {
		return gson;
	}

    @SuppressWarnings({ "rawtypes", "unused", "unchecked" })
	@Override
	protected BillConfigDestgroup createEntityFromDefault() {
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
	@Override
	public BillConfigDestgroup createBeanFromMap(Map parameters) {
		return null;
	}

}
