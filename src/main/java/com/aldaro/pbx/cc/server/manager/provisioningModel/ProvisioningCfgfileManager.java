/*
 * Routes grid requests for configuration files to a ProvisioningCfgfileDao, mostly through
 * EntityManagerAbstract's dispatch. Removal and single-file reads hand the whole parameter map to
 * the DAO, while create and update build a bean with createBeanFromMap. A static instance is
 * shared, and getInstance swaps its DAO on every call, so all callers use the DAO of the most
 * recent directory.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.common.provisioning.ProvisioningCfgfileType;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;
import com.aldaro.pbx.server.manager.entity.EntityValidationException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads, writes and deletes the configuration files of a level through ProvisioningCfgfileDao.
 * The key parameter "name" holds a file name or a "LEVEL:tenant:fileName" key; level, tenant,
 * category, type and fileText are plain parameters.
 */
public class ProvisioningCfgfileManager extends EntityManagerAbstract<ProvisioningCfgfile, ProvisioningCfgfileDao> {
	public static Logger logger = Logger.getLogger(ProvisioningCfgfileManager.class);
	private static ProvisioningCfgfileManager manager;

	private Gson gson;
	private ProvisioningCfgfileDao dao;

	/**
	 * Like ProvisioningCategoryManager: each call points the shared manager at a new DAO for the
	 * given directory; the Gson of the first call stays.
	 */
	public static ProvisioningCfgfileManager getInstance(String provisioningModelDirectory, Gson gson) {
		// A DAO is built on every call, even when the directory has not changed.
		ProvisioningCfgfileDao dao = new ProvisioningCfgfileDao(provisioningModelDirectory, gson);
		if (manager == null) {
			manager = new ProvisioningCfgfileManager(dao, gson);
		} else {
			// The new DAO gets this call's Gson, while responses still use the manager's first
			// one.
			manager.setDao(dao);
		}
		return manager;
	}

	private ProvisioningCfgfileManager(ProvisioningCfgfileDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return ProvisioningCfgfile.getHttpPkNameStatic();
	}

	/**
	 * As EntityManagerAbstract, except that removal hands all parameters to the DAO, which also
	 * takes the file out of its category.
	 */
	@Override
	public String processRequestParameters(Map<String, String[]> parameters) {
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
		// Any other operation goes to the base class unchanged.
		if (DSOperationType.REMOVE.getValue().equals(operationType)) {
			return Utils.wrapOneAsResponse(dao.deleteEntity(parameters), gson);
		}
		return super.processRequestParameters(parameters);
	}

	@Override
	public void setFilter(List<Criteria> filter) {
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {
	}

	@Override
	public String getEntity(Map<String, String[]> parameters) {
		// The whole map goes to the DAO rather than only the key.
		return Utils.wrapOneAsResponse(dao.getEntity(parameters), gson);
	}

	@Override
	public String getEntity(String pkValue) {
		return null;
	}

	@Override
	protected ProvisioningCfgfile createEntityFromDefault() {
		return null;
	}

	/**
	 * Creating shares the write path of updating, but a file that already exists is refused.
	 */
	@Override
	public String createEntity(Map<String, String[]> parameters) {
		// checkDuplicates parses the parameters through createBeanFromMap, so a bad level or type
		// fails here before anything is written.
		if (checkDuplicates(parameters)) {
			throw new EntityValidationException("ccProvisioningCfgfile", getHttpPkName(), "provisioning_cfgfile_name_duplicate");
		}
		return updateEntity(parameters);
	}

	@Override
	public boolean checkDuplicates(Map<String, String[]> parameters) {
		return dao.isFileExist(createBeanFromMap(parameters));
	}

	@Override
	public ProvisioningCfgfile createBeanFromMap(Map<String, String[]> parameters) {
		ProvisioningCfgfile instance = new ProvisioningCfgfile();
		// A "LEVEL:tenant:fileName" key is cut down to the file name; level and tenant come only
		// from their own parameters.
		instance.setFileName(ProvisioningCfgfile.getNameFromTriple(Utils.getParameterAsString(parameters, getHttpPkName())));
		// level and type must be exact constant names such as USER or COMMON: valueOf is
		// case-sensitive and throws IllegalArgumentException on other text and
		// NullPointerException when the parameter is missing.
		instance.setLevel(Level.valueOf(Utils.getParameterAsString(parameters, "level")));
		instance.setTenant(Utils.getParameterAsString(parameters, "tenant"));
		instance.setCategory(Utils.getParameterAsString(parameters, "category"));
		instance.setType(ProvisioningCfgfileType.valueOf(Utils.getParameterAsString(parameters, "type")));
		instance.setFileText(Utils.getParameterAsString(parameters, "fileText"));
		return instance;
	}

	@Override
	public ProvisioningCfgfileDao getDao() {
		return dao;
	}

	public void setDao(ProvisioningCfgfileDao dao) {
		this.dao = dao;
	}

	@Override
	public Gson getGson() {
		return gson;
	}

}
