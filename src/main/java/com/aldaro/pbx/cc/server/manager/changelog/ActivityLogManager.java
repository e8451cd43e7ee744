/*
 * Handles activity-log requests given as parameter maps and returns JSON strings.
 * processRequestParameters first parses the criteria parameter into the filter field, then
 * dispatches on objecttype (grid or form) and the operation type to list, fetch, delete, create or
 * update. Settings go to the shared ActivityLogDao just before each query. Timestamps are shifted
 * both ways: filter bounds toward server time in setFilter, and returned rows toward client time
 * in getList.
 */
package com.aldaro.pbx.cc.server.manager.changelog;

import com.google.gson.Gson;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActivityLogManager implements EntityManager<ActivityLogDao> {
	public final Logger logger = Logger.getLogger(this.getClass());
	private final ActivityLogDao dao;
	private final Gson gson;
	private List<Criteria> filter;

	public ActivityLogManager(ActivityLogDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String processRequestParameters(Map<String, String[]> parameters) {
		String jsonResult = null;
		String service = Utils.getParameterAsString(parameters, "service");
		String object = Utils.getParameterAsString(parameters, "object");
		String objecttype = Utils.getParameterAsString(parameters, "objecttype");
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
		// Only the exact string "1" turns a grid fetch into a delete of the filtered rows.
		boolean clearChangeLog =
				"1".equals(Utils.getParameterAsString(parameters, "clearChangeLog"));
		String pk = Utils.getParameterAsString(parameters, this.getHttpPkName());
		logger.debug("service=" + service + " object=" + object + " objecttype=" + objecttype + " operationType=" + operationType);
		// All four parameters are required; otherwise the fixed error text is returned instead of
		// JSON. Any combination not matched below returns null.
		if (service != null && object != null && objecttype != null && operationType != null) {
			// Runs before dispatch because getList and deleteEntities both read the filter this
			// call leaves in the field.
			setFilter(parameters);
			if (objecttype.equals("grid")) {
				if (operationType.equals(DSOperationType.FETCH.getValue())) {
					if (clearChangeLog) {
						deleteEntities();
						// A fixed empty-list response with zero rows, returned after the delete.
						jsonResult = "{\"response\":{\"status\":0,\"totalRows\":0,\"data\":[]}}";
					} else {
						jsonResult = getList(parameters);
					}
				} else if (operationType.equals(DSOperationType.UPDATE.getValue())) {
					jsonResult = updateEntity(parameters);
				} else if (operationType.equals(DSOperationType.ADD.getValue())) {
					jsonResult = createEntity(parameters);
				} else if (operationType.equals(DSOperationType.REMOVE.getValue())) {
					jsonResult = deleteEntity(pk);
				}
			} else if (objecttype.equals("form")) {
				if (operationType.equals(DSOperationType.FETCH.getValue())) {
					jsonResult = getEntity(pk);
				} else if (operationType.equals(DSOperationType.UPDATE.getValue())) {
					jsonResult = updateEntity(parameters);
				} else if (operationType.equals(DSOperationType.ADD.getValue())) {
					jsonResult = createEntity(parameters);
				} else if (operationType.equals(DSOperationType.REMOVE.getValue())) {
					jsonResult = deleteEntity(pk);
				}
			}
		} else {
			jsonResult = "wrong parameters in processRequestParameters";
		}
		return jsonResult;
	}

	private void deleteEntities() {
		// The DAO keeps the last filter it was given, so it must get the current one just before
		// deleting.
		dao.setFilter(filter);
		dao.deleteByFilter();
	}

	@Override
	public boolean checkDuplicates(Map<String, String[]> parameters) {
		return false;
	}

	@Override
	public String getHttpPkName() {
		return ActivityLog.HTTP_PK_NAME;
	}

	@Override
	public String deleteEntityIdsAsCSV(String pkValuesAsCsv) {
		return null;
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {
		logger.debug("setFilter started");
		final String[] jsonCriteriaArray = parameters.get("criteria");
		this.filter = null;
		if (jsonCriteriaArray != null) {
			this.filter = new ArrayList<>();
			for (String jsonCriteria : jsonCriteriaArray) {
				Criteria criteria = gson.fromJson(jsonCriteria, Criteria.class);
				this.filter.add(criteria);
			}
		}

		String timestampFrom = null;
		String timestampTo = null;

		String clientTimeZoneOffset  = Utils.getParameterAsString(parameters, "offset_mins");
		String serverTimeZoneOffset  = Utils.getParameterAsString(parameters, "server_offset_mins");
		if(logger.isDebugEnabled()) logger.debug("clientTimeZoneOffset="+clientTimeZoneOffset);
		if(logger.isDebugEnabled()) logger.debug("serverTimeZoneOffset="+serverTimeZoneOffset);

		if(filter != null && filter.size() > 0){
			for (Criteria c: filter){
				if (c != null) {
					if ("timestampfrom".equals(c.getFieldName())) {
						timestampFrom = c.getValue();
						timestampFrom = Utils.shiftDateToServerTimeZone(timestampFrom,clientTimeZoneOffset,serverTimeZoneOffset);
						c.setValue(timestampFrom);
					} else if ("timestampto".equals(c.getFieldName())) {
						timestampTo = c.getValue();
						timestampTo = Utils.shiftDateToServerTimeZone(timestampTo,clientTimeZoneOffset,serverTimeZoneOffset);
						c.setValue(timestampTo);
					}
				}
			}
		}

		logger.debug("setFilter finished");
	}

	@Override
	public String getList(final Map<String, String[]> parameters) {
		try {
			logger.debug("getList started");
			List<ActivityLog> list = null;
			final String tenantId = Utils.getParameterAsString(parameters, "tenantId");
			final String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
			final String pageNum = Utils.getParameterAsString(parameters, "tl_page");
			final String sortBy = Utils.getParameterAsString(parameters, "_sortBy");

			// Page values reach the DAO only when both are present; otherwise the DAO keeps
			// whatever page values it already holds. Non-numeric values throw
			// NumberFormatException.
			if (pageSize != null && !pageSize.isEmpty() && pageNum != null && !pageNum.isEmpty()) {
				dao.setPageSize(Integer.valueOf(pageSize));
				dao.setPageNum(Integer.valueOf(pageNum));
			}
			// Always set, so a missing _sortBy resets the DAO to its default order.
			dao.setSortBy(sortBy);
			dao.setFilter(this.filter);
			list = dao.getListBy(tenantId);

			String clientTimeZoneOffset  = Utils.getParameterAsString(parameters, "offset_mins");
			String serverTimeZoneOffset  = Utils.getParameterAsString(parameters, "server_offset_mins");

			if(logger.isDebugEnabled()) logger.debug("after getListBy clientTimeZoneOffset="+clientTimeZoneOffset);
			if(logger.isDebugEnabled()) logger.debug("after getListBy serverTimeZoneOffset="+serverTimeZoneOffset);

			// The delta is added to each returned timestamp in milliseconds, changing the
			// Timestamp objects in place.
			int delta = Utils.getClientTimeZoneDelta(serverTimeZoneOffset,clientTimeZoneOffset);
			if(logger.isDebugEnabled()) logger.debug("after getListBy delta="+delta);
			if(delta != 0 && list != null && list.size() > 0) {
				for (ActivityLog instance : list) {
					Timestamp ts = instance.getTimestamp();
					if(logger.isDebugEnabled()) logger.debug("ActivityLogManager: ts="+ts);
					if(ts != null) {
						ts.setTime(ts.getTime()+delta);
						if(logger.isDebugEnabled()) logger.debug("ActivityLogManager: after ts="+ts);
						instance.setTimestamp(ts);
					}
				}
			}

			if (pageSize != null && !pageSize.isEmpty() && pageNum != null && !pageNum.isEmpty()) {
				// The count runs after the list with the same filter, sort and tenant, so the
				// total matches the rows being paged through.
				return Utils.wrapListAsResponse(list, gson, dao.getRecordsCount(tenantId), Integer.valueOf(pageNum), Integer.valueOf(pageSize));
			} else {
				return Utils.wrapListAsResponse(list, gson);
			}

		} finally {
			logger.debug("getList finished");
		}
	}

	@Override
	public String getEntity(final String pkValue) {
		try {
			logger.debug("getEntity started");
			ActivityLog activityLog = dao.getEntity(pkValue);
			return Utils.wrapOneAsResponse(activityLog, gson);
		} finally {
			logger.debug("getEntity finished");
		}
	}

	@Override
	public String getEntity(final Map<String, String[]> parameters) {
		final String pkValue = Utils.getParameterAsString(parameters, this.getHttpPkName());
		return getEntity(pkValue);
	}

	@Override
	public String createEntity(final Map<String, String[]> parameters) {
		try {
			logger.debug("createEntity with " + parameters + " started.");
			// The creator fills only id and tenantId from the parameters before the bean goes to
			// the DAO.
			ActivityLog activityLog = dao.getCreator().createBean(parameters);
			final ActivityLog createdActivityLog = dao.insertEntity(activityLog);
			return Utils.wrapOneAsResponse(createdActivityLog, gson);
		} finally {
			logger.debug("createEntity with finished.");
		}
	}

	@Override
	public String updateEntity(final Map<String, String[]> parameters) {
		try {
			logger.debug("updateEntity started.");
			// As in createEntity, only id and tenantId come from the parameters.
			final ActivityLog activityLog = dao.getCreator().createBean(parameters);
			final ActivityLog updatedActivityLog = dao.updateEntity(activityLog);
			return Utils.wrapOneAsResponse(updatedActivityLog, gson);
		} finally {
			logger.debug("updateEntity finished.");
		}
	}

	@Override
	public String deleteEntity(final String pkValue) {
		try {
			logger.debug("deleteEntity started.");
			final ActivityLog activityLog = dao.deleteEntity(pkValue);
			return Utils.wrapOneAsResponse(activityLog, gson);
		} finally {
			logger.debug("deleteEntity finished.");
		}
	}

	@Override
	public ActivityLogDao getDao() {
		return dao;
	}

	@Override
	public Gson getGson() {
		return gson;
	}
}
