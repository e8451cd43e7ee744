/*
 * Serves create, read, update and delete of rate detail rows as gson-wrapped response strings
 * through one shared BillConfigRatedetailDao. Create and update turn request parameters into a
 * BillConfigRatedetail with the entity's creator before calling the DAO. Read and delete pass the
 * primary-key string straight to the DAO. Each result goes through Utils.wrapOneAsResponse with
 * the manager's gson.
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

public class BillConfigRatedetailManager extends EntityManagerAbstract<BillConfigRatedetail, BillConfigRatedetailDao> {

	public static Logger logger = Logger.getLogger(BillConfigRatedetailManager.class);
	private static BillConfigRatedetailManager manager;
	
	private Gson gson;
	private BillConfigRatedetailDao dao;
	private List<Criteria> filter;
	
	/**
	 * The first call creates the DAO and manager from its arguments, and later calls return that
	 * instance. Their jdbcHelper and gson are ignored.
	 */
	public static BillConfigRatedetailManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		if(manager == null)
		{
			BillConfigRatedetailDao dao = new BillConfigRatedetailDao(jdbcHelper);
			manager = new BillConfigRatedetailManager(dao, gson);
		}
		return manager;
	}

	/**
	 * The constructor is private, so instances come only from getInstance.
	 */
	private BillConfigRatedetailManager(BillConfigRatedetailDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}
	
	@Override
	protected BillConfigRatedetail createEntityFromDefault() {
		return null;
	}

	@Override
	public BillConfigRatedetail createBeanFromMap(Map parameters) {
		return null;
	}

	@Override
	public String getHttpPkName() {
		// The request parameter that carries a detail row's primary key.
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
	public String createEntity(Map<String, String[]> parameters) {
		// Numeric fields that are missing, empty or "null" become null, and are then bound as SQL
		// NULL by the insert.
		BillConfigRatedetail instance = BillConfigRatedetail.getCreator().createBean(parameters);
		BillConfigRatedetail createdInstance = this.getDao().insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		// The response wraps whatever instance the DAO's delete returns for this key.
		BillConfigRatedetail instance = this.getDao().deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		BillConfigRatedetail instance = this.getDao().getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		// The id parameter picks the row through the update's WHERE id = ?. Without an id, that
		// placeholder is left unbound.
		BillConfigRatedetail instance = BillConfigRatedetail.getCreator().createBean(parameters);
		BillConfigRatedetail updatedInstance = this.getDao().updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);
	}

	@Override
	public BillConfigRatedetailDao getDao() {
		return dao;
	}
	
	@Override
	public Gson getGson() {
		return gson;
	}

}
