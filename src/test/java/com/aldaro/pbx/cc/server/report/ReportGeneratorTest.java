/*
 * Loads one day of queue-log rows, two agents and two CDR rows into the test databases before each
 * test. Each test then runs one of ReportGenerator's report or agent queries against them and
 * compares selected cells of the JSON that comes back. The @Before method sets the static t; ql
 * adds its offsets to t, and the expected times are built from it, so every test depends on that
 * method having run. grids and row reduce the nested response to per-component arrays and
 * comma-joined cell strings, so each assertion is a single string compare.
 */
package com.aldaro.pbx.cc.server.report;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;

import com.aldaro.pbx.cc.server.jsonservice.RequestProcessor;
import com.aldaro.pbx.cc.server.manager.perms.PermsTest;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The queue-log jobs over the calls of 2024-03-04 in queues q1 and q2: a1 answers two calls (hold
 * 10 and 40 s, talk 230 and 200 s) and transfers one, a2 answers one (hold 15 s, talk 285 s), one
 * caller abandons, one times out; and the members' add, pause and remove events.
 */
public class ReportGeneratorTest {

	/**
	 * Unix seconds of 2024-03-04 10:00 in the JVM's default zone. It is static so the static ql
	 * can add event offsets to it, and it is set again before each test.
	 */
	static long t;

	/**
	 * Inserts one queue_log row at the given number of seconds after t. The same instant is
	 * written twice: as a DATETIME through FROM_UNIXTIME, which reads it in the database session's
	 * zone, and as the raw time_unix. Call this only after t is set.
	 */
	static void ql(long at, String callid, String queue, String agent, String event, String data1, String data2) {
		logs().execute("INSERT INTO queue_log (time, time_unix, callid, queuename, agent, event, data1, data2) "
				+ "VALUES (FROM_UNIXTIME(?), ?, ?, ?, ?, ?, ?, ?)", t + at, t + at, callid, queue, agent, event, data1, data2);
	}

	@Before
	public void rows() throws Exception {
		// Only the call itself matters here, since its result is dropped; it runs before any
		// report is generated.
		RequestProcessor.getInstance();
		// Parsed in the JVM's default zone and cut to whole seconds. With both offsets at 0 in the
		// request, the report prints these rows back as 2024-03-04 10:xx, as the expected first
		// and last times show.
		t = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-04 10:00").getTime() / 1000;
		// Emptied first so that each test sees only the rows below and none left by earlier tests.
		clear(logs(), "queue_log", "cdr");
		clear(backend(), "agents");
		// a2 belongs to tenant 2 while the request runs for tenant 1, and the expected ans_bya
		// rows show a1 with its name and a2 without one.
		backend().execute("INSERT INTO agents (tenantid, name, first_name, last_name) VALUES (1, 'a1', 'Ann', 'Lee'), (2, 'a2', 'Bob', 'Ray')");
		// Member events carry an empty call id and null data; the agent-state, session and pause
		// queries read these rows.
		ql(0, "", "q1", "a1", "TL_ADDMEMBER", null, null);
		ql(2, "", "q1", "a2", "TL_ADDMEMBER", null, null);
		ql(5, "", "q2", "a1", "TL_ADDMEMBER", null, null);
		// On CONNECT and COMPLETE rows, data1 is the hold in seconds and a COMPLETE row's data2 is
		// the talk in seconds. ENTERQUEUE and CONNECT end no call, so six calls end here: three
		// complete, one is transferred, one abandons and one times out.
		ql(60, "c1", "q1", "NONE", "ENTERQUEUE", "", "100");
		ql(70, "c1", "q1", "a1", "CONNECT", "10", "c1b");
		ql(300, "c1", "q1", "a1", "COMPLETECALLER", "10", "230");
		ql(400, "c2", "q1", "a2", "CONNECT", "15", "c2b");
		ql(700, "c2", "q1", "a2", "COMPLETEAGENT", "15", "285");
		ql(800, "c3", "q1", "NONE", "ABANDON", "1", "1");
		ql(900, "c4", "q2", "a1", "CONNECT", "16", "c4b");
		// TRANSFER carries the target extension and context, which ans_trans reports; this call
		// counts as received but not as answered.
		ql(1000, "c4", "q2", "a1", "TRANSFER", "2000", "from-internal");
		ql(1200, "c5", "q2", "a1", "COMPLETECALLER", "40", "200");
		ql(1300, "c6", "q2", "NONE", "EXITWITHTIMEOUT", "1", "1");
		// PAUSE and TL_PAUSE fall in the same second, and the last state expected for a1 in q1 is
		// TL_PAUSE.
		ql(1400, "", "q1", "a1", "PAUSE", null, null);
		ql(1400, "", "q1", "a1", "TL_PAUSE", null, null);
		// Removes a1 from q2, so q2 drops out of a1's current session.
		ql(1500, "", "q2", "a1", "TL_REMOVEMEMBER", null, null);
		// Caller ids for c1 and c5 under tenant name t1, matched to the call id through uniqueid;
		// the last-calls query shows Dora's for c5.
		logs().execute("INSERT INTO cdr (calldate, clid, uniqueid, userfield) VALUES (NOW(), '\"Carl\" <555>', 'c1', 't1'), (NOW(), '\"Dora\" <556>', 'c5', 't1')");
	}

