/*
 * Builds hourly call counts and talk time from call records over a from–to window, rolls them up
 * by day and month, and renders one of those series as JSON rows. createPointsHash splits the
 * window into hour buckets, each linked to the next. process puts each call into the bucket of its
 * start hour, re-keys the hours through a client time-zone shift, and then sums them into day and
 * month maps. toJsonResponse picks the maps for term and pads the gaps between keys with zero
 * rows; process0 instead splits a call's time across every hour it spans. The maps are fields and
 * are never cleared, so a second process call adds onto the first.
 */
package com.aldaro.pbx.cc.server.manager.cdr.components;

import com.aldaro.pbx.cc.server.report.components.ReportComponent;
import com.aldaro.pbx.server.manager.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

public class CDRCalls4Traffic  implements ReportComponent<CDRCalls4TrafficBean>{

	/**
	 * Selects which series toJsonResponse writes: HOUR reads the shifted hour maps, while DAY and
	 * MONTH read the rolled-up maps.
	 */
	public static enum Term {
		HOUR, DAY, WEEK, MONTH
	}
	
	public static Logger logger = Logger.getLogger(CDRCalls4Traffic.class);
	
	/**
	 * Key layout matters: process takes the first 10 chars of an hour key as the day and the first
	 * 7 as the month, so "yyyy-MM-dd HH" yields "yyyy-MM-dd" and "yyyy-MM", which match df and mf.
	 * SimpleDateFormat is not thread-safe, so each use below formats with its own copy.
	 */
	public static SimpleDateFormat hf = new SimpleDateFormat("yyyy-MM-dd HH");
	public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat mf = new SimpleDateFormat("yyyy-MM");
	
	private static final long SEC_MILLIS = 1000;
	private static final long MIN_MILLIS = 60000;
	private static final long HOUR_MILLIS = 3600000;
	private static final long DAY_MILLIS = 86400000;

	/**
	 * Maps each hour key from hf to its call count and to its talk time in milliseconds, before
	 * any time-zone shift.
	 */
	private LinkedHashMap<String, Long> callsByH = new LinkedHashMap<String, Long>();
	private LinkedHashMap<String, Long> durationByH = new LinkedHashMap<String, Long>();
	
	/**
	 * Holds the same totals after each key passes through Utils.shiftHourToClientTimeZone; process
	 * builds its day and month roll-ups from these, not from the unshifted maps.
	 */
	private LinkedHashMap<String, Long> callsByH_cTZ = new LinkedHashMap<String, Long>();
	private LinkedHashMap<String, Long> durationByH_cTZ = new LinkedHashMap<String, Long>();
	

	/**
	 * Day keys are the first 10 characters of a shifted hour key, and the values are summed from
	 * those hours.
	 */
	private LinkedHashMap<String, Long> callsByD = new LinkedHashMap<String, Long>();
	private LinkedHashMap<String, Long> durationByD = new LinkedHashMap<String, Long>();
	
	private LinkedHashMap<String, Long> callsByW = new LinkedHashMap<String, Long>();
	private LinkedHashMap<String, Long> durationByW = new LinkedHashMap<String, Long>();
	
	/**
	 * Month keys are the first 7 characters of a shifted hour key.
	 */
	private LinkedHashMap<String, Long> callsByM = new LinkedHashMap<String, Long>();
	private LinkedHashMap<String, Long> durationByM = new LinkedHashMap<String, Long>();
	
	private Date from;
	private Date to;
	
	/**
	 * Offset handed unchanged to Utils.shiftHourToClientTimeZone for every hour key.
	 */
	private int delta;
	
	/**
	 * Must be set through setTerm before toJsonResponse runs, because a switch on a null enum
	 * throws NullPointerException.
	 */
	private Term term;
	
	/**
	 * One hour bucket: thisPoint is its start (the exact from instant for the first bucket, a
	 * whole hour otherwise), and nextPoint is the start of the following bucket or to for the last
	 * one. The S fields hold the hf-formatted keys.
	 */
	class TimePointWithNext{
		String thisPointS;
		Long  thisPointL;
		
		String nextPointS;
		Long nextPointL;
		
		TimePointWithNext(){}

		TimePointWithNext(String thisPointS, Long thisPointL, String nextPointS, Long nextPointL) {
			super();
			this.thisPointS = thisPointS;
			this.thisPointL = thisPointL;
			this.nextPointS = nextPointS;
			this.nextPointL = nextPointL;
		}
		
		@Override
		public String toString(){
			return thisPointS+"/"+thisPointL+"//"+nextPointS+"/"+nextPointL+"\n";
		}
		
	};

