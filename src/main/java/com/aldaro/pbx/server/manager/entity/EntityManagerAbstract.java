/*
 * Gives entity managers a common request dispatcher. processRequestParameters reads service,
 * object, objecttype, the operation type and the primary key from the request map, applies
 * setFilter, then routes to a list, a single fetch, an update, a create or a delete. Each route
 * gets data from getDao() and turns it into a JSON response string through Utils with getGson().
 * Subclasses must supply createEntityFromDefault, createBeanFromMap, setFilter, getEntity by key,
 * createEntity and getHttpPkName.
 */
package com.aldaro.pbx.server.manager.entity;

import com.google.gson.Gson;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class EntityManagerAbstract<E extends Entity<E>,D extends EntityDao<E>> implements EntityManager<D>{
	
	public static Logger logger = Logger.getLogger(EntityManagerAbstract.class);	


	@Override
	public String processRequestParameters(Map<String, String[]> parameters) {

		String jsonResult = null;
		String service = Utils.getParameterAsString(parameters, "service");
		String object = Utils.getParameterAsString(parameters, "object");
		String objecttype = Utils.getParameterAsString(parameters, "objecttype");
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
		String pk = Utils.getParameterAsString(parameters, getHttpPkName());
		

		// All four routing parameters must be present; otherwise a plain message, not JSON, is
		// returned and nothing is filtered or dispatched.
		if (service == null || object == null || objecttype == null || operationType == null) {
			logger.debug("service=" + service +
					" object=" + object + 
					" objecttype=" + objecttype + 
					" operationType=" + operationType );

			return "wrong parameters in processRequestParameters";
		}
		
		// setFilter runs for every request that passed the check above, before any operation is
		// chosen and whatever the operation type.
		setFilter(parameters);
		

		// A fetch whose objecttype is neither grid nor form, or an operation type matching none of
		// the four, leaves jsonResult null, and null is returned.
		if (operationType.equals(DSOperationType.FETCH.getValue())) {
			if (objecttype.equals("grid")) 
				jsonResult = getList(parameters);
			else if (objecttype.equals("form")) 
				jsonResult = getEntity(parameters);
		}
		else if (operationType.equals(DSOperationType.UPDATE.getValue())) {
			jsonResult = updateEntity(parameters);
		}
		else if (operationType.equals(DSOperationType.ADD.getValue())) {
			jsonResult = createEntity(parameters);
		} 
		else if (operationType.equals(DSOperationType.REMOVE.getValue())) {
			// A key containing a comma, e.g. "3,7", is treated as several ids and goes to the CSV
			// delete; a key like "7" goes to the single delete.
			if (pk.indexOf(",") != -1)
				jsonResult = deleteEntityIdsAsCSV(pk); // "," separated ids
			else
				jsonResult = deleteEntity(pk); 
		}

		return jsonResult;
	}

        
	@Override
	public String getList(Map<String, String[]> parameters) {
		// The paged wrapper is used only when both tl_pageSize and tl_page are non-empty, e.g.
		// tl_page=2 and tl_pageSize=20 pass 2 and 20 along with the total count. Integer.valueOf
		// throws NumberFormatException on non-numeric values.
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");
		List<E> list = getDao().getListBy(parameters);
		// The count is queried on every call but only passed on when both paging values are
		// present.
		int totalRows=getDao().getRecordsCountBy(parameters);
		String result = null;
		if (pageSize != null && pageSize.isEmpty()==false && pageNum != null && pageNum.isEmpty()==false)
			result = Utils.wrapListAsResponse(list, getGson(), totalRows, Integer.valueOf(pageNum), Integer.valueOf(pageSize));
		else 
			result = Utils.wrapListAsResponse(list, getGson());
		
		return result;
	}
        
        
        
        
	@Override
	public String deleteEntity(String pkValue) {
        
		// The DAO returns the removed entity, which is wrapped as a one-record response.
		E entity = getDao().deleteEntity(pkValue);
		
		return Utils.wrapOneAsResponse(entity, getGson());
	}
        

        @Override
        public String deleteEntityIdsAsCSV(String pkValuesAsCsv){
            // The DAO returns a string of ids, sent back under the key named by getHttpPkName().
            String pks=getDao().deleteEntityIdsAsCSV(pkValuesAsCsv);
            return Utils.wrapStringValueAsResponse(getHttpPkName(), pks);
        }
        /**
         * return the entity with the requested pk, or a default one when no pk is given
         * @param parameters
         * @return 
         */
        @Override
	public String getEntity(Map<String, String[]> parameters) {

		// A missing or empty key yields a default entity from createEntityFromDefault. Otherwise
		// the call goes to getEntity(String), whose result is returned as is.
		String pkValue = Utils.getParameterAsString(parameters, getHttpPkName());
		E entity = null;
		if (pkValue == null || pkValue.isEmpty())
			entity = createEntityFromDefault();
		else 
			return getEntity(pkValue);
		
		return Utils.wrapOneAsResponse(entity, getGson());
	}

   
        
        @Override
	public String updateEntity(Map<String, String[]> parameters) {
		// The subclass rebuilds the whole entity from the request map. The response wraps what the
		// DAO returns, not the object built here.
		E entity = createBeanFromMap(parameters);
		E updatedEntity = getDao().updateEntity(entity);
		return Utils.wrapOneAsResponse(updatedEntity, getGson());
	}
	
	
	/**
	 * Reports no duplicates unless a subclass overrides it.
	 */
	@Override
	public boolean checkDuplicates(Map<String, String[]> parameters) {
		return false;
	}

	@Override
	public Gson getGson() {
		return null;
	}

	@Override
	public D getDao() {
		return null;
	}
	
	/**
	 * Subclass hook that builds the entity returned when a form is fetched without a key.
	 */
	protected abstract E createEntityFromDefault();
	
	
	/**
	 * Subclass hook that maps request parameters onto a new entity; updateEntity relies on it.
	 */
	public abstract E createBeanFromMap(Map<String, String[]> parameters);
	
   
	

}
