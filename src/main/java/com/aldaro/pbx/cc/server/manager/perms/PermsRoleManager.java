/*
 * Exposes role create, read, update, delete and list to request handling. Each method turns a
 * request parameter map or key into a PermsRoleDao call and wraps the result as a JSON response
 * with the shared Gson. A single instance is kept in a static field. The first getInstance call
 * builds it with its JdbcHelper and Gson; later calls return that instance and ignore their
 * arguments.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

public class PermsRoleManager extends EntityManagerAbstract<PermsRole, PermsRoleDao>{
	private static PermsRoleManager manager;
	private Gson gson;	
	private PermsRoleDao dao;
	private List<Criteria> filter;
	public static PermsRoleManager getInstance(JdbcHelper jdbcHelper, Gson gson){
		if(manager == null){
			manager = new PermsRoleManager(new PermsRoleDao(jdbcHelper), gson);
		}
		return manager;
	}
	private PermsRoleManager(PermsRoleDao dao, Gson gson) {
		super();
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return PermsRole.httpPkName;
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
		List<PermsRole> list = null;
		// The tenant comes from the current_tenant_id request parameter and is passed straight to
		// the DAO.
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		list = dao.getListBy(tenantId);
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		// The bean is built from the raw parameters by the PermsRole creator and then inserted;
		// the response wraps the instance the DAO returns.
		PermsRole instance = PermsRole.getCreator().createBean(parameters);
		PermsRole createdInstance = dao.insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		PermsRole instance =  dao.deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		PermsRole instance = dao.getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		PermsRole instance = PermsRole.getCreator().createBean(parameters);
		PermsRole updatedInstance = dao.updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);
	}

	@Override
	public PermsRoleDao getDao() {
		return dao;
	}

	/**
	 * Replaces the DAO on the shared instance, so every later caller of getInstance uses the new
	 * one.
	 */
	public void setDao(PermsRoleDao dao) {
		this.dao = dao;
	}
	@Override
	protected PermsRole createEntityFromDefault() {
		return null;
	}
	@Override
	public PermsRole createBeanFromMap(Map parameters) {
		return null;
	}
}
