/*
 * Counts calls and talk time per hour, day, week or month over a from–to window of CDRRow records
 * and renders the buckets as JSON rows. process cuts the window into term-sized buckets and gives
 * every bucket a zero entry. It then scans all rows for each bucket and adds each row that
 * overlaps it, counting only the overlapping part of the billed time. toJsonResponse writes the
 * buckets in time order with durations in minutes; a call spanning several buckets is counted in
 * each one.
 */
package com.aldaro.pbx.cc.server.manager.cdr.components;

import com.aldaro.pbx.cc.server.manager.cdr.CDRRow;
import com.aldaro.pbx.cc.server.report.components.ReportComponent;
import com.aldaro.pbx.server.manager.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

public class CDRCallsBy implements ReportComponent<CDRRow>{

	public static enum Term {
		HOUR, DAY, WEEK, MONTH
	}
	
	public static Logger logger = Logger.getLogger(CDRCallsBy.class);
	
	/**
	 * Each component has its own formatters, since SimpleDateFormat is not thread-safe.
	 */
	public SimpleDateFormat hf = new SimpleDateFormat("yyyy-MM-dd HH");
	public SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Month keys use a slash, unlike the dash used in CDRCalls4Traffic.
	 */
	public SimpleDateFormat mf = new SimpleDateFormat("yyyy/MM");
	
	private static final long SEC_MILLIS = 1000;
	private static final long MIN_MILLIS = 60000;
	private static final long HOUR_MILLIS = 3600000;
	private static final long DAY_MILLIS = 86400000;

	/**
	 * Maps each bucket key to its call count and its overlapping talk time in milliseconds; keys
	 * are inserted in bucket order, so the JSON comes out chronological.
	 */
	private LinkedHashMap<String, Long> callsBy = new LinkedHashMap<String, Long>();
	private LinkedHashMap<String, Long> durationBy = new LinkedHashMap<String, Long>();
	
	private Term term;
	private Date from;
	private Date to;
	
	public CDRCallsBy(Term term, Date from, Date to) {
		super();
		this.term = term;
		this.from = from;
		this.to = to;
	}
	
	@Override
	public void process(List<CDRRow> list) {
		// without both dates toJsonResponse answers the error
		if (from == null || to == null)
			return;
		int calendarStep = Calendar.HOUR_OF_DAY;
		SimpleDateFormat sdf = hf;
		// Key patterns are yyyy-MM-dd HH for HOUR, yyyy-MM-dd for DAY and WEEK, and yyyy/MM for
		// MONTH; the calendar field sets the bucket width.
		switch(term){
			case HOUR: calendarStep = Calendar.HOUR_OF_DAY; sdf = hf; break;
			case DAY: calendarStep = Calendar.DATE; sdf = df; break;
			case WEEK: calendarStep = Calendar.WEEK_OF_YEAR; sdf = df; break;
			case MONTH: calendarStep = Calendar.MONTH; sdf = mf; break;
			default: break;
		}
		//
		List<Long> timePoints = new ArrayList<Long>();
		// First point first
		Date zeroPoint = null;
		try {
			// Formatting and then parsing truncates from to its hour, day or month, and the later
			// buckets start at whole steps after that point while the first still starts at from
			// itself. WEEK truncates to the day, so weeks run from from's weekday.
			zeroPoint = sdf.parse(sdf.format(from));
		} catch (ParseException e) {
			logger.debug(Utils.getStackTrace(e));
			throw new RuntimeException(e);
		}
		timePoints.add(from.getTime());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(zeroPoint);
		calendar.add(calendarStep, 1);
		//
		while(calendar.getTimeInMillis() < to.getTime() && calendar.getTimeInMillis() > from.getTime()){
			timePoints.add(calendar.getTime().getTime());
			calendar.add(calendarStep, 1);
		}
		timePoints.add(to.getTime());
		//
		if(timePoints.size()>0){
			// Each consecutive pair of points is one bucket [point, nextPoint). Every row is
			// tested against every bucket, so the work grows with buckets times rows.
			for(int i=0; i<timePoints.size()-1; i++){
				long point = timePoints.get(i);
				long nextPoint = timePoints.get(i+1);
				//
				Date pointd = new Date(point);
				String formattedPoint = sdf.format(pointd);
				//
				callsBy.put(formattedPoint, 0l);
				durationBy.put(formattedPoint, 0l);
				//
				if(list!=null && list.size()>0){
					for (CDRRow r : list) {
						Date calld = r.getCalldate();
						long callStart = calld.getTime();
						long duration = r.getBillsec();
						long callEnd = callStart + duration*SEC_MILLIS;
						//
						if(callEnd > point && callStart < nextPoint){
							Utils.incrementHashMap(callsBy, formattedPoint, 1l);
							//
							long rightDelta = callEnd - nextPoint;
							// The bucket's share is the billed time minus the parts after
							// nextPoint and before point. Example: a 600 s call starting 5 min
							// before an hour boundary adds 5 min to each of the two hours.
							long leftDelta  = point - callStart;
							//
							long durationDelta = duration*SEC_MILLIS - (rightDelta > 0 ? rightDelta : 0)  - (leftDelta > 0 ? leftDelta : 0);
							//
							Utils.incrementHashMap(durationBy, formattedPoint, durationDelta);
						}
					}
				}					
			}
		}
	}