	/** The request of a ccReportRun over the day, with the queues given and any more parameters. */
	static Map<String, String[]> reportRequest(String... more) {
		// Runs for tenant 1 as root with both time offsets at 0, so times come out as stored.
		Map<String, String[]> p = params("service", "entity", "object", "ccReportRun", "report", "7", "remote_user", "root",
				"current_tenant_id", "1", "offset_mins", "0", "server_offset_mins", "0");
		// Added after the defaults, so a key given in more, such as remote_user, replaces the
		// default value.
		p.putAll(params(more));
		// Set last, so the criteria always cover the whole day and both queues whatever more
		// holds; a test that needs other criteria replaces this entry afterwards.
		p.put("criteria", new String[] { criterion("calldateFrom", "equals", "2024-03-04 00:00"),
				criterion("calldateTo", "equals", "2024-03-05 00:00"), criterion("queues", "equals", "q1,q2") });
		return p;
	}

	/**
	 * Maps each component_name in the response's data to the rows inside its grid.response; if a
	 * name appears twice, its last grid wins.
	 */
	private static Map<String, JsonArray> grids(String json) {
		Map<String, JsonArray> grids = new HashMap<String, JsonArray>();
		for (JsonElement c : data(response(json))) {
			grids.put(c.getAsJsonObject().get("component_name").getAsString(), data(c.getAsJsonObject().getAsJsonObject("grid").getAsJsonObject("response")));
		}
		return grids;
	}

