/*
 * Answers read-only fetches about phone models by reading provisioning categories from a directory
 * through ProvisioningCategoryDao and flattening them. getInstance keeps one shared manager but
 * swaps in a new DAO on every call, so the directory of the latest call serves all later requests.
 * processRequestParameters first checks the request and loads the categories filtered by tenant
 * and multi. It then either lists one row per phone per category, or lists, through
 * getModelFilesRef, the configuration files of the categories that name one model.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.common.provisioning.ProvisioningCfgfileType;
import com.aldaro.pbx.cc.server.ref.Ref;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Phone models exist only as the phones that the categories name, so this manager reads the
 * categories (SYSTEM, USER and, with multi=1, those of "tenant") and changes nothing.
 * ccProvisioningModel lists {model, category, level, tenant} per phone of each category;
 * ref ccProvisioningModelFiles lists the configuration files of the categories that name "model",
 * k being the ccProvisioningCfgfile key "LEVEL:tenant:fileName".
 */
public class ProvisioningModelManager {
	public static Logger logger = Logger.getLogger(ProvisioningModelManager.class);
	/**
	 * Shared by every caller; getInstance creates it once and afterwards only replaces its dao.
	 */
	private static ProvisioningModelManager manager;

	private Gson gson;
	private ProvisioningCategoryDao dao;

	/**
	 * Like ProvisioningCategoryManager: each call points the shared manager at a new DAO for the
	 * given directory; the Gson of the first call stays.
	 */
	public static ProvisioningModelManager getInstance(String provisioningModelDirectory, Gson gson) {
		// A DAO is built on every call, even when the manager already exists, and replaces the
		// previous one, so code already holding the manager sees the change too.
		ProvisioningCategoryDao dao = new ProvisioningCategoryDao(provisioningModelDirectory, gson);
		if (manager == null) {
			manager = new ProvisioningModelManager(dao, gson);
		} else {
			manager.dao = dao;
		}
		return manager;
	}

	private ProvisioningModelManager(ProvisioningCategoryDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	/**
	 * Only fetches are answered; anything else returns null.
	 */
	public String processRequestParameters(Map<String, String[]> parameters) {
		String service = Utils.getParameterAsString(parameters, "service");
		String object = Utils.getParameterAsString(parameters, "object");
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());

		// A missing service, object or operation type yields this error text rather than null, so
		// it differs from the answer to an unsupported request.
		if (service == null || object == null || operationType == null) {
			logger.debug("service=" + service + " object=" + object + " operationType=" + operationType);
			return "wrong parameters in processRequestParameters";
		}
		if (!operationType.equals(DSOperationType.FETCH.getValue())) {
			return null;
		}

		// Both criteria are added even when the parameter is absent, so the DAO then gets a null
		// value for it; the categories are loaded before the object is checked, so an unknown
		// object still reads them.
		List<Criteria> criteria = new ArrayList<Criteria>();
		criteria.add(new Criteria("tenant", "equals", Utils.getParameterAsString(parameters, "tenant")));
		criteria.add(new Criteria("multi", "equals", Utils.getParameterAsString(parameters, "multi")));
		List<ProvisioningCategory> categories = dao.getListByFilter(criteria);

		if (service.equals("entity") && "ccProvisioningModel".equals(object)) {
			List<Map<String, String>> models = new ArrayList<Map<String, String>>();
			for (ProvisioningCategory category : categories) {
				// One row per phone per category, so a phone named by two categories appears
				// twice, each time with that category's name, level and tenant.
				for (ProvisioningCategory.CategoryPhone phone : category.getPhones_list()) {
					Map<String, String> model = new LinkedHashMap<String, String>();
					model.put("model", phone.getPhone());
					model.put("category", category.getName());
					model.put("level", category.getLevel().name());
					model.put("tenant", category.getTenant());
					models.add(model);
				}
			}
			return Utils.wrapListAsResponse(models, gson);
		} else if (service.equals("ref") && "ccProvisioningModelFiles".equals(object)) {
			// The model parameter selects which categories contribute their files.
			return Utils.wrapListAsResponse(getModelFilesRef(categories, Utils.getParameterAsString(parameters, "model")), gson);
		}
		return null;
	}

	/**
	 * v is "fileName | TYPE | category".
	 */
	private List<Ref> getModelFilesRef(List<ProvisioningCategory> categories, String model) {
		List<Ref> references = new ArrayList<Ref>();
		for (ProvisioningCategory category : categories) {
			// Matching uses String.equals on the phone name, so it is exact and case-sensitive;
			// once true, the || skips the remaining comparisons.
			boolean hasModel = false;
			for (ProvisioningCategory.CategoryPhone phone : category.getPhones_list()) {
				hasModel = hasModel || phone.getPhone().equals(model);
			}
			if (!hasModel) {
				continue;
			}
			// A null tenant becomes empty so the key keeps both colons, e.g. a SYSTEM category
			// with file a.cfg gives SYSTEM::a.cfg.
			String tenant = category.getTenant() == null ? "" : category.getTenant();
			// Types are visited in their declaration order; a category with no list for a type
			// adds nothing for it.
			for (ProvisioningCfgfileType type : ProvisioningCfgfileType.values()) {
				List<ProvisioningCategory.CategoryConffile> conffiles = category.getConffileListByType(type);
				if (conffiles != null) {
					for (ProvisioningCategory.CategoryConffile conffile : conffiles) {
						// Example: USER category office, tenant t1, file a.cfg of type T gives k
						// USER:t1:a.cfg and v made of a.cfg, T and office joined by
						// REF_HTML_SEPARATOR.
						references.add(new Ref(category.getLevel().name() + ":" + tenant + ":" + conffile.getConffile(),
								conffile.getConffile() + ProvisioningCfgfileDao.REF_HTML_SEPARATOR + type.name()
										+ ProvisioningCfgfileDao.REF_HTML_SEPARATOR + category.getName()));
					}
				}
			}
		}
		return references;
	}

}
