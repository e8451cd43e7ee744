/*
 * Builds call-center report responses as JSON strings from queue log rows fetched through
 * QueueLogRowDao. generate reads request parameters and JSON criteria and turns the client's date
 * range into server epoch seconds. It then walks the ordered componentRefs list and runs each
 * selected component over rows it fetches, with row lists cached and shared between components.
 * Each result gets a common header, six call-distribution views are always appended, and
 * everything is wrapped in one response envelope. The other public methods answer smaller agent
 * and queue queries by asking the DAO for a list and serializing it, shifting call times to the
 * client's zone where needed. All methods are static, and the only shared state is the logger and
 * the componentRefs list filled once at class load.
 */
package com.aldaro.pbx.cc.server.report;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldaro.pbx.cc.server.ref.Ref;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.aldaro.pbx.cc.server.report.components.AbandonedCalls;
import com.aldaro.pbx.cc.server.report.components.AbandonedCallsByQueue;
import com.aldaro.pbx.cc.server.report.components.AbandonedCallsDisconCause;
import com.aldaro.pbx.cc.server.report.components.AgentCallBean;
import com.aldaro.pbx.cc.server.report.components.AgentQueueTimeBean;
import com.aldaro.pbx.cc.server.report.components.AnsweredCalls;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsByAgent;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsByAgentBean;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsByQueue;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsByQueueBean;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsDisconCause;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsDisconCauseBean;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsServiceLevel;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsTransfers;
import com.aldaro.pbx.cc.server.report.components.AnsweredCallsTransfersBean;
import com.aldaro.pbx.cc.server.report.components.Calls;
import com.aldaro.pbx.cc.server.report.components.CallsByQueue;
import com.aldaro.pbx.cc.server.report.components.DistributionCalls;
import com.aldaro.pbx.cc.server.report.components.QueueAgentLastStateBean;
import com.aldaro.pbx.cc.server.report.components.ReportComponent;
import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRow;
import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRowDao;
import com.aldaro.pbx.server.manager.Utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

/**
 * Holds only static members. Each call builds its own QueueLogRowDao from the helpers it is given,
 * so nothing from one request is kept for the next.
 */
public class ReportGenerator {

    /**
     * Written to only at debug level, so criteria and date parse failures are logged there just
     * before being rethrown.
     */
    public static Logger logger = Logger.getLogger(ReportGenerator.class);

    /**
     * Minute-precision pattern used both to parse the criteria dates and to format the report
     * timestamp. SimpleDateFormat parses and formats in the JVM default time zone, which is why
     * explicit client/server offsets are applied around it.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * Second-precision pattern used only for the rewritten call dates in getAgentLastCalls.
     */
    private static final String DATE_FORMAT_SEC = "yyyy-MM-dd HH:mm:ss";
    private static final String CSV_SEPARATOR = ",";
    
    /**
     * Target type for Gson when it reads each criteria string, for example
     * {"fieldName":"queues","value":"q1,q2"}. Gson fills the private fields by reflection, so the
     * JSON keys must match these field names exactly.
     */
    class Criteria {
        private String fieldName;
        private String value;
    }
    
    /**
     * Each entry pairs a component name used in the branches below with the key of its label.
     */
    private static List<ComponentRef> componentRefs = new ArrayList<ComponentRef>();
    
    static {
        // generate iterates this list front to back, so the order of these additions fixes the
        // order of components in the response. Only names added here can reach the component
        // branches in generate.
        componentRefs.add(new ComponentRef("calls", "cc_rep_comp_calls"));
        componentRefs.add(new ComponentRef("ans_bya", "cc_rep_comp_answered_calls_by_agent"));
        componentRefs.add(new ComponentRef("ans_sl", "cc_rep_comp_answered_service_level"));
        componentRefs.add(new ComponentRef("byq", "cc_rep_comp_calls_by_queue"));
        componentRefs.add(new ComponentRef("ans_trans", "cc_rep_comp_answered_transfers"));
    }
    
    /**
     * Parameter key for the tenant id that restricts the agent lookup in the ans_bya branch.
     */
    public static final String httpTenantId = "current_tenant_id";
	
