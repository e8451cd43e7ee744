/*
 * Serves create, read, update and delete requests for billing destinations, and answers each one
 * with a JSON string. The request parameters are turned into a BillConfigDestination by that
 * class's creator. The bean is passed to the single BillConfigDestinationDao held here, and the
 * entity that comes back is wrapped into a response by Utils.wrapOneAsResponse with the shared
 * Gson. getInstance builds that DAO and the manager together on its first call.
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

public class BillConfigDestinationManager extends EntityManagerAbstract<BillConfigDestination, BillConfigDestinationDao> {
	public static Logger logger = Logger.getLogger(BillConfigDestinationManager.class);
	private static BillConfigDestinationManager manager;
	
	private Gson gson;
	private BillConfigDestinationDao dao;
	
    private List<Criteria> filter;

    /**
     * Initialize the Manager
     * @param jdbcHelper - SQL connecton
     * @param gson - json utility
     * @return - instance of the manager
     */
	public static BillConfigDestinationManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		// Only the first call builds anything. Later calls return that same manager and ignore the
		// jdbcHelper and gson passed to them.
		if(manager==null) {
			BillConfigDestinationDao dao = new BillConfigDestinationDao(jdbcHelper);
			manager = new BillConfigDestinationManager(dao, gson);			
		}
		return manager;
	}
	
	private BillConfigDestinationManager(BillConfigDestinationDao dao, Gson gson) {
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
		// Create path: request parameters become a bean, the DAO inserts it, and the entity the
		// DAO returns is serialized as the reply.
		BillConfigDestination instance = BillConfigDestination.getCreator().createBean(parameters);
		BillConfigDestination createdInstance = getDao().insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);	
	}

	@Override
	public String deleteEntity(String pkValue) {
		// The DAO returns the deleted entity, and that entity is what gets wrapped into the reply.
		BillConfigDestination instance = getDao().deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);	
	}

	@Override
	public String getEntity(String pkValue) {
		BillConfigDestination instance = getDao().getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);	
	}

	@Override
	public String updateEntity(Map<String,String[]> parameters) {
		// The creator reads the key from the "id" parameter, so an update request must carry it
		// for the DAO to know which row to change.
		BillConfigDestination instance = BillConfigDestination.getCreator().createBean(parameters);
		BillConfigDestination updatedInstance = getDao().updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);	
	}
	
	@Override
	public BillConfigDestinationDao getDao() {
		return dao;
	}
	
	@Override
	public Gson getGson() {
		return gson;
	}

	@Override
	protected BillConfigDestination createEntityFromDefault() {
		return null;
	}
	
	@Override
	public BillConfigDestination createBeanFromMap(Map parameters) {
		return null;
	}

}
