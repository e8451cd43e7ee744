/*
 * Builds and runs report SQL over a queue event log table whose table and column names are read
 * from report properties, with the field values as defaults, and maps the results into report
 * beans through creator objects. The constructor resolves those names and computes a queue
 * permission clause once from the request parameters; the time-range reports then append that
 * clause, either through getCommonFromWhere or written inline. Queue and agent CSV lists become
 * positional placeholders through toPlaceholders, and the parameter list must be filled in the
 * same order the placeholders appear in the SQL. The per-agent session and pause methods run one
 * latest-row query per selected queue.
 */
package com.aldaro.pbx.cc.server.report.queuelog;

import com.aldaro.pbx.cc.server.jsonservice.RequestProcessor;
import com.aldaro.pbx.cc.server.manager.perms.PermsUserPermissionDao;
import com.aldaro.pbx.cc.server.report.components.AgentCallBean;
import com.aldaro.pbx.cc.server.report.components.AgentCallCreator;
import com.aldaro.pbx.cc.server.report.components.AgentQueueTimeBean;
import com.aldaro.pbx.cc.server.report.components.AgentTimeBean;
import com.aldaro.pbx.cc.server.report.components.AgentTimeCreator;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsByAgentBean;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsByAgentCreator;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsByQueueBean;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsByQueueCreator;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsDisconCauseBean;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsDisconCauseCreator;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsTransfersBean;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsTransfersCreator;
import com.aldaro.pbx.cc.server.report.components.QueueAgentLastStateBean;
import com.aldaro.pbx.cc.server.report.components.QueueAgentLastStateCreator;
import com.aldaro.pbx.server.manager.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

/**
 * An instance keeps the permission clause derived from the parameters it was built with, so its
 * results depend on whose request those parameters came from.
 */
public class QueueLogRowDao {
	
	/**
	 * Request parameter key whose value is passed as the tenant id to the permission check in the
	 * constructor.
	 */
	public static final String httpTenantId = "current_tenant_id";
	
    public static Logger logger = Logger.getLogger(QueueLogRowDao.class);
    
    private static final String LOG_PREF = "<QueueLogRowDao>.";

    /**
     * Runs every report query below; the backend helper is only used in the constructor for the
     * permission lookups.
     */
    private JdbcHelper jdbcHelper;
    private JdbcHelper jdbcHelperBackend;
    private Map<String, String[]> parameters;
    /**
     * Fragment appended to time-range queries after the queue filter. It is empty for root or
     * under the default grant; otherwise it restricts ql.<queue column> to the permitted names.
     */
    private String queuePermsCondition;
    
    /**
     * Defaults used when report.properties has no matching queuelog.db.* key; the constructor
     * replaces each one with the configured value.
     */
    private String qlTable = "queue_log";
    private String qlPartition = "group";
    private String qlTimeId =    "time_unix";
    private String qlCallId =    "callid";
    private String qlQueue =     "queuename";
    private String qlAgent =     "agent";
    private String qlEvent =     "event";
    private String qlData1 =     "data1";
    private String qlData2 =     "data2";
    private String qlData3 =     "data3";
    private String qlData4 =     "data4";
    private String qlData5 =     "data5";
    private String qlServerid =     "server";
    private String qlUnique =     "id";
    
