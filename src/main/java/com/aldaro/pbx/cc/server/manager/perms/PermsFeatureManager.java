/*
 * Exposes create, read, update, delete and list operations on PermsFeature records, each returning
 * a JSON string. Every request method goes to the DAO, then wraps the DAO's result with Utils and
 * the shared Gson instance. One shared manager is built lazily on the first getInstance call, and
 * every later call returns that same object. Listing ignores both the request parameters and the
 * stored filter, so it always asks the DAO for all rows.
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

public class PermsFeatureManager extends EntityManagerAbstract<PermsFeature,PermsFeatureDao> {
	
	/** The log4j logger */
	public static Logger logger = Logger.getLogger(PermsFeatureManager.class);
	
	/** Our local Google GSON JSON utilities helper */
	private Gson gson;

	/** The DAO used to perform database actions */
	private PermsFeatureDao dao;
	
	/**
	 * The filter containing one or more Criteria object which may affect a entity listing 
	 */
	private List<Criteria> filter;
	
	/**
	 * The single shared manager, created by the first getInstance call and reused afterwards.
	 */
	private static PermsFeatureManager manager;
	
	/**
	 * Only the first call's jdbcHelper and gson are used; later calls return the existing manager
	 * and ignore their arguments.
	 */
	public static PermsFeatureManager getInstance( JdbcHelper jdbcHelper, Gson gson ) 
	{
		if (manager == null) {
			PermsFeatureDao dao = new PermsFeatureDao( jdbcHelper );
			manager = new PermsFeatureManager( dao, gson );
		}
		return manager;
	}
	
	/**
	 * Private, so outside this class a manager can only be obtained through getInstance.
	 */
	private PermsFeatureManager( PermsFeatureDao dao, Gson gson ) 
	{
		this.dao = dao;
		this.gson = gson;
	}
	
	public String getHttpPkName() {
		return PermsFeature.httpPkName;
	}
	
	@Override
	public void setFilter(Map<String,String[]> parameters) {
		// Parameters are not used.
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;		
	}
	
	/**
	 * Passes a null key to the DAO to fetch every row, so neither the parameters nor the filter
	 * narrows the list.
	 */
	@Override
	public String getList(Map<String, String[]> parameters) {
		List<PermsFeature> list = null;
		// Find all rows
		list = dao.getListBy((String)null);
		// Return the response
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		PermsFeature instance = PermsFeature.getCreator().createBean( parameters );
		// The response is built from the instance the DAO returns, not from the bean parsed out of
		// the request.
		PermsFeature createdInstance = dao.insertEntity(instance);
		// Return the response
		return Utils.wrapOneAsResponse( createdInstance, gson );
	}

	@Override
	public String deleteEntity(String pkValue) {
		PermsFeature instance = dao.deleteEntity(pkValue);
		// Return the response
		return Utils.wrapOneAsResponse( instance, gson );
	}

	@Override
	public String getEntity(String pkValue) {
		PermsFeature instance = dao.getEntity(pkValue);
		// Return the response
		return Utils.wrapOneAsResponse( instance, gson );
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		PermsFeature instance = PermsFeature.getCreator().createBean( parameters );
		// As in createEntity, the DAO's returned instance is what gets serialized.
		PermsFeature updatedInstance = dao.updateEntity(instance);
		// Return the response
		return Utils.wrapOneAsResponse( updatedInstance, gson );
	}

	@Override
	public PermsFeatureDao getDao() {
		return dao;
	}

	/**
	 * Replaces the DAO on the shared instance, so the change affects every caller of getInstance.
	 */
	public void setDao(PermsFeatureDao dao) {
		this.dao = dao;
	}

	@Override
	protected PermsFeature createEntityFromDefault() {
		return null;
	}

	@Override
	public PermsFeature createBeanFromMap(
			Map<String, String[]> parameters) {
		return null;
	}

}