	public CDRCalls4Traffic(Date from, Date to, int delta) {
		super();
		this.from = from;
		this.to = to;
		this.delta = delta;
	}
	
	/**
	 * Keys each bucket by its hour string and links each bucket's next to the one after it.
	 * Example: from 10:30 and to 13:15 give buckets 10 (starting 10:30), 11, 12 and 13, where 13's
	 * next is 13:15, keyed 13. If to were 13:00 the last bucket would be 12, and its next key
	 * would name an hour with no bucket.
	 */
	private HashMap<String, TimePointWithNext> createPointsHash(Date from, Date to){
		int calendarStep = Calendar.HOUR_OF_DAY;
		SimpleDateFormat sdf = new SimpleDateFormat(hf.toPattern());
		HashMap<String, TimePointWithNext> timePointsHash = new HashMap<String, TimePointWithNext>();
		//
		Calendar calendar = Calendar.getInstance();
		Date zeroPoint = null;
		String zeroTimePointS;
		Long zeroTimePointL;
		TimePointWithNext tpwn;
		// A parse failure is logged and rethrown unchecked, so the caller's process aborts.
		try {
			zeroTimePointS = sdf.format(from);
			zeroTimePointL = from.getTime();
			tpwn = new TimePointWithNext(); 
			tpwn.thisPointS = zeroTimePointS;
			tpwn.thisPointL = zeroTimePointL;
			timePointsHash.put(zeroTimePointS, tpwn);
			// Parsing the formatted string truncates from to its whole hour, so the loop below
			// steps on hour boundaries.
			zeroPoint = sdf.parse(zeroTimePointS);
			calendar.setTime(zeroPoint);
			calendar.add(calendarStep, 1);
		} catch (ParseException e) {
			logger.debug(Utils.getStackTrace(e));
			throw new RuntimeException(e);
		}
		String prevPointKey = zeroTimePointS;
		//
		calendar.setTime(zeroPoint);
		calendar.add(calendarStep, 1);
		//
		while(calendar.getTimeInMillis() < to.getTime() && calendar.getTimeInMillis() > from.getTime()){
			String thisPointS = sdf.format(calendar.getTime());
			Long thisPointL = calendar.getTimeInMillis();
			tpwn = timePointsHash.get(prevPointKey);
			tpwn.nextPointL = thisPointL;
			tpwn.nextPointS = thisPointS;
			//
			TimePointWithNext thisTPWN = new TimePointWithNext(); 
			thisTPWN.thisPointS = thisPointS;
			thisTPWN.thisPointL = thisPointL;
			//
			timePointsHash.put(thisPointS, thisTPWN);
			prevPointKey = thisPointS;
			calendar.add(calendarStep, 1);
		}
		// Closes the chain: the last bucket ends at to, and its next key is to's own hour.
		String thisPointS = sdf.format(to.getTime());
		Long thisPointL = to.getTime();
		tpwn = timePointsHash.get(prevPointKey);
		tpwn.nextPointL = thisPointL;
		tpwn.nextPointS = thisPointS;	
		return timePointsHash;
	}
	