    public QueueLogRowDao(JdbcHelper jdbcHelper, JdbcHelper jdbcHelperBackend, Map<String, String[]> parameters) {
        this.jdbcHelper = jdbcHelper;
        this.jdbcHelperBackend = jdbcHelperBackend;
        this.parameters = parameters;
        
        //report.properties
        this.qlTable =             RequestProcessor.reportProperties.getProperty("queuelog.db.table", this.qlTable);
        // Each lookup passes the current field value as the fallback, so the initializers above
        // act as the defaults.
        this.qlUnique =            RequestProcessor.reportProperties.getProperty("queuelog.db.id", this.qlUnique);
        this.qlPartition =         RequestProcessor.reportProperties.getProperty("queuelog.db.group", this.qlPartition);
        this.qlTimeId =            RequestProcessor.reportProperties.getProperty("queuelog.db.time_unix", this.qlTimeId);
        this.qlCallId =            RequestProcessor.reportProperties.getProperty("queuelog.db.callid", this.qlCallId);
        this.qlQueue =             RequestProcessor.reportProperties.getProperty("queuelog.db.queuename", this.qlQueue);
        this.qlAgent =             RequestProcessor.reportProperties.getProperty("queuelog.db.agent", this.qlAgent);
        this.qlEvent =             RequestProcessor.reportProperties.getProperty("queuelog.db.event", this.qlEvent);
        this.qlData1 =             RequestProcessor.reportProperties.getProperty("queuelog.db.data1", this.qlData1);
        this.qlData2 =             RequestProcessor.reportProperties.getProperty("queuelog.db.data2", this.qlData2);
        this.qlData3 =             RequestProcessor.reportProperties.getProperty("queuelog.db.data3", this.qlData3);
        this.qlData4 =             RequestProcessor.reportProperties.getProperty("queuelog.db.data4", this.qlData4);
        this.qlData5 =             RequestProcessor.reportProperties.getProperty("queuelog.db.data5", this.qlData5);
        this.qlServerid =          RequestProcessor.reportProperties.getProperty("queuelog.db.server", this.qlServerid);
        
        // Only the exact value "1" turns on the default grant tested below.
        String grant_permissions_by_default = Utils.getParameterAsString(this.parameters, "grant_permissions_by_default");
        
        String remote_user = Utils.getParameterAsString(this.parameters, "remote_user");
        String tenantId = Utils.getParameterAsString(this.parameters, httpTenantId);
        //root
        if("root".equals(remote_user)) {
            this.queuePermsCondition = "";
        }
        else {
        PermsUserPermissionDao permsUserPermissionDao = new PermsUserPermissionDao(jdbcHelperBackend, this.parameters);
        // Tells whether the user has any permission record at all in the tenant, which decides
        // whether the default grant can apply.
        boolean hasUserAnyPerms = permsUserPermissionDao.hasUserAnyPerms(remote_user, tenantId);
            // The default grant applies only when the flag is "1" and the user has no permissions.
            // A user with some permissions is always restricted, and a user with none is
            // restricted when the flag is unset.
            if("1".equals(grant_permissions_by_default) && !hasUserAnyPerms) {
                this.queuePermsCondition = "";
            }
            else {
                // restrict results to the queues the user has permissions for
                String namesAsCsv = PermsUserPermissionDao.getStringFieldAsCsvByCharcode("QUEUE", "name", jdbcHelperBackend, parameters);
                
                // With the default column name, the clause reads " AND ql.queuename IN (<csv>)",
                // with the returned names inserted as given.
                this.queuePermsCondition = " AND ql."+this.qlQueue+" IN (" + namesAsCsv + ")";
            }
        }
    }
    
    /**
     * Each wrapper fixes the event-name literal that getQueueLogRows4Events splices into its IN
     * clause. These four are its only callers, so only these constant lists reach that splice.
     */
    public List<QueueLogRow> getQueueLogRows4CCTCAE(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
    	return getQueueLogRows4Events("'COMPLETECALLER', 'COMPLETEAGENT','TRANSFER','CONNECT','ABANDON', 'EXITWITHTIMEOUT'",
    			lStartDateInSec, lEndDateInSec, csvQueue, csvAgent);
    }
    /**
     * Covers only calls that left the queue unanswered.
     */
    public List<QueueLogRow> getQueueLogRows4AE(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
    	return getQueueLogRows4Events("'ABANDON', 'EXITWITHTIMEOUT'",
    			lStartDateInSec, lEndDateInSec, csvQueue, csvAgent);
    }
    
