/*
 * Gives request handling access to the user-permission DAO through one shared manager: getInstance
 * builds the DAO and manager on first use, and later calls reuse them. Request parameters supply
 * the user and tenant, the DAO runs the queries, and results come back as a Gson-built response
 * string or as the raw permission map.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class PermsUserPermissionManager extends EntityManagerAbstract<PermsUserPermission, PermsUserPermissionDao> {

	public static Logger logger = Logger.getLogger(PermsUserPermissionManager.class);
	
	private static PermsUserPermissionManager manager;
	private Gson gson;

	private PermsUserPermissionDao dao;
	private List<Criteria> filter;

	/**
	 * Only the first call's jdbcHelper, gson and parameters are used, including the backend
	 * database name the DAO reads; arguments to later calls are ignored.
	 */
	public static PermsUserPermissionManager getInstance (JdbcHelper jdbcHelper, Gson gson, Map<String, String[]> parameters) {
    	if (manager == null) {
    		PermsUserPermissionDao dao = new PermsUserPermissionDao (jdbcHelper, parameters);
    		manager =  new PermsUserPermissionManager(dao, gson);
    	}
		return manager;
	}
	
	private PermsUserPermissionManager(PermsUserPermissionDao dao, Gson gson) {
		super();
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return PermsUserPermission.httpPkName;
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}

	/**
	 * Reads current_tenant_id and remote_user from the parameters, loads that user's permission
	 * rows and wraps the list into a response string with the shared Gson.
	 */
	public String getListForUser(Map<String, String[]> parameters) {
		List<PermsUserPermission> list = null;
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		String remote_user = Utils.getParameterAsString(parameters, "remote_user");
		list = dao.getListForUser(remote_user, tenantId);
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String getList(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public String deleteEntity(String ids) {
		return null;
	}

	@Override
	public String getEntity(String id) {
		return null;
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public PermsUserPermissionDao getDao() {
		return dao;
	}

	/**
	 * Replaces the DAO behind the shared instance, so every later caller of getInstance uses the
	 * new one.
	 */
	public void setDao(PermsUserPermissionDao dao) {
		this.dao = dao;
	}

	@Override
	protected PermsUserPermission createEntityFromDefault() {
		return null;
	}

	@Override
	public PermsUserPermission createBeanFromMap(Map parameters) {
		return null;
	}
	
	/**
	 * Passes through the DAO's map from user name to permission keys, which is null when there are
	 * no rows.
	 */
	public HashMap<String, HashMap<String, String>> getAllPermissions() {
		return dao.getAllPermissions();
	}
}
