/*
 * HTTP-facing manager for permission groups that builds PermsUserGroup beans from request
 * parameters, passes them to a PermsUserGroupDao and returns Gson-wrapped responses. A single
 * shared instance is created lazily by getInstance.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

public class PermsUserGroupManager extends EntityManagerAbstract<PermsUserGroup,PermsUserGroupDao>{

	private static PermsUserGroupManager manager = null;

	private Gson gson;

	private PermsUserGroupDao dao;
	private List<Criteria> filter;
	
	/**
	 * The first call builds the DAO and manager; later calls return that same instance and ignore
	 * their arguments.
	 */
	public static PermsUserGroupManager getInstance(JdbcHelper jdbcHelper, Gson gson) {

		if(manager == null) {
			PermsUserGroupDao dao = new PermsUserGroupDao(jdbcHelper);
			manager = new PermsUserGroupManager(dao, gson);

		} 
		return manager;
	}
	
	private PermsUserGroupManager(PermsUserGroupDao dao, Gson gson){
		this.dao = dao;
		this.gson = gson;
	}
	
	@Override
	public String getHttpPkName() {
		return PermsUserGroup.httpPkName;
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {
		;
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}

	@Override
	public String getList(Map<String, String[]> parameters) {
		
		List<PermsUserGroup> list = null; 

		// Reads the tenant from the current_tenant_id parameter and lists that tenant's groups, or
		// every group when it is empty.
		String tenantId = Utils.getParameterAsString(parameters, PermsUserGroup.httpTenantId);
		list = dao.getListBy(tenantId);
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		PermsUserGroup instance = PermsUserGroup.getCreator().createBean(parameters);
		// The bean carries the users and roles CSV strings from the request, and the DAO's
		// insertDetails writes them to the link tables.
		PermsUserGroup createdInstance = dao.insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		PermsUserGroup instance = dao.deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		PermsUserGroup instance = dao.getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);	}

	@Override
	public PermsUserGroup createBeanFromMap(Map parameters) {
		return null;
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		// The whole bean, including the users and roles lists, comes from this request's
		// parameters.
		PermsUserGroup instance = PermsUserGroup.getCreator().createBean(parameters); 
		PermsUserGroup updatedInstance = dao.updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);
	}

	@Override
	public PermsUserGroupDao getDao() {
		return this.dao;
	}

	/**
	 * Replaces the DAO used by the shared instance for all later calls.
	 */
	public void setDao(PermsUserGroupDao dao) {
		this.dao = dao;
	}

	@Override
	protected PermsUserGroup createEntityFromDefault() {
		return null;
	}	
	
}
