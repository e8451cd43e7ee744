/*
 * Serves provisioning-category requests. processRequestParameters reads the service, object,
 * objecttype and operation parameters and routes each request to a list, single fetch, create,
 * update, delete or reference lookup. Each of these builds Criteria or a ProvisioningCategory from
 * the request map, calls the ProvisioningCategoryDao and wraps the result as JSON with the shared
 * Gson. One static manager instance is shared, but getInstance swaps its dao on every call. Create
 * runs a duplicate check through the dao and then takes the same path as update.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.ref.Ref;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;
import com.aldaro.pbx.server.manager.entity.EntityValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProvisioningCategoryManager extends	EntityManagerAbstract<ProvisioningCategory, ProvisioningCategoryDao> {
	public static Logger logger = Logger.getLogger(ProvisioningCategoryManager.class);
	/**
	 * Created on the first getInstance call and never replaced afterwards; only its dao changes.
	 */
	private static ProvisioningCategoryManager manager;
	 
	private Gson gson;
	private ProvisioningCategoryDao dao;
	private List<Criteria> filter;

	/**
	 * Always builds a fresh dao for the given directory, and on later calls puts it into the
	 * existing manager. Every holder of the manager then reads and writes under the directory
	 * passed last. The manager keeps the Gson from the first call, while each new dao gets the one
	 * passed now.
	 */
	public static ProvisioningCategoryManager getInstance(String provisioningModelDirectory,
			Gson gson) {
		ProvisioningCategoryDao dao = new ProvisioningCategoryDao(provisioningModelDirectory, gson);
		if (manager == null) {
			manager = new ProvisioningCategoryManager(dao, gson);
		}
		else{
			manager.setDao(dao);
		}
		return manager;
	}
	
	private ProvisioningCategoryManager(ProvisioningCategoryDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}
	
	@Override
	public String getHttpPkName() {
		return ProvisioningCategory.httpPkName;
	}
	
	/**
	 * Returns a plain message rather than JSON when service, object or operation is missing.
	 * Returns null when the combination matches no branch, for example service=entity with a fetch
	 * whose objecttype is neither grid nor form. Delete uses only the primary-key parameter.
	 */
	@Override
	public String processRequestParameters(Map<String, String[]> parameters) {
		String jsonResult = null;

		String service = Utils.getParameterAsString(parameters, "service");
		String object = Utils.getParameterAsString(parameters, "object");
		String objecttype = Utils.getParameterAsString(parameters, "objecttype");
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
		String pk = Utils.getParameterAsString(parameters, getHttpPkName());

		if ( service== null || object== null || operationType== null){
			logger.debug("service="+ service
					+ " object="+ object
					+ " objecttype="+ objecttype
					+ " operationType="+ operationType);
			return "wrong parameters in processRequestParameters";
		}

		if (service.equals("entity")){

			if (operationType.equals(DSOperationType.FETCH.getValue())){
				if ("grid".equals(objecttype)){
					jsonResult = getList(parameters);
				}
				else if ("form".equals(objecttype)){
					jsonResult = getEntity(parameters);
				}
			}
			else if (operationType.equals(DSOperationType.UPDATE.getValue())){
				jsonResult = updateEntity(parameters);
			}

			else if (operationType.equals(DSOperationType.ADD.getValue())){
				jsonResult = createEntity(parameters);
			}

			else if (operationType.equals(DSOperationType.REMOVE.getValue())){
				jsonResult = deleteEntity(pk);
			}
		}

		else if (service.equals("ref")){
			if (operationType.equals(DSOperationType.FETCH.getValue())){

				if ("ccProvisioningModelCategory".equals(object)){
					jsonResult = getCategoryRef(parameters);
				}
			}
		}

		return jsonResult;
	}

	@Override
	public void setFilter(List<Criteria> filter) {
	
	}
	
	@Override
	public void setFilter(Map<String, String[]> parameters) {
	
	}
	
	/**
	 * The multi criterion is appended only when the request already produced at least one
	 * criterion; otherwise the criteria list, possibly null, goes to the dao unchanged.
	 */
	@Override
	public String getList(Map<String, String[]> parameters) {
		List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);
		
		if (criteriaList != null && criteriaList.size() > 0){
			String multi = Utils.getParameterAsString(parameters, "multi");
			if (multi != null){
				criteriaList.add(new Criteria("multi", "equals", multi));
			}
		}
		
		List<ProvisioningCategory> list = dao.getListByFilter(criteriaList);
			
		return Utils.wrapListAsResponse(list, gson);
	}


	/**
	 * An absent or empty key wraps whatever createEntityFromDefault returns. Otherwise the lookup
	 * filters by level, tenant and key, plus multi when present; level and tenant are added even
	 * when null. The match comes back wrapped as a list, not a single object.
	 */
	@Override
	public String getEntity(Map<String, String[]> parameters) {
		final String pkValue = Utils.getParameterAsString(parameters, getHttpPkName());
		ProvisioningCategory entity = null;
		
		// create an entity from default if pkValue is null or empty
		if (pkValue == null || pkValue.isEmpty()){				
			entity = this.createEntityFromDefault();
			return Utils.wrapOneAsResponse(entity, gson);
		}
			
		String level = Utils.getParameterAsString(parameters, "level");
		String tenant = Utils.getParameterAsString(parameters, "tenant");

		List<Criteria> criteriaList = new ArrayList<Criteria>();
		criteriaList.add(new Criteria("level", "equals", level));
		criteriaList.add(new Criteria("tenant", "equals", tenant));
				
		criteriaList.add(new Criteria(this.getHttpPkName(), "equals", pkValue));  

		String multi = Utils.getParameterAsString(parameters, "multi");
		if (multi != null){
			criteriaList.add(new Criteria("multi", "equals", multi));
		}
		
		List<ProvisioningCategory> oneItemAsList = dao.getListByFilter(criteriaList);
		
		return Utils.wrapListAsResponse(oneItemAsList, gson);
	}
	
	@Override
	public String getEntity(String pkValue) {
		return null;
	}

	@Override
	protected ProvisioningCategory createEntityFromDefault() {
		return null;
	}

	/**
	 * A category the dao already finds aborts with a validation error keyed to the name field;
	 * otherwise creation is the same save as updateEntity.
	 */
	@Override
	public String createEntity(Map<String, String[]> parameters) {
		if (checkDuplicates(parameters)){
			throw new EntityValidationException("ccProvisioningCategory", "name", "provisioning_model_category_name_duplicate");
		}
		return updateEntity(parameters);
	}

	@Override
	public boolean checkDuplicates(Map<String, String[]> parameters) {
		ProvisioningCategory entity = createBeanFromMap(parameters);
		return dao.isCategoryExist(entity);
	}

	/**
	 * The response carries the entity as the dao returns it after saving, not the one built from
	 * the request.
	 */
	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		ProvisioningCategory entity = createBeanFromMap(parameters);
		ProvisioningCategory updatedEntity = dao.updateEntity(entity);
		return Utils.wrapOneAsResponse(updatedEntity, gson);
	}

	@Override
	public ProvisioningCategory createBeanFromMap(Map<String, String[]> parameters) {
		return new ProvisioningCategory(parameters, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		ProvisioningCategory deletedEntity = dao.deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(deletedEntity, gson);
	}

	public List<Ref> getCategoryRefList(Map<String, String[]> parameters){
		return dao.getCategoryRef(parameters);
	}
	
	/**
	 * Returns null unless service is ref and object is exactly ccProvisioningModelCategory, the
	 * pair processRequestParameters sends here. The references come from the dao, which receives
	 * the whole parameter map.
	 */
	public String getCategoryRef(Map<String, String[]> parameters) {

		String service = Utils.getParameterAsString(parameters, "service");
		String refObject = Utils.getParameterAsString(parameters, "object");

		if (service == null || !service.equals("ref")){
			return null;
		}

		if (refObject == null || refObject.isEmpty() || !"ccProvisioningModelCategory".equals(refObject)){
			return null;
		}

		List<Ref> references = getCategoryRefList(parameters);
		return Utils.wrapListAsResponse(references, gson);
	}

	@Override
	public ProvisioningCategoryDao getDao() {
		return dao;
	}

	/**
	 * Called by getInstance to point the shared manager at a new directory.
	 */
	public void setDao(ProvisioningCategoryDao dao) {
		this.dao = dao;
	}
}