    /**
     * Returns one JSON envelope holding a header-wrapped entry for each selected component plus
     * six distribution entries. Criteria JSON errors and date parse errors are logged at debug
     * level and rethrown as RuntimeException, so no partial report is returned.
     */
    public static String generate(
            Map<String, String[]> parameters, 
            JdbcHelper jdbcHelperQL,
            RefDao refDao
            ) {
        String result = null;
        // Range bounds in server epoch seconds. They stay 0 when either date criterion is missing,
        // and that 0..0 range is still passed to every DAO query below.
        long lStartDateInSec = 0;
        long lEndDateInSec = 0;
        
        String reportId = Utils.getParameterAsString(parameters, "report");
        // Each array element is a separate JSON object describing one criterion, not one JSON
        // array.
        String[] criteria = parameters.get("criteria");	    	
        String tenantid = Utils.getParameterAsString(parameters, httpTenantId);       	
        
        String componentNames = Utils.getParameterAsString(parameters, "componentnames");
        // Wrapping the list in commas lets the indexOf check below match whole names only. For
        // example "ans_calls,byq" becomes ",ans_calls,byq,", which contains ",byq," but not
        // ",calls,". An empty string stays unwrapped, so every listed component is then skipped.
        if(componentNames!=null && !componentNames.isEmpty()){
            componentNames = ","+componentNames+",";
        }
        String calldateFrom = null;
        String calldateTo = null;
        String clientTimeZoneOffset = "server";
        String queueNamesAsCSV = "";
        // Interval handed to DistributionCalls. A rep_interval criterion with a null or empty
        // value falls back to 1.
        String rep_interval = "1";
        String agentNamesAsCSV = "";
        String agentIdsAsCSV = "";

        Gson gson = new Gson();

        // Processing criteria fields: convert a json string to Criteria object
        if (criteria != null && criteria.length > 0) {
            // Criteria are applied in order, so a later entry with the same fieldName overwrites
            // an earlier one. Field names not matched below are ignored.
            for (int i = 0; i < criteria.length; i++) {
                Criteria crt = null;
                try {
                    crt = gson.fromJson(criteria[i], Criteria.class);
                } catch (JsonSyntaxException jse) {
                    logger.debug(Utils.getStackTrace(jse));
                    // A malformed criterion aborts the whole report instead of being skipped.
                    throw new RuntimeException(jse);
                }
                if (crt != null) {

                    if (crt.fieldName.equals("calldateFrom")) {
                        calldateFrom = crt.value;
                    } else if (crt.fieldName.equals("calldateTo")) {
                    	calldateTo = crt.value;
                    } else if (crt.fieldName.equals("queues")) {
                        queueNamesAsCSV = crt.value;
                    } else if (crt.fieldName.equals("rep_interval")) {
                        rep_interval = crt.value;
                        if(rep_interval==null || rep_interval.isEmpty()){
                            rep_interval = "1";
                        }
                    }
                }
            }
        }
        
        // Read unconditionally, so it replaces the initial value. A missing parameter leaves it
        // null, and it is turned into an empty string only inside the date block below.
        clientTimeZoneOffset = Utils.getParameterAsString(parameters, "offset_mins");
	    String serverTimeZoneOffset = Utils.getParameterAsString(parameters, "server_offset_mins");
	    String period = "";        
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        Date startDate = null;
        Date endDate = null;

        int deltaInSec = 0;
        // Both bounds must be present. With only one, no epoch range, period or time-zone delta is
        // computed, and startDate and endDate stay null.
        if (calldateFrom != null && calldateTo != null) {
            try {
				// The text is parsed as if it were server-local time. The shift below corrects
				// that to the client's meaning.
				startDate = df.parse(calldateFrom);
				endDate = df.parse(calldateTo);
                
                lStartDateInSec = startDate.getTime() / 1000;
                lEndDateInSec = endDate.getTime() / 1000;
                // The span is taken before the shift. Subtracting the same delta from both ends
                // would leave it unchanged anyway.
                long seconds = (lEndDateInSec - lStartDateInSec);
                
                if (clientTimeZoneOffset == null) {
                    clientTimeZoneOffset = "";
                }
                // The delta comes back in milliseconds and is reduced to seconds. Subtracting it
                // from both bounds converts the client's wall-clock range into server epoch
                // seconds.
                deltaInSec = Utils.getClientTimeZoneDelta(serverTimeZoneOffset, clientTimeZoneOffset) / 1000;
                
                lStartDateInSec -= deltaInSec;
                lEndDateInSec -= deltaInSec;
                
                // startDate and endDate are rebuilt from the shifted seconds, so the per-day,
                // per-week and per-month distributions use the same instants as the queries.
                startDate = new Date(lStartDateInSec * 1000);
                endDate = new Date(lEndDateInSec * 1000);

                // Partial days round up. A 36-hour span is 129600 seconds, which is 1.5 days, and
                // ceil gives period "2". Exactly 24 hours gives "1", and equal bounds give "0".
                double days = Math.ceil(new Double(seconds) / (60.0 * 60 * 24));
                DecimalFormat decimalFormat = new DecimalFormat("######0");
                period = decimalFormat.format(days);
            } catch (ParseException e) {
                logger.debug(Utils.getStackTrace(e));
                throw new RuntimeException(e);
            }
        }
        logger.debug("ReportGenerator: generate: lStartDateInSec=" + lStartDateInSec + " lEndDateInSec=" + lEndDateInSec + " deltaInSec=" + deltaInSec + " clientTimeZoneOffset in mins = " + clientTimeZoneOffset);
        
        // These shifted strings are used only as input to the reverse shift below, which produces
        // cdf and cdt for the component headers.
        calldateFrom = Utils.shiftDateToServerTimeZone(calldateFrom, clientTimeZoneOffset, serverTimeZoneOffset);
        calldateTo = Utils.shiftDateToServerTimeZone(calldateTo, clientTimeZoneOffset, serverTimeZoneOffset);
        
        List<String> componentJsonList = new ArrayList<String>();
        String reportName = "Complete";
        
        // One DAO serves every component. refDao supplies the backend helper, and the raw request
        // parameters are passed through as well.
        QueueLogRowDao qDao = new QueueLogRowDao(jdbcHelperQL, refDao.getJdbcHelper(), parameters);
        
        // if component list contains at least one component that requires
        // a list of CCTCAE records (COMPLETECALLER, COMPLETEAGENT, TRANSFER, CONNECT, ABANDON, EXITWITHTIMEOUT)
        // then retrieve and cache such records:
        String componentName = null;
        
        String componentJsonResponse = null;
        ReportComponent component = null;
        // Row lists shared across components. Each is fetched at most once per call, on first use.
        // calls and ans_sl read the same CCTCAE rows, and byq fills listAE for any later
        // abandoned-call branch.
        List<QueueLogRow> listCCTCAE = null;
        List<QueueLogRow> listAE = null;
        
        String cdf = Utils.shiftDateToClientTimeZone(calldateFrom, clientTimeZoneOffset, serverTimeZoneOffset);
        String cdt = Utils.shiftDateToClientTimeZone(calldateTo, clientTimeZoneOffset, serverTimeZoneOffset);
        // The report timestamp is formatted on the server clock, then shifted so the header shows
        // the client's clock.
        long reportTimeStamp = System.currentTimeMillis();
        Date reportDate = new java.sql.Date(reportTimeStamp);
        String report_date = df.format(reportDate);
        report_date = Utils.shiftDateToClientTimeZone(report_date, clientTimeZoneOffset, serverTimeZoneOffset);
        
        for (int i = 0; i < componentRefs.size(); i++) {
        	ComponentRef compRef = componentRefs.get(i);
        	
        	componentName = compRef.getName();
        	
            // A null componentnames parameter selects every entry of componentRefs. A non-null one
            // selects only names found whole inside the comma-wrapped list.
            if(componentNames!=null){
                if(componentNames.indexOf(","+componentName+",") == -1){
                    continue;
                }
            }         	
        	
        	// Both holders are reset each pass, so a name that produces nothing does not repeat
        	// the previous entry's JSON.
        	componentJsonResponse = null;
        	component = null;        	
        	
            if (componentName.equals("calls")) {
                if (listCCTCAE == null) {
                    listCCTCAE = qDao.getQueueLogRows4CCTCAE(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
                }
                component = new Calls(clientTimeZoneOffset, serverTimeZoneOffset);
                component.process(listCCTCAE);

            } else if (componentName.equals("ans_calls")) {
                if (listCCTCAE == null) {
                    listCCTCAE = qDao.getQueueLogRows4CCTCAE(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
                }
                component = new AnsweredCalls();
                component.process(listCCTCAE);

            } else if (componentName.equals("ans_bya")) {
                // These arguments build a map from agent name to "name/first_name last_name" from
                // the agents table. The DAO receives that map to label the answered-by-agent rows.
                String table = "agents";
                String kField = "name";
                String vField = "concat(name, '/', first_name, ' ', last_name)";
                String orderField = null;
                String whereContext = "";
				
				// An empty tenant id means no tenant filter. A non-integer one becomes "tenantid =
				// NULL", which in SQL matches no row, so the agent map comes back empty.
				if (tenantid.equals("") == false) {           	
					// tenant id is placed into SQL unquoted, so only a plain integer is accepted
					whereContext = " AND tenantid = " + (tenantid.matches("-?\\d+") ? tenantid : "NULL");
				}
					
                List<Ref> refList = refDao.getRefData(null, table, kField, vField, orderField, whereContext);
                
                HashMap<String, String> agentsMap = Ref.convertRefListToHashMap(refList);
                
                List<AnsweredCallsByAgentBean> listBya = qDao.getQueueLogRows4CC(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV, agentsMap);

                component = new AnsweredCallsByAgent();    
                component.process(listBya);

            } else if (componentName.equals("ans_sl")) {
                if (listCCTCAE == null) {
                    listCCTCAE = qDao.getQueueLogRows4CCTCAE(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
                }
                component = new AnsweredCallsServiceLevel();
                component.process(listCCTCAE);

            } else if (componentName.equals("byq")) {
                // Answered-by-queue rows are fetched fresh on each pass, while abandoned rows come
                // from the shared cache.
                List<AnsweredCallsByQueueBean> listByq = qDao.getQueueLogRows4Byq(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
                if (listAE == null) {
                    listAE = qDao.getQueueLogRows4AE(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
                }

                // combining all components within one component:
                CallsByQueue comp = new CallsByQueue();
                comp.processAnswered(listByq);
                comp.processAbandoned(listAE);
                // The JSON is set directly here and component stays null, so the generic
                // toJsonResponse step below does not run for this branch.
                componentJsonResponse = comp.toJsonResponse();
                
            } else if (componentName.equals("ans_byq")) {
                List<AnsweredCallsByQueueBean> listByq = qDao.getQueueLogRows4Byq(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);

                component = new AnsweredCallsByQueue();
                component.process(listByq);

            } else if (componentName.equals("ans_disc")) {
                List<AnsweredCallsDisconCauseBean> listDisc = qDao.getQueueLogRows4Disc(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);

                component = new AnsweredCallsDisconCause();
                component.process(listDisc);

            } else if (componentName.equals("ans_trans")) {
                List<AnsweredCallsTransfersBean> listTrans = qDao.getQueueLogRows4Trans(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);

                component = new AnsweredCallsTransfers();
                component.process(listTrans);

            } else if (componentName.equals("un_calls")) {
                if (listAE == null) {
                    listAE = qDao.getQueueLogRows4AE(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
                }
                component = new AbandonedCalls();
                component.process(listAE);

            } else if (componentName.equals("un_disc")) {
                if (listAE == null) {
                    listAE = qDao.getQueueLogRows4AE(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
                }
                component = new AbandonedCallsDisconCause();
                component.process(listAE);
            } else if (componentName.equals("un_byq")) {
                if (listAE == null) {
                    listAE = qDao.getQueueLogRows4AE(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
                }
                component = new AbandonedCallsByQueue();
                component.process(listAE);
            }

            if (component != null) {
                componentJsonResponse = component.toJsonResponse();
            }

            // A name that produced no JSON is left out of the response rather than sent with an
            // empty grid.
            if (componentJsonResponse != null) {
                String wrappedComponentJson = wrapWithComponentHeader(reportId, reportName, componentName, queueNamesAsCSV, agentNamesAsCSV, cdf, cdt, period, report_date, componentJsonResponse);                
                componentJsonList.add(wrappedComponentJson);
            }
        }

        // Distribution rows are fetched and processed whatever componentnames holds, so the six
        // distribution entries below appear in every response.
        List<QueueLogRow> listDistr = qDao.getQueueLogRows4Distr(lStartDateInSec, lEndDateInSec, queueNamesAsCSV, agentIdsAsCSV);
        
        // Integer.valueOf throws NumberFormatException for a non-numeric interval, which aborts
        // the report. The same deltaInSec used for the query bounds is passed along.
        DistributionCalls dc = new DistributionCalls(Integer.valueOf(rep_interval), deltaInSec);
        dc.process(listDistr);
        
        // distribution of totals
        componentName = "dstr_totals";
        String dcJsonResponse = dc.toJsonResponse();
        String wrappedDcJson = wrapWithComponentHeader(reportId, reportName, componentName, queueNamesAsCSV, agentNamesAsCSV, cdf, cdt, period, report_date, dcJsonResponse);        
        componentJsonList.add(wrappedDcJson);
        
        // distribution per day
        componentName = "dstr_day";
        // The per-day and per-week views take the shifted startDate and endDate, which are null
        // when no full range was given.
        String dcJsonResponsePerDay = dc.toJsonResponsePerDay(startDate, endDate);
        String wrappedDcJsonPerDay = wrapWithComponentHeader(reportId, reportName, componentName, queueNamesAsCSV, agentNamesAsCSV, cdf, cdt, period, report_date, dcJsonResponsePerDay);        
        componentJsonList.add(wrappedDcJsonPerDay);
        
        // distribution per hour
        componentName = "dstr_h";
        String dcJsonResponsePerHour = dc.toJsonResponsePerHour();
        String wrappedDcJsonPerHour = wrapWithComponentHeader(reportId, reportName, componentName, queueNamesAsCSV, agentNamesAsCSV, cdf, cdt, period, report_date, dcJsonResponsePerHour);        
        componentJsonList.add(wrappedDcJsonPerHour);
        
        // distribution per day of week
        componentName = "dstr_dow";
        String dcJsonResponsePerDOW = dc.toJsonResponsePerDOW();
        String wrappedDcJsonPerDOW = wrapWithComponentHeader(reportId, reportName, componentName, queueNamesAsCSV, agentNamesAsCSV, cdf, cdt, period, report_date, dcJsonResponsePerDOW);        
        componentJsonList.add(wrappedDcJsonPerDOW);

        // distribution per week of year
        componentName = "dstr_woy";
        String dcJsonResponsePerWOY = dc.toJsonResponsePerWOY(startDate, endDate);
        String wrappedDcJsonPerWOY = wrapWithComponentHeader(reportId, reportName, componentName, queueNamesAsCSV, agentNamesAsCSV, cdf, cdt, period, report_date, dcJsonResponsePerWOY);        
        componentJsonList.add(wrappedDcJsonPerWOY);

        // distribution per month
        componentName = "dstr_month";
        // Only the per-month view also receives the raw client offset string.
        String dcJsonResponsePerMonth = dc.toJsonResponsePerMonth(startDate, endDate, clientTimeZoneOffset);
        String wrappedDcJsonPerMonth = wrapWithComponentHeader(reportId, reportName, componentName, queueNamesAsCSV, agentNamesAsCSV, cdf, cdt, period, report_date, dcJsonResponsePerMonth);
        componentJsonList.add(wrappedDcJsonPerMonth);

        // wrapping components in the response layer
        result = wrapListAsResponse(componentJsonList);

        // The list always holds at least the six distribution entries, so this result is never
        // null.
        return result;
    }
    
    /**
     * Returns a pipe-separated string of the last known queue/agent states, each rendered by
     * toString4QM. Returns an empty string when the DAO finds no rows.
     */
    public static String getQueueAgentLastState(
            Map<String, String[]> parameters, 
            JdbcHelper jdbcHelperQL,
            JdbcHelper jdbcHelperBackend
            ) {
        String result = "";
        StringBuilder sb = null;
        String queuesAsCsv = Utils.getParameterAsString(parameters, "queues");
        String agentsAsCsv = Utils.getParameterAsString(parameters, "agents");
        
        QueueLogRowDao qDao = new QueueLogRowDao(jdbcHelperQL, jdbcHelperBackend, parameters);
        List<QueueAgentLastStateBean> list = qDao.getQueueAgentLastState(queuesAsCsv, agentsAsCsv);
        if (logger.isDebugEnabled()) {
            logger.debug("ReportGenerator:getQueueAgentLastState: list=" + list);
        }
        
        int lsize = list.size(); 
        if (list != null && lsize > 0) {
            // The current time in epoch seconds is taken once, so every bean is rendered against
            // the same moment.
            long ct = System.currentTimeMillis() / 1000;
            sb = new StringBuilder();
            int i = 0;
            for (QueueAgentLastStateBean b : list) {
                String bs = b.toString4QM(ct);
                sb.append(bs);
                // A separator is written between items only. Three beans give "a|b|c", with two
                // pipes and no trailing one.
                if (i < (lsize - 1)) {
                    sb.append("|");
                }
                i++;
            }
            result = sb.toString();
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("ReportGenerator:getQueueAgentLastState: result=" + result);
        }
        
        return result;
    }
    
    /**
     * Returns an agent's most recent calls as a JSON list. Each call_date is rebuilt from the
     * row's epoch seconds on the client's clock.
     */
    public static String getAgentLastCalls(
            Map<String, String[]> parameters, 
            JdbcHelper jdbcHelperQL,
            JdbcHelper jdbcHelperBackend,
            Gson gson
            ) {
    	
        String agent = Utils.getParameterAsString(parameters, "agent");
        String number = Utils.getParameterAsString(parameters, "number");
        String current_tenant_name = Utils.getParameterAsString(parameters, "current_tenant_name");
        
        // The count defaults to 5 and is passed to the DAO as text, not as a number.
        if (number==null || number.isEmpty()) {
            number = "5";
        }
        
        QueueLogRowDao qDao = new QueueLogRowDao(jdbcHelperQL, jdbcHelperBackend, parameters);
        List<AgentCallBean> list = qDao.getAgentLastCalls(agent, current_tenant_name, number);
        
        String clientTimeZoneOffset = Utils.getParameterAsString(parameters, "offset_mins");
        String serverTimeZoneOffset = Utils.getParameterAsString(parameters, "server_offset_mins");
        // The delta stays in milliseconds here, unlike generate, which divides it by 1000 before
        // use.
        int delta = Utils.getClientTimeZoneDelta(serverTimeZoneOffset, clientTimeZoneOffset);
        
        if (list != null && list.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_SEC);
            
            for (AgentCallBean instance: list) { 
                // The stored call_date is only logged. It is replaced below by a value computed
                // from time_unix.
                String scalldate = instance.getCall_date();
                if (logger.isDebugEnabled()) {
                	logger.debug("ReportGenerator:getAgentLastCalls: scalldate=" + scalldate);
                }
                
                // shift to client time zone:
                Long time_unix = instance.getTime_unix()*1000L;
                time_unix += delta;
                String calldate = sdf.format(new Date(time_unix));
                
                if (logger.isDebugEnabled()) {
                	logger.debug("ReportGenerator:getAgentLastCalls: after tz calldate=" + calldate);
                }
                instance.setCall_date(calldate);
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("ReportGenerator:getAgentLastCalls: list=" + list);
        }
        
        return Utils.wrapListAsResponse(list, gson);
    }
    
    /**
     * Returns one agent's current session time in the selected queues, as read by the DAO and
     * serialized by Utils.wrapListAsResponse with the supplied Gson.
     */
    public static String getAgentCurrentSessionTime(
            Map<String, String[]> parameters, 
            JdbcHelper jdbcHelperQL,
            JdbcHelper jdbcHelperBackend,
            Gson gson
            ) {
    	
        String agent = Utils.getParameterAsString(parameters, "agent");
        String queues = Utils.getParameterAsString(parameters, "selectedQueues");
        
        QueueLogRowDao qDao = new QueueLogRowDao(jdbcHelperQL, jdbcHelperBackend, parameters);
        List<AgentQueueTimeBean> list = qDao.getAgentCurrentSessionTime(agent, queues);
        if (logger.isDebugEnabled()) {
            logger.debug("ReportGenerator:getAgentCurrentSessionTime: list=" + list);
        }
        
        return Utils.wrapListAsResponse(list, gson);
    }
    
    /**
     * Returns one agent's pause time in the selected queues. It follows the same
     * DAO-then-serialize path as getAgentCurrentSessionTime.
     */
    public static String getAgentPauseTime(
            Map<String, String[]> parameters, 
            JdbcHelper jdbcHelperQL,
            JdbcHelper jdbcHelperBackend,
            Gson gson
            ) {
    	
        String agent = Utils.getParameterAsString(parameters, "agent");
        String queues = Utils.getParameterAsString(parameters, "selectedQueues");
        
        QueueLogRowDao qDao = new QueueLogRowDao(jdbcHelperQL, jdbcHelperBackend, parameters);
        List<AgentQueueTimeBean> list = qDao.getAgentPauseTime(agent, queues);
        if (logger.isDebugEnabled()) {
            logger.debug("ReportGenerator:getAgentPauseTime: list=" + list);
        }
        
        return Utils.wrapListAsResponse(list, gson);
    }

    /**
     * Builds one JSON object per component. The string fields are concatenated between quotes as
     * given, with no escaping. The grid field embeds componentJson unquoted, so it must already be
     * a JSON value.
     */
    private static String wrapWithComponentHeader(String report_id, String reportName, String componentName,
            String queueNamesAsCSV, String agentNamesAsCSV,
            String calldateFrom, String calldateTo,
            String period, String report_date,
            String componentJson) {
        StringBuilder result = new StringBuilder();

        result.append("{");
        result.append("\"report_id\":\"" + report_id + "\"");
        result.append(",\"report_name\":\"" + reportName + "\"");
        result.append(",\"component_name\":\"" + componentName + "\"");
        result.append(",\"queues\":\"" + queueNamesAsCSV + "\"");
        result.append(",\"agents\":\"" + agentNamesAsCSV + "\"");
        result.append(",\"start\":\"" + calldateFrom + "\"");
        result.append(",\"end\":\"" + calldateTo + "\"");
        result.append(",\"period\":\"" + period + "\"");
        result.append(",\"report_date\":\"" + report_date + "\"");
        result.append(",\"grid\":" + componentJson);
        result.append("}");

        return result.toString();
    }

    /**
     * Returns null for a null or empty list. Otherwise it returns an envelope with status 0, rows
     * 0 to size-1 and the entries joined in order. For 9 entries, endRow is 8 and totalRows is 9.
     */
    private static String wrapListAsResponse(List<String> componentJsonList) {
        if (componentJsonList == null || componentJsonList.size() == 0) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        if (componentJsonList != null && componentJsonList.size() > 0) {
            result.append("{\"response\":{");
            result.append("\"status\":0,\"startRow\":0,\"endRow\":" + (componentJsonList.size() - 1) + ",\"totalRows\":" + componentJsonList.size());
            result.append(",\"data\":[");

            int i = 0;
            for (String componentJson : componentJsonList) {
                // A comma goes before every entry except the first, so the data array never has a
                // leading or trailing comma.
                if (i > 0) {
                    result.append(",");
                }
                result.append(componentJson);
                i++;
            }

            result.append("]");
            result.append("}}");
        }

        return result.toString();
    }

}