    /**
     * Mixes call outcomes with agent login and logoff events, so a caller can spread activity over
     * time.
     */
    public List<QueueLogRow> getQueueLogRows4Distr(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
    	return getQueueLogRows4Events("'ABANDON', 'EXITWITHTIMEOUT','COMPLETECALLER','COMPLETEAGENT','AGENTLOGIN','AGENTLOGOFF','AGENTCALLBACKLOGIN','AGENTCALLBACKLOGOFF'",
    			lStartDateInSec, lEndDateInSec, csvQueue, csvAgent);
    }
    
    /**
     * Same as the CCTCAE list without the unanswered events.
     */
    public List<QueueLogRow> getQueueLogRows4CCTC(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
    	return getQueueLogRows4Events("'COMPLETECALLER', 'COMPLETEAGENT','TRANSFER','CONNECT'", lStartDateInSec, lEndDateInSec, csvQueue, csvAgent);
    }
    
    /**
     * Shared FROM/WHERE text. A zero start or end drops that bound; for example, start 0 and end
     * 3600 give only "time_unix <= 3600". A null or empty csvQueue adds "AND 1=2", so no row
     * matches. csvQueue is inserted as given, so callers pass the placeholder string from
     * toPlaceholders. The permission clause always comes last.
     */
    private String getCommonFromWhere(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
        String sql = " FROM " +this. qlTable + " ql " +
                " WHERE 1 = 1" +
                (lStartDateInSec != 0 ? " AND ql."+this.qlTimeId+" >= "+lStartDateInSec : "") +
                (lEndDateInSec != 0 ? " AND ql."+this.qlTimeId+" <= "+lEndDateInSec : "") +
                (csvQueue != null && !csvQueue.isEmpty() ? " AND ql."+this.qlQueue+" IN ("+csvQueue+") " : " AND 1=2 ") +
                this.queuePermsCondition;
        return sql;
    }
    
    /**
     * Splits on commas with limit -1, so trailing empty pieces are kept. "a,b," yields "?,?,?" and
     * adds a, b and "" to params. Pieces are not trimmed, so "a, b" binds " b". Values are
     * appended after any earlier entries, which is why the call order must match the placeholder
     * order in the SQL.
     */
    private static String toPlaceholders(String csv, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (String value : csv.split(",", -1)) {
            if (sb.length() > 0) sb.append(',');
            sb.append('?');
            params.add(value);
        }
        return sb.toString();
    }
    
    /**
     * Returns every matching row, aliased for QueueLogCreator and sorted by time ascending. Only
     * the queue values are bound; the time bounds and event list are inserted as literals.
     */
    private List<QueueLogRow> getQueueLogRows4Events(String events, long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
        
        List<Object> params = new ArrayList<Object>();
        // The conversion has to happen before getCommonFromWhere, which inserts csvQueue verbatim.
        if(csvQueue != null && !csvQueue.isEmpty()) csvQueue = toPlaceholders(csvQueue, params);
        
        // The backquotes quote the alias as an identifier in MySQL syntax, where partition is a
        // keyword.
        String sql = "SELECT ql." + qlPartition + " as `partition`"
        		+ ", ql." + qlTimeId + " as timeId"
                + ", ql." + qlQueue + " AS queueName"
                + ", ql." + qlAgent + " AS agentName "
                + ", ql." + qlEvent + " AS eventName"
                + ", ql." + qlData1 + " AS data1"
                + ", ql." + qlData2 + " AS data2"
                + ", ql." + qlData3 + " AS data3"
                + ", ql." + qlData4 + " AS data4"
                + ", ql." + qlData5 + " AS data5"
                + ", ql." + qlServerid + " AS serverId"
                + ", ql." + qlUnique + " AS uniqueRowCount"
                + getCommonFromWhere(lStartDateInSec,lEndDateInSec,csvQueue,csvAgent) +
                " AND ql." + qlEvent + " IN (" + events + ")" +
                " ORDER BY ql." + qlTimeId + ""
                ;
        
        if(logger.isDebugEnabled()) {
        // Seconds are multiplied by 1000 because Date takes milliseconds; a zero bound prints as
        // the epoch.
        logger.debug(LOG_PREF + "getQueueLogRows4Events: lStartDateInSec= " + lStartDateInSec + " start=" + new Date(lStartDateInSec*1000) +
                                                                    " lEndDateInSec= " + lEndDateInSec + " end=" + new Date(lEndDateInSec*1000));
        		}
        if(logger.isDebugEnabled()) {
        logger.debug(LOG_PREF + "getQueueLogRows4Events: sql=" + sql);
        		}
        List<QueueLogRow> list = null;
        try {
            // The params array holds exactly the queue values, in order, for the placeholders in
            // the IN list.
            list = jdbcHelper.queryForList(sql, QueueLogCreator.getCreator(), params.toArray());
        }
        catch(JdbcException e) {
            if(logger.isDebugEnabled()) {
        	logger.debug(Utils.getStackTrace(e));
            }
            // Only JdbcException is wrapped in an unchecked exception carrying the SQL text; its
            // stack trace is logged only at debug level, and other exceptions pass through
            // unchanged.
            throw new RuntimeException("getQueueLogRows4Events:" + sql + " e=" + e.getMessage());
        }
        return list;
    }
    
