/*
 * Builds the JSON for the complete CDR traffic report. generate reads the filter criteria from the
 * request, parses the calldate range, works out the period in days and the report timestamp, and
 * shifts dates between client and server time zones. It then asks CDRRowDao for traffic rows. A
 * CDRCalls4Traffic instance processes those rows once and is rendered per hour, day and month.
 * Each rendering is wrapped by wrapWithComponentHeader with the filter values, and
 * wrapListAsResponse joins the pieces into one response envelope.
 */
package com.aldaro.pbx.cc.server.manager.cdr;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCalls4Traffic;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCalls4TrafficBean;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCallsBy;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCallsByExt;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCallsByExtBean;
import com.aldaro.pbx.cc.server.ref.Ref;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.aldaro.pbx.cc.server.report.ComponentRef;
import com.aldaro.pbx.cc.server.report.components.ReportComponent;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

public class CDRReportGenerator {
	public static Logger logger = Logger.getLogger(CDRReportGenerator.class);
	
	/**
	 * Minute-precision pattern used both to parse calldateFrom/calldateTo and to format
	 * report_date; DateFormat.parse(String) stops once the pattern is matched, so trailing seconds
	 * in the input are ignored rather than rejected.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
	private static final String CSV_SEPARATOR = ",";
	/**
	 * Fixed, ordered list of component names, each paired with a second identifier; filled once by
	 * the static block when the class loads.
	 */
	private static List<ComponentRef> componentRefs = new ArrayList<ComponentRef>();
	static {
		componentRefs.add(new ComponentRef("cdr_byh","cdr_rep_comp_byh"));
		componentRefs.add(new ComponentRef("cdr_byd","cdr_rep_comp_byd"));
		componentRefs.add(new ComponentRef("cdr_byw","cdr_rep_comp_byw"));
		componentRefs.add(new ComponentRef("cdr_bym","cdr_rep_comp_bym"));
		componentRefs.add(new ComponentRef("cdr_byext","cdr_rep_comp_byext"));
	}
	
