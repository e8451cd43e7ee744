/*
 * Handles create, read, update and delete requests for billing directions, and replies with JSON
 * strings. BillConfigDirection's creator turns request parameters into a bean. The one
 * BillConfigDirectionDao held here runs the matching SQL, and Utils.wrapOneAsResponse serializes
 * the resulting entity with the shared Gson. getInstance creates the DAO and the manager on its
 * first call and reuses them afterwards.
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

public class BillConfigDirectionManager extends EntityManagerAbstract<BillConfigDirection, BillConfigDirectionDao> {
	public static Logger logger = Logger.getLogger(BillConfigDirectionManager.class);
	private static BillConfigDirectionManager manager;
	
	private Gson gson;
	private BillConfigDirectionDao dao;
	
    private List<Criteria> filter;

    /**
     * Initialize the Manager
     * @param jdbcHelper - SQL connecton
     * @param gson - json utility
     * @return - instance of the manager
     */
	public static BillConfigDirectionManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		// Only the first call builds the DAO and manager. Any later jdbcHelper or gson arguments
		// are ignored.
		if(manager==null) {
			BillConfigDirectionDao dao = new BillConfigDirectionDao(jdbcHelper);
			manager = new BillConfigDirectionManager(dao, gson);			
		}
		return manager;
	}
	
	private BillConfigDirectionManager(BillConfigDirectionDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}
	
	@Override
	public String getHttpPkName() {
		return "id";
	}

    @Override
    public void  setFilter(Map<String,String[]> parameters) {
    }
    
    @Override
    public void  setFilter(List<Criteria> filter) {
        this.filter = filter;
    }

	@Override
	public String createEntity(Map<String,String[]> parameters) {
		// The dests count is not filled by the creator from the request, so the created bean
		// carries only id, name and code. The reply is whatever the DAO's insert returns.
		BillConfigDirection instance = BillConfigDirection.getCreator().createBean(parameters);
		BillConfigDirection createdInstance = getDao().insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);	
	}

	@Override
	public String deleteEntity(String pkValue) {
		// The reply wraps the entity that the DAO returns for the deleted key.
		BillConfigDirection instance = getDao().deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);	
	}

	@Override
	public String getEntity(String pkValue) {
		BillConfigDirection instance = getDao().getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);	
	}

	@Override
	public String updateEntity(Map<String,String[]> parameters) {
		// The key comes from the request's "id" parameter through the creator. The name and code
		// are bound before it, matching the update statement's order.
		BillConfigDirection instance = BillConfigDirection.getCreator().createBean(parameters);
		BillConfigDirection updatedInstance = getDao().updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);	
	}
	
	@Override
	public BillConfigDirectionDao getDao() {
		return dao;
	}
	
	@Override
	public Gson getGson() {
		return gson;
	}

	@Override
	protected BillConfigDirection createEntityFromDefault() {
		return null;
	}
	
	@Override
	public BillConfigDirection createBeanFromMap(Map parameters) {
		return null;
	}

}