    /**
     * Groups completed calls per agent: COUNT gives the call count, the sum of data1 the hold
     * total and the sum of data2 the talk total. It builds the same time, queue and permission
     * conditions as getCommonFromWhere, written inline.
     */
    public List<AnsweredCallsByAgentBean> getQueueLogRows4CC(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent, final HashMap<String, String> agentsMap) {
        
        List<Object> params = new ArrayList<Object>();
        if(csvQueue != null && !csvQueue.isEmpty()) csvQueue = toPlaceholders(csvQueue, params);
        
        String sql = "SELECT COUNT(*) AS total_calls2"
                + ", ql." + qlAgent + " AS agentName "
              + ", SUM(ql." + qlData1 + ") AS total_hold2"
              + ", SUM(ql." + qlData2 + ") AS total_time2"
              
              + " FROM " +this. qlTable + " ql " +
                " WHERE 1 = 1" +
                (lStartDateInSec != 0 ? " AND ql."+this.qlTimeId+" >= "+lStartDateInSec : "") +
                (lEndDateInSec != 0 ? " AND ql."+this.qlTimeId+" <= "+lEndDateInSec : "") +
                (csvQueue != null && !csvQueue.isEmpty() ? " AND ql."+this.qlQueue+" IN ("+csvQueue+") " : " AND 1=2") +
                this.queuePermsCondition +
                " AND ql." + qlEvent + " IN ('COMPLETECALLER', 'COMPLETEAGENT')" +
                " GROUP BY ql." + qlAgent + " ORDER BY ql." + qlAgent +""
                ;
        
        if(logger.isDebugEnabled()) {
        logger.debug(LOG_PREF + "getQueueLogRows4CC: sql=" + sql);
        		}
        List<AnsweredCallsByAgentBean> list = null;
        try {
            AnsweredCallsByAgentCreator creator = AnsweredCallsByAgentCreator.getCreator();
            // The agents map is set on the creator before queryForList so it is already in place
            // when rows are mapped.
            creator.setAgentsMap(agentsMap);
            list = jdbcHelper.queryForList(sql, creator, params.toArray());
        }
        catch(JdbcException e) {
        	// Always issued, but the logger drops it unless debug is enabled; the exception is
        	// then rethrown wrapped, with the SQL.
        	logger.debug(Utils.getStackTrace(e));
            throw new RuntimeException("getQueueLogRows4CC:" + sql + " e=" + e.getMessage());
        }
        return list;
    }
    
