package com.aldaro.pbx.server.manager.entity;

import java.util.List;
import java.util.Map;

/**
 * Data access for one entity type E. Primary keys are always passed as strings, even when the
 * stored key is numeric.
 */
public interface EntityDao<E> {

	public List<E> getListBy(String tenantId);
	public List<E> getListBy(String... value);  //tenantid
	public List<E> getListBy(Map<String, String[]> parameters);
	public int getRecordsCountBy(Map<String, String[]> parameters);
	public List<E> getListByFilter(final List<Criteria> criteria);
	public E getEntity(String pkValue);
	
	public E getEntity(Map<String, String[]> parameters);
	public E createEntity(final String pkValue);
	public E insertEntity(final E t);
	public E updateEntity(final E t);
	public E deleteEntity(final String pkValue);
	/**
	 * Takes several primary keys as one comma-separated string and returns the keys as a string.
	 */
	public String deleteEntityIdsAsCSV(final String pkValuesAsCsv);
	public void deleteDetails(final String pkValue);  // not multiple
	public void insertDetails(final E t, final String pkValue); // not multiple
        /**
         *  take each value and set it into the correct property on entity t
         * @param t
         * @param details 
         */
        public void setDetailIdsAsCSV(final E t,List<List<String>> details);

}
