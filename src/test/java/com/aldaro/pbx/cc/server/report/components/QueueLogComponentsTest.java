/*
 * Feeds hand-built queue-log rows and beans straight into the report components, with no database,
 * and checks their JSON grids at the edges. The cases are empty input, a hold equal to a
 * service-level limit, a time offset, a queue with only unanswered calls, partial periods, a week
 * that spans the turn of the year and a comma-decimal locale. Each component is filled through
 * process, or through processAnswered and processAbandoned, before toJsonResponse or a per-period
 * variant renders it.
 */
package com.aldaro.pbx.cc.server.report.components;

import static com.aldaro.pbx.TestDb.data;
import static com.aldaro.pbx.TestDb.response;
import static org.junit.Assert.assertEquals;

import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The rules of the queue-log report components on the edges: no rows, a wait at a service-level limit, time zones. */
public class QueueLogComponentsTest {

	/**
	 * Time is in Unix seconds, as the callers show by dividing getTime() by 1000.
	 */
	private static QueueLogRow row(long time, String queue, String event, String data1, String data2) {
		return new QueueLogRow(time, queue, event, data1, data2);
	}

	/**
	 * Joins the named fields of row i of a grid with commas, reading each as a string.
	 */
	private static String cells(JsonArray grid, int i, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			sb.append(sb.length() > 0 ? "," : "").append(grid.get(i).getAsJsonObject().get(f).getAsString());
		}
		return sb.toString();
	}

	@Test
	public void noRowsGiveZerosOrNoRows() {
		Calls calls = new Calls("0", "0");
		calls.process(new ArrayList<QueueLogRow>());
		JsonArray grid = data(response(calls.toJsonResponse()));
		// With no rows every count is 0, the percentage is 0.0 rather than the result of dividing
		// by zero, durations are 00:00:00 and the first-call time is an empty string.
		assertEquals("0,0,0.0,00:00:00,00:00:00,", cells(grid, 0, "value") + "," + cells(grid, 1, "value") + "," + cells(grid, 2, "value")
				+ "," + cells(grid, 8, "value") + "," + cells(grid, 9, "value") + "," + cells(grid, 10, "value"));

		AnsweredCallsServiceLevel sl = new AnsweredCallsServiceLevel();
		sl.process(new ArrayList<QueueLogRow>());
		// With no answered calls, the 90 s level in row 5 gives 0 calls and 0.0 percent.
		assertEquals("90,0,0.0", cells(data(response(sl.toJsonResponse())), 5, "wait", "calls", "pcalls"));

		CallsByQueue byq = new CallsByQueue();
		byq.processAnswered(new ArrayList<AnsweredCallsByQueueBean>());
		byq.processAbandoned(new ArrayList<QueueLogRow>());
		// A queue appears only when some call names it, so no input gives no rows.
		assertEquals(0, data(response(byq.toJsonResponse())).size());

		AnsweredCallsTransfers trans = new AnsweredCallsTransfers();
		trans.process(new ArrayList<AnsweredCallsTransfersBean>());
		assertEquals(0, data(response(trans.toJsonResponse())).size());
	}

	@Test
	public void serviceLevelCountsAHoldOfExactlyTheWaitWithinIt() {
		AnsweredCallsServiceLevel sl = new AnsweredCallsServiceLevel();
		// The answered holds are 15, 16, 30 and 91. CONNECT and ABANDON are not answered calls, so
		// the base is 4.
		sl.process(Arrays.asList(row(1, "q1", "CONNECT", "5", ""), row(2, "q1", "COMPLETEAGENT", "15", "60"),
				row(3, "q1", "COMPLETECALLER", "16", "60"), row(4, "q1", "COMPLETECALLER", "30", "60"),
				row(5, "q1", "COMPLETEAGENT", "91", "60"), row(6, "q1", "ABANDON", "1", "1")));
		JsonArray grid = data(response(sl.toJsonResponse()));
		// A hold of 15 at the 15 s limit counts, giving 1 of 4 = 25.0.
		assertEquals("15,1,1,25.0", cells(grid, 0, "wait", "calls", "delta", "pcalls"));
		// 16 and 30 join at the 30 s level: 3 calls, 2 of them new, 75.0 percent.
		assertEquals("30,3,2,75.0", cells(grid, 1, "wait", "calls", "delta", "pcalls"));
		// The hold of 91 stays outside even the top level of 90 s.
		assertEquals("90,3,0,75.0", cells(grid, 5, "wait", "calls", "delta", "pcalls"));
	}

	@Test
	public void callsCountEachCallByItsEndAndShowItInClientTime() throws Exception {
		long t = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-04 10:00").getTime() / 1000;
		// With 60 as the first argument, times are shown one hour later, as traced below.
		Calls calls = new Calls("60", "0");
		// Received counts closing events only: COMPLETECALLER, TRANSFER and EXITWITHTIMEOUT give
		// 3, while ENTERQUEUE at t and CONNECT end no call.
		calls.process(Arrays.asList(row(t, "q1", "ENTERQUEUE", "", ""), row(t + 10, "q1", "CONNECT", "10", ""),
				row(t + 70, "q1", "COMPLETECALLER", "10", "60"), row(t + 80, "q1", "TRANSFER", "200", "ctx"),
				row(t + 90, "q1", "EXITWITHTIMEOUT", "1", "1")));
		JsonArray grid = data(response(calls.toJsonResponse()));
		assertEquals("3,1,1,1", cells(grid, 0, "value") + "," + cells(grid, 1, "value") + "," + cells(grid, 3, "value") + ","
				+ cells(grid, 5, "value"));
		// First and last are the closing events at t+70 and t+90, that is 10:01:10 and 10:01:30,
		// each shifted one hour later.
		assertEquals("2024-03-04 11:01:10,2024-03-04 11:01:30", cells(grid, 10, "value") + "," + cells(grid, 11, "value"));
	}

	@Test
	public void callsByQueueListsAQueueWithOnlyUnansweredCalls() {
		CallsByQueue byq = new CallsByQueue();
		// q1 arrives only as an answered count of 2.
		byq.processAnswered(Arrays.asList(new AnsweredCallsByQueueBean("q1", 2)));
		byq.processAbandoned(Arrays.asList(row(1, "q2", "ABANDON", "1", "1"), row(2, "q2", "EXITWITHTIMEOUT", "1", "1")));
		JsonArray grid = data(response(byq.toJsonResponse()));
		// q1 has no unanswered calls, so it is received 2 and 100.0 percent answered.
		assertEquals("q1,2,2,100.0,0", cells(grid, 0, "queue", "received", "answered", "panswered", "unanswered"));
		// q2 is listed even though it has no answered calls: received 2, both unanswered.
		assertEquals("q2,2,0,0.0,2,100.0", cells(grid, 1, "queue", "received", "answered", "panswered", "unanswered", "punanswered"));
	}

	@Test
	public void distributionsListThePeriodThatHoldsTheEnd() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		DistributionCalls dc = new DistributionCalls(1, 0);
		// Four calls spread over two months, the last one on the day the second range ends.
		dc.process(Arrays.asList(row(f.parse("2032-11-16 10:00").getTime() / 1000, "q1", "COMPLETECALLER", "1", "1"),
				row(f.parse("2032-11-26 10:00").getTime() / 1000, "q1", "COMPLETEAGENT", "1", "1"),
				row(f.parse("2032-12-03 10:00").getTime() / 1000, "q1", "COMPLETECALLER", "1", "1"),
				row(f.parse("2032-12-07 10:00").getTime() / 1000, "q1", "ABANDON", "1", "1")));
		// Both ranges start and end partway through a week and a month, and each holds all four
		// calls.
		String[][] ranges = { { "2032-11-15 00:00", "2032-12-10 23:59" }, { "2032-11-12 12:00", "2032-12-07 11:00" } };
		for (String[] r : ranges) {
			Date ds = f.parse(r[0]), de = f.parse(r[1]);
			int[] sums = new int[3];
			String[][] grids = { { dc.toJsonResponsePerDay(ds, de), "total_by_day" }, { dc.toJsonResponsePerWOY(ds, de), "total_by_woy" },
					{ dc.toJsonResponsePerMonth(ds, de, "0"), "total_by_month" } };
			for (int g = 0; g < 3; g++) {
				for (JsonElement row : data(response(grids[g][0]))) {
					sums[g] += row.getAsJsonObject().get(grids[g][1]).getAsInt();
				}
			}
			// Each grid sums to 4, so no call is lost or counted twice in a partial first or last
			// period.
			assertEquals("4,4,4", sums[0] + "," + sums[1] + "," + sums[2]);
		}
	}

	@Test
	public void distributionByTheDeltaAloneCountsLateDecemberInTheNextYearsFirstWeek() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		DistributionCalls dc = new DistributionCalls(0);
		// 2024-01-01 and 2024-12-30 are both Mondays; under ISO numbering the second one begins
		// week 1 of 2025.
		dc.process(Arrays.asList(row(f.parse("2024-01-03 10:00").getTime() / 1000, "q1", "COMPLETECALLER", "1", "1"),
				row(f.parse("2024-12-30 10:00").getTime() / 1000, "q1", "COMPLETEAGENT", "1", "1")));
		JsonArray weeks = data(response(dc.toJsonResponsePerWOY(f.parse("2024-01-01 00:00"), f.parse("2024-12-31 23:59"))));
		// Weeks are labelled by their first day, so the early January call sits in the row for
		// 2024-01-01.
		assertEquals("2024-01-01,1", cells(weeks, 0, "woy", "total_by_woy"));
		// The late December call keeps its own last row, labelled 2024-12-30, rather than being
		// merged with January's week 1.
		assertEquals("2024-12-30,1", cells(weeks, weeks.size() - 1, "woy", "total_by_woy"));
	}

	/** A server in Germany, whose numbers take a decimal comma. */
	@Test
	public void distributionsAndAgentsInACommaLocaleKeepJsonNumbers() throws Exception {
		// Saved so that the finally block can restore it for other tests in the same JVM.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			DistributionCalls dc = new DistributionCalls(1, 0);
			dc.process(Arrays.asList(row(f.parse("2024-03-04 10:00").getTime() / 1000, "q1", "COMPLETECALLER", "10", "90"),
					row(f.parse("2024-03-05 11:00").getTime() / 1000, "q1", "ABANDON", "1", "1")));
			JsonArray days = data(response(dc.toJsonResponsePerDay(f.parse("2024-03-04 00:00"), f.parse("2024-03-05 23:59"))));
			// 2024-03-04 has one answered call with 90 s of talk, giving 100.00 percent and a mean
			// of 90.00. Both are written with a dot even though the German default locale uses a
			// comma.
			assertEquals("2024-03-04,100.00,90.00", cells(days, 0, "date", "percent_ans", "average_call_duration"));
			// Hour row 10 holds only the answered call, because the abandoned one falls in hour
			// 11.
			assertEquals("100.00", cells(data(response(dc.toJsonResponsePerHour())), 10, "percent_ans"));

			AnsweredCallsByAgent bya = new AnsweredCallsByAgent();
			bya.process(Arrays.asList(new AnsweredCallsByAgentBean("a1", 1, 10, 90), new AnsweredCallsByAgentBean("a2", 3, 30, 270)));
			// a1 holds 1 of the 4 calls and a quarter of each summed duration, so both percentages
			// are 25.00.
			assertEquals("25.00,25.00", cells(data(response(bya.toJsonResponse())), 0, "pcalls", "ptime"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