    /**
     * Counts completed calls per queue name, sorted by queue.
     */
    public List<AnsweredCallsByQueueBean> getQueueLogRows4Byq(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
        
        List<Object> params = new ArrayList<Object>();
        if(csvQueue != null && !csvQueue.isEmpty()) csvQueue = toPlaceholders(csvQueue, params);
        
        String sql = "SELECT COUNT(*) AS total_calls2"
                + ", ql." + qlQueue + " AS queueName "
               + getCommonFromWhere(lStartDateInSec,lEndDateInSec,csvQueue,csvAgent) +
               " AND ql." + qlEvent + " IN ('COMPLETECALLER', 'COMPLETEAGENT')" +
               " GROUP BY ql." + qlQueue + ""
+ " ORDER BY ql." + qlQueue + "";
        
        if(logger.isDebugEnabled()) {
        logger.debug(LOG_PREF + "getQueueLogRows4Byq: sql=" + sql);
        		}
        List<AnsweredCallsByQueueBean> list = null;
        try {
            list = jdbcHelper.queryForList(sql, AnsweredCallsByQueueCreator.getCreator(), params.toArray());
        }
        catch(JdbcException e) {
        	logger.debug(Utils.getStackTrace(e));
            throw new RuntimeException("getQueueLogRows4Byq:" + sql + " e=" + e.getMessage());
        }
        return list;
    }
    
    /**
     * Groups by the event itself. Since the filter allows only COMPLETECALLER and COMPLETEAGENT,
     * the result has at most two rows, one count for each side that hung up.
     */
    public List<AnsweredCallsDisconCauseBean> getQueueLogRows4Disc(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
        
        List<Object> params = new ArrayList<Object>();
        if(csvQueue != null && !csvQueue.isEmpty()) csvQueue = toPlaceholders(csvQueue, params);
        
        String sql = "SELECT COUNT(ql." + qlEvent + ") AS calls"
                   + ", ql." + qlEvent + " AS causeName "
                + getCommonFromWhere(lStartDateInSec,lEndDateInSec,csvQueue,csvAgent) +
                " AND ql." + qlEvent + " IN ('COMPLETECALLER', 'COMPLETEAGENT')" +
                " GROUP BY ql." + qlEvent + "" +
                " ORDER BY ql." + qlEvent + "";
        
        if(logger.isDebugEnabled()) {
        logger.debug(LOG_PREF + "getQueueLogRows4Disc: sql=" + sql);
        		}
        List<AnsweredCallsDisconCauseBean> list = null;
        try {
            list = jdbcHelper.queryForList(sql, AnsweredCallsDisconCauseCreator.getCreator(), params.toArray());
        }
        catch(JdbcException e) {
        	logger.debug(Utils.getStackTrace(e));
            throw new RuntimeException("getQueueLogRows4Disc:" + sql + " e=" + e.getMessage());
        }
        return list;
    }
    
    /**
     * Counts TRANSFER events per agent and per distinct data1/data2 pair. Those two columns have
     * no alias, so they come back under their configured column names.
     */
    public List<AnsweredCallsTransfersBean> getQueueLogRows4Trans(long lStartDateInSec, long lEndDateInSec, String csvQueue, String csvAgent) {
        
        List<Object> params = new ArrayList<Object>();
        if(csvQueue != null && !csvQueue.isEmpty()) csvQueue = toPlaceholders(csvQueue, params);
        
        String sql = "SELECT COUNT(*) AS calls"
                + ", ql." + qlAgent + " AS agentName "
                + ", ql." + qlData1 + ""
                + ", ql." + qlData2 + ""
                + getCommonFromWhere(lStartDateInSec,lEndDateInSec,csvQueue,csvAgent) +
                " AND ql." + qlEvent + " IN ('TRANSFER')" +
                " GROUP BY ql." + qlAgent + ", ql."+qlData1+", ql."+qlData2+""
+ " ORDER BY ql." + qlAgent + ", ql."+qlData1+", ql."+qlData2+""
                ;
        
        if(logger.isDebugEnabled()) {
        logger.debug(LOG_PREF + "getQueueLogRows4Trans: sql=" + sql);
        		}
        List<AnsweredCallsTransfersBean> list = null;
        try {
            list = jdbcHelper.queryForList(sql, AnsweredCallsTransfersCreator.getCreator(), params.toArray());
        }
        catch(JdbcException e) {
        	logger.debug(Utils.getStackTrace(e));
            throw new RuntimeException("getQueueLogRows4Trans:" + sql + " e=" + e.getMessage());
        }
        return list;
    }
    
