/*
 * Reads and writes provisioning categories as ini sections in one categories.txt per level,
 * picking the file from the level and, for TENANT, the tenant folder. Every read loads the file
 * afresh through getIni, and every change loads it, rewrites one section and stores the whole file
 * back, so nothing is cached between calls. getCategories is the only parser; lookup, filtering,
 * the reference list, updateEntity's file carry-over and deleteEntity all go through it.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.common.provisioning.ProvisioningCfgfileType;
import com.aldaro.pbx.cc.server.ref.Ref;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Categories live in categories.txt (ini4j) of their level: provisioning/ for SYSTEM,
 * user_provisioning/ for USER and user_provisioning/&lt;tenant&gt;/ for TENANT. A section
 * [name] holds one "phone" option per phone model and one option per file, named by its
 * ProvisioningCfgfileType.
 */
public class ProvisioningCategoryDao implements EntityDao<ProvisioningCategory> {
	public static Logger logger = Logger.getLogger(ProvisioningCategoryDao.class);
	public static final String PROVISIONING_FOLDER = "provisioning";
	public static final String USER_PROVISIONING_FOLDER = "user_provisioning";
	public static final String PROVISIONING_CATEGORIES_FILE = "categories.txt";
	public static final String PHONE_OPTION = "phone";
	public static final String REF_HTML_SEPARATOR = "&nbsp;&nbsp;|&nbsp;&nbsp;";

	private String provisioningModelDirectory;
	private Gson gson;

	public ProvisioningCategoryDao(String provisioningModelDirectory, Gson gson) {
		this.provisioningModelDirectory = provisioningModelDirectory;
		this.gson = gson;
	}

	private File getCategoriesFile(Level level, String tenant) {
		// A null level falls through to the SYSTEM path, e.g. <dir>/provisioning/categories.txt.
		String dirPath = provisioningModelDirectory + File.separator + PROVISIONING_FOLDER;
		if (Level.USER.equals(level)) {
			dirPath = provisioningModelDirectory + File.separator + USER_PROVISIONING_FOLDER;
		} else if (Level.TENANT.equals(level)) {
			// With directory /opt/m and tenant t1 this gives
			// /opt/m/user_provisioning/t1/categories.txt on a Unix separator.
			dirPath = provisioningModelDirectory + File.separator + USER_PROVISIONING_FOLDER + File.separator + tenant;
		}
		return new File(dirPath, PROVISIONING_CATEGORIES_FILE);
	}

	/**
	 * The categories file of the level, empty when the file does not exist yet.
	 */
	private Ini getIni(Level level, String tenant) {
		Ini ini = new Ini();
		// a category without phones or files is kept too
		Config config = Config.getGlobal().clone();
		config.setEmptySection(true);
		ini.setConfig(config);
		File file = getCategoriesFile(level, tenant);
		// Setting the file even when it is missing lets storeIni later create it at the same path.
		ini.setFile(file);
		if (file.exists()) {
			try {
				ini.load();
			} catch (IOException e) {
				throw new RuntimeException("getIni: " + file.getAbsolutePath(), e);
			}
		}
		return ini;
	}

	private void storeIni(Ini ini) {
		// Creates the level folder, e.g. a new tenant's, before the first store.
		ini.getFile().getParentFile().mkdirs();
		try {
			ini.store();
		} catch (IOException e) {
			// A store failure is not rethrown; it is logged only when debug is on, and callers
			// still return their category.
			if (logger.isDebugEnabled()) logger.debug(Utils.getStackTrace(e));
		}
	}

	public List<ProvisioningCategory> getCategories(Level level, String tenant) {
		List<ProvisioningCategory> categories = new ArrayList<ProvisioningCategory>();
		Ini ini = getIni(level, tenant);
		for (String name : ini.keySet()) {
			Profile.Section section = ini.get(name);
			// Sections keep file order; the tenant is kept only at TENANT level, so SYSTEM and
			// USER categories have a null tenant.
			ProvisioningCategory category = new ProvisioningCategory(name, level, Level.TENANT.equals(level) ? tenant : null);
			// getAll gives every value of a repeated option, e.g. two phone lines give two phones,
			// and null when the section has none.
			List<String> phones = section.getAll(PHONE_OPTION);
			if (phones != null) {
				for (String phone : phones) {
					category.getPhones_list().add(new ProvisioningCategory.CategoryPhone(phone));
				}
			}
			// Files are read from options named COMMON and PHONE; any other option except phone is
			// not read.
			for (ProvisioningCfgfileType type : ProvisioningCfgfileType.values()) {
				List<String> files = section.getAll(type.name());
				if (files != null) {
					List<ProvisioningCategory.CategoryConffile> conffiles = new ArrayList<ProvisioningCategory.CategoryConffile>();
					for (String file : files) {
						conffiles.add(category.new CategoryConffile(level, category.getTenant(), file, type));
					}
					// A type goes into the map only when the section names it, so absent types
					// stay absent.
					category.setConffileListByType(conffiles, type);
				}
			}
			categories.add(category);
		}
		return categories;
	}