	/**
	 * Writes the buckets in insertion order with their counts and their talk time in minutes,
	 * since every term divides by MIN_MILLIS. totalRows is the bucket count, or 1 when there are
	 * none, and missing dates give the error response.
	 */
	@Override
	public String toJsonResponse() {
		StringBuilder result = new StringBuilder();
		if (from != null && to != null){
			long unit = SEC_MILLIS;
			
			switch(term){
				case HOUR: unit = MIN_MILLIS; break;
				case DAY: unit = MIN_MILLIS; break;
				case WEEK: unit = MIN_MILLIS; break;
				case MONTH: unit = MIN_MILLIS; break;
				default: break;
			}
			
			NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
			if (numberFormat instanceof DecimalFormat) {
			    ((DecimalFormat)numberFormat).applyPattern("0.00");
			}

			Set<String> steps = callsBy.keySet();
			result.append("{\"response\":{");
	        result.append("\"status\":0,");
	        result.append("\"startRow\":0,\"endRow\":0,\"totalRows\":");
	        int totalRows = 0;
	        if (callsBy != null) {
	        	totalRows = steps.size();
	        }
	        if(steps != null && steps.size()>0)
	        	result.append(totalRows);
	        else
	            result.append("1");
	        
	        result.append(",\"data\":["); 
	        
	        //
	        if(steps != null && steps.size()>0){
				int i = 0;
				for(String step : steps){
					if(i>0)
						result.append(",");
					result.append("{");
					result.append("  \"step\":\"");
					result.append(step);
					result.append("\"");
					//
					Long callsbh = callsBy.get(step);
					//
					if(callsbh == null){
						callsbh = 0l;
					}
					result.append(", \"calls_by\":");
					result.append(callsbh);
					//
					Double callstimebh = 0.0;
					Long d = durationBy.get(step);
					//
					result.append(", \"calls_duration_by\":");
					// durationBy is filled alongside callsBy, so d exists for every step; for
					// example, 150000 ms prints as 2.50.
					double valueInUnits =  Double.valueOf(d) / Double.valueOf(unit);
					String svalueInUnits = numberFormat.format(valueInUnits); 
					result.append(svalueInUnits);
					//
					result.append("}");
					i++;
				}
	        } 
	      //
	        result.append("]");
	        result.append("}}");
	        return result.toString();
		}
			
		
		return Utils.wrapErrorsAsResponse(null,"wrong start or end date");
	
	}

}