	/**
	 * generate components
	 * @param parameters
	 * @param jdbcHelper
	 * @param refDao 
	 * @return
	 */
	public static String generate(
			Map<String, String[]> parameters, 
			JdbcHelper jdbcHelper, RefDao refDao) {
		String result = null;
		
		String whereContext = "";
		String usr = Utils.getParameterAsString(parameters, "usr");
		String managed_usr = Utils.getParameterAsString(parameters, "managed_usr");
		String reportId = Utils.getParameterAsString(parameters, "report");
		String current_tenant_name = Utils.getParameterAsString(parameters, "current_tenant_name");
		String[] criteria = parameters.get("criteria");
		
		//parameters from CDR report which contains criteria 
		String calldateFrom = null;
		// calldateFrom and calldateTo start as null so the range block below runs only when both
		// criteria are present; the other filters default to empty strings, which is what the
		// header shows when a criterion is absent.
		String calldateTo = null;
		String accountcode = "";
		String tenant = "";
		String callerid = "";
		String source_extension = "";
		String destination_extension = "";
		String disposition = "";
		String billsec = "";
		String phones = "";
		String direction = "";
		String did = "";
		String trunk = "";
		
		Gson gson = new Gson();
		// Each Criteria carries a field name and a value. Unknown field names are skipped, and
		// when a field repeats, the last occurrence wins because each match simply overwrites the
		// variable.
		List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);
		if (criteriaList != null && criteriaList.size() > 0) {
			for (Criteria c : criteriaList) {
				if (c != null) {
					if(c.getFieldName().equals("calldateFrom")) {
						calldateFrom = c.getValue();
					} else if(c.getFieldName().equals("calldateTo")) {
						calldateTo = c.getValue();
					} else if(c.getFieldName().equals("userfield")) {
						tenant = c.getValue();
						// The value "all" means no tenant filter: tenant becomes null, is passed
						// to the DAO as null, and makes wrapWithComponentHeader leave userfield
						// out of the header.
						if ("all".equals(tenant)) {
							tenant = null;
						}
					} else if(c.getFieldName().equals("accountcode")) {
						accountcode = c.getValue();
					} else if(c.getFieldName().equals("callerid")) {
						callerid = c.getValue();
					} else if(c.getFieldName().equals("source_extension")) {
						source_extension = c.getValue();
					} else if(c.getFieldName().equals("destination_extension")) {
						destination_extension = c.getValue();
					} else if(c.getFieldName().equals("disposition")) {
						disposition = c.getValue();
					} else if(c.getFieldName().equals("billsec")) {
						billsec = c.getValue();
					} else if("direction".equals(c.getFieldName())) {
						direction = c.getValue();
					} else if ("did".equals(c.getFieldName())) {
						did = c.getValue();
					} else if ("trunk".equals(c.getFieldName())) {
						trunk = c.getValue();
					}
				}
			}
		}
		// Both offsets come from the request and are handed to Utils for every shift between
		// client and server time; a missing client offset is replaced by an empty string only
		// inside the range block.
		String clientTimeZoneOffset = Utils.getParameterAsString(parameters, "offset_mins");
		String serverTimeZoneOffset = Utils.getParameterAsString(parameters, "server_offset_mins");
		String period = "";
		String report_date = "";
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		Date startDate = null;
		Date endDate =   null;
		long lStartDateInSec = 0;
		long lEndDateInSec = 0;
		// Both ends are required; with either missing, startDate and endDate stay null and period
		// and report_date stay empty strings in every header.
		if (calldateFrom != null && calldateTo != null) {
			try {
				startDate = df.parse(calldateFrom);	
				endDate = df.parse(calldateTo);
				
				// Epoch seconds are taken before the time-zone shift, so seconds is the plain
				// length of the range the user entered.
				lStartDateInSec = startDate.getTime() / 1000;
				lEndDateInSec = endDate.getTime() / 1000;
				long seconds = lEndDateInSec - lStartDateInSec;
				
				if (clientTimeZoneOffset == null) {
					clientTimeZoneOffset = "";
				}
				// The Utils delta is divided by 1000 so it is subtracted from epoch seconds in the
				// same unit; both ends move by the same amount, so the span used for period does
				// not change.
				int delta = Utils.getClientTimeZoneDelta(serverTimeZoneOffset, clientTimeZoneOffset)/1000;
				lStartDateInSec = lStartDateInSec - delta;
				lEndDateInSec = lEndDateInSec - delta;
				// These shifted startDate and endDate are what CDRCalls4Traffic later receives as
				// its range bounds.
				startDate = new Date(lStartDateInSec * 1000);
				endDate = new Date(lEndDateInSec * 1000);
				
				// Period is the range length rounded up to whole days: 36 hours is 129600 s,
				// 129600/86400 = 1.5, ceil gives 2.0 and the pattern prints "2". Exactly 48 hours
				// also gives "2", and a zero-length range gives "0".
				double days = Math.ceil(new Double(seconds)/86400);
				DecimalFormat decimalFormat = new DecimalFormat("######0");
				period = decimalFormat.format(days);
				
				// report_date is the generation time in DATE_FORMAT, formatted with the JVM
				// default zone and then shifted to the client zone so the header shows the user's
				// local time.
				long reportTimeStamp = System.currentTimeMillis();
				Date reportDate = new java.sql.Date(reportTimeStamp);
				report_date = df.format(reportDate);
				report_date = Utils.shiftDateToClientTimeZone(report_date, clientTimeZoneOffset,
						serverTimeZoneOffset);
			} catch (ParseException e) {
				// A malformed date aborts the whole report; the ParseException is logged at debug
				// level only and rethrown unchecked to the caller.
				if (logger.isDebugEnabled()) logger.debug(Utils.getStackTrace(e));
				throw new RuntimeException(e);
			}
		}
		// From here calldateFrom and calldateTo hold server-zone strings, which is the form passed
		// to the DAO query.
		calldateFrom = Utils.shiftDateToServerTimeZone(calldateFrom, clientTimeZoneOffset, serverTimeZoneOffset);
		calldateTo = Utils.shiftDateToServerTimeZone(calldateTo, clientTimeZoneOffset, serverTimeZoneOffset);
		if (logger.isDebugEnabled()) logger.debug("cc usr=" + usr);
		List<String> componentJsonList = new ArrayList<String>();
		String reportName = "Complete";
		String componentName = null;
		String componentJsonResponse = null;
		ReportComponent component = null;
		List<CDRRow> list = null;
		List<CDRCallsByExtBean> listByExt = null;
		
