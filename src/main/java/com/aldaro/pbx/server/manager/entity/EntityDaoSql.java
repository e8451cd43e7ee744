/*
 * Extends the generic DAO contract with methods that each return SQL text as a String rather than
 * entities. They cover list queries by request parameters, by user or tenant, paged and count
 * queries, and delete, update, insert, by-id and detail-list statements.
 */
package com.aldaro.pbx.server.manager.entity;

import java.util.List;
import java.util.Map;

public interface EntityDaoSql<T> extends EntityDao<T> {

	public String getSqlList(Map<String, String[]> parameters);
        
        public String getSqlByParameters(Map<String, String[]> parameters, String pageNum, String pageSize);		
        
        public String getSqlByParameters4Count(Map<String, String[]> parameters);
        
        public String getSqlListByUser(String userId);

        public String getSqlListByUser(String ...value); // userId or tenantId
	public String getSqlDelete();
        
        public String getSqlDeleteIdsAsCSV(final String pkValuesAsCsv);

	public String getSqlUpdate();

	public String getSqlInsert();

	public String getSqlEntityById();

        public List<String> getSqlList4Details();
        
}
