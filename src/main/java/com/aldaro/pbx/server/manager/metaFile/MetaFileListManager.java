/*
 * Serves the grid fetch for the list of metadata file names: getList turns the request parameters
 * into criteria, has the current MetaFileListDao filter the file names, and wraps them as a
 * response. The manager is one shared instance whose DAO getInstance replaces on every call, so
 * the path of the latest call decides what later fetches list.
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
 * Lists the names of the form metadata files (*Form.data.json). Only the grid fetch reads anything.
 */
public class MetaFileListManager extends EntityManagerAbstract<MetaFileListItem, MetaFileListDao> {
	public static Logger logger = Logger.getLogger(MetaFileListManager.class);
	private static MetaFileListManager manager;

	private Gson gson;
	private MetaFileListDao dao;

	/**
	 * Each call points the shared manager at a new DAO for the given directory; the Gson of the
	 * first call stays.
	 */
	public static MetaFileListManager getInstance(String metaFilePath, Gson gson) {
		// Unlike the DAO in MetaDataManager, this one is built from the path alone, without Gson.
		MetaFileListDao dao = new MetaFileListDao(metaFilePath);
		if (manager == null) {
			manager = new MetaFileListManager(dao, gson);
		} else {
			manager.dao = dao;
		}
		return manager;
	}

	private MetaFileListManager(MetaFileListDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return "name";
	}

	@Override
	public String getList(Map<String, String[]> parameters) {
		List<Criteria> criteria = Utils.getCriteriaList(parameters, gson, logger);
		// The criteria are parsed with this manager's Gson and logger; the DAO applies them to the
		// file names.
		List<MetaFileListItem> list = dao.getListByFilter(criteria);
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
	protected MetaFileListItem createEntityFromDefault() {
		return null;
	}

	@Override
	public MetaFileListItem createBeanFromMap(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public MetaFileListDao getDao() {
		return dao;
	}

	@Override
	public Gson getGson() {
		return gson;
	}

}
