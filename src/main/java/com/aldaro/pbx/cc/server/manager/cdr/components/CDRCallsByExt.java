/*
 * Builds a paged JSON response listing call counts and billed time per extension. process stores
 * the bean list and toJsonResponse serialises it, so process must run first or the data array is
 * empty. Billed seconds are turned into minutes with two decimals.
 */
package com.aldaro.pbx.cc.server.manager.cdr.components;

import com.aldaro.pbx.cc.server.report.components.ReportComponent;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class CDRCallsByExt implements ReportComponent<CDRCallsByExtBean>{
	private List<CDRCallsByExtBean> list;
	
	@Override
	public void process(List<CDRCallsByExtBean> list) {
		this.list = list;	
	}

	@Override
	public String toJsonResponse() {
		StringBuilder result = new StringBuilder();
		// NumberFormat.getInstance uses the default locale, so the decimal separator follows that
		// locale even after the pattern is applied.
		NumberFormat numberFormat = NumberFormat.getInstance();
		if(numberFormat instanceof DecimalFormat) {
			((DecimalFormat) numberFormat).applyPattern("0.00");
		}
		result.append("{\"response\":{");
		// With a null or empty list, size is 0, giving endRow -1, totalRows 0 and an empty data
		// array.
		int size = list != null ? list.size() : 0;
		result.append("\"status\":0,\"startRow\":0,\"endRow\":" + (size - 1) + ",\"totalRows\":" + size);
		result.append(",\"data\":[");
		int i = 0;
		if (list != null && list.size() > 0) {
			for (CDRCallsByExtBean r : list){
				// A comma is added before every row except the first, so the array stays valid
				// JSON.
				if (i > 0) result.append(",");
				result.append("{");
				result.append("  \"ext\":\"" + r.getExt() + "\"");
				result.append(", \"calls_in\":\"" + r.getCalls_in() + "\"");
				result.append(", \"calls_out\":\"" + r.getCalls_out() + "\"");
				result.append(", \"calls\":\"" + r.getCalls() + "\"");
				// billed seconds are reported in minutes
				result.append(", \"bill_secs_in\":\"" + numberFormat.format(Double.valueOf(r.getBill_secs_in()) / 60) + "\"");
				// Each seconds total is divided by 60 as a double before formatting, so 90 seconds
				// becomes "1.50".
				result.append(", \"bill_secs_out\":\"" + numberFormat.format(Double.valueOf(r.getBill_secs_out()) / 60) + "\"");				
				result.append(", \"bill_secs\":\"" + numberFormat.format(Double.valueOf(r.getBill_secs()) / 60) + "\"");		
				result.append("}");
				i++;
			}
		}
		result.append("]");
		result.append("}}");
		return result.toString();
	}
	
	public List<CDRCallsByExtBean> getList() {
		return list;
	}

}
