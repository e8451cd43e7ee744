/*
 * Serves the perms_entities records to request handlers, turning HTTP parameter maps into DAO
 * calls and results into JSON via Gson. Create and update build a bean with the shared PermsEntity
 * creator, pass it to the DAO, and wrap the returned row with Utils.wrapOneAsResponse. Listing
 * returns every row. One manager is kept in a static field and created on the first getInstance
 * call.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class PermsEntityManager extends EntityManagerAbstract<PermsEntity, PermsEntityDao> {

	public static Logger logger = Logger.getLogger(PermsEntityManager.class);
	private static PermsEntityManager manager;
	private Gson gson;
	private PermsEntityDao dao;
	private List<Criteria> filter;

	/**
	 * The first call's jdbcHelper and gson are kept; later calls get the same manager and their
	 * arguments are ignored.
	 */
	public static PermsEntityManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		if (manager == null) {
			PermsEntityDao dao = new PermsEntityDao(jdbcHelper);
			manager = new PermsEntityManager(dao, gson);
		}
		return manager;
	}

	private PermsEntityManager(PermsEntityDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return PermsEntity.httpPkName;
	}
	
	/**
	 * Request parameters set no filter here.
	 */
	@Override
	public void setFilter(Map<String, String[]> parameters) {
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}

	@Override
	public String getList(Map<String, String[]> parameters) {
		List<PermsEntity> list = null;
		// The cast selects the getListBy overload that takes a String, passing no tenant.
		list = getDao().getListBy((String)null);
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		PermsEntity instance = PermsEntity.getCreator().createBean(parameters);
		PermsEntity createdInstance = getDao().insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		PermsEntity instance = getDao().deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		PermsEntity instance = getDao().getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		// The update's target row comes from the "id" parameter, which mapStatement binds last for
		// the WHERE clause.
		PermsEntity instance = PermsEntity.getCreator().createBean(parameters);
		PermsEntity updatedInstance = getDao().updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);
	}

	@Override
	public PermsEntityDao getDao() {
		return dao;
	}

	@Override
	protected PermsEntity createEntityFromDefault() {
		return null;
	}

	@Override
	public PermsEntity createBeanFromMap(Map parameters) {
		return null;
	}
	
}
