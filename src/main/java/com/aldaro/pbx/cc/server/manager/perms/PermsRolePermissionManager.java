/*
 * HTTP-facing manager for role permissions that turns request parameter maps into
 * PermsRolePermission beans, passes them to a PermsRolePermissionDao and wraps the result as a
 * Gson response string. One shared instance is built lazily by getInstance. Creation expands a
 * comma-separated feature list into one inserted row per feature.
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

public class PermsRolePermissionManager extends EntityManagerAbstract<PermsRolePermission,PermsRolePermissionDao>{

	public static Logger logger = Logger.getLogger(PermsRolePermissionManager.class);	
	
	private static PermsRolePermissionManager manager = null;
	
	private Gson gson;
	private PermsRolePermissionDao dao;
	private List<Criteria> filter;
	
	/**
	 * The first call creates the DAO and manager from its arguments; every later call returns that
	 * same instance and ignores the JdbcHelper and Gson it is given.
	 */
	public static PermsRolePermissionManager getInstance(JdbcHelper jdbcHelper, Gson gson) {

		if(manager == null) {
			PermsRolePermissionDao dao = new PermsRolePermissionDao(jdbcHelper);
			manager = new PermsRolePermissionManager(dao, gson);
		} 
		return manager;
	}
	
	private PermsRolePermissionManager(PermsRolePermissionDao dao, Gson gson){
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return PermsRolePermission.httpPkName;
	}

	@Override
	protected PermsRolePermission createEntityFromDefault() {
		return null;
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

		List<PermsRolePermission> list = null; 
		// The tenant comes from the current_tenant_id parameter; the DAO's getListBy runs the
		// tenant listing and then the PermissionsEI step.
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		list = dao.getListBy(tenantId);
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		PermsRolePermission instance = PermsRolePermission.getCreator().createBean(parameters);
		PermsRolePermission createdInstance = null;

		// With a feature id list, one bean is reused and only its featureid changes before each
		// insert. For "4, 9" two rows are inserted, with features 4 then 9, and the response wraps
		// only the last insert. Blank tokens are skipped, so a list of only commas inserts nothing
		// and wraps null; a non-numeric token throws NumberFormatException after earlier tokens
		// were already inserted.
		String featureIds = instance.getFeatureIds();
		if(featureIds != null) {
			String[] ids = featureIds.split(",");
			if(ids != null && ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {
					String id = ids[i].trim();
					if (id.isEmpty()) continue;
					instance.setFeatureid(Long.valueOf(id));
					createdInstance = dao.insertEntity(instance);
				}
			}
		} else {
			// With no feature id list, the bean is inserted once with whatever featureid it was
			// built with.
			createdInstance = dao.insertEntity(instance);
		}
		return Utils.wrapOneAsResponse(createdInstance, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		PermsRolePermission instance = dao.deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		PermsRolePermission instance = dao.getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public PermsRolePermission createBeanFromMap(Map parameters) {
		return null;
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		// The bean is rebuilt entirely from the parameters, so the update statement writes roleid,
		// entityid, instanceid and featureid from that request.
		PermsRolePermission instance = PermsRolePermission.getCreator().createBean(parameters); 
		PermsRolePermission updatedInstance = dao.updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);
	}

	@Override
	public PermsRolePermissionDao getDao() {
		return dao;
	}

	@Override
	public Gson getGson() {
		return gson;
	}

}
