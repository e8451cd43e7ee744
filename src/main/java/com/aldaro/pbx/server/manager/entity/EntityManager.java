/*
 * Defines the request-facing side of an entity. Each operation takes a request parameter map
 * (names to arrays of values) or a primary-key string and returns a String. getDao and getGson
 * expose the data-access object and the JSON serializer that implementations build their answers
 * with.
 */
package com.aldaro.pbx.server.manager.entity;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public interface EntityManager<D>{

	public String processRequestParameters(Map<String, String[]> parameters);
	public void setFilter(final List<Criteria> criteria);
	public void setFilter(final Map<String, String[]> parameters);
	public String getList(Map<String, String[]> parameters);
	public String getEntity(final String pkValue);
	public String getEntity(Map<String, String[]> parameters);
	public String createEntity(Map<String, String[]> parameters);
	public String updateEntity(Map<String, String[]> parameters);
	public String deleteEntity(final String pkValue);
	public String deleteEntityIdsAsCSV(final String pkValuesAsCsv);
	public boolean checkDuplicates(final Map<String, String[]> parameters);
	public String getHttpPkName();
        public Gson getGson();
        public D getDao();

}
