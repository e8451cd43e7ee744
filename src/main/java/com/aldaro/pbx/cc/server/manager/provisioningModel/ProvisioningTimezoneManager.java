/*
 * Serves provisioning-timezone entity and reference requests, turning HTTP parameter maps into DAO
 * calls and Gson-wrapped JSON replies. processRequestParameters is the single entry point: it
 * reads service, operation type and object type and dispatches to the list, form, add, update,
 * remove or reference handlers. All handlers share the gson instance and the current
 * ProvisioningTimezoneDao, which getInstance replaces on every call. The category reference list
 * also pulls category refs from ProvisioningCategoryManager and drops those already covered by a
 * stored timezone map.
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

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class ProvisioningTimezoneManager
	extends EntityManagerAbstract<ProvisioningTimezone, ProvisioningTimezoneDao> {

	public static Logger logger = Logger.getLogger( ProvisioningTimezoneManager.class );
	/**
	 * Process-wide instance, created by the first getInstance call and afterwards only given a
	 * fresh DAO.
	 */
	private static ProvisioningTimezoneManager manager;

	private Gson gson;
	private ProvisioningTimezoneDao dao;
	private List<Criteria> filter;



	/**
	 * Builds a new DAO from the directory, JDBC helper and Gson on every call. The first call
	 * creates the instance around it. Later calls keep the first Gson but swap in the new DAO, so
	 * requests always go through the most recently supplied JDBC helper.
	 */
	public static ProvisioningTimezoneManager getInstance(
			String provisioningModelDirectory,
			JdbcHelper jdbcHelper,
			Gson gson) {
		ProvisioningTimezoneDao dao = new ProvisioningTimezoneDao( provisioningModelDirectory, jdbcHelper, gson );
		if (manager == null) {
			manager = new ProvisioningTimezoneManager( dao, gson );
		} else {
			manager.setDao( dao );
		}
		return manager;
	}


	private ProvisioningTimezoneManager(ProvisioningTimezoneDao dao, Gson gson) {
		super();
		this.dao = dao;
		this.gson = gson;
	}


	@Override
	public String getHttpPkName() {
		return ProvisioningTimezone.httpPkName;
	}


	/**
	 * Routes on service first: entity covers the CRUD operations and ref covers the two reference
	 * lists. It returns an error text when service, object or operation type is missing. It
	 * returns null for any combination that matches no branch, for example a fetch whose
	 * objecttype is neither grid nor form; objecttype itself is not required by the check.
	 */
	@Override
	public String processRequestParameters(Map<String, String[]> parameters) {
		String jsonResult = null;

		String service = Utils.getParameterAsString( parameters, "service" );
		String object = Utils.getParameterAsString( parameters, "object" );
		String objecttype = Utils.getParameterAsString( parameters, "objecttype" );
		String operationType = Utils.getParameterAsString( parameters, DSOperationType.PARAMETER.getValue() );
		// Read under the entity's HTTP key name; only the remove branch uses it.
		String pk = Utils.getParameterAsString(parameters, getHttpPkName());

		if (service == null || object == null || operationType == null) {
			logger.debug("service="+service + " object="+object+" objecttype="+objecttype + " operationType="+operationType);
			return "wrong parameters in processRequestParameters";
		}

		if (service.equals("entity")) {
			
			if ( operationType.equals( DSOperationType.FETCH.getValue()) ) {

				if ("grid".equals(objecttype)) {
					jsonResult = this.getList(parameters);
				} else if ("form".equals(objecttype)) {
					jsonResult = this.getEntity(parameters);
				}
				
			} else if ( operationType.equals( DSOperationType.UPDATE.getValue() ) ) {	
				jsonResult = this.updateEntity( parameters );
				
			} else if ( operationType.equals( DSOperationType.ADD.getValue() ) ) {
				jsonResult = this.createEntity( parameters );

			} else if ( operationType.equals( DSOperationType.REMOVE.getValue() ) ) {
				jsonResult = this.deleteEntity( pk );
			}
			
		} else if (service.equals("ref")) {
			if ( operationType.equals( DSOperationType.FETCH.getValue() ) ) {
				// The object name picks the reference builder, and each builder checks service and
				// object again on its own.
				if ( "ccProvisioningTimezoneCategory".equals(object) ) {
					jsonResult = this.getCategoryRef ( parameters );

				} else if ( "ccProvisioningTimezonemapForModel".equals(object) ) {
					jsonResult = this.getTimezonemapForModelRef ( parameters );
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


	@Override
	public String getList(Map<String, String[]> parameters) {
		List<ProvisioningTimezone> list = this.getListOfProvisioningTimezones( parameters );
		return Utils.wrapListAsResponse( list, gson );
	}



	private List<ProvisioningTimezone> getListOfProvisioningTimezones(Map<String, String[]> parameters) {
		List<Criteria> criteriaList = Utils.getCriteriaList( parameters, gson, logger );
		return dao.getListByFilter( criteriaList );
	}


	/**
	 * Chooses the lookup in this order. A non-empty model fetches that model's record directly.
	 * Otherwise an empty primary key asks createEntityFromDefault for a new record. Otherwise the
	 * record is fetched by level and key together and returned as a list of matches rather than as
	 * one object.
	 */
	@Override
	public String getEntity(Map<String, String[]> parameters) {
		String model = Utils.getParameterAsString( parameters, "model" );

		if (model != null && !model.isEmpty()) {

			ProvisioningTimezone entity = dao.getProvisioningTimezoneByModel( model );
			return Utils.wrapOneAsResponse( entity, gson );

		} else {

			String pkValue = Utils.getParameterAsString( parameters, this.getHttpPkName() );

			ProvisioningTimezone entity = null;
			if (pkValue == null || pkValue.isEmpty()) {

				entity = this.createEntityFromDefault();
				return Utils.wrapOneAsResponse( entity, gson );

			} else {

				String level = Utils.getParameterAsString( parameters, "level" );
				
				List<Criteria> criteriaList = new ArrayList<Criteria>();
				criteriaList.add( new Criteria("level","equals", level) );
				criteriaList.add( new Criteria(this.getHttpPkName(),"equals", pkValue) );
	
				List<ProvisioningTimezone> oneItemAsList = dao.getListByFilter( criteriaList );
				return Utils.wrapListAsResponse( oneItemAsList, gson );
			}
		}
	}


	@Override
	public String getEntity(String pkValue) {
		return null;
	}


	@Override
	protected ProvisioningTimezone createEntityFromDefault() {
		return null;
	}


	@Override
	public String createEntity(Map<String, String[]> parameters) {
		// The duplicate check runs before any write; an existing category fails the add with a
		// validation error on the name field. Otherwise the add goes through the same DAO write as
		// an update.
		if ( this.checkDuplicates( parameters ) ) {
			throw new EntityValidationException( "ccProvisioningTimezone", "name", "provisioning_model_category_name_duplicate" );
		}
		return this.updateEntity( parameters );
	}



	/**
	 * Builds a bean from the request only to ask the DAO whether its category exists; updateEntity
	 * parses the parameters again afterwards.
	 */
	@Override
	public boolean checkDuplicates(Map<String, String[]> parameters) {
		ProvisioningTimezone entity = createBeanFromMap( parameters );
		return dao.isCategoryExist( entity );
	}



	/**
	 * Shared by add and update; the client receives what the DAO returns, not the submitted bean.
	 */
	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		ProvisioningTimezone entity = createBeanFromMap( parameters );
		ProvisioningTimezone updatedEntity = dao.updateEntity( entity  );
		return Utils.wrapOneAsResponse( updatedEntity, gson );
	}

	@Override
	public ProvisioningTimezone createBeanFromMap(Map<String, String[]> parameters) {
		return new ProvisioningTimezone( parameters, gson );
	}


	@Override
	public String deleteEntity(String pkValue) {
		ProvisioningTimezone deletedEntity = dao.deleteEntity( pkValue );
		return Utils.wrapOneAsResponse( deletedEntity, gson );
	}


	/**
	 * Returns the category refs not yet used by a stored timezone map, so only free categories are
	 * offered. It returns null unless service is ref and object is exactly
	 * ccProvisioningTimezoneCategory. The stored timezones are listed with the same request's
	 * criteria, so filter parameters also narrow which maps count as taken.
	 */
	public String getCategoryRef(Map<String, String[]> parameters) {
		List<Ref> references = null;

		String service = Utils.getParameterAsString( parameters, "service" );
		String refObject = Utils.getParameterAsString( parameters, "object" );

		if ( service != null && service.equals("ref") ) {

			if ( refObject == null || refObject.isEmpty() || !"ccProvisioningTimezoneCategory".equals(refObject) ) {
				return null;
			}
			
			// Passing the DAO's directory makes the category manager read the same provisioning
			// model location.
			String provisioningModelDirectory = this.getDao().getProvisioningModelDirectory();
			ProvisioningCategoryManager catManager = ProvisioningCategoryManager.getInstance( provisioningModelDirectory, gson );
			List<Ref> refs = catManager.getCategoryRefList( parameters );
			
			//list of tzs
			List<ProvisioningTimezone> ptz = this.getListOfProvisioningTimezones( parameters );
			Map<String, ProvisioningTimezone> map = ProvisioningTimezone.convertToMap( ptz );
			
			// With refs and maps both present, refs are filtered; with no maps, all refs pass
			// unchanged. If refs are null or empty while maps exist, references stays null and is
			// wrapped as such.
			if (refs != null && refs.size() > 0 && (map != null && map.size() > 0)) {
				references = new ArrayList<Ref>();

				for (int i = 0; i < refs.size(); i++) {
					Ref ref = refs.get(i);
					String key = ref.getK();
					// Keys must have at least three pipe-separated parts, and the third is matched
					// against the map keys. For example, a|b|c is kept only when the map has no
					// entry for c; a key with fewer parts throws ArrayIndexOutOfBoundsException.
					String keyParts[] = key.split( "\\|" );
					if (map.get( keyParts[2] ) == null) { // skip entries already present in the timezone map
						references.add( ref );
					}
				}
			} else if (map == null || map.size() == 0) {
				references = refs;
			}

			return Utils.wrapListAsResponse( references, gson );
		}

		return null;
	}


	//ref list of timezones of the model
	public String getTimezonemapForModelRef(Map<String, String[]> parameters) {

		// Null unless service is ref and object matches. A missing or unknown model gives a null
		// list, while a known model with an empty map gives an empty list.
		List<Ref> references = null;
		
		String service = Utils.getParameterAsString( parameters, "service" );
		String refObject = Utils.getParameterAsString( parameters, "object" );
		String model = Utils.getParameterAsString( parameters, "model" );

		if (service!=null && service.equals("ref")) {

			if ( refObject == null || refObject.isEmpty() || !"ccProvisioningTimezonemapForModel".equals(refObject) ) {
				return null;
			}

			//timezones of the requested provisioning model
			ProvisioningTimezone ptz = dao.getProvisioningTimezoneByModel( model );
			// The DAO is queried before the model is checked, so it also receives a null or empty
			// model.
			if ( model != null && model.length()>0 && ptz != null ) {

				references = new ArrayList<Ref>();

				Map<String, String> tzmap = ptz.getTimezonesMap();
				if (tzmap != null && tzmap.size() > 0) {
					// One ref per map entry, in the map's key iteration order; the map key becomes
					// the ref key.
					for ( String key : tzmap.keySet() ) {
						String val = tzmap.get( key );
						String label = composeLabel( key, val );
						Ref ref = new Ref( key, label );
						references.add( ref );
					}
				}
			}

			return Utils.wrapListAsResponse( references, gson );
		}

		return null;
	}


	/**
	 * Only the literal key default is renamed. For example, default with value X becomes Default
	 * Time Zone, then the DAO separator, then X; any other key is shown as is.
	 */
	private String composeLabel(String key, String val) {
		if ("default".equals( key )) {
			key = "Default Time Zone";
		}
		return key + ProvisioningTimezoneDao.REF_HTML_SEPARATOR + val;
	}


	@Override
	public ProvisioningTimezoneDao getDao() {
		return dao;
	}
	/**
	 * getInstance calls this to swap the DAO on the shared instance; every later request uses the
	 * new one.
	 */
	public void setDao(ProvisioningTimezoneDao dao) {
		this.dao = dao;
	}
	
}
