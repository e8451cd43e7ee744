/*
 * Serves create, read, update and delete of rates as gson-wrapped response strings through one
 * shared BillConfigRateDao. Create and update build a BillConfigRate from request parameters with
 * the entity's creator, pass it to the DAO, and wrap what the DAO returns with
 * Utils.wrapOneAsResponse. Read and delete go straight to the DAO by primary-key string.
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

public class BillConfigRateManager extends EntityManagerAbstract<BillConfigRate, BillConfigRateDao> {

	public static Logger logger = Logger.getLogger(BillConfigRateManager.class);
	private static BillConfigRateManager manager;
	private Gson gson;
	private BillConfigRateDao dao;
	private List<Criteria> filter;

	/**
	 * The first call creates the DAO and manager, and every later call returns that same instance.
	 * The jdbcHelper and gson of later calls are ignored. The method is synchronized, so
	 * concurrent first calls cannot create two managers.
	 */
	public static synchronized BillConfigRateManager getInstance(JdbcHelper jdbcHelper,
			Gson gson) {
		if (manager == null) {
			BillConfigRateDao dao = new BillConfigRateDao(jdbcHelper);
			manager = new BillConfigRateManager(dao, gson);
		}
		return manager;
	}

	/**
	 * The constructor is private, so getInstance is the only way to obtain a manager.
	 */
	private BillConfigRateManager(BillConfigRateDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	protected BillConfigRate createEntityFromDefault() {
		return null;
	}

	@Override
	public BillConfigRate createBeanFromMap(Map parameters) {
		return null;
	}

	@Override
	public String getHttpPkName() {
		// The request parameter that carries a rate's primary key.
		return "id";
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {

	}

	@Override
	public void setFilter(List<Criteria> filter) {
		// The list is kept as given, without copying.
		this.filter = filter;
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		BillConfigRate instance = BillConfigRate.getCreator()
				.createBean(parameters);
		// The bean built from the request goes to the DAO's insert; the response wraps the
		// instance the DAO returns.
		BillConfigRate createdInstance = this.getDao().insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		BillConfigRate instance = this.getDao().deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		BillConfigRate instance = this.getDao().getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		BillConfigRate instance = BillConfigRate.getCreator()
				.createBean(parameters);
		// The update targets the row whose id came in the request parameters.
		BillConfigRate updatedInstance = this.getDao().updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);
	}

	@Override
	public BillConfigRateDao getDao() {
		return dao;
	}

	@Override
	public Gson getGson() {
		return gson;
	}

}
