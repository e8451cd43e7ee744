/*
 * Holds a category's phone models and, per file type, its configuration files, built either by
 * ProvisioningCategoryDao from categories.txt or from grid parameters through Gson. The file map
 * keeps insertion order and has no entry for a type without a list, which getConffileListByType
 * then reports as null. The name alone is the entity id and the http key, so categories of
 * different levels can share an id.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldaro.pbx.cc.common.provisioning.ProvisioningCfgfileType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named group of phone models at one level (and tenant), with the configuration files of each
 * type that the phones of the group get.
 */
public class ProvisioningCategory implements Entity<ProvisioningCategory> {

	public static final String httpPkName = "name";

	private String name;
	private Level level;
	private String tenant;
	private List<CategoryPhone> phones_list = new ArrayList<CategoryPhone>();
	/**
	 * A key exists only for types that have a list; an absent key and an empty list both count as
	 * no files for hasAnyFiles.
	 */
	private Map<ProvisioningCfgfileType, List<CategoryConffile>> conffiles = new LinkedHashMap<ProvisioningCfgfileType, List<CategoryConffile>>();

	public ProvisioningCategory(String name, Level level, String tenant) {
		this.name = name;
		this.level = level;
		this.tenant = tenant;
	}

	/**
	 * Reads name, level (USER when absent, any case), tenant, and phones_list and conffiles as the
	 * JSON that the grid sends, e.g. [{"phone":"T21"}] and {"COMMON":[{"conffile":"y.cfg"}]}.
	 */
	public ProvisioningCategory(Map<String, String[]> parameters, Gson gson) {
		this(Utils.getParameterAsString(parameters, httpPkName), Level.USER, Utils.getParameterAsString(parameters, "tenant"));
		String slevel = Utils.getParameterAsString(parameters, "level");
		if (slevel != null && !slevel.isEmpty()) {
			// Level.valueOf throws IllegalArgumentException for any name other than system, user
			// or tenant, e.g. "global".
			level = Level.valueOf(slevel.toUpperCase());
		}
		String phones = Utils.getParameterAsString(parameters, "phones_list");
		if (phones != null && !phones.isEmpty()) {
			// A JSON value replaces the default empty list wholesale; the text "null" makes Gson
			// return null here.
			phones_list = gson.fromJson(phones, new TypeToken<List<CategoryPhone>>() {}.getType());
		}
		String files = Utils.getParameterAsString(parameters, "conffiles");
		if (files != null && !files.isEmpty()) {
			// Map keys must be written as COMMON or PHONE, the constant names.
			conffiles = gson.fromJson(files, new TypeToken<Map<ProvisioningCfgfileType, List<CategoryConffile>>>() {}.getType());
		}
	}

	public List<CategoryConffile> getConffileListByType(ProvisioningCfgfileType type) {
		return conffiles.get(type);
	}

	/**
	 * A null list removes the type.
	 */
	public void setConffileListByType(List<CategoryConffile> list, ProvisioningCfgfileType type) {
		if (list == null) {
			conffiles.remove(type);
		} else {
			conffiles.put(type, list);
		}
	}

	/**
	 * The files of all types.
	 */
	public List<CategoryConffile> getCfgfileList() {
		List<CategoryConffile> list = new ArrayList<CategoryConffile>();
		// Types are taken in the map's insertion order, each list appended whole.
		for (List<CategoryConffile> files : conffiles.values()) {
			list.addAll(files);
		}
		return list;
	}

	public boolean hasAnyFiles() {
		// Builds the flattened list only to test it: true when any type has at least one file.
		return !getCfgfileList().isEmpty();
	}

	@Override
	public String getEntityIdAsString() {
		return name;
	}

	@Override
	public String getHttpPkName() {
		return httpPkName;
	}

	public String getName() {
		return name;
	}

	public Level getLevel() {
		return level;
	}

	public String getTenant() {
		return tenant;
	}

	public List<CategoryPhone> getPhones_list() {
		return phones_list;
	}

	/**
	 * An inner class, so each file is bound to a category instance and is created as category.new
	 * CategoryConffile(...).
	 */
	public class CategoryConffile {
		private Level level;
		private String tenant;
		private String conffile;
		private ProvisioningCfgfileType type;

		public CategoryConffile(Level level, String tenant, String conffile, ProvisioningCfgfileType type) {
			this.level = level;
			this.tenant = tenant;
			this.conffile = conffile;
			this.type = type;
		}

		public String getConffile() {
			return conffile;
		}
	}

	/**
	 * A phone model of the category.
	 */
	public static class CategoryPhone {
		private String phone;

		public CategoryPhone(String phone) {
			this.phone = phone;
		}

		public String getPhone() {
			return phone;
		}
	}

}
