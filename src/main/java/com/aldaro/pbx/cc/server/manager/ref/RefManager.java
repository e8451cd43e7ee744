/*
 * Serves list, get, create, update and delete requests for one reference table, turning request
 * parameters into RefItem instances through the DAO's creator and wrapping the results as Gson
 * responses. getInstance keeps one manager per table name in a static map and creates it on the
 * first request with a tenant-aware RefItemDao; later calls for that table reuse it.
 */
package com.aldaro.pbx.cc.server.manager.ref;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

/**
 * Manager for the rows of a reference table (object ccref_&lt;table&gt;) within the current tenant
 * (current_tenant_id, column tenantid). One shared instance per table; the first call's
 * jdbcHelper and gson are kept.
 */
public class RefManager extends EntityManagerAbstract<RefItem, RefItemDao> {

	public static Logger logger = Logger.getLogger(RefManager.class);
	/**
	 * Keyed by table name and touched only inside the synchronized getInstance.
	 */
	private static HashMap<String, RefManager> managers = new HashMap<String, RefManager>();
	private Gson gson;
	private RefItemDao dao;
	private List<Criteria> filter;

	public static synchronized RefManager getInstance(JdbcHelper jdbcHelper, Gson gson, String tableName) {
		RefManager manager = managers.get(tableName);
		if (manager == null) {
			manager = new RefManager(new RefItemDao(jdbcHelper, tableName, true), gson);
			managers.put(tableName, manager);
		}
		return manager;
	}

	/**
	 * Protected so RefNoTManager can supply a DAO without tenant.
	 */
	protected RefManager(RefItemDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return RefItem.httpPkName;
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
		// The tenant id comes from current_tenant_id; a DAO without tenant drops it and lists
		// every row.
		List<RefItem> list = dao.getListBy(Utils.getParameterAsString(parameters, RefItem.httpTenantId));
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		RefItem instance = dao.getCreator().createBean(parameters);
		return Utils.wrapOneAsResponse(dao.insertEntity(instance), gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		return Utils.wrapOneAsResponse(dao.deleteEntity(pkValue), gson);
	}

	@Override
	public String getEntity(String pkValue) {
		return Utils.wrapOneAsResponse(dao.getEntity(pkValue), gson);
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		// The id parameter chooses the row to update; it is bound last, after the name and the
		// tenant id.
		RefItem instance = dao.getCreator().createBean(parameters);
		return Utils.wrapOneAsResponse(dao.updateEntity(instance), gson);
	}

	@Override
	public RefItemDao getDao() {
		return dao;
	}

	@Override
	protected RefItem createEntityFromDefault() {
		return null;
	}

	@Override
	public RefItem createBeanFromMap(Map<String, String[]> parameters) {
		return null;
	}

}