	public ProvisioningCategory getCategory(Level level, String tenant, String name) {
		for (ProvisioningCategory category : getCategories(level, tenant)) {
			// Names match exactly and case-sensitively.
			if (category.getName().equals(name)) {
				return category;
			}
		}
		return null;
	}

	/**
	 * The new category is not saved here.
	 */
	public ProvisioningCategory getCategoryOrCreate(Level level, String tenant, String name) {
		ProvisioningCategory category = getCategory(level, tenant, name);
		if (category == null) {
			// The tenant is kept as given even for SYSTEM or USER, unlike categories read by
			// getCategories.
			category = new ProvisioningCategory(name, level, tenant);
		}
		return category;
	}

	public boolean isCategoryExist(ProvisioningCategory entity) {
		return getCategory(entity.getLevel(), entity.getTenant(), entity.getName()) != null;
	}

	/**
	 * SYSTEM and USER categories, and with multi=1 those of the tenant criterion, sorted by name
	 * and level. Criteria: name (equals, iContains), level (a Level value in any case, or all).
	 */
	@Override
	public List<ProvisioningCategory> getListByFilter(List<Criteria> criteria) {
		String tenant = null;
		boolean multi = false;
		if (criteria == null) {
			criteria = new ArrayList<Criteria>();
		}
		for (Criteria c : criteria) {
			if ("tenant".equals(c.getFieldName())) {
				tenant = c.getValue();
			} else if ("multi".equals(c.getFieldName())) {
				// Only the exact value "1" turns multi on.
				multi = "1".equals(c.getValue());
			}
		}
		List<ProvisioningCategory> list = getCategories(Level.SYSTEM, null);
		list.addAll(getCategories(Level.USER, null));
		if (multi && tenant != null) {
			list.addAll(getCategories(Level.TENANT, tenant));
		}
		Collections.sort(list, new Comparator<ProvisioningCategory>() {
			@Override
			public int compare(ProvisioningCategory o1, ProvisioningCategory o2) {
				// E.g. "acme" at SYSTEM gives key "acme1" and at TENANT "acme3", so equal names
				// run SYSTEM, USER, TENANT; the comparison is case-sensitive.
				return (o1.getName() + o1.getLevel().getOrderNum()).compareTo(o2.getName() + o2.getLevel().getOrderNum());
			}
		});
		for (Iterator<ProvisioningCategory> iterator = list.iterator(); iterator.hasNext();) {
			ProvisioningCategory category = iterator.next();
			for (Criteria c : criteria) {
				// Every criterion must pass; tenant and multi reach isMeet's final true, so they
				// pick files to read but never drop a category.
				if (!isMeet(category, c)) {
					iterator.remove();
					break;
				}
			}
		}
		if (logger.isDebugEnabled()) logger.debug("getListByFilter: size=" + list.size());
		return list;
	}

	private boolean isMeet(ProvisioningCategory category, Criteria c) {
		String value = c.getValue();
		// Null values and unknown fields always pass. For name, iContains is a case-insensitive
		// substring test and any other operator means exact match, e.g. "off" with iContains
		// matches "BackOffice".
		if ("name".equals(c.getFieldName()) && value != null) {
			if ("iContains".equals(c.getOperator())) {
				return category.getName().toLowerCase().contains(value.toLowerCase());
			}
			return category.getName().equals(value);
		} else if ("level".equals(c.getFieldName()) && value != null && !"all".equals(value)) {
			return category.getLevel().getValue().equalsIgnoreCase(value);
		}
		return true;
	}