	/**
	 * Splits each call's billed time across the hour buckets it overlaps and counts the call once
	 * in each of them. A call whose start hour has no bucket is moved to the first later hour that
	 * has one, searching up to to. Afterwards the unshifted hours are rolled into days and months.
	 */
	public void process0(List<CDRCalls4TrafficBean> list) {
		int calendarStep = Calendar.HOUR_OF_DAY;
		SimpleDateFormat sdf = new SimpleDateFormat(hf.toPattern());
		HashMap<String, TimePointWithNext> timePointsHash = createPointsHash(from, to);
		if(list!=null && list.size()>0){
			for (CDRCalls4TrafficBean r : list) {
				Date calld = r.getCalldate();
				long callStart = calld.getTime();
				String calldFmt = sdf.format(calld);
				TimePointWithNext timePoint = timePointsHash.get(calldFmt);
				if(timePoint == null){
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(calld);
					calendar.add(calendarStep, 1);
					while(calendar.getTimeInMillis() < to.getTime() ){
						calldFmt = sdf.format(calendar.getTime());
						timePoint = timePointsHash.get(calldFmt);
						if(timePoint!=null)
							break;
						calendar.add(calendarStep, 1);
					}
				}
					long duration = r.getBillsec();
					long callEnd = callStart + duration*SEC_MILLIS;
					//
					String thisPointS = timePoint.thisPointS;
					Long thisPointL = timePoint.thisPointL;
					//
					Utils.incrementHashMap(callsByH, thisPointS, 1l);
					//
					String nextPointS = timePoint.nextPointS;
					// A call's share of a bucket is its billed milliseconds minus the part after
					// nextPointL (rightDelta) and the part before thisPointL (leftDelta), each
					// subtracted only when positive. Example: a call at 10:50 for 1200 s gives
					// rightDelta 10 min in bucket 10, so 10 min go there; in bucket 11 leftDelta
					// is 10 min and rightDelta is negative, so the other 10 min go to hour 11.
					Long nextPointL = timePoint.nextPointL;
					//
					long rightDelta = callEnd - nextPointL;
					long leftDelta  = thisPointL - callStart;
					//
					long durationDelta = duration*SEC_MILLIS - (rightDelta > 0 ? rightDelta : 0)  - (leftDelta > 0 ? leftDelta : 0);
					//
					Utils.incrementHashMap(durationByH, thisPointS, durationDelta);
					//
					// The last bucket's next point is to, which has no bucket or is the last one's own hour.
					while(rightDelta > 0 && !nextPointS.equals(thisPointS) && timePointsHash.get(nextPointS) != null){
						//
						TimePointWithNext nextTimePoint = timePointsHash.get(nextPointS);
						if(nextTimePoint != null){
							// Each further bucket the call reaches also counts it as a call, so a
							// call spanning three hours adds 1 to each of the three.
							thisPointS = nextTimePoint.thisPointS;
							thisPointL = nextTimePoint.thisPointL;
							//
							Utils.incrementHashMap(callsByH, thisPointS, 1l);
							//
							nextPointS = nextTimePoint.nextPointS;
							nextPointL = nextTimePoint.nextPointL;
							//
							rightDelta = callEnd - nextPointL;
							leftDelta  = thisPointL - callStart;
							//
							durationDelta = duration*SEC_MILLIS - (rightDelta > 0 ? rightDelta : 0)  - (leftDelta > 0 ? leftDelta : 0);
							//
							Utils.incrementHashMap(durationByH, thisPointS, durationDelta);
						}
					}
			}
		}
		sdf = hf;
		if(callsByH.size()>0){
			Set<String> hs = callsByH.keySet();
			for(String hourKey : hs){
				String dayKey = hourKey.substring(0,10);
				Long n = callsByH.get(hourKey);
				Long d = durationByH.get(hourKey);
				//
				Utils.incrementHashMap(callsByD, dayKey,n);
				Utils.incrementHashMap(durationByD, dayKey,d );
				//
				String monthKey = hourKey.substring(0,7);
				Utils.incrementHashMap(callsByM, monthKey,n);
				Utils.incrementHashMap(durationByM, monthKey,d );
			}
		}
		if(callsByD.size()>0){
	
		}
	}
	

	/**
	 * Counts each call once, in the bucket of its start hour, and adds its whole billed time there
	 * even if the call runs into later hours. Each call date must format to an hour that
	 * createPointsHash built, which holds for dates from the start of from's hour up to to. The
	 * hours are then shifted to the client zone, and days and months are summed from the shifted
	 * keys.
	 */
	@Override
	public void process(List<CDRCalls4TrafficBean> list) {
		int calendarStep = Calendar.HOUR_OF_DAY;
		SimpleDateFormat sdf = new SimpleDateFormat(hf.toPattern());
		HashMap<String, TimePointWithNext> timePointsHash = createPointsHash(from, to);
		if(list!=null && list.size()>0){
			for (CDRCalls4TrafficBean r : list) {
				Date calld = r.getCalldate();
				long callStart = calld.getTime();
				String calldFmt = sdf.format(calld);
				TimePointWithNext timePoint = timePointsHash.get(calldFmt);
					long duration = r.getBillsec();
					// Billed seconds become milliseconds here; toJsonResponse divides by
					// MIN_MILLIS, so 90 s shows as 1.50.
					long durationMillis  = duration * SEC_MILLIS;
					long callEnd = callStart + durationMillis;
					//
					String thisPointS = timePoint.thisPointS;
					Long thisPointL = timePoint.thisPointL;
					//
					Utils.incrementHashMap(callsByH, thisPointS, 1l);
					//
					String nextPointS = timePoint.nextPointS;
					Long nextPointL = timePoint.nextPointL;
					//
					Utils.incrementHashMap(durationByH, thisPointS, durationMillis);
			}
		}
		// re-key the hourly totals into the client's time zone
		if(callsByH.size()>0){
			Set<String> hs = callsByH.keySet();
			for(String hourKey : hs){
				// The shifted key must keep the yyyy-MM-dd HH layout, because the roll-up below
				// slices it by position.
				String hourShifted = Utils.shiftHourToClientTimeZone(hourKey,delta);
				callsByH_cTZ.put(hourShifted, callsByH.get(hourKey));
				durationByH_cTZ.put(hourShifted, durationByH.get(hourKey));
			}
		}
		sdf = hf;
		if(callsByH_cTZ.size()>0){
			Set<String> hs = callsByH_cTZ.keySet();
			for(String hourKey : hs){
				// Days and months are summed from the shifted hour keys, not from callsByH.
				String dayKey = hourKey.substring(0,10);
				Long n = callsByH_cTZ.get(hourKey);
				Long d = durationByH_cTZ.get(hourKey);
				//
				Utils.incrementHashMap(callsByD, dayKey,n);
				Utils.incrementHashMap(durationByD, dayKey,d );
				//
				String monthKey = hourKey.substring(0,7);
				Utils.incrementHashMap(callsByM, monthKey,n);
				Utils.incrementHashMap(durationByM, monthKey,d );
			}
		}
		if(callsByD.size()>0){
	
		}
	}