    /**
     * The inner query takes the highest id per agent and queue among the membership and pause
     * events. The join then fetches that row's event, which gives the latest state for each pair.
     * Because the OR sits outside the parentheses, UNPAUSEALL rows are grouped in whatever their
     * agent or queue. No time bound or permission clause is applied.
     */
    public List<QueueAgentLastStateBean> getQueueAgentLastState(String csvQueue, String csvAgent) {
        List<Object> params = new ArrayList<Object>();
        // Agents are converted before queues because the agent IN list comes first in the SQL;
        // swapping the two calls would bind the values to the wrong lists. An empty list leaves
        // "1=2" in its place.
        if(csvAgent != null && !csvAgent.isEmpty()) csvAgent = toPlaceholders(csvAgent, params);
        if(csvQueue != null && !csvQueue.isEmpty()) csvQueue = toPlaceholders(csvQueue, params);
        
        String sql = "SELECT ql." + qlUnique + " as uniqueRowCount"
                + ", ql." + qlAgent + " AS agentName "
                + ", ql." + qlQueue + " AS queueName "
                + ", ql." + qlTimeId + " AS timeId "
                + ", ql." + qlEvent + " AS eventName"
                + " FROM " +this. qlTable + " ql "
                + " INNER JOIN ("
                + "    select max("+this.qlUnique+") as maxid, " + this.qlQueue + ", " + this.qlAgent
                + "    from " + this.qlTable
                + " where ( " + this.qlEvent + " IN ('TL_ADDMEMBER','TL_REMOVEMEMBER','TL_PAUSE','TL_UNPAUSE')"
                + " AND " + (csvAgent != null && !csvAgent.isEmpty() ? this.qlAgent + " IN (" + csvAgent + ") " : "1=2 ")
                + " AND " + (csvQueue != null && !csvQueue.isEmpty() ? this.qlQueue + " IN (" + csvQueue + ") " : "1=2 ")
                + " ) OR " + this.qlEvent + " in ('UNPAUSEALL')"
                + " GROUP BY " + this.qlAgent + "," + this.qlQueue
                + " ) last_state "
                + " on (last_state.maxid = ql."+this.qlUnique
                + " and last_state."+this.qlQueue+" = ql."+this.qlQueue
                + " and last_state."+this.qlAgent+" = ql."+this.qlAgent+")"
                ;
        
        if(logger.isDebugEnabled()) {
            logger.debug(LOG_PREF + "getQueueAgentLastState: sql=" + sql);
        }
        List<QueueAgentLastStateBean> list = null;
        try {
            list = jdbcHelper.queryForList(sql, QueueAgentLastStateCreator.getCreator(), params.toArray());
            if(logger.isDebugEnabled()) {
                logger.debug(LOG_PREF + "getQueueAgentLastState: list=" + list);
            }
        }
        catch(Exception e) {
        	logger.error(Utils.getStackTrace(e));
            throw new RuntimeException("getQueueAgentLastState:" + sql + " e=" + e.getMessage());
        }
        return list;
    }
    
