/*
 * Serves analytics caller rows to HTTP requests as JSON or CSV through one shared manager built
 * around an AnltcsCallerDao. processRequestParameters checks the request, then routes it by
 * operation type and object type. Grid fetches go to getList, which wraps rows with
 * Utils.wrapListAsResponse, and CSV exports go to getListAsCSV, which renders rows with
 * AnltcsCaller.listToCsv. Both read rows with the DAO's getListBy on the raw parameter map, while
 * createEntity, updateEntity, deleteEntity and getEntity(String) here return null.
 */
package com.aldaro.pbx.cc.server.bill;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;
import com.aldaro.pbx.server.util.UtilsServer;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

public class AnltcsCallerManager extends EntityManagerAbstract<AnltcsCaller, AnltcsCallerDao> {
	/**
	 * Shared instance; getInstance builds it on the first call only, so the JdbcHelper, RefDao and
	 * Gson passed to any later call are ignored.
	 */
	private static AnltcsCallerManager manager;
	private Gson gson;
	private AnltcsCallerDao dao;
	private List<Criteria> filter;

	public static AnltcsCallerManager getInstance(JdbcHelper jdbcHelper, RefDao refDao, Gson gson) {
		if (manager == null) {
			manager = new AnltcsCallerManager(new AnltcsCallerDao(jdbcHelper, refDao, gson), gson);
		}
		return manager;
	}

	private AnltcsCallerManager(AnltcsCallerDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	public String getHttpPkName() {
		return "id";
	}

	public void setFilter(Map<String, String[]> parameters) {
	}

	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}

	/**
	 * Needs service, object, objecttype and the operation-type parameter; if any of them is
	 * missing it logs all four and returns a plain error string instead of JSON. An operation type
	 * other than fetch, update, add or remove, or a fetch with any other objecttype, returns null.
	 */
	public String processRequestParameters(Map<String, String[]> parameters) {
		String jsonResult = null;
		String service = Utils.getParameterAsString(parameters, "service");
		String object = Utils.getParameterAsString(parameters, "object");
		String objecttype = Utils.getParameterAsString(parameters, "objecttype");
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
		// The key is read under the name getHttpPkName gives ("id") and is used only by the remove
		// branch.
		String pk = Utils.getParameterAsString(parameters, getHttpPkName());
		if (service == null || object == null || objecttype == null || operationType == null) {
			logger.debug("service=" + service + " object=" + object + " objecttype=" + objecttype + " operationType="
					+ operationType);
			return "wrong parameters in processRequestParameters";
		}
		// The map overload of setFilter has an empty body, so this call leaves the stored filter
		// as it was.
		setFilter(parameters);
		if (operationType.equals(DSOperationType.FETCH.getValue())) {
			if (objecttype.equals("grid")) {
				jsonResult = getList(parameters);
			} else if (objecttype.equals("form")) {
				jsonResult = getEntity(parameters);
			} else if (objecttype.equals("export")) {
				// Only exportType csv produces output; any other export type leaves the result
				// null.
				String exportType = Utils.getParameterAsString(parameters, "exportType");
				if (exportType.equals("csv")) {
					jsonResult = getListAsCSV(parameters);
				}
			}
		} else if (operationType.equals(DSOperationType.UPDATE.getValue())) {
			jsonResult = updateEntity(parameters);
		} else if (operationType.equals(DSOperationType.ADD.getValue())) {
			jsonResult = createEntity(parameters);
		} else if (operationType.equals(DSOperationType.REMOVE.getValue())) {
			jsonResult = deleteEntity(pk);
		}
		return jsonResult;
	}

	/**
	 * Reads the rows and the total row count with two DAO calls on the same parameter map. When
	 * tl_pageSize and tl_page are both present and non-empty, the response also carries totalRows
	 * and the page values; otherwise the list is wrapped alone. Non-numeric paging values make
	 * Integer.valueOf throw NumberFormatException.
	 */
	public String getList(Map<String, String[]> parameters) {
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");
		List<AnltcsCaller> list = dao.getListBy(parameters);
		int totalRows = dao.getRecordsCountBy(parameters);
		String result = null;
		if (pageSize == null || pageSize.isEmpty() || pageNum == null || pageNum.isEmpty()) {
			result = Utils.wrapListAsResponse(list, gson);
		} else {
			result = Utils.wrapListAsResponse(list, gson, totalRows, Integer.valueOf(pageNum), Integer.valueOf(pageSize));
		}
		for (AnltcsCaller cdrRow : list) {
			cdrRow = null;
		}
		list = null;
		return result;
	}

	public String getListAsCSV(Map<String, String[]> parameters) {
		String result = null;
		// Memory is logged before the load, after it and after CSV building, so the log shows what
		// each step of an export costs.
		UtilsServer.logMemory("getListAsCSV: before dao.getListBy(parameters) ", logger);
		List<AnltcsCaller> list = dao.getListBy(parameters);
		UtilsServer.logMemory("getListAsCSV: after dao.getListBy(parameters) ", logger);
		result = AnltcsCaller.listToCsv(list);
		UtilsServer.logMemory("getListAsCSV: after AnltcsCaller.listToCsv(list))", logger);
		for (AnltcsCaller cdrRow : list) {
			cdrRow = null;
		}
		list = null;
		return result;
	}
	public String createEntity(Map<String, String[]> parameters) {
		// not implemented
		return null;
	}

	public String deleteEntity(String pkValue) {
		// not implemented
		return null;
	}

	public String getEntity(String pkValue) {
		// not implemented
		return null;
	}

	public String updateEntity(Map<String, String[]> parameters) {
		// not implemented
		return null;
	}

	public AnltcsCallerDao getDao() {
		return dao;
	}

	public void setDao(AnltcsCallerDao dao) {
		this.dao = dao;
	}

	@Override
	protected AnltcsCaller createEntityFromDefault() {
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public AnltcsCaller createBeanFromMap(Map parameters) {
		return null;
	}
}