	/**
	 * Joins the named fields of row i with commas, reading each as a string. A field the row lacks
	 * makes get return null, and the read then throws.
	 */
	private static String row(JsonArray grid, int i, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			sb.append(sb.length() > 0 ? "," : "").append(grid.get(i).getAsJsonObject().get(f).getAsString());
		}
		return sb.toString();
	}

	@Test
	public void ccReportRun() {
		// No componentnames is given, and all eleven components come back.
		Map<String, JsonArray> g = grids(ReportGenerator.generate(reportRequest(), queueLog(), new RefDao(backend())));
		assertEquals(new HashSet<String>(Arrays.asList("calls", "ans_bya", "ans_sl", "byq", "ans_trans", "dstr_totals", "dstr_day",
				"dstr_h", "dstr_dow", "dstr_woy", "dstr_month")), g.keySet());

		JsonArray calls = g.get("calls");
		// Received counts the six calls by their closing event: c1, c2 and c5 complete, c3
		// abandons, c4 is transferred and c6 times out.
		assertEquals("cc_rep_comp_calls_col_received,6", row(calls, 0, "item", "value"));
		// Rows 1, 2, 3 and 5 give three answered, 50.0 percent as 3 of 6, one transfer and two
		// unanswered.
		assertEquals("3,50.0,1,2", row(calls, 1, "value") + "," + row(calls, 2, "value") + "," + row(calls, 3, "value") + ","
				+ row(calls, 5, "value"));
		// Total talk is 230+285+200 = 715 s = 00:11:55. The mean of 238.33 s shows as 00:03:58,
		// and the mean hold of (10+15+40)/3 = 21.67 s shows as 00:00:21, so fractions are dropped.
		// The transferred call's hold of 16 s is not included.
		assertEquals("00:11:55,00:03:58,00:00:21", row(calls, 7, "value") + "," + row(calls, 8, "value") + "," + row(calls, 9, "value"));
		// First and last call are taken at the closing events, t+300 and t+1300, not at
		// ENTERQUEUE.
		assertEquals("2024-03-04 10:05:00,2024-03-04 10:21:40", row(calls, 10, "value") + "," + row(calls, 11, "value"));

		JsonArray bya = g.get("ans_bya");
		// a1 has c1 and c5, with talk 230+200 = 430 and hold 10+40 = 50; the transferred c4 is
		// left out.
		assertEquals("a1/Ann Lee,2,430,50", row(bya, 0, "agent", "calls", "time", "hold"));
		assertEquals("a2,1,285,15", row(bya, 1, "agent", "calls", "time", "hold"));

		// Levels rise in 15 s steps. At 15 s the holds of 10 and 15 both count, so the limit
		// itself is included, giving 2 of 3 answered = 66.67.
		assertEquals("15,2,2,66.67", row(g.get("ans_sl"), 0, "wait", "calls", "delta", "pcalls"));
		// At 45 s the hold of 40 adds one more call, so all 3 answered calls are within it.
		assertEquals("45,3,1,100.0", row(g.get("ans_sl"), 2, "wait", "calls", "delta", "pcalls"));

		// Received here is answered plus unanswered, so q2's transferred c4 falls in neither: q2
		// has c5 answered and c6 timed out.
		assertEquals("q1,3,2,1", row(g.get("byq"), 0, "queue", "received", "answered", "unanswered"));
		assertEquals("q2,2,1,1", row(g.get("byq"), 1, "queue", "received", "answered", "unanswered"));

		assertEquals(1, g.get("ans_trans").size());
		// Extension and context come from the TRANSFER row's data1 and data2.
		assertEquals("a1,2000,from-internal,1", row(g.get("ans_trans"), 0, "agent", "extension", "context", "calls"));

		// Three answered and two unanswered; the transfer is in neither count.
		assertEquals("3,2", row(g.get("dstr_totals"), 0, "count_value") + "," + row(g.get("dstr_totals"), 1, "count_value"));
		// Five calls end that day and three are answered; the means 715/3 and 65/3 are kept to two
		// decimals here.
		assertEquals("2024-03-04,5,3,238.33,21.67", row(g.get("dstr_day"), 0, "date", "total_by_day", "ans_by_day",
				"average_call_duration", "average_hold_duration"));
		// Rows are indexed by hour, and all five calls end between 10:05 and 10:22.
		assertEquals("10,5", row(g.get("dstr_h"), 10, "hour", "total_by_hour"));
	}

	/** PermsTest's grants: bob may see queue q2 of tenant 1. */
	@Test
	public void ansByaShowsOnlyTheQueuesGrantedToTheUser() {
		// Run only for the grants it sets up.
		new PermsTest().grants();
		// remote_user bob replaces root, and only ans_bya is asked for.
		JsonArray bya = grids(ReportGenerator.generate(reportRequest("remote_user", "bob", "componentnames", "ans_bya"), queueLog(),
				new RefDao(backend()))).get("ans_bya");
		assertEquals(1, bya.size());
		// Only q2 is visible, so a1 keeps just c5 (talk 200, hold 40), and a2, which worked only
		// in q1, is absent.
		assertEquals("a1,1,200,40", row(bya, 0, "agent", "calls", "time", "hold"));
	}

	@Test
	public void ccReportRunWithoutQueuesHasNoCalls() {
		Map<String, String[]> p = reportRequest("componentnames", "calls,ans_bya");
		// Criteria without a queues entry replace the defaults.
		p.put("criteria", new String[] { criterion("calldateFrom", "equals", "2024-03-04 00:00"),
				criterion("calldateTo", "equals", "2024-03-05 00:00") });
		Map<String, JsonArray> g = grids(ReportGenerator.generate(p, queueLog(), new RefDao(backend())));
		// With no queues given, the report finds no calls rather than all of them.
		assertEquals("0", row(g.get("calls"), 0, "value"));
		// ans_bya still holds one row, with an empty agent.
		assertEquals("", row(g.get("ans_bya"), 0, "agent"));
		// dstr_totals is read even though componentnames names only calls and ans_bya, so the
		// response carries it anyway.
		assertEquals("0", row(g.get("dstr_totals"), 0, "count_value"));
	}

	@Test
	public void qlQueueAgentLastState() {
		// The result is one string of entries joined by |, each a comma-joined list that begins
		// with agent, queue and event.
		String states = ReportGenerator.getQueueAgentLastState(params("queues", "q1,q2", "agents", "a1,a2", "remote_user", "root"), queueLog(), backend());
		HashSet<String> got = new HashSet<String>();
		for (String s : states.split("\\|")) {
			// The last comma-separated field is dropped before comparing, so only agent, queue and
			// event are checked.
			got.add(s.substring(0, s.lastIndexOf(',')));
		}
		// a2's CONNECT and COMPLETEAGENT in q1 come after its TL_ADDMEMBER, yet its state stays
		// TL_ADDMEMBER, so call events do not count as a state.
		assertEquals(new HashSet<String>(Arrays.asList("a1,q1,TL_PAUSE", "a2,q1,TL_ADDMEMBER", "a1,q2,TL_REMOVEMEMBER")), got);
	}

	@Test
	public void ccQMAgentLastCalls() {
		// number asks for up to five calls; tenant name t1 matches the CDR userfield that supplies
		// the caller ids.
		JsonArray calls = data(response(ReportGenerator.getAgentLastCalls(params("agent", "a1", "number", "5", "current_tenant_name", "t1",
				"remote_user", "root"), queueLog(), backend(), GSON)));
		// Only a1's completed calls c1 and c5 come back; the transferred c4 is not among them.
		assertEquals(2, calls.size());
		// Newest first. call_time is the 200 s talk shown as mm:ss, and call_date is t+1200.
		assertEquals("q2,COMPLETECALLER,\"Dora\" <556>,03:20,2024-03-04 10:20:00,c5",
				row(calls, 0, "queue_id", "event", "caller_id", "call_time", "call_date", "callid"));
		assertEquals("c1", row(calls, 1, "callid"));
	}

	@Test
	public void ccQMAgentCurrentSessionTime() {
		JsonArray in = data(response(ReportGenerator.getAgentCurrentSessionTime(params("agent", "a1", "selectedQueues", "q1,q2",
				"remote_user", "root"), queueLog(), backend(), GSON)));
		// Only q1 remains: a1 was added there at t and never removed, while it left q2 by
		// TL_REMOVEMEMBER.
		assertEquals(1, in.size());
		// The session starts at the TL_ADDMEMBER time, t+0.
		assertEquals("q1," + t, row(in, 0, "queue_id", "time_unix"));
	}

	@Test
	public void ccQMAgentPauseTime() {
		JsonArray paused = data(response(ReportGenerator.getAgentPauseTime(params("agent", "a1", "selectedQueues", "q1,q2",
				"remote_user", "root"), queueLog(), backend(), GSON)));
		assertEquals(1, paused.size());
		// The pause started at t+1400, and no later row ends it.
		assertEquals("q1," + (t + 1400), row(paused, 0, "queue_id", "time_unix"));
	}
}