	/**
	 * Writes the term's series as a response object with status, row bounds, totalRows and data;
	 * each data entry holds the step key, the call count and the talk time in minutes to two
	 * decimals. When the next key is later, zero entries are inserted for each missing hour, day
	 * or month in between. totalRows counts only the real keys and is 1 when there are none, and a
	 * missing from or to yields the error response.
	 */
	@Override
	public String toJsonResponse() {
		StringBuilder result = new StringBuilder();
		if (from != null && to != null){
			LinkedHashMap<String, Long> callsBy = new LinkedHashMap<String, Long>() ;
			LinkedHashMap<String, Long> durationBy = new LinkedHashMap<String, Long>() ;
			
			// Every term divides by MIN_MILLIS, so for example 90000 ms is written as 1.50.
			long unit = MIN_MILLIS;
			switch(term){
				case HOUR: unit = MIN_MILLIS; callsBy = callsByH_cTZ; durationBy = durationByH_cTZ; break;
				case DAY: unit = MIN_MILLIS; callsBy = callsByD; durationBy = durationByD; break;
				case WEEK: unit = MIN_MILLIS; callsBy = callsByW; durationBy = durationByW; break;
				case MONTH: unit = MIN_MILLIS; callsBy = callsByM; durationBy = durationByM; break;
				default: break;
			}
			
			// Locale.US with the pattern 0.00 keeps a dot decimal separator and two places, which
			// the bare JSON number in getJson4Step needs.
			NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
			if (numberFormat instanceof DecimalFormat) {
			    ((DecimalFormat)numberFormat).applyPattern("0.00");
			}

			Set<String> steps = callsBy.keySet();
			List<String> stepsList = new ArrayList<String>(steps);
			
			result.append("{\"response\":{");
	        result.append("\"status\":0,");
	        result.append("\"startRow\":0,\"endRow\":0,\"totalRows\":");
	        int totalRows = 0;
	        if (callsBy != null) {
	        	totalRows = stepsList.size();
	        }
	        if(stepsList != null && stepsList.size()>0)
	        	result.append(totalRows);
	        else
	            result.append("1");
	        
	        result.append(",\"data\":["); 
	        
	        
	        //
	        if(stepsList != null && stepsList.size()>0){
				int i = 0;
				int maxi = stepsList.size()-1;
				for(int j=0; j<stepsList.size(); j++){
					String step=stepsList.get(i);
					
					if(i>0)
						result.append(",");
					Long callsbh = callsBy.get(step);
					//
					if(callsbh == null){
						callsbh = 0l;
					}
					//
					Double callstimebh = 0.0;
					//
					Long d = durationBy.get(step);
					// Each chosen duration map is filled together with its count map, so d exists
					// for every step.
					double valueInUnits =  Double.valueOf(d) / Double.valueOf(unit);
					String sDurationInUnits = numberFormat.format(valueInUnits); 
					//
					
					StringBuilder stepSB = getJson4Step(step, callsbh, sDurationInUnits);
					result.append(stepSB);
					
					if(i<maxi){
						int nexti = i+1;
						String nextStep = stepsList.get(nexti);
						// fill the gap up to the next step with empty entries
						String nextOrdinalPoint = getNextOrdinalPoint(step, term);
						// Example for HOUR: keys 10 followed by 13 produce zero entries for 11 and
						// 12, and 13 is written on the next round.
						while(nextOrdinalPointLessNextStep(nextOrdinalPoint, nextStep, term)){
							//
							result.append(",");
							StringBuilder nextOrdinalPointSB = getJson4Step(nextOrdinalPoint, 0l, "0.00");
							result.append(nextOrdinalPointSB);
							//
							nextOrdinalPoint = getNextOrdinalPoint(nextOrdinalPoint, term);
						}
					}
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
	
	/**
	 * Builds one data object: the step is quoted as given, and the duration text is appended bare
	 * as a number.
	 */
	private static StringBuilder getJson4Step(String step, Long calls_by, String calls_duration_by ){
		StringBuilder result = new StringBuilder();;
		result.append("{");
		result.append("  \"step\":\"");
		result.append(step);
		result.append("\"");
		//
		result.append(", \"calls_by\":");
		result.append(calls_by);
		//
		result.append(", \"calls_duration_by\":");
		result.append(calls_duration_by);
		result.append("}");
		return result;
	}

	/**
	 * Returns a fresh formatter for the term's key pattern, so callers never share the static
	 * ones; WEEK has no pattern and yields null.
	 */
	private static SimpleDateFormat getFormatByTerm(Term term){
		SimpleDateFormat result = null;
		switch(term){
			case HOUR: result = hf; break;
			case DAY: result = df; break;
			case MONTH: result = mf; break;
			default: break;
		}
		return result == null ? null : new SimpleDateFormat(result.toPattern());
	}
	
	/**
	 * MONTH returns 0 because months differ in length; getNextOrdinalPoint steps months with
	 * addOneMonth and days on the calendar instead, since a day of a clock change is 23 or 25 hours.
	 */
	private static long getTermDeltaByTerm(Term term){
		long result = 0;
		switch(term){
			case HOUR: result = HOUR_MILLIS; break;
			case DAY: result = DAY_MILLIS; break;
			case MONTH: result = 0; break;
			default: break;
		}
		return result;
	}
	
	/**
	 * Finds the key after step: MONTH by string arithmetic, DAY by one calendar day, and HOUR by
	 * adding HOUR_MILLIS to the parsed time. A step that fails to parse gives null.
	 */
	private static String getNextOrdinalPoint(String step, Term term){
		String result = null;
		SimpleDateFormat sdf =  getFormatByTerm(term);
		Date stepDate = null;
		try {
			stepDate = sdf.parse(step);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(stepDate!=null){
			if(Term.MONTH.equals(term))
				result = addOneMonth(step);
			else if(Term.DAY.equals(term)){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(stepDate);
				calendar.add(Calendar.DATE, 1);
				result = sdf.format(calendar.getTime());
			}
			else
				result = sdf.format(new Date(stepDate.getTime()+getTermDeltaByTerm(term)));
		}
		return result;
	}

	/**
	 * Parses both keys with the term's pattern and compares them strictly. For HOUR, 11 against 13
	 * is true and 13 against 13 is false, which ends the filler loop.
	 */
	private static boolean nextOrdinalPointLessNextStep(String nextOrdinalPoint, String nextStep, Term term){
		String result = null;
		SimpleDateFormat sdf =  getFormatByTerm(term);
		Date nextOrdinalDate = null;
		try {
			nextOrdinalDate = sdf.parse(nextOrdinalPoint);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date nextStepDate = null;
		try {
			nextStepDate = sdf.parse(nextStep);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return nextOrdinalDate.getTime() < nextStepDate.getTime();
	}

	
	/**
	 * Expects yyyy-MM at the start of step. Month 12 rolls to month 01 of the next year; any other
	 * month adds one and is zero-padded, so 03 becomes 04.
	 */
	private static String addOneMonth(String step){
		String result = null;
		String sY = step.substring(0, 4);
		String sM = step.substring(5, 7);
		//
		int y = Integer.valueOf(sY);
		int m = Integer.valueOf(sM);
		if(m==12)
			result = Integer.toString(y+1)+"-01";
		else{
			int mo = m+1;
			result = Integer.toString(y)+"-"+(mo<10 ? "0" : "") + Integer.toString(mo);
		}
		return result;
	}

	/**
	 * Runs process with no records over the span from a fixed hour to now, which builds only the
	 * hour buckets and leaves every map empty.
	 */
	public static void main(String[] args){
		Date from = new Date();
		try {
			from = hf.parse("2015-03-17 00");
		} catch (ParseException e) {
			logger.debug(Utils.getStackTrace(e));
			throw new RuntimeException(e);
		}
		Date to = new Date();
		CDRCalls4Traffic cdrCalls4Traffic = new CDRCalls4Traffic(from, to, 0);
		cdrCalls4Traffic.process(null);
	}
	
	public Term getTerm() {
		return term;
	}

	public void setTerm(Term term) {
		this.term = term;
	}
}
