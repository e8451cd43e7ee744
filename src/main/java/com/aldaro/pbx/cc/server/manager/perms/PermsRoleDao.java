/*
 * Supplies the SQL and row mapping that the inherited entity DAO uses to read and write roles in
 * perms_roles, together with their detail rows in perms_role_permissions. On load, the six queries
 * from getSqlList4Details are run with the role id. Their result lists reach setDetailIdsAsCSV in
 * the same order, and it turns them into the CSV and JSON fields of PermsRole. On save,
 * insertDetails writes those fields back as rows in four groups, and deleteDetails removes every
 * row of the role. The jdbcHelper given to the constructor and the inherited gson serve all these
 * steps.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.google.gson.reflect.TypeToken;
import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class PermsRoleDao extends EntityDaoAbstract<PermsRole>{
	public static Logger logger = Logger.getLogger(PermsRoleDao.class);

	public PermsRoleDao(JdbcHelper jdbcHelper) {
		super();
		// Stored in the inherited field that every detail insert, and the instance-value lookup in
		// setDetailIdsAsCSV, run through.
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<PermsRole> getCreator() {
		return PermsRole.getCreator();
	}

	@Override
	public PermsRole createEntity(String pkValue) {
		PermsRole instance = new PermsRole();
		// The key must be a decimal long; Long.valueOf throws NumberFormatException otherwise, for
		// example on "abc".
		instance.setId(Long.valueOf(pkValue)); 
		return instance;
	}

	@Override
	public String getSqlListByUser(String tenantId) {
		// An empty tenant id drops the WHERE clause, so roles of all tenants are listed; otherwise
		// the statement takes exactly one parameter, the tenant id.
		String sql = "SELECT id, tenantid, name, description FROM perms_roles" +
				        (UtilsServer.isValueEmpty(tenantId) ? "" : " WHERE tenantid = ?") + 
	                    " ORDER BY name";
		return sql;
	}

	@Override
	public String getSqlDelete() {
		String sql = "DELETE  FROM perms_roles WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		// The ids are written into the SQL text rather than bound, so the list is rebuilt from
		// parsed longs first.
		String sql = "DELETE FROM perms_roles WHERE id in (" +  toNumericIdList(idsAsCSV) + ")";
		return sql;
	}

	/**
	 * Turns a CSV of ids into a comma list of longs: " 3, ,7" becomes "3,7", since each item is
	 * trimmed and blank items are skipped. Any item that is not a long throws
	 * NumberFormatException, so no other text reaches the SQL. A null CSV gives "null", which
	 * makes the IN clause match no rows.
	 */
	private static String toNumericIdList(String idsAsCSV) {
		if(idsAsCSV == null) return "null";
		StringBuilder sb = new StringBuilder();
		for(String id : idsAsCSV.split(",")){
			String trimmed = id.trim();
			if(trimmed.isEmpty()) continue;
			if(sb.length() > 0) sb.append(",");
			sb.append(Long.parseLong(trimmed));
		}
		return sb.toString();
	}

	
	@Override
	public String getSqlUpdate() {
		// The id placeholder comes last, so the bound order is tenantid, name, description, id.
		String sql = "UPDATE perms_roles SET tenantid = ?, name = ?, description = ? WHERE id = ?";
		return sql;
	}
	
	@Override
	public List<String> getSqlList4Details() {
		// Each query takes the role id as its only parameter, and its list position is the index
		// that setDetailIdsAsCSV reads: 0 plain feature ids, 1 entity/instance pairs, 2 and 3
		// recording rights on queues and agents, 4 and 5 queues and agents with no feature.
		List<String> list = new ArrayList<String>();
		// PermsRole.rolePermissions
		list.add("SELECT featureid FROM perms_role_permissions WHERE roleid = ? AND entityid IS NULL AND instanceid IS NULL");
		// EI
		String sql = "SELECT  concat( cast(rp.entityid as char), '/', e.name, '/', cast(rp.instanceid as char), '/', e.dbtable, '/', e.pk_field, '/', e.label_field) " + 
				"FROM perms_role_permissions rp " + 
				"	LEFT OUTER JOIN perms_entities e ON e.id = rp.entityid " + 
				"WHERE rp.roleid = ? AND rp.entityid IS NOT NULL AND rp.instanceid IS NOT NULL AND rp.featureid IS NULL";
				// Rows with an entity and an instance but no feature include QUEUE and AGENT rows,
				// so those also appear at indexes 4 and 5.
				list.add(sql);
		// recordings
		sql = "SELECT  concat( e.chrcode, '/', cast(rp.instanceid as char), '/', q.name, '/', f.chrcode) " + 
				"FROM perms_role_permissions rp " + 
				"	LEFT OUTER JOIN perms_entities e ON e.id = rp.entityid " + 
				"	INNER JOIN perms_features f ON f.id = rp.featureid " + 
				"	LEFT OUTER JOIN queues q ON q.id = rp.instanceid " + 
				"WHERE rp.roleid = ? AND e.chrcode='QUEUE' AND f.chrcode IN ('REC_LISTEN','REC_EXPORT','REC_DELETE')";
		// Rows at indexes 2 and 3 carry the feature code as the fourth '/' part; the name comes
		// from the queue or agent joined on instanceid.
		list.add(sql);
		sql = "SELECT  concat( e.chrcode, '/', cast(rp.instanceid as char), '/', a.name, '/', f.chrcode) " + 
				"FROM perms_role_permissions rp " + 
				"	LEFT OUTER JOIN perms_entities e ON e.id = rp.entityid " + 
				"	INNER JOIN perms_features f ON f.id = rp.featureid " + 
				"	LEFT OUTER JOIN agents a ON a.id = rp.instanceid " + 
				"WHERE rp.roleid = ? AND e.chrcode='AGENT' AND f.chrcode IN ('REC_LISTEN','REC_EXPORT','REC_DELETE')";
		list.add(sql);
		sql = "SELECT  concat( e.chrcode, '/', cast(rp.instanceid as char), '/', q.name) " + 
				"FROM perms_role_permissions rp " + 
				"	LEFT OUTER JOIN perms_entities e ON e.id = rp.entityid " + 
				"	LEFT OUTER JOIN queues q ON q.id = rp.instanceid " + 
				"WHERE rp.roleid = ? AND e.chrcode='QUEUE' AND rp.featureid is null";
		list.add(sql);
		sql = "SELECT  concat( e.chrcode, '/', cast(rp.instanceid as char), '/', a.name) " + 
				"FROM perms_role_permissions rp " + 
				"	LEFT OUTER JOIN perms_entities e ON e.id = rp.entityid " + 
				"	LEFT OUTER JOIN agents a ON a.id = rp.instanceid " + 
				"WHERE rp.roleid = ? AND e.chrcode='AGENT' AND rp.featureid is null";
		list.add(sql);
		return list;
	}

	@Override
	public String getSqlEntityById() {
		String sql = "SELECT id, tenantid, name, description FROM perms_roles WHERE id = ? ";
		return sql;
	}

	@Override
	public void setDetailIdsAsCSV(PermsRole instance, List<List<String>> details) {
		// Index 0 holds the plain feature ids, stored as one CSV.
		instance.setRolePermissions(Utils.getListAsCSV(details.get(0)));
		List<String> eiList = details.get(1);
		List<PermissionsEI> rolePermissionsEIList = null;
		if( eiList != null && eiList.size() > 0){
			for(int i = 0; i < eiList.size(); i++){
				// entityid / entity / instanceid / dbtable / pk_field / label_field
				String[] ei = eiList.get(i).split("/");
				if(rolePermissionsEIList == null){
					rolePermissionsEIList = new ArrayList<PermissionsEI>();
				}
				// Parts are read by position in the order of the index 1 concat, so no field may
				// itself contain '/'. The fourth constructor argument is passed as an empty
				// string.
				PermissionsEI eif = new PermissionsEI(Long.valueOf(ei[0]), ei[1], Long.valueOf(ei[2]), "", ei[3], ei[4], ei[5]);
				rolePermissionsEIList.add(eif);
			}
		}
		// The role must have a tenant id here, since toString is called on it; it is the tenant
		// used to look up instance values.
		String tenant = instance.getTenantid().toString();
		PermissionsEI.fillEIListWithInstanceValues(rolePermissionsEIList, tenant, jdbcHelper);
		instance.setRolePermissionsEIList(rolePermissionsEIList);
		String json = gson.toJson(rolePermissionsEIList, new TypeToken<ArrayList<PermissionsEI>>(){}.getType());
		// Gson writes the text "null" for a null list, which is what an empty index 1 produces; it
		// is replaced so the field always holds a JSON array.
		if(json == null || "null".equals(json)) json = "[]";
		instance.setRolePermissionsEI(json);
		// Feature codes from queue and agent rows merge into one set, so each level applies to
		// every listed queue and agent. For example, Q1 with REC_LISTEN and agent A1 with
		// REC_EXPORT reload as levels REC_LISTEN,REC_EXPORT. insertRolePermissions4Recordings then
		// writes all four level/name pairs: 2 for Q1 and 2 for A1.
		Set<String> featureChrCodes = new HashSet<String>();
		List<String> recQueueList = details.get(2);
		if( recQueueList != null && recQueueList.size() > 0){
			Set<String> qNames = new HashSet<String>();
			for(int i = 0; i < recQueueList.size(); i++){
				String[] q = recQueueList.get(i).split("/");
				// Part 2 is the queue name and part 3 the feature code; the sets drop the repeats
				// that one queue with several features produces.
				qNames.add(q[2]);
				featureChrCodes.add(q[3]);
			}
			// The CSV fields are set only when rows exist; otherwise they keep the value they
			// already had.
			instance.setRecordings_perms_queues(Utils.getStringSetAsCSV(qNames));
		}
		List<String> recAgentList = details.get(3);
		if( recAgentList != null && recAgentList.size() > 0){
			Set<String> aNames = new HashSet<String>();
			for(int i = 0; i < recAgentList.size(); i++){
				String[] a = recAgentList.get(i).split("/");
				aNames.add(a[2]);
				featureChrCodes.add(a[3]);
			}
			instance.setRecordings_perms_agents(Utils.getStringSetAsCSV(aNames));
		}
		if(!featureChrCodes.isEmpty()){
			instance.setRecordings_perms_level(Utils.getStringSetAsCSV(featureChrCodes));
		}
		// Indexes 4 and 5 hold rows without a feature, so only the names are kept.
		List<String> queueList = details.get(4);
		if( queueList != null && queueList.size() > 0){
			Set<String> qNames = new HashSet<String>();
			for(int i = 0; i < queueList.size(); i++){
				String[] q = queueList.get(i).split("/");
				qNames.add(q[2]);
			}
			instance.setPerms_queues(Utils.getStringSetAsCSV(qNames));
		}
		List<String> agentList = details.get(5);
		if( agentList != null && agentList.size() > 0){
			Set<String> aNames = new HashSet<String>();
			for(int i = 0; i < agentList.size(); i++){
				String[] a = agentList.get(i).split("/");
				aNames.add(a[2]);
			}
			instance.setPerms_agents(Utils.getStringSetAsCSV(aNames));
		}
	}

	@Override
	public String getSqlInsert() {
		String sql = "INSERT INTO perms_roles (tenantid, name, description) VALUES (?, ?, ?)";
		return sql;
	}

	@Override
	public void deleteDetails(String parentId) {
		// This removes every permission row of the role, including recording and queue/agent rows,
		// since they all share the table and the roleid column.
		deleteInstanceDetails("perms_role_permissions", parentId);
	}

	@Override
	public void insertDetails(PermsRole instance, String parentId) {
		// Order: plain feature ids from the CSV first, then the recording rows, then the
		// queue/agent rows without a feature, then the other entity/instance rows.
		insertInstanceDetails("perms_role_permissions","featureid", Types.INTEGER, instance.getRolePermissions(), parentId);
		insertRolePermissions4Recordings(instance, parentId);
		insertRolePermissions4QA(instance, parentId);
		insertRolePermissionsEI(instance, parentId);
	}
	
	/**
	 * Queue and agent rows are left to insertRolePermissions4QA: the EI list that the role form
	 * sends back holds them too, and they would be written twice.
	 */
	private void insertRolePermissionsEI(PermsRole instance, String parentId) {
		// The JSON text is parsed back into a list, which is also kept on the instance.
		String rolePermissionsEI = instance.getRolePermissionsEI();
		List<PermissionsEI> list = PermsRole.transformEI2List(rolePermissionsEI, gson); 
		instance.setRolePermissionsEIList(list);
		if(list != null && list.size() > 0){
			String sql = null;
			try {
				for(PermissionsEI permissionsEI : list){
					// INSERT ... SELECT writes nothing when the entity id is unknown or belongs to
					// QUEUE or AGENT, so such items are skipped without an error.
					sql = "insert into perms_role_permissions (roleid, entityid, instanceid) select ?, id, ? from perms_entities where id = ? and chrcode not in ('QUEUE','AGENT')";
					// Parameters follow the placeholders: role id, then instance id, then the
					// entity id used in the WHERE clause.
					jdbcHelper.execute(sql, Long.valueOf(parentId), permissionsEI.getInstanceid(), permissionsEI.getEntityid());
				}
			} catch (JdbcException e) {
				// sql holds the statement that failed; it and the stack trace are logged only at
				// debug level before the exception goes on to the caller.
				if(logger.isDebugEnabled())
					logger.debug("insertRolePermissionsEI: sql=" + sql);
				if(logger.isDebugEnabled())
					logger.debug(Utils.getStackTrace(e));
				throw e;
			}
		}

	}

	private void insertRolePermissions4Recordings(PermsRole instance, String parentId) {
		// A literal "null" string counts as absent, the same as a real null.
		String recordings_perms_level = instance.getRecordings_perms_level(); if("null".equals(recordings_perms_level)) recordings_perms_level = null;
		String recordings_perms_queues = instance.getRecordings_perms_queues(); if("null".equals(recordings_perms_queues)) recordings_perms_queues = null;
		String recordings_perms_agents = instance.getRecordings_perms_agents(); if("null".equals(recordings_perms_agents)) recordings_perms_agents = null;
		List<String> listLevels = Utils.convertCsvToList(recordings_perms_level);
		List<String> listQueues = Utils.convertCsvToList(recordings_perms_queues);
		List<String> listAgents = Utils.convertCsvToList(recordings_perms_agents);
		String sql = null;
		// One row is written for each level and queue pair, so 2 levels and 3 queues give 6 rows;
		// nothing is written for queues when either list is empty.
		if(listQueues != null && listQueues.size() > 0 && listLevels != null && listLevels.size() > 0){

			for(String level : listLevels){
				for(String queue : listQueues){
					// A failing insert is logged at debug level and thrown, so the role is not saved
					// without it.
					try {
					 // Ids come from scalar subselects on names and chrcodes, so each queue name
					 // must match at most one queue. A name that matches nothing gives a NULL
					 // instanceid.
					 sql = "insert into perms_role_permissions (roleid, entityid, instanceid, featureid) values (" + parentId +
								", (select id from perms_entities where chrcode='QUEUE')"+
								", (select id from queues where name=?)" +
								", (select id from perms_features where chrcode=?)" +
								") ";
					 jdbcHelper.execute(sql, queue, level);
					} catch (JdbcException e) {
						if(logger.isDebugEnabled())
							logger.debug("insertRolePermissions4Recordings QUEUES: sql=" + sql);
						if(logger.isDebugEnabled())
							logger.debug(Utils.getStackTrace(e));						
						throw e;
					}
				}
				
			}
			
		}
		// Agents get the same level-by-name cross product as queues, with the AGENT entity and
		// agent names.
		if(listAgents != null && listAgents.size() > 0 && listLevels != null && listLevels.size() > 0){

			for(String level : listLevels){
				for(String agent : listAgents){
					try {
					sql = "insert into perms_role_permissions (roleid, entityid, instanceid, featureid) values (" + parentId +
								", (select id from perms_entities where chrcode='AGENT')" +
								", (select id from agents where name=?)" +
								", (select id from perms_features where chrcode=?)" +
								") ";
					jdbcHelper.execute(sql, agent, level);
					} catch (JdbcException e) {
						if(logger.isDebugEnabled())
							logger.debug("insertRolePermissions4Recordings AGENTS: sql=" + sql);
						if(logger.isDebugEnabled())
							logger.debug(Utils.getStackTrace(e));						
						throw e;
					}
				}
				
			}
			
		}

	}	

	/**
	 * Writes one row per queue name and per agent name with a NULL featureid, which is what the
	 * index 4 and 5 detail queries read back.
	 */
	private void insertRolePermissions4QA(PermsRole instance, String parentId) {
		String perms_queues = instance.getPerms_queues(); if("null".equals(perms_queues)) perms_queues = null;
		String perms_agents = instance.getPerms_agents(); if("null".equals(perms_agents)) perms_agents = null;
		List<String> listQueues = Utils.convertCsvToList(perms_queues);
		List<String> listAgents = Utils.convertCsvToList(perms_agents);
		String sql = null;
		if(listQueues != null && listQueues.size() > 0 ){

				for(String queue : listQueues){
					try {
					 // featureid is written as NULL, which keeps these rows apart from the
					 // recording rows of the same queue.
					 sql = "insert into perms_role_permissions (roleid, entityid, instanceid, featureid) values (" + parentId +
								", (select id from perms_entities where chrcode='QUEUE')"+
								", (select id from queues where name=?)" +
								", null" +
								") ";
					 jdbcHelper.execute(sql, queue);
					} catch (JdbcException e) {
						if(logger.isDebugEnabled())
							logger.debug("insertRolePermissions4QA QUEUES: sql=" + sql);
						if(logger.isDebugEnabled())
							logger.debug(Utils.getStackTrace(e));						
						throw e;
					}
				}
				
			
		}
		if(listAgents != null && listAgents.size() > 0){
				for(String agent : listAgents){
					try {
					sql = "insert into perms_role_permissions (roleid, entityid, instanceid, featureid) values (" + parentId +
								", (select id from perms_entities where chrcode='AGENT')" +
								", (select id from agents where name=?)" +
								", null" +
								") ";
					jdbcHelper.execute(sql, agent);
					} catch (JdbcException e) {
						if(logger.isDebugEnabled())
							logger.debug("insertRolePermissions4QA AGENTS: sql=" + sql);
						if(logger.isDebugEnabled())
							logger.debug(Utils.getStackTrace(e));						
						throw e;
					}
				}
				
			
		}

	}	
	
	@Override
	public List<PermsRole> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public PermsRole getEntity(Map<String, String[]> parameters) {
		return null;
	}
	/**
	 * Detail rows always point to their role through the roleid column.
	 */
	private void insertInstanceDetails(String detailTable, String detailIdName, int targetSQLType, String detailIdsAsCSV, String parentId){
		insertDetails(detailTable, "roleid", detailIdName, targetSQLType, detailIdsAsCSV, parentId);
	}		
	private void deleteInstanceDetails(String detailTable, String parentId){
		deleteDetails(detailTable, "roleid", parentId);
	}	
}
