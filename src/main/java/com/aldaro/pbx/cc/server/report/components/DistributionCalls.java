/*
 * Tallies queue log rows into call and agent activity statistics and renders them as JSON report
 * responses. process walks the rows once, shifts each timestamp by deltaInSec, and updates overall
 * counters plus maps keyed by day, hour slot, day of week, week and month for abandoned or
 * timed-out calls, completed calls (with their data1 and data2 sums), agent logins and agent
 * logoffs. Each toJsonResponse method reads those shared counters and maps, so process must run
 * first. The per-day, per-week and per-month methods walk a date range to choose row keys, and the
 * hour and weekday methods emit fixed grids; a key that process never wrote reads as zero.
 */
package com.aldaro.pbx.cc.server.report.components;

import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRow;
import com.aldaro.pbx.server.manager.Utils;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DistributionCalls {
	/**
	 * These formatters use the JVM default time zone and belong to each instance, since
	 * SimpleDateFormat is not thread-safe. Keys written by process and looked up by the
	 * toJsonResponse methods must come from the same pattern.
	 */
	public SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat mf = new SimpleDateFormat("yyyy/MM");
	/**
	 * process and toJsonResponsePerWOY both format with this pattern, so their week keys agree.
	 * The year part is the week-based year, so late December days of the next year's week 1 fall
	 * in that week.
	 */
	public SimpleDateFormat woyf = new SimpleDateFormat("YYYY-w");
	
	/**
	 * These public statics are read both when process builds hour keys and when
	 * toJsonResponsePerHour rebuilds them, so changing HOUR_MIN_SEP or HOURS between the two calls
	 * makes the keys disagree.
	 */
	public static String HOUR_MIN_SEP = ":";
	public static int HOURS = 24;
	/**
	 * Default slot count per hour for the one-argument constructor; 1 means a single slot per
	 * hour, so hour keys carry no minute suffix.
	 */
	public static int FRACTION_OF_HOUR = 1;
	
	/**
	 * delta is in seconds and is added to each row's timestamp before bucketing; the hourly
	 * breakdown then has FRACTION_OF_HOUR slots per hour.
	 */
	public DistributionCalls(int delta) {
		this.deltaInSec = delta;
		this.rep_interval = FRACTION_OF_HOUR;
	}
	/**
	 * repinterval is the number of hour slots, e.g. 4 gives 15-minute slots; it must not be zero,
	 * since getIntervalInMinutes divides by it.
	 */
	public DistributionCalls(int repinterval, int delta) {
		this.deltaInSec = delta;
		this.rep_interval = repinterval;
	}
	/**
	 * Integer division of 60 by the slot count: 1 gives 60, 2 gives 30, 4 gives 15. A slot count
	 * of zero throws ArithmeticException here.
	 */
	protected int getIntervalInMinutes(){
		return (60/getFractionOfHour());
	}
	protected int getFractionOfHour(){
		return this.rep_interval;
	}
	/**
	 * Counters and maps are only ever added to, so every process call on one instance adds to the
	 * totals of earlier calls.
	 */
	protected long answered = 0;
	protected long abandoned = 0;
	protected long login = 0;
	protected long logoff = 0;
	protected long total_calls = 0;
	protected long total_hold_abandon = 0;
	protected long abandon_average_hold = 0;
	protected long abandon_end_pos = 0;
	protected long abandon_average_end = 0;
	protected long abandon_start_pos = 0;
	protected long abandon_average_start = 0;
	protected long timeout = 0;
	/**
	 * Keys are df day strings, hour-slot strings such as "14:30", Calendar day-of-week digits "1"
	 * to "7", woyf week strings and mf month strings. Values are event counts or summed data
	 * fields.
	 */
	protected HashMap<String, Long> abandonedByDay = new HashMap<String, Long>();
	protected HashMap<String, Long> abandonedByHour = new HashMap<String, Long>();
	protected HashMap<String, Long> abandonedByDOW = new HashMap<String, Long>();
	protected HashMap<String, Long> abandonedByWOY = new HashMap<String, Long>();
	protected HashMap<String, Long> abandonedByMonth = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredByDay = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredByHour = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredByDOW = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredByWOY = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredByMonth = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredTimeByDay = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredTimeByHour = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredTimeByDOW = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredTimeByWOY = new HashMap<String, Long>();
	protected HashMap<String, Long> answeredTimeByMonth = new HashMap<String, Long>();
	protected HashMap<String, Long> holdTimeByDay = new HashMap<String, Long>();
	protected HashMap<String, Long> holdTimeByHour = new HashMap<String, Long>();
	protected HashMap<String, Long> holdTimeByDOW = new HashMap<String, Long>();
	protected HashMap<String, Long> holdTimeByWOY = new HashMap<String, Long>();
	protected HashMap<String, Long> holdTimeByMonth = new HashMap<String, Long>();
	protected HashMap<String, Long> loginByDay = new HashMap<String, Long>();
	protected HashMap<String, Long> loginByHour = new HashMap<String, Long>();
	protected HashMap<String, Long> loginByDOW = new HashMap<String, Long>();
	protected HashMap<String, Long> loginByWOY = new HashMap<String, Long>();
	protected HashMap<String, Long> loginByMonth = new HashMap<String, Long>();
	protected HashMap<String, Long> logoffByDay = new HashMap<String, Long>();
	protected HashMap<String, Long> logoffByHour = new HashMap<String, Long>();
	protected HashMap<String, Long> logoffByDOW = new HashMap<String, Long>();
	protected HashMap<String, Long> logoffByWOY = new HashMap<String, Long>();
	protected HashMap<String, Long> logoffByMonth = new HashMap<String, Long>();
	/**
	 * Shifts every row before bucketing: with 3600, a row at 23:30 is counted at 00:30 on the next
	 * day, in that day's "0" hour slot.
	 */
	protected int deltaInSec = 0;
	private int rep_interval;
	/**
	 * Does nothing for a null or empty list. A row whose event name matches none of the four pairs
	 * leaves all counts unchanged. A null event name throws on the first equals call.
	 */
	public void process(List<QueueLogRow> list) {
		if ( list != null && list.size() > 0 ) {
			for ( QueueLogRow r : list ) {
				// The timestamp is taken as epoch seconds and is scaled to milliseconds for the
				// Date. The calendar fields and all three formatters then work in the JVM default
				// zone.
				Long timeId = r.getTimeId()+deltaInSec;
				Calendar calendar = Calendar.getInstance();
				Date d = new Date(timeId*1000);
				calendar.setTime(d);
				String date = df.format(d);
				int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				String fraction = "";
				// Slot index within the hour: with 4 slots (15 minutes), minute 37 gives 37/15 =
				// 2, so the key becomes "14:30". Minute 5 gives 0, and the key is just "14", never
				// "14:0". Hours are not zero-padded here, e.g. "9:15".
				int interval = minute / getIntervalInMinutes();
					if (interval != 0) {
						fraction = HOUR_MIN_SEP+String.valueOf(interval*getIntervalInMinutes());
					}
				String hour = String.valueOf(hourOfDay) + fraction ;
				// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the same index
				// toJsonResponsePerDOW uses with getWeekdays.
				String dow = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
				String weekOfYear = woyf.format(d);
				String month = mf.format(d);
				// Timed-out exits are counted as abandoned, so they appear in the unans figures
				// and lower the answered percentage.
				if (r.getEventName().equals("ABANDON")||r.getEventName().equals("EXITWITHTIMEOUT")) {
					abandoned++;
					
					Utils.incrementHashMap(abandonedByDay, date, (long)1);
					Utils.incrementHashMap(abandonedByHour, hour, (long)1);
					Utils.incrementHashMap(abandonedByDOW, dow, (long)1);
					Utils.incrementHashMap(abandonedByWOY, weekOfYear, (long)1);
					Utils.incrementHashMap(abandonedByMonth, month, (long)1);				
					
				}
				else if (r.getEventName().equals("COMPLETECALLER")||r.getEventName().equals("COMPLETEAGENT")) {
					answered++;
					Utils.incrementHashMap(answeredByDay, date, (long)1);
					Utils.incrementHashMap(answeredByHour, hour, (long)1);
					Utils.incrementHashMap(answeredByDOW, dow, (long)1);
					Utils.incrementHashMap(answeredByWOY, weekOfYear, (long)1);
					Utils.incrementHashMap(answeredByMonth, month, (long)1);
					
					// Only completion rows feed the data2 (answeredTime) and data1 (holdTime)
					// sums, so the reports divide them by the answered count for the same key.
					// Each value passes through Utils.parseLongIfNull with 0L as the fallback
					// argument.
					Utils.incrementHashMap(answeredTimeByDay, date, Utils.parseLongIfNull(r.getData2(), 0L));
					Utils.incrementHashMap(holdTimeByDay, date, Utils.parseLongIfNull(r.getData1(), 0L));
					
					Utils.incrementHashMap(answeredTimeByHour, hour, Utils.parseLongIfNull(r.getData2(), 0L));
					Utils.incrementHashMap(holdTimeByHour, hour, Utils.parseLongIfNull(r.getData1(), 0L));
					
					Utils.incrementHashMap(answeredTimeByDOW, dow, Utils.parseLongIfNull(r.getData2(), 0L));
					Utils.incrementHashMap(holdTimeByDOW, dow, Utils.parseLongIfNull(r.getData1(), 0L));
					
					Utils.incrementHashMap(answeredTimeByWOY, weekOfYear, Utils.parseLongIfNull(r.getData2(), 0L));
					Utils.incrementHashMap(holdTimeByWOY, weekOfYear, Utils.parseLongIfNull(r.getData1(), 0L));
					
					Utils.incrementHashMap(answeredTimeByMonth, month, Utils.parseLongIfNull(r.getData2(), 0L));
					Utils.incrementHashMap(holdTimeByMonth, month, Utils.parseLongIfNull(r.getData1(), 0L));
										
				}
				else if (r.getEventName().equals("AGENTLOGIN")||r.getEventName().equals("AGENTCALLBACKLOGIN")) {
					login++;
					Utils.incrementHashMap(loginByDay, date, (long)1);
					Utils.incrementHashMap(loginByHour, hour, (long)1);
					Utils.incrementHashMap(loginByDOW, dow, (long)1);
					Utils.incrementHashMap(loginByWOY, weekOfYear, (long)1);
					Utils.incrementHashMap(loginByMonth, month, (long)1);				
					
				}
				else if (r.getEventName().equals("AGENTLOGOFF")||r.getEventName().equals("AGENTCALLBACKLOGOFF")) {
					logoff++;
					Utils.incrementHashMap(logoffByDay, date, (long)1);
					Utils.incrementHashMap(logoffByHour, hour, (long)1);
					Utils.incrementHashMap(logoffByDOW, dow, (long)1);
					Utils.incrementHashMap(logoffByWOY, weekOfYear, (long)1);
					Utils.incrementHashMap(logoffByMonth, month, (long)1);				
					
				}			
			}
			// Recomputed from the running counters, so it covers every list passed so far; a null
			// or empty list leaves it as it was.
			total_calls = abandoned + answered;
		}
		
	}
	
	/**
	 * Builds a fixed four-row summary (answered, abandoned, logins, logoffs) from the overall
	 * counters. Counts are written as quoted strings, and the header numbers are constants, not
	 * derived from the data.
	 */
	public String toJsonResponse() {
		StringBuilder result  = new StringBuilder();
		result.append("{\"response\":{");
		result.append("\"status\":0,\"startRow\":0,\"endRow\":3,\"totalRows\":4");
		result.append(",\"data\":[");
			result.append("{");
			result.append("  \"distribution\":\""+"cc_rep_comp_distr_col_ans"+"\"");
			result.append(",  \"count_value\":\""+this.answered+"\"");
			result.append("}");
			result.append(",{");
			result.append("  \"distribution\":\""+"cc_rep_comp_distr_col_unans"+"\"");
			result.append(", \"count_value\":\""+this.abandoned+"\"");
			result.append("}");
			result.append(",{");
			result.append("  \"distribution\":\""+"cc_rep_comp_distr_col_aglog"+"\"");
			result.append(", \"count_value\":\""+this.login+"\"");
			result.append("}");
			result.append(",{");
			result.append("  \"distribution\":\""+"cc_rep_comp_distr_col_agoff"+"\"");
			result.append(", \"count_value\":\""+this.logoff+"\"");
			result.append("}");
		result.append("]");
		result.append("}}");
		return result.toString();
	}
	
	/**
	 * Emits one row per day key from ds to de inclusive, or an error response if either date is
	 * null. totalRows is the row count while endRow stays 0.
	 */
	public String toJsonResponsePerDay(Date ds, Date de) {
		StringBuilder result  = new StringBuilder();
		if ( ds != null && de != null ) {
		List<String> dates = new ArrayList<String>();
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		// The pattern forces two decimals, so 75 becomes "75.00", with a point whatever the JVM
		// default locale, as the numbers go into the JSON unquoted.
		if (numberFormat instanceof DecimalFormat) {
		    ((DecimalFormat) numberFormat).applyPattern("0.00");
		}
		result.append("{\"response\":{");
		result.append("\"status\":0,");
		result.append("\"startRow\":0,\"endRow\":");
		result.append(0);
		result.append(",\"totalRows\":");
		long currDate=ds.getTime();
		Calendar calDay = Calendar.getInstance();
		calDay.setTime(ds);
		// The walk goes from ds to de a calendar day at a time (23 or 25 hours on a clock
		// change), and each step is formatted with df into a day key.
		while ( currDate <= de.getTime() ) {
			String newdate = df.format(new Date(currDate));
			dates.add(newdate);
			calDay.add(Calendar.DATE, 1);
			currDate=calDay.getTimeInMillis();
		}
		// If ds is after de, the list stays empty, so a single row for ds's day is produced.
		// Example of the other branch: ds at 15:00 on day 1 and de at 10:00 on day 3 step through
		// day 1 and day 2 at 15:00; the next step passes de, so day 3 is appended.
		int dateSize = dates.size();
		if (dateSize == 0) {
			dates.add(df.format(ds));
		} else if (!dates.get(dateSize-1).equals(df.format(de))) {
			// The last step falls before the day that holds de when ds is later in its day.
			dates.add(df.format(de));
		}
	// After the fix-up above, the list holds at least one key, so totalRows is its size.
	if ( dates != null && dates.size() > 0 ) {
		result.append(dates.size());
	} else {
		result.append("1");
	}
		result.append(",\"data\":[");
	if ( dates != null && dates.size() > 0 ) {
		int i = 0;
		for ( String date : dates ) {
			// Every row except the first is preceded by a comma.
			if (i>0)
			result.append(",");
			result.append("{");
			result.append("  \"date\":");
			result.append("\"");
			result.append(date);
			result.append("\"");
			Long ansbd = this.answeredByDay.get(date);
			ansbd=ansbd==null?(long)0:ansbd;
			Long abanbd = this.abandonedByDay.get(date);
			abanbd=abanbd==null?(long)0:abanbd;
			long totalbd = ansbd+abanbd;
			result.append(", \"total_by_day\":");
			result.append(totalbd);
			result.append(", \"ans_by_day\":");
			result.append(ansbd);
			// Percentages are shares of the day's own total, not of the overall total: 3 answered
			// and 1 abandoned on a day give 75.00 and 25.00. A day with no calls shows 0.00, and
			// so does a report with no answered (or, below, no abandoned) calls at all.
			Double percent = 0.0;
			if(this.answered == 0) {
				percent = 0.0;
			} else {
				if(totalbd == 0) {
					percent = 0.0;
				} else {
					percent = ((double)ansbd/(double)totalbd)*100;
				}
			}
			String spercent = numberFormat.format(percent);
			result.append(", \"percent_ans\":");
			result.append(spercent);
			result.append(", \"unans_by_day\":");
			result.append(abanbd);
			percent = 0.0;
			if(this.abandoned == 0) {
				percent = 0.0;
			} else {
				if(totalbd == 0) {
					percent = 0.0;
				} else {
					percent = ((double)abanbd/(double)(totalbd))*100;
				}
			}
			 spercent = numberFormat.format(percent);
			result.append(", \"percent_unans\":");
			result.append(spercent);
			
			// Mean of the summed data2 per answered call, e.g. 540 over 3 calls gives 180.00. It
			// stays 0.00 when the day has no answered calls or the sum is missing, zero or
			// negative.
			Double acd = 0.0;
			Long anstbd = this.answeredTimeByDay.get(date);
			if ( ansbd>0 && anstbd!=null && anstbd>0) {
				acd = ((double)anstbd/(double)ansbd);
			}
			result.append(", \"average_call_duration\":");
			result.append(numberFormat.format(acd));
			
			// Same rule for the data1 sum: 90 over 3 answered calls gives 30.00.
			Double ahd = 0.0;
			Long htbd = this.holdTimeByDay.get(date);
			if ( ansbd>0 && htbd!=null && htbd>0) {
				ahd = ((double)htbd/(double)ansbd);
			}
			result.append(", \"average_hold_duration\":");
			result.append(numberFormat.format(ahd));
			
			// Login and logoff counts do not depend on calls and default to 0 for days without
			// such events.
			Long lbd = this.loginByDay.get(date);
			lbd=lbd==null?(long)0:lbd;
			result.append(", \"login_by_day\":");
			result.append(lbd);
			
			Long lfbd = this.logoffByDay.get(date);
			lfbd=lfbd==null?(long)0:lfbd;
			result.append(", \"logout_by_day\":");
			result.append(lfbd);
			
			result.append("}"); // row			
			i++;
		}
	}
		result.append("]"); // data
		result.append("}}"); // response
		return result.toString();
		
	}
	else {
		// Reached when either bound is null; no rows are built.
		return Utils.wrapErrorsAsResponse(null, "wrong start or end date");
	}
}
	/**
	 * Emits HOURS times the slot count rows in key order, one per slot even when the slot is
	 * empty. The header is fixed at endRow 0 and totalRows 1 whatever the row count.
	 */
	public String toJsonResponsePerHour() {
		StringBuilder result  = new StringBuilder();
		
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		if (numberFormat instanceof DecimalFormat) {
		    ((DecimalFormat) numberFormat).applyPattern("0.00");
		}
		result.append("{\"response\":{");
		result.append("\"status\":0,\"startRow\":0,\"endRow\":0,\"totalRows\":1");
		result.append(",\"data\":[");
		int i=0;
		for ( i=0; i < HOURS; i++ ) {
			// j is the slot index, turned into a suffix the same way process does, so the lookup
			// key matches: with 2 slots, j = 1 adds ":30" and j = 0 adds nothing.
			for (int j = 0; j < getFractionOfHour(); j++) {
				String fraction = "";
				if (j != 0) {
					fraction = HOUR_MIN_SEP+String.valueOf(j*getIntervalInMinutes());
				}
				
				String hour = String.valueOf(i);
				String hrf = hour+fraction;
				// i+j is zero only for the first row, so every later row is preceded by a comma.
				if (i+j>0)
					result.append(",");
				result.append("{");
				result.append("  \"hour\":");
				// Only the label is padded: the key "9:30" is looked up but shown as "09:30".
				result.append("\""+(hour.length()==2?hour:"0"+hour)+fraction+"\"");
				Long ansbh = this.answeredByHour.get(hrf);
				ansbh=ansbh==null?(long)0:ansbh;
				Long abanbh = this.abandonedByHour.get(hrf);
				abanbh=abanbh==null?(long)0:abanbh;
				long totalbh = ansbh+abanbh;
				result.append(", \"total_by_hour\":");
				result.append(totalbh);
				result.append(", \"ans_by_hour\":");
				result.append(ansbh);
				// Share of this slot's own total, with the same zero cases as in the per-day
				// report.
				Double percent = 0.0;
				if(this.answered == 0) {
					percent = 0.0;
				} else {
					if(totalbh == 0) {
						percent = 0.0;
					} else {
						percent = ((double)ansbh/(double)totalbh)*100;
					}
				}
				String spercent = numberFormat.format(percent);
				result.append(", \"percent_ans\":");
				result.append(spercent);
				result.append(", \"unans_by_hour\":");
				result.append(abanbh);
				percent = 0.0;
				if(this.abandoned == 0) {
					percent = 0.0;
				} else {
					if(totalbh == 0) {
						percent = 0.0;
					} else {
						percent = ((double)abanbh/(double)(totalbh))*100;
					}
				}
				 spercent = numberFormat.format(percent);
				result.append(", \"percent_unans\":");
				result.append(spercent);
				// Averages per answered call in this slot, 0.00 when there are none or the sum is
				// not positive.
				Double acd = 0.0;
				Long anstbh = this.answeredTimeByHour.get(hrf);
				if ( ansbh>0 && anstbh!=null && anstbh>0) {
					acd = ((double)anstbh/(double)ansbh);
				}
				result.append(", \"average_call_duration\":");
				result.append(numberFormat.format(acd));
				
				Double ahd = 0.0;
				Long htbh = this.holdTimeByHour.get(hrf);
				if ( ansbh>0 && htbh!=null && htbh>0) {
					ahd = ((double)htbh/(double)ansbh);
				}
				result.append(", \"average_hold_duration\":");
				result.append(numberFormat.format(ahd));
				Long lbh = this.loginByHour.get(hrf);
				lbh=lbh==null?(long)0:lbh;
				result.append(", \"login_by_hour\":");
				result.append(lbh);
				
				Long lfbh = this.logoffByHour.get(hrf);
				lfbh=lfbh==null?(long)0:lfbh;
				result.append(", \"logout_by_hour\":");
				result.append(lfbh);
				result.append("}");
			}
		}
		result.append("]");
		result.append("}}");
		return result.toString();
	}	

	/**
	 * Emits seven rows, Sunday to Saturday, whatever the data; the day names come from the JVM
	 * default locale.
	 */
	public String toJsonResponsePerDOW() {
		StringBuilder result  = new StringBuilder();
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		if (numberFormat instanceof DecimalFormat) {
		    ((DecimalFormat) numberFormat).applyPattern("0.00");
		}
		DateFormatSymbols symbols = new DateFormatSymbols(); 
		String[] weekDays = symbols.getWeekdays();
		result.append("{\"response\":{");
		result.append("\"status\":0,\"startRow\":0,\"endRow\":0,\"totalRows\":1");
		result.append(",\"data\":[");
		int i=0;
		for ( i=0; i < 7; i++ ) {
			if (i>0)
				result.append(",");
			result.append("{");
			// getWeekdays is indexed by the Calendar day constants and leaves slot 0 unused, hence
			// the shift by one.
			String dayofweek = weekDays[i+1];
			result.append("  \"dow\":");
			result.append("\"" + dayofweek + "\"");
			// The key is the digit string process stored, "1" for Sunday.
			String dow = String.valueOf(i+1);
			Long ansbdow = this.answeredByDOW.get(dow);
			ansbdow=ansbdow==null?(long)0:ansbdow;
			Long abanbdow = this.abandonedByDOW.get(dow);
			abanbdow=abanbdow==null?(long)0:abanbdow;
			long totaldow = ansbdow+abanbdow;
			result.append(", \"total_by_dw\":");
			result.append(totaldow);
			result.append(", \"ans_by_dw\":");
			result.append(ansbdow);
			// Share of this weekday's own total, with the same zero cases as in the per-day
			// report.
			Double percent = 0.0;
			if(this.answered == 0) {
				percent = 0.0;
			} else {
				if(totaldow == 0) {
					percent = 0.0;
				} else {
					percent = ((double)ansbdow/(double)totaldow)*100;
				}
			}
			String spercent = numberFormat.format(percent);
			result.append(", \"percent_ans\":");
			result.append(spercent);
			result.append(", \"unans_by_dw\":");
			result.append(abanbdow);
			percent = 0.0;
			if(this.abandoned == 0) {
				percent = 0.0;
			} else {
				if(totaldow == 0) {
					percent = 0.0;
				} else {
					percent = ((double)abanbdow/(double)(totaldow))*100;
				}
			}
			 spercent = numberFormat.format(percent);
			result.append(", \"percent_unans\":");
			result.append(spercent);
			Double acd = 0.0;
			Long anstbdow = this.answeredTimeByDOW.get(dow);
			if ( ansbdow>0 && anstbdow!=null && anstbdow>0) {
				acd = ((double)anstbdow/(double)ansbdow);
			}
			result.append(", \"average_call_duration\":");
			result.append(numberFormat.format(acd));
			
			Double ahd = 0.0;
			Long htbdow = this.holdTimeByDOW.get(dow);
			if ( ansbdow>0 && htbdow!=null && htbdow>0) {
				ahd = ((double)htbdow/(double)ansbdow);
			}
			result.append(", \"average_hold_duration\":");
			result.append(numberFormat.format(ahd));
			
			Long lbdow = this.loginByDOW.get(dow);
			lbdow=lbdow==null?(long)0:lbdow;
			result.append(", \"login_by_dw\":");
			result.append(lbdow);
			
			Long lfbdow = this.logoffByDOW.get(dow);
			lfbdow=lfbdow==null?(long)0:lfbdow;
			result.append(", \"logout_by_dw\":");
			result.append(lfbdow);
			
			result.append("}");
		}
		result.append("]");
		result.append("}}");
		return result.toString();
	}
	
	/**
	 * Emits one row per 7-day step from ds up to de, plus de's day when its week was not reached,
	 * or an error response if either date is null.
	 */
	public String toJsonResponsePerWOY(Date ds, Date de) {
	StringBuilder result  = new StringBuilder();
	if ( ds != null && de != null ) {
	List<String> dayInWeek = new ArrayList<String>();
	NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
	if (numberFormat instanceof DecimalFormat) {
	    ((DecimalFormat) numberFormat).applyPattern("0.00");
	}
	result.append("{\"response\":{");
	result.append("\"status\":0,");
	result.append("\"startRow\":0,\"endRow\":");
	result.append(0);
	result.append(",\"totalRows\":");
	long currDate=ds.getTime();
	// Keeps the last step that stayed within de, since currDate ends one step past it.
	long lastStep = currDate;
	Calendar calWeek = Calendar.getInstance();
	calWeek.setTime(ds);
	// Steps are 7 calendar days from ds (167 or 169 hours over a clock change). Each row is
	// labelled by the step's date, but its totals come from that date's week key.
	while ( currDate <= de.getTime() ) {
		String newdate = df.format(new Date(currDate));
		dayInWeek.add(newdate);
		lastStep = currDate;
		calWeek.add(Calendar.DATE, 7);
		currDate=calWeek.getTimeInMillis();
	}
	// Example: ds on the fourth day of a week and de on the second day of the next week give one
	// step at ds. Its week key differs from de's, so de's day becomes a second row. If ds is after
	// de, only ds's day is used.
	int size = dayInWeek.size();
	if (size == 0) {
		dayInWeek.add(df.format(ds));
	} else if (!woyf.format(new Date(lastStep)).equals(woyf.format(de))) {
		// The last step falls in the week before the one that holds de when ds is later in its week.
		dayInWeek.add(df.format(de));
	}
	if ( dayInWeek != null && dayInWeek.size() > 0 ) {
		result.append(dayInWeek.size());
	} else {
		result.append("1");
	}
	result.append(",\"data\":[");
	if ( dayInWeek != null && dayInWeek.size() > 0 ) {
		int i = 0;
		for ( String woy : dayInWeek ) {
			if (i>0)
			result.append(",");
			result.append("{");
			result.append("  \"woy\":");
			result.append("\"");
			result.append(woy);
			result.append("\"");
			// The row label is a day string, so it is parsed back to local midnight and
			// reformatted with woyf to get the key process stored. If parsing fails, week stays
			// null, HashMap.get(null) returns null, and the row shows zeros.
			Date d = null;
			String week = null;
			try {
				d = df.parse(woy);
				week = woyf.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Long ansbwoy = this.answeredByWOY.get(week);
			ansbwoy=ansbwoy==null?(long)0:ansbwoy;
			Long abanbwoy = this.abandonedByWOY.get(week);
			abanbwoy=abanbwoy==null?(long)0:abanbwoy;
			long totalwoy = ansbwoy+abanbwoy;
			result.append(", \"total_by_woy\":");
			result.append(totalwoy);
			result.append(", \"ans_by_woy\":");
			result.append(ansbwoy);
			// Share of this week's own total, with the same zero cases as in the per-day report.
			Double percent = 0.0;
			if(this.answered == 0) {
				percent = 0.0;
			} else {
				if(totalwoy == 0) {
					percent = 0.0;
				} else {
					percent = ((double)ansbwoy/(double)totalwoy)*100;
				}
			}
			String spercent = numberFormat.format(percent);
			result.append(", \"percent_ans\":");
			result.append(spercent);
			result.append(", \"unans_by_woy\":");
			result.append(abanbwoy);
			percent = 0.0;
			if(this.abandoned == 0) {
				percent = 0.0;
			} else {
				if(totalwoy == 0) {
					percent = 0.0;
				} else {
					percent = ((double)abanbwoy/(double)(totalwoy))*100;
				}
			}
			 spercent = numberFormat.format(percent);
			result.append(", \"percent_unans\":");
			result.append(spercent);
			
			// Averages divide the week's sums by its answered count and stay 0.00 when either is
			// not positive.
			Double acd = 0.0;
			Long anstbwoy = this.answeredTimeByWOY.get(week);
			if ( ansbwoy>0 && anstbwoy!=null && anstbwoy>0) {
				acd = ((double)anstbwoy/(double)ansbwoy);
			}
			result.append(", \"average_call_duration\":");
			result.append(numberFormat.format(acd));
			
			Double ahd = 0.0;
			Long htbwoy = this.holdTimeByWOY.get(week);
			if ( ansbwoy>0 && htbwoy!=null && htbwoy>0) {
				ahd = ((double)htbwoy/(double)ansbwoy);
			}
			result.append(", \"average_hold_duration\":");
			result.append(numberFormat.format(ahd));
			
			Long lbwoy = this.loginByWOY.get(week);
			lbwoy=lbwoy==null?(long)0:lbwoy;
			result.append(", \"login_by_woy\":");
			result.append(lbwoy);
			
			Long lfbwoy = this.logoffByWOY.get(week);
			lfbwoy=lfbwoy==null?(long)0:lfbwoy;
			result.append(", \"logout_by_woy\":");
			result.append(lfbwoy);
			
			result.append("}"); // row			
			i++;
		}
	}
	result.append("]"); // data
	result.append("}}"); // response
	return result.toString();
	
}
else {
	return Utils.wrapErrorsAsResponse(null, "wrong start or end date");
}
}
	
	/**
	 * Emits one row per month key from ds to de, plus de's month if the steps did not reach it, or
	 * an error response if either date is null.
	 */
	public String toJsonResponsePerMonth(Date ds, Date de, String clientTimeZoneOffset) {
	StringBuilder result  = new StringBuilder();
	if ( ds != null && de != null ) {
	List<String> months = new ArrayList<String>();
	NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
	if (numberFormat instanceof DecimalFormat) {
	    ((DecimalFormat) numberFormat).applyPattern("0.00");
	}
	result.append("{\"response\":{");
	result.append("\"status\":0,");
	result.append("\"startRow\":0,\"endRow\":");
	result.append(0);
	result.append(",\"totalRows\":");
	// Month steps are taken in the zone returned for clientTimeZoneOffset, while mf formats each
	// step in the JVM default zone, the zone process used for its keys.
	TimeZone ctz = Utils.getTimezoneBy(clientTimeZoneOffset);
	Calendar calStart = Calendar.getInstance(ctz);
	calStart.setTime(ds);
	// Only its instant is compared, so its zone has no effect.
	Calendar calEnd = Calendar.getInstance();
	calEnd.setTime(de);
	while (calStart.getTimeInMillis() <= calEnd.getTimeInMillis()) {
		String newmonth = mf.format(calStart.getTime());
		months.add(newmonth);
		// Calendar.add clamps the day of month: a start on the 31st steps to the last day of
		// February and then keeps that day number, e.g. 28, for the later months.
		calStart.add(Calendar.MONTH,1);
	}

	// If ds is after de, the list stays empty and yields one row for ds's month.
	int size = months.size();
	if (size == 0) {
		months.add(mf.format(ds));
	} else if (!months.get(size-1).equals(mf.format(de))) {
		// The last step falls in the month before the one that holds de when ds is later in its month.
		months.add(mf.format(de));
	}
	if ( months != null && months.size() > 0 ) {
		result.append(months.size());
	} else {
		result.append("1");
	}
	result.append(",\"data\":[");
	if ( months != null && months.size() > 0 ) {
		int i = 0;
		for ( String month : months ) {
			if (i>0)
			result.append(",");
			result.append("{");
			result.append("  \"month\":");
			result.append("\"");
			result.append(month);
			result.append("\"");
			// The row key and its label are the same yyyy/MM string that process stored.
			Long ansbmonth = this.answeredByMonth.get(month);
			ansbmonth=ansbmonth==null?(long)0:ansbmonth;
			Long abanbmonth = this.abandonedByMonth.get(month);
			abanbmonth=abanbmonth==null?(long)0:abanbmonth;
			long totalmonth = ansbmonth+abanbmonth;
			result.append(", \"total_by_month\":");
			result.append(totalmonth);
			result.append(", \"ans_by_month\":");
			result.append(ansbmonth);
			// Share of this month's own total, with the same zero cases as in the per-day report.
			Double percent = 0.0;
			if(this.answered == 0) {
				percent = 0.0;
			} else {
				if(totalmonth == 0) {
					percent = 0.0;
				} else {
					percent = ((double)ansbmonth/(double)totalmonth)*100;
				}
			}
			String spercent = numberFormat.format(percent);
			result.append(", \"percent_ans\":");
			result.append(spercent);
			result.append(", \"unans_by_month\":");
			result.append(abanbmonth);
			percent = 0.0;
			if(this.abandoned == 0) {
				percent = 0.0;
			} else {
				if(totalmonth == 0) {
					percent = 0.0;
				} else {
					percent = ((double)abanbmonth/(double)(totalmonth))*100;
				}
			}
			 spercent = numberFormat.format(percent);
			result.append(", \"percent_unans\":");
			result.append(spercent);
			
			// Averages divide the month's sums by its answered count and stay 0.00 when either is
			// not positive.
			Double acd = 0.0;
			Long anstbmonth = this.answeredTimeByMonth.get(month);
			if ( ansbmonth>0 && anstbmonth!=null && anstbmonth>0) {
				acd = ((double)anstbmonth/(double)ansbmonth);
			}
			result.append(", \"average_call_duration\":");
			result.append(numberFormat.format(acd));
			
			Double ahd = 0.0;
			Long htbmonth = this.holdTimeByMonth.get(month);
			if ( ansbmonth>0 && htbmonth!=null && htbmonth>0) {
				ahd = ((double)htbmonth/(double)ansbmonth);
			}
			result.append(", \"average_hold_duration\":");
			result.append(numberFormat.format(ahd));
			
			Long lbmonth = this.loginByMonth.get(month);
			lbmonth=lbmonth==null?(long)0:lbmonth;
			result.append(", \"login_by_month\":");
			result.append(lbmonth);
			
			Long lfbmonth = this.logoffByMonth.get(month);
			lfbmonth=lfbmonth==null?(long)0:lfbmonth;
			result.append(", \"logout_by_month\":");
			result.append(lfbmonth);
			
			result.append("}"); // row			
			i++;
		}
	}
	result.append("]"); // data
	result.append("}}"); // response
	return result.toString();
	
}
else {
	return Utils.wrapErrorsAsResponse(null, "wrong start or end date");
}
}
}