		CDRRowDao cdrDao = new CDRRowDao(jdbcHelper, refDao, gson);
		String cdr_effective_user_phone = Utils.getParameterAsString(parameters, "cdr_effective_user_phone");
		if (logger.isDebugEnabled()) logger.debug("CDRReportGenerator.generate: cdr_effective_user_phone=" + cdr_effective_user_phone);
		// Extra filter built by CDRRowDao from the effective user's phone and the direction
		// criterion; it is passed unchanged to the query below.
		String additionalWhere = CDRRowDao.createAdditionalWhere(cdr_effective_user_phone, direction);
		
		// cdf and cdt convert the server-zone strings back to client time; they, not
		// calldateFrom/calldateTo, are what the headers show as start and end.
		String cdf = Utils.shiftDateToClientTimeZone(calldateFrom, clientTimeZoneOffset, serverTimeZoneOffset);
		String cdt = Utils.shiftDateToClientTimeZone(calldateTo, clientTimeZoneOffset, serverTimeZoneOffset);
		boolean flagOldProcessing = false;
		if (flagOldProcessing) {
			for (int i=0; i < componentRefs.size(); i++)
			{
				//Step 1. Calculate component names
				ComponentRef compRef = componentRefs.get(i);
				componentName = compRef.getName();
				componentJsonResponse = null;
				component = null;
				if (componentName.equals("cdr_byext")) {
					//generate listByExt to process
					if (listByExt == null)
						listByExt = cdrDao.getListByExt(calldateFrom, calldateTo, tenant, 
								accountcode, callerid, source_extension, destination_extension,  
								disposition, billsec, direction, did, trunk, additionalWhere, parameters);
					
					component = new CDRCallsByExt();
					component.process(listByExt);
				} else {
					//generate List to process
					if (list == null)
						list = cdrDao.getList(calldateFrom, calldateTo, tenant, 
								accountcode, callerid, source_extension, destination_extension,  
								disposition, billsec, direction, did, trunk, additionalWhere, parameters);
					
					if (componentName.equals("cdr_byh")) {
						component = new CDRCallsBy(CDRCallsBy.Term.HOUR, startDate, endDate);
						component.process(list);
					} else if (componentName.equals("cdr_byd")) {
						component = new CDRCallsBy(CDRCallsBy.Term.DAY, startDate, endDate);
						component.process(list);
					} else if (componentName.equals("cdr_byw")) {
						component = new CDRCallsBy(CDRCallsBy.Term.WEEK, startDate, endDate);
						component.process(list);
					} else if (componentName.equals("cdr_bym")) {
						component = new CDRCallsBy(CDRCallsBy.Term.MONTH, startDate, endDate);
						component.process(list);
					}
				}

				if (component != null)
					componentJsonResponse = component.toJsonResponse();
				
				if (componentJsonResponse != null) {
					String wrappedComponentJson = wrapWithComponentHeader(reportId, 
							reportName, 
							componentName, 
							tenant, 
							accountcode, 
							callerid, 
							source_extension, 
							destination_extension, 
							direction, 
							disposition,
							did,
							trunk,
							calldateFrom,
							calldateTo,
							period, 
							report_date,
							componentJsonResponse);
					componentJsonList.add(wrappedComponentJson);
				}
			}
			
			result = wrapListAsResponse(componentJsonList);
		} else {
			// A single query, with every filter, the server-zone range and additionalWhere, feeds
			// all three components below.
			List<CDRCalls4TrafficBean> list4Traffic = cdrDao.getList4Traffic(calldateFrom, calldateTo, tenant, 
					accountcode, callerid, source_extension, destination_extension,  
					disposition, billsec, direction, did, trunk, additionalWhere, parameters);
			// Unlike the delta applied to epoch seconds above, this one is passed without dividing
			// by 1000, because CDRCalls4Traffic takes it as Utils returns it.
			int delta = Utils.getClientTimeZoneDelta(serverTimeZoneOffset, clientTimeZoneOffset);
			CDRCalls4Traffic cdrCalls4Traffic = new CDRCalls4Traffic(startDate, endDate, delta);
			// process runs once on the whole list. Afterwards setTerm picks HOUR, DAY or MONTH
			// before each toJsonResponse, so the same processed rows are rendered three times
			// without another query.
			cdrCalls4Traffic.process(list4Traffic);
			//create component for hour
			componentName = "cdr_byh";
			cdrCalls4Traffic.setTerm(CDRCalls4Traffic.Term.HOUR);
			componentJsonResponse = cdrCalls4Traffic.toJsonResponse();
			//shift from and to time to client time zone
			calldateFrom = Utils.shiftDateToClientTimeZone(calldateFrom, clientTimeZoneOffset, serverTimeZoneOffset);
			calldateTo = Utils.shiftDateToClientTimeZone(calldateTo, clientTimeZoneOffset, serverTimeZoneOffset);
			// The header gets cdf and cdt, the client-zone range, and the same filter values for
			// all three components; only component_name and grid differ between them.
			String wrappedComponentJson = wrapWithComponentHeader(reportId, 
					reportName, 
					componentName, 
					tenant, 
					accountcode, 
					callerid, 
					source_extension, 
					destination_extension, 
					direction, 
					disposition,
					did,
					trunk,
					cdf,
					cdt,
					period, 
					report_date,
					componentJsonResponse);
			// Components are added hour, day, month, which is their order in the final data array.
			componentJsonList.add(wrappedComponentJson);
			//create component for day
			componentName="cdr_byd";
			cdrCalls4Traffic.setTerm(CDRCalls4Traffic.Term.DAY);
			componentJsonResponse = cdrCalls4Traffic.toJsonResponse();
			
			wrappedComponentJson = wrapWithComponentHeader(reportId, 
					reportName, 
					componentName, 
					tenant, 
					accountcode, 
					callerid, 
					source_extension, 
					destination_extension, 
					direction, 
					disposition, 
					did,
					trunk,
					cdf,
					cdt,
					period, 
					report_date,
					componentJsonResponse);
			componentJsonList.add(wrappedComponentJson);
			
			
			//create component for month
			componentName="cdr_bym";
			cdrCalls4Traffic.setTerm(CDRCalls4Traffic.Term.MONTH);
			componentJsonResponse = cdrCalls4Traffic.toJsonResponse();
			wrappedComponentJson = wrapWithComponentHeader(reportId, 
					reportName, 
					componentName, 
					tenant, 
					accountcode, 
					callerid, 
					source_extension, 
					destination_extension, 
					direction, 
					disposition, 
					did,
					trunk,
					cdf,
					cdt,
					period, 
					report_date,
					componentJsonResponse);
			componentJsonList.add(wrappedComponentJson);
			
			
			result = wrapListAsResponse(componentJsonList);
		}
		return result;
	}
	
	/**
	 * create additional clause to obtain calls received or dialed by this user only
	 * @param managed_usr
	 * @param current_tenant_name
	 * @param direction - "received" matches calls received by the user, "dialed" matches calls
	 *      made by the user, any other value matches both.
	 * @param refDao
	 * @return
	 */
	private static String createAdditionalWhere(String managed_usr, String current_tenant_name, String direction, RefDao refDao) {
		String additionalWhere = "";
		String whereContext = "";
		String phones = "";
		String strippedUser = null;//managed_usr after stripping current_tenant_name and delimiter
		String[] myphones = null;
		//get stripped user from managed_usr
		if(managed_usr != null && !managed_usr.isEmpty()) {
			if (managed_usr.indexOf(current_tenant_name) != -1)
				strippedUser = managed_usr.substring(current_tenant_name.length()+1);
			if (strippedUser != null && !strippedUser.isEmpty()) {
				String table = "user_extensions";
				String kField = "name";
				String vField = "phones";
				String orderField = null;
				List<Ref> users = refDao.getRefDataByKeys(null, table, 
					kField, vField, orderField, whereContext, "'" + managed_usr + "'");
				if (users != null && users.size() > 0) { 
					phones = users.get(0).getV();
					myphones = phones.split(",");//name of table is user_extensions but first phone string is extension
				}
				if (direction.equals("received")) {
					additionalWhere = " AND (dst = '" + strippedUser + 
							"' OR dstchannel REGEXP '^" + myphones[0] + "\\-.*\\$')";
				} else if (direction.equals("dialed")) {
					additionalWhere = " AND (src = '" + strippedUser +
							"' OR channel REGEXP '^" + myphones[0] + "\\-.*\\$')";
				} else {
					additionalWhere = 
					" AND ((src = '" + strippedUser + 
					"' OR dst = '" + strippedUser + 
					"') OR (channel REGEXP '^" + myphones[0] + "\\-.*\\$' OR dstchannel REGEXP '^" + myphones[0] + "\\-.*\\$'))";
				}
			}
		}
		return additionalWhere;
	}
	
	/**
	 * Helper method to wrap given json with component header -- report_id, name and json body for it
	 * @param componentJson json with report components
	 * @return wrapped with header string
	 */
	private static String wrapWithComponentHeader(String report_id, 
			String reportName,
			String componentName, 
			String userfield, 
			String accountcode,
			String callerid,
			String source_extension,
			String destination_extension,
			String direction,
			String disposition,
			String did,
			String trunk,
			String calldateFrom,
			String calldateTo,
			String period,
			String report_date,
			String componentJson) {
		// Builds the object by hand in a fixed key order. Filter strings go through
		// JSONValue.escape, while componentJson is appended raw as the grid value and so must
		// already be a complete JSON value.
		StringBuilder result = new StringBuilder();
		
		result.append("{");
		result.append("\"report_id\":\"" + JSONValue.escape(report_id) + "\"");
		result.append(",\"report_name\":\""  + reportName + "\"");
		result.append(",\"component_name\":\"" + componentName + "\"");
		// userfield is omitted when tenant was null (the "all" choice) or the literal string
		// "null"; every other key is always written, even when its value is empty.
		if (userfield != null && !userfield.equals("null"))
			result.append(",\"userfield\":\"" + JSONValue.escape(userfield) + "\"");
		result.append(",\"accountcode\":\"" + JSONValue.escape(accountcode) + "\"");
		result.append(",\"callerid\":\"" + JSONValue.escape(callerid) + "\"");
		result.append(",\"source_extension\":\"" + JSONValue.escape(source_extension) + "\"");
		result.append(",\"destination_extension\":\"" + JSONValue.escape(destination_extension) + "\"");
		result.append(",\"direction\":\"" + JSONValue.escape(direction) + "\"");
		result.append(",\"disposition\":\"" + JSONValue.escape(disposition) + "\"");
		result.append(",\"did\":\"" + JSONValue.escape(did) + "\"");
		result.append(",\"trunk\":\"" + JSONValue.escape(trunk) + "\"");
		result.append(",\"start\":\"" + JSONValue.escape(calldateFrom) +"\"");
		result.append(",\"end\":\"" + JSONValue.escape(calldateTo) + "\"");
		result.append(",\"period\":\"" + period + "\"");
		result.append(",\"report_date\":\"" + report_date + "\"");
		result.append(",\"grid\":" + componentJson);
		result.append("}");
		
		return result.toString();
	}
	
	/**
	 * wrap component list with report header info like totalRows ...
	 * @param componentJsonList
	 * @return
	 */
	private static String wrapListAsResponse(List<String> componentJsonList) {
		// A null or empty list gives null instead of an empty envelope, so the caller gets null as
		// the whole response.
		if (componentJsonList == null || componentJsonList.size() == 0)
			return null;

		StringBuilder result = new StringBuilder();

		int i = 0;
		if (componentJsonList != null && componentJsonList.size() > 0) {
			// startRow and status are fixed at 0, endRow is the last index and totalRows is the
			// count: for three components, endRow is 2 and totalRows is 3.
			result.append("{\"response\":{");
			result.append("\"status\":0,\"startRow\":0,\"endRow\":" + (componentJsonList.size() - 1) 
					+ ",\"totalRows\":" + componentJsonList.size());
			result.append(",\"data\":[");

			i = 0;
			// Components are comma-joined in list order inside the data array; i only tracks
			// whether a separator is needed before the next element.
			for (String componentJson : componentJsonList) {
				if (i > 0)
					result.append(",");
				result.append(componentJson);
				i++;
			}
			result.append("]");
			result.append("}}");
		}
		return result.toString();
	}
}
