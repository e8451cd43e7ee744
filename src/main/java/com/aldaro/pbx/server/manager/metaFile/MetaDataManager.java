/*
 * Serves the grid fetch for metadata items: getList parses the request criteria with the shared
 * Gson, asks the current MetaDataDao to filter, and wraps the list as a response. One manager
 * instance is shared, and getInstance swaps in a DAO for the given path on every call, so the path
 * of the latest call governs every later fetch.
 */
package com.aldaro.pbx.server.manager.metaFile;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Lists the items of the form metadata files; the criteria metaFile (a wildcard file pattern) and name select them. Only the grid fetch reads anything.
 */
public class MetaDataManager extends EntityManagerAbstract<MetaDataItem, MetaDataDao> {
	public static Logger logger = Logger.getLogger(MetaDataManager.class);
	private static MetaDataManager manager;

	private Gson gson;
	private MetaDataDao dao;

	/**
	 * Each call points the shared manager at a new DAO for the given directory; the Gson of the
	 * first call stays.
	 */
	public static MetaDataManager getInstance(String metaFilePath, Gson gson) {
		// A fresh DAO is built on every call, even when the manager already exists.
		MetaDataDao dao = new MetaDataDao(metaFilePath, gson);
		if (manager == null) {
			manager = new MetaDataManager(dao, gson);
		} else {
			manager.dao = dao;
		}
		return manager;
	}

	private MetaDataManager(MetaDataDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	/**
	 * Answers name, the same key that MetaDataItem reports.
	 */
	@Override
	public String getHttpPkName() {
		return "name";
	}

	@Override
	public String getList(Map<String, String[]> parameters) {
		// The criteria are read from the request parameters with this manager's Gson and logger;
		// the DAO does the matching.
		List<Criteria> criteria = Utils.getCriteriaList(parameters, gson, logger);
		List<MetaDataItem> list = dao.getListByFilter(criteria);
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public void setFilter(List<Criteria> filter) {
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {
	}

	@Override
	public String getEntity(String pkValue) {
		return null;
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	protected MetaDataItem createEntityFromDefault() {
		return null;
	}

	@Override
	public MetaDataItem createBeanFromMap(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public MetaDataDao getDao() {
		return dao;
	}

	@Override
	public Gson getGson() {
		return gson;
	}

}
