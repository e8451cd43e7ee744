/*
 * Builds the SQL statements and bind orders that the inherited entity DAO logic runs for agents in
 * the agents table, with team membership kept as detail rows in team_agents. getListForUser
 * chooses one of two queries: the full tenant list, or a list limited to the agent ids the
 * permissions DAO grants. It runs that query through the shared JdbcHelper, binding the tenant id
 * only when one is present, and then rewrites each agent's web user name. Insert, update, entity
 * and detail statements use positional placeholders, so their order must match what the base class
 * binds. The order of the detail query list must also match the indexes read in setDetailIdsAsCSV.
 */
package com.aldaro.pbx.cc.server.manager.agent;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.cc.server.manager.perms.PermsUserPermissionDao;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class AgentDao extends EntityDaoAbstract<Agent> {
	public static Logger logger = Logger.getLogger(AgentDao.class);
	/**
	 * Column list shared by every SELECT here, so every row maps through the same creator; name is
	 * also selected as web_users_name, which getListForUser later replaces with a prefixed value.
	 */
	private static String AGENT_LIST_FIELDS = "id, tenantid, name, first_name, last_name, description, password, name as web_users_name, pass, options, crm_type, crm_username, crm_password, crm_token";

	/** Constructor with jdbcHelper
	 * @param jdbcHelper - instance of jdbcHelper
	 */
	public AgentDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}
	/** 
	 * @return instance of Uni creator
	 */
	@Override
	public UniCreator<Agent> getCreator() {
		return  Agent.getCreator();
	}
	
	@Override
	public Agent createEntity(String pkValue) {
		Agent agent = new Agent();
		// Long.valueOf throws NumberFormatException for a null or non-numeric key, so only numeric
		// ids produce an entity.
		agent.setId(Long.valueOf(pkValue));
		return agent;
	}
	
	/** Get list of records for user based on permissions
	 * @param parameters - request parameters
	 * @return records
	 */
	public List<Agent> getListForUser(Map<String, String[]> parameters) {
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		String current_tenant_name = Utils.getParameterAsString(parameters,"current_tenant_name");		
		String remote_user = Utils.getParameterAsString(parameters,"remote_user");
		String grant_permissions_by_default = Utils.getParameterAsString(parameters, "grant_permissions_by_default");		
		String multi=Utils.getParameterAsString(parameters, "multi");
		
		List<Agent> list = null;
		String sql=null;
		
		PermsUserPermissionDao upermsDao 	= new PermsUserPermissionDao(getJdbcHelper(), parameters);
		// This runs before the try block, so a failure here is not wrapped by the catches below.
		boolean hasUserAnyPerms = upermsDao.hasUserAnyPerms(remote_user, tenantId);
		
		try {
			// Because && binds tighter than ||, the unrestricted list is used when default grants
			// are on and the user has no permissions at all, and always for root; every other case
			// uses the permission-filtered statement.
			if ("1".equals(grant_permissions_by_default) && !hasUserAnyPerms 
					|| ("root".equals(remote_user))){
				sql = getSqlList(parameters);
				// Both statement builders add the tenant placeholder under the same isValueEmpty
				// test, so the bind argument is passed exactly when the SQL expects one.
				if (UtilsServer.isValueEmpty(tenantId))
					list = jdbcHelper.queryForList(sql, getCreator());
				else
					list = jdbcHelper.queryForList(sql, getCreator(), tenantId);
			} else{
				sql = getSqlListByUser(parameters);
				if(logger.isDebugEnabled())	logger.debug("getListForUser="+sql);	
				if (UtilsServer.isValueEmpty(tenantId))
					list = jdbcHelper.queryForList(sql, getCreator());
				else
					list = jdbcHelper.queryForList(sql, getCreator(),  tenantId);
			}

		} catch (JdbcException e) {
			if(logger.isDebugEnabled())	logger.debug( "getListForUser: sql=" + sql);
			if(logger.isDebugEnabled())	logger.debug(  Utils.getStackTrace(e) );
			// Both handlers rethrow unchecked with the SQL text in the message; the stack trace is
			// only logged at debug level.
			throw new RuntimeException("getListForUser: " + sql + " e=" + e.getMessage());
		}catch (Exception ee) {
			if(logger.isDebugEnabled())	logger.debug( "getListForUser: " + sql + " ee=" + ee.getMessage() );
			if(logger.isDebugEnabled())	logger.debug(Utils.getStackTrace(ee));
			throw new RuntimeException("getListForUser: " + sql + " ee=" + ee.getMessage());
		}
		if(list!=null && list.size() > 0) {
			String agent_prefix="A";
			// Example: tenant name acme with multi 1 and agent name 101 gives acme-A101; with
			// multi empty, 0 or missing, or with no tenant name, it gives A101.
			if(current_tenant_name!=null && !current_tenant_name.isEmpty()&& multi!=null && !"".equals(multi) && !"0".equals(multi)) {
				agent_prefix=current_tenant_name+"-A";
			}
			for(Agent agent : list) {
				agent.setWeb_users_name(agent_prefix+ agent.getName());
			}
		}
		
		return list;
	}

	@Override
	public String getSqlList(Map<String, String[]> parameters) {
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		// The constant 1=1 lets the optional tenant filter always start with AND.
		String sql= "SELECT " + AGENT_LIST_FIELDS + " FROM agents WHERE 1=1 "+
		(UtilsServer.isValueEmpty(tenantId) ? "" : " AND tenantid = ?") + " ORDER BY name";
		return sql;
	}
	
	
	public String getSqlListByUser(Map<String, String[]> parameters)
	{
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		boolean isTenantNotEmpty		= !UtilsServer.isValueEmpty(tenantId);
		// A null id list yields the always-false 1=2 condition, so a user with no granted agent
		// ids gets an empty list rather than every agent.
		String idsAsCsv = PermsUserPermissionDao.getIdsByCharcode("AGENT", getJdbcHelper(), parameters);
		String sqlStatement =
				  "SELECT "
				+ AGENT_LIST_FIELDS
				+ " FROM agents"
				+ " WHERE 1 = 1 " 
				+ (idsAsCsv != null ? " AND id IN (" + idsAsCsv + ") " : " AND 1=2 ")
				+ (isTenantNotEmpty ? "  AND tenantid = ?" : "")			
				+ " ORDER BY name";
	
		return sqlStatement;
	}

	public String getSqlListByUser0(Map<String, String[]> parameters)
	{
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		String remote_user = Utils.getParameterAsString(parameters,"remote_user");
		String dbName = Utils.getParameterAsString(parameters, "backend_dbname");	
		
		boolean isTenantNotEmpty		= !UtilsServer.isValueEmpty(tenantId);
		
		String entityChrcode 			= "AGENT";
		
		// permsOne picks agents granted one by one by instance id, binding the user name and then
		// the optional tenant as placeholders; permsAll picks every agent of the tenant when a
		// grant has no instance id, and the outer query accepts an id matching either.
		String permsOne = 
			  "select rp.instanceid FROM "
				+ PermsUserPermissionDao.getSQL_FROM(dbName)	
				+ " WHERE u.name = ? "
				+ (isTenantNotEmpty ? "  and r.tenantid = ? " : "")
				+ " and e.chrcode = '" + entityChrcode + "'"
				+ " and (rp.instanceid is not null AND rp.instanceid != 0 AND rp.featureid is null)"; 
		String permsAll = 
				   " SELECT q.id FROM agents q, "
				+ PermsUserPermissionDao.getSQL_FROM(dbName)
				+ " WHERE e.chrcode = '" + entityChrcode + "'"
				+ " and (rp.instanceid is null OR rp.instanceid = 0)"
				+ " and u.name = '" + remote_user + "'"
				+ (isTenantNotEmpty  ? "  and r.tenantid = " + tenantId : "")
				+ (isTenantNotEmpty  ? "  and q.tenantid = " + tenantId : "");
		
		String sqlStatement =
				  "SELECT "
				+ AGENT_LIST_FIELDS
				+ " FROM agents"
				+ " WHERE (id IN (" + permsOne + ") OR id IN (" + permsAll + ") ) " 
				+ (isTenantNotEmpty ? "  AND tenantid = " + tenantId : "")			
				+ " ORDER BY name";
	
		return sqlStatement;
	}	
	@Override
	public String getSqlDelete() {
		String sql = "DELETE  FROM agents WHERE id = ? ";
		return sql;
	}
	
	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		String sql = "DELETE FROM agents WHERE id in (" + idsAsCSV + ")";
		return sql;
	}

	
	@Override
	public String getSqlUpdate() {
		// Bind order is name, description, tenantid, password, options, then id; the other
		// selected columns are not written here.
		String sql = "UPDATE agents SET name = ?, description = ?, tenantid = ?, password = ?, options = ? WHERE id = ?"; 
		return sql;
	}
	/**
	 * @return sql statements for details, the first is for teams
	 */
	@Override
	public List<String> getSqlList4Details() {
		// Each statement is run with the agent id, and its results arrive in setDetailIdsAsCSV at
		// the same index, so teams must stay first.
		List<String> list = new ArrayList <String>();
		
		list.add("SELECT teamid FROM team_agents WHERE agentid = ?");
		
		return list;
	}
	/** Get sql statement for full record getter 
	 * you need pass only "id", as ?, in order to get full record
	 */
	@Override
	public String getSqlEntityById() {
		String sql = "SELECT "+AGENT_LIST_FIELDS+" FROM agents WHERE id = ? ";
		return sql;
	}
	/** Set details as CSV by instance and details table
	 * @param instance - instance in which you set details
	 * @param details -  nested List as result of select details, in each List will be stored only items
	 * #0 - teams
	 */
	@Override
	public void setDetailIdsAsCSV(Agent instance, List<List<String>> details) {
		// Index 0 holds the team ids from the first detail query, joined into one CSV value.
		instance.setTeams(Utils.getListAsCSV(details.get(0)));
	}
	@Override
	public String getSqlInsert() {
		// Columns and placeholders follow the same order as getSqlUpdate, without the trailing id.
		String sql = "INSERT INTO agents (name, description, tenantid, password, options) VALUES (?, ?, ?, ?, ?)";
		return sql;
	}
	
	@Override
	public void deleteDetails(String agentId) {
		deleteDetails("team_agents", agentId);
	}
	
	@Override
	public void insertDetails(Agent agent, String agentId) {
		// The agent's team CSV becomes team_agents rows, each storing teamid as an integer against
		// this agent id.
		insertDetails("team_agents", "teamid", Types.INTEGER, agent.getTeams(), agentId);
	}
	
	
	/** Insert details
	 * @param detailTable - details table name
	 * @param detailIdName - id  from details table
	 * @param targetSQLType - sql type under which details are saved, as in java.sql.Types
	 * @param detailIdsAsCSV - details passed as CSV
	 * @param agentId - id of agent
	 */
	private void insertDetails(
			String detailTable, String detailIdName, int targetSQLType, String detailIdsAsCSV, String agentId) {
		insertDetails(detailTable, 
				"agentid", detailIdName, targetSQLType, detailIdsAsCSV, agentId);
	}

	private void deleteDetails(
			String detailTable, String agentId) {
		deleteDetails(detailTable, 
				"agentid", agentId);
	}
	
	@Override
	public List<Agent> getListByFilter(List<Criteria> criteria) {
		return null;
	}
	@Override
	public Agent getEntity(Map<String, String[]> parameters) {
		return null;
	}
	
}
