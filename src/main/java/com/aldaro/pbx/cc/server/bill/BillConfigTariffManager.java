/*
 * Turns HTTP parameter maps into tariff DAO calls and wraps each result as a JSON response string
 * with the shared Gson. Creates and updates parse parameters with BillConfigTariff's creator,
 * while deletes and lookups pass the key string straight to the DAO. One instance, built lazily in
 * getInstance, holds the DAO, the Gson and the optional filter for all callers.
 */
package com.aldaro.pbx.cc.server.bill;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

public class BillConfigTariffManager extends EntityManagerAbstract<BillConfigTariff, BillConfigTariffDao> {

	private static BillConfigTariffManager manager = null;
	  	
	private Gson gson; 
    private BillConfigTariffDao dao;
    /**
     * Once setFilter(List) stores a non-null list, getList stops querying the DAO.
     */
    private List<Criteria> filter;

    /**
     * The first call builds the DAO from its JdbcHelper and keeps its Gson; later calls ignore
     * both arguments and return the same manager.
     */
    public static BillConfigTariffManager getInstance(JdbcHelper jdbcHelper, Gson gson){
    	
    	if (manager == null) {
    		manager=new BillConfigTariffManager(new BillConfigTariffDao(jdbcHelper), gson);
    	}
    	return manager;
    }
    
	private BillConfigTariffManager(BillConfigTariffDao dao, Gson gson) {
		super();
		this.dao = dao;
		this.gson = gson;			
	}

	@Override
    public String getHttpPkName() {
        return BillConfigTariff.httpPkName;
    }

	@Override
	protected BillConfigTariff createEntityFromDefault(){
		return null;
	}
	
	@Override
	public BillConfigTariff createBeanFromMap(Map parameters){
		return null;
	}
	
    @Override
    public void setFilter(Map<String, String[]> parameters) {
    	
    }
    
    @Override
    public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}
    
    @Override
    public String getList(Map<String, String[]> parameters){
    	List<BillConfigTariff> list=null;
    	// The tenant comes from the "current_tenant_id" parameter. An empty or missing value makes
    	// the DAO's list SQL return tariffs for all tenants.
    	String tenantId = Utils.getParameterAsString(parameters, BillConfigTariff.httpTenantId);
    	if (filter==null){
    		list = dao.getListBy(tenantId);
    	}
    	    	
        // When a filter is set, list stays null and that null is what gets wrapped.
        return Utils.wrapListAsResponse(list, gson);
    }

    @Override
    public String createEntity(Map<String, String[]> parameters){
    	
    	// createBean also parses an id parameter, but the insert SQL has no id column, so a null
    	// id leaves only the four insert placeholders bound.
    	BillConfigTariff instance = 
				BillConfigTariff.getCreator().createBean(parameters);
			
		BillConfigTariff createdInstance = dao.insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);
    }
    
    @Override
    public String deleteEntity(String pkValue){
    	BillConfigTariff instance = dao.deleteEntity(pkValue);
        return Utils.wrapOneAsResponse(instance, gson);
    }
    
    @Override
    public String getEntity(String pkValue){
    	BillConfigTariff instance = dao.getEntity(pkValue);
    	return Utils.wrapOneAsResponse(instance, gson);
    }
    
    @Override
    public String updateEntity(Map<String, String[]> parameters){
    	// The "id" parameter feeds the UPDATE's WHERE placeholder; without it, the fifth
    	// placeholder is never bound.
    	BillConfigTariff instance = BillConfigTariff.getCreator().createBean(parameters);
    	BillConfigTariff updatedInstance = dao.updateEntity(instance);
        return Utils.wrapOneAsResponse(updatedInstance, gson);
    }
    
    @Override
    public BillConfigTariffDao getDao() {
		return dao;
	}

	/**
	 * Swaps the DAO for every later call, because the manager is a shared single instance.
	 */
	public void setDao(BillConfigTariffDao dao) {
		this.dao = dao;
	}

}