    /**
     * Returns the newest completed calls of one agent, ordered by id descending and joined to cdr
     * for the caller id. "IN (?)" binds a single value, so agent is one name. The agent parameter
     * is added before the tenant parameter to match their order in the SQL. When a tenant name is
     * given, the userfield test in WHERE drops rows that have no matching cdr row.
     */
    public List<AgentCallBean> getAgentLastCalls(String agent, String current_tenant_name, String number) {
        List<Object> params = new ArrayList<Object>();
        // With no agent, nothing is bound and "1=2" returns no rows.
        if(agent != null && !agent.isEmpty()) params.add(agent);
        if(current_tenant_name != null && !current_tenant_name.isEmpty()) params.add(current_tenant_name);
        
        // ql.time and the cdr columns are fixed names, not taken from report properties.
        String sql = "SELECT ql." + this.qlUnique + " as uniqueRowCount"
                + ", ql." + this.qlAgent + " as agentName "
                + ", ql." + this.qlQueue + " as queue_id "
                + ", ql." + this.qlTimeId + " as timeId "
                + ", ql." + this.qlEvent + " as eventName"
                + ", ql." + this.qlData2 + " as data2"
                + ", cdr.clid as caller_id"
                + ", ql.time as call_date"
                + ", ql." + this.qlCallId + " as callid"
                
                + " FROM " + this.qlTable + " ql "
                + 
                "    LEFT OUTER JOIN cdr ON cdr.uniqueid = ql."+this.qlCallId + " WHERE "
                + this.qlEvent + " IN ('COMPLETECALLER', 'COMPLETEAGENT')"
                + " AND "+ (agent != null && !agent.isEmpty() ? this.qlAgent + " IN (?)" : "1=2")
                  + (current_tenant_name != null && !current_tenant_name.isEmpty() ? " AND cdr.userfield = ?" : "")
                  + " ORDER BY ql." + this.qlUnique + " DESC"
                + " LIMIT " + Integer.parseInt(number.trim())
                ;
        
        if(logger.isDebugEnabled()) {
            logger.debug(LOG_PREF + "getAgentLastCalls: sql=" + sql);
        }
        List<AgentCallBean> list = null;
        try {
            list = jdbcHelper.queryForList(sql, AgentCallCreator.getCreator(), params.toArray());
            
            if(logger.isDebugEnabled()) {
                logger.debug(LOG_PREF + "getAgentLastCalls: list=" + list);
            }
        }
        catch(Exception e) {
        	// Any failure, including a bad join, is logged at error level and rethrown with the
        	// SQL.
        	logger.error(Utils.getStackTrace(e));
            throw new RuntimeException("getAgentLastCalls:" + sql + " e=" + e.getMessage());
        }
        return list;
    }
    
    /**
     * For each queue, reads the latest add or remove member event. If it is TL_ADDMEMBER, the
     * agent is still a member, and that row's time is the session start. For example, with
     * "q1,q2", q1 last added at t and q2 last removed, the result holds one bean for q1 at t.
     * Returns null rather than an empty list when no queue qualifies.
     */
    public List<AgentQueueTimeBean> getAgentCurrentSessionTime(String agent, String selectedQueues) {
        List<AgentQueueTimeBean> list = null;
        
        // Names are not trimmed, and a null selectedQueues throws NullPointerException.
        String[] qs = selectedQueues.split(",");
        // split never returns null, but input made only of commas, such as ",,", gives an empty
        // array, so the method returns null.
        if(qs == null || qs.length <= 0) return list;
        
        for(int i = 0; i < qs.length; i++) {
            
            String q = qs[i];
            String sql = "SELECT ql." + this.qlUnique + " as uniqueRowCount"
                    + ", ql." + this.qlAgent + " AS agentName "
                    + ", ql." + this.qlQueue + " AS queue_id "
                    + ", ql." + this.qlTimeId + " AS timeId "
                    + ", ql." + this.qlEvent + " AS eventName"
                    + " FROM " + this.qlTable + " ql "
                    + " WHERE "
                    + this.qlEvent + " IN ('TL_ADDMEMBER', 'TL_REMOVEMEMBER')"
                    + " AND " + this.qlAgent + " = ?"
                    + " AND " + this.qlQueue +" = ?"
                    + " ORDER BY "+this.qlUnique+ " DESC"
                    + " LIMIT 1";
            if(logger.isDebugEnabled()) {
                logger.debug(LOG_PREF + "getAgentCurrentSessionTime: sql=" + sql);
            }
            List<AgentTimeBean> lst = null;
            try {
                // The agent and queue are bound in the order of the two placeholders.
                lst = jdbcHelper.queryForList(sql, AgentTimeCreator.getCreator(), agent, q);
                if(logger.isDebugEnabled()) {
                    logger.debug(LOG_PREF + "getAgentCurrentSessionTime: lst=" + lst);
                }
            }
            catch(Throwable e) {
                if(logger.isDebugEnabled()) {
                    logger.debug(LOG_PREF + "getAgentCurrentSessionTime: Exception=" + e.getMessage());
                }
            	logger.error(Utils.getStackTrace(e));
                throw new RuntimeException("getAgentCurrentSessionTime Exception:" + sql + " e=" + e.getMessage());
            }
            
            // A queue with no add or remove events is skipped, not reported.
            if(lst == null || lst.size() <= 0) continue;
            AgentTimeBean lb = lst.get(0);
            // Only a membership still open at the latest event produces a session entry.
            if("TL_ADDMEMBER".equals(lb.getEvent())) {
                if(list == null) list = new ArrayList<AgentQueueTimeBean>();
                AgentQueueTimeBean tb = new AgentQueueTimeBean();
                tb.setQueue_id(lb.getQueue_id());
                tb.setTime_unix(lb.getTime_unix());
                list.add(tb);
            }
        }
        return list;
    }
    