	/**
	 * k is "&lt;level value&gt;|&lt;tenant&gt;|&lt;name&gt;", v is the name and the level.
	 */
	public List<Ref> getCategoryRef(Map<String, String[]> parameters) {
		List<Criteria> criteria = new ArrayList<Criteria>();
		// Only tenant and multi are passed, so every category of the chosen levels becomes a
		// reference.
		criteria.add(new Criteria("tenant", "equals", Utils.getParameterAsString(parameters, "tenant")));
		criteria.add(new Criteria("multi", "equals", Utils.getParameterAsString(parameters, "multi")));
		List<Ref> refs = new ArrayList<Ref>();
		for (ProvisioningCategory category : getListByFilter(criteria)) {
			String level = category.getLevel().getValue();
			// A SYSTEM or USER category has a null tenant, so its key reads e.g.
			// "user|null|office".
			refs.add(new Ref(level + "|" + category.getTenant() + "|" + category.getName(), category.getName() + REF_HTML_SEPARATOR + level));
		}
		return refs;
	}

	/**
	 * Replaces the category's section in the file of its level. A category without files keeps
	 * the files stored for it, as the category form sends none.
	 */
	@Override
	public ProvisioningCategory updateEntity(ProvisioningCategory category) {
		// The stored list for each type, or null where the stored category lacks that type, is put
		// into the incoming category, so its file map ends up the same as the stored one.
		ProvisioningCategory stored = category.hasAnyFiles() ? null : getCategory(category.getLevel(), category.getTenant(), category.getName());
		if (stored != null) {
			for (ProvisioningCfgfileType type : ProvisioningCfgfileType.values()) {
				category.setConffileListByType(stored.getConffileListByType(type), type);
			}
		}
		Ini ini = getIni(category.getLevel(), category.getTenant());
		// Removing and then adding the section rewrites it whole, so phones or files dropped from
		// the category vanish from the file.
		ini.remove(category.getName());
		Profile.Section section = ini.add(category.getName());
		for (ProvisioningCategory.CategoryPhone phone : category.getPhones_list()) {
			// Each phone becomes a repeated phone option, the form getCategories reads back with
			// getAll.
			section.add(PHONE_OPTION, phone.getPhone());
		}
		for (ProvisioningCfgfileType type : ProvisioningCfgfileType.values()) {
			List<ProvisioningCategory.CategoryConffile> conffiles = category.getConffileListByType(type);
			if (conffiles != null) {
				for (ProvisioningCategory.CategoryConffile conffile : conffiles) {
					section.add(type.name(), conffile.getConffile());
				}
			}
		}
		// The level's whole file is written, including the untouched sections loaded above.
		storeIni(ini);
		return category;
	}

	/**
	 * pkValue is "&lt;level&gt;:&lt;tenant&gt;:&lt;name&gt;", the level in any case (SYSTEM when
	 * empty). Returns the removed category, or null.
	 */
	@Override
	public ProvisioningCategory deleteEntity(String pkValue) {
		// The limit of 3 keeps further colons in the name, e.g. "tenant:t1:a:b" deletes category
		// "a:b" of tenant t1; a key with fewer than two colons throws
		// ArrayIndexOutOfBoundsException.
		String[] ltn = pkValue.split(":", 3);
		Level level = ltn[0].isEmpty() ? Level.SYSTEM : Level.valueOf(ltn[0].toUpperCase());
		// The file is rewritten only when the category exists, so an unknown name leaves it
		// untouched and null is returned.
		ProvisioningCategory category = getCategory(level, ltn[1], ltn[2]);
		if (category != null) {
			Ini ini = getIni(level, ltn[1]);
			ini.remove(ltn[2]);
			storeIni(ini);
		}
		return category;
	}

	@Override
	public List<ProvisioningCategory> getListBy(String tenantId) {
		return null;
	}

	@Override
	public List<ProvisioningCategory> getListBy(String... value) {
		return null;
	}

	@Override
	public List<ProvisioningCategory> getListBy(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public int getRecordsCountBy(Map<String, String[]> parameters) {
		return 0;
	}

	@Override
	public ProvisioningCategory getEntity(String pkValue) {
		return null;
	}

	@Override
	public ProvisioningCategory getEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public ProvisioningCategory createEntity(String pkValue) {
		return null;
	}

	@Override
	public ProvisioningCategory insertEntity(ProvisioningCategory t) {
		return null;
	}

	@Override
	public String deleteEntityIdsAsCSV(String pkValuesAsCsv) {
		return pkValuesAsCsv;
	}

	@Override
	public void deleteDetails(String pkValue) {
	}

	@Override
	public void insertDetails(ProvisioningCategory t, String pkValue) {
	}

	@Override
	public void setDetailIdsAsCSV(ProvisioningCategory t, List<List<String>> details) {
	}

}
