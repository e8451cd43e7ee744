/*
 * Sums calls, talk time and hold time over a list of per-agent rows, then writes each row as a
 * JSON response with its share of the totals and its per-call averages. process must run before
 * toJsonResponse, since the shares divide by the totals that process builds.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONValue;

/**
* Answered Calls by Agent
*/
public class AnsweredCallsByAgent implements ReportComponent<AnsweredCallsByAgentBean> {

	/**
	 * The totals are zeroed only in the constructor, so each process call adds to the sums of
	 * earlier ones.
	 */
	private long total_calls;
	private long total_duration;
	private long total_hold;
	private List<AnsweredCallsByAgentBean> list;
	
	public AnsweredCallsByAgent() {
		super();
		total_calls = 0;
		total_duration = 0;
		total_hold = 0;
	}

	@Override
	public void process(List<AnsweredCallsByAgentBean> list) {
		
		this.list = list;
		if (list != null && list.size() > 0) {
			for (AnsweredCallsByAgentBean r:list) {
				total_calls += r.getCalls();
				total_duration += r.getCalltime();
				total_hold += r.getHoldtime();
			}
		}
	}

	@Override
	public String toJsonResponse() {
		
		StringBuilder result = new StringBuilder();
		// The US locale keeps the decimal point a dot, as JSON needs, whatever the default locale
		// is.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		if (numberFormat instanceof DecimalFormat)
			((DecimalFormat)numberFormat).applyPattern("0.00"); 
		int size = list != null ? list.size() : 0;
		result.append("{\"response\":{");
		result.append("\"status\":0,"
				+ "\"startRow\":0,"
				+ "\"endRow\":" + (size - 1) + ","
				+ "\"totalRows\":" + size);		
		result.append(",\"data\":[");
		int i=0;
		
		if (list != null && list.size() > 0) {
			for (AnsweredCallsByAgentBean r:list) {
				if (i > 0)
					result.append(",");
				long calls = r.getCalls();
				result.append("{");
				// escape keeps quotes or backslashes in the name from breaking the JSON string.
				result.append("  \"agent\":\"" + JSONValue.escape(r.getAgent()) + "\"");
				result.append(", \"calls\":" + calls );
				Double percent = 0.0;
				if (total_calls != 0)
					percent = (double)calls/total_calls * 100;
				String spercent = numberFormat.format(percent); 
				result.append(", \"pcalls\":" + spercent);
				result.append(", \"time\":" + r.getCalltime());

				percent = 0.0;
				if (total_duration != 0)
					percent = (double)r.getCalltime()/total_duration * 100;
				spercent = numberFormat.format(percent); 
				
				result.append(", \"ptime\":" + spercent);
				if (calls != 0)
					result.append(", \"avgtime\":" + r.getCalltime()/calls);
				else
					result.append(", \"avgtime\":0");
				
				result.append(", \"hold\":" + r.getHoldtime());
				if (calls != 0)
					result.append(", \"avghold\":" + r.getHoldtime()/calls);
				else
					result.append(", \"avghold\":0");
				
				result.append("}");
				i++;
			}
		} else {
			// With no rows, one placeholder row of zeros and an empty agent is sent instead of an
			// empty data array.
			result.append("{");
			result.append("  \"agent\":\"\" ");
			result.append(", \"calls\":0");
			result.append(", \"pcalls\":0.00");
			result.append(", \"time\":0.00");
			result.append(", \"ptime\":0.00");
			result.append(", \"avgtime\":0");
			result.append(", \"hold\":0.00");
			result.append(", \"avghold\":0");
			result.append("}");
		}
		
		result.append("]");
		result.append("}}");
		
		return result.toString();
	}



}