    /**
     * Applies the same per-queue latest-event check as getAgentCurrentSessionTime. PAUSE and
     * UNPAUSE take part here, unlike the TL_ variants used by getQueueAgentLastState. The agent
     * counts as paused in a queue only when its newest row among the four events is PAUSE, and
     * that row's time is the pause start.
     */
    public List<AgentQueueTimeBean> getAgentPauseTime(String agent, String selectedQueues) {
        List<AgentQueueTimeBean> list = null;
        
        String[] qs = selectedQueues.split(",");
        if(qs == null || qs.length <= 0) return list;
        
        for(int i = 0; i < qs.length; i++) {
            
            String q = qs[i];
            String sql = "SELECT ql." + this.qlUnique + " as uniqueRowCount"
                    + ", ql." + this.qlAgent + " AS agentName "
                    + ", ql." + this.qlQueue + " AS queue_id "
                    + ", ql." + this.qlTimeId + " AS timeId "
                    + ", ql." + this.qlEvent + " AS eventName"
                    + " FROM " + this.qlTable + " ql "
                    + " WHERE "
                    + " ql." + this.qlEvent + " IN ('PAUSE', 'UNPAUSE', 'TL_ADDMEMBER', 'TL_REMOVEMEMBER')"
                    + " AND ql." + this.qlAgent + " = ?"
                    + " AND ql." + this.qlQueue +" = ?"
                    + " ORDER BY ql."+this.qlUnique+ " DESC"
                    + " LIMIT 1";
            if(logger.isDebugEnabled()) {
                logger.debug(LOG_PREF + "getAgentPauseTime: 1 sql=" + sql);
            }
            List<AgentTimeBean> lst = null;
            try {
                lst = jdbcHelper.queryForList(sql, AgentTimeCreator.getCreator(), agent, q);
            }
            catch(Throwable e) {
                if(logger.isDebugEnabled()) {
                    logger.debug(LOG_PREF + "getAgentPauseTime: 3 Exception=" + e.getMessage());
                }
            	logger.error(Utils.getStackTrace(e));
                throw new RuntimeException("getAgentPauseTime: Exception:" + sql + " e=" + e.getMessage());
            }
            
            // A queue with no matching events is skipped; a later UNPAUSE or membership event
            // means the agent is not paused there.
            if(lst == null || lst.size() <= 0) continue;
            AgentTimeBean lb = lst.get(0);
            if("PAUSE".equals(lb.getEvent())) {
                if(list == null) list = new ArrayList<AgentQueueTimeBean>();
                AgentQueueTimeBean tb = new AgentQueueTimeBean();
                tb.setQueue_id(lb.getQueue_id());
                tb.setTime_unix(lb.getTime_unix());
                list.add(tb);
            }
        }
        return list;
    }
    
    /**
     * Exposes the configured agent column name so callers can write SQL against the same table
     * layout.
     */
    public String getQlAgent() {
        return qlAgent;
    }
}
