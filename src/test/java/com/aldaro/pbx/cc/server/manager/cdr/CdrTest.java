/*
 * Exercises the CDR jobs against the logs database: the CDR view grid, its export and update, the
 * recorded-call grid and its removal, the CDR report, traffic steps and caller analytics. Every
 * test starts from the rows and recording files that rows() writes. Requests are built by
 * cdrRequest(), which puts in front the parameters every CDR job reads, including the spool
 * directory whose monitor folder holds the recordings. The traffic test changes the default time
 * zone and locale of the JVM and restores them in finally, because later tests in the same JVM
 * read those defaults.
 */
package com.aldaro.pbx.cc.server.manager.cdr;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldaro.pbx.cc.server.bill.AnltcsCallerManager;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCalls4Traffic;
import com.aldaro.pbx.cc.server.manager.cdr.components.CDRCalls4TrafficBean;
import com.aldaro.pbx.cc.server.manager.cdrrecording.CDRRecordingManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CDR jobs as RequestProcessor hands them on: three calls of tenant t1, two from +4930111 on
 * 1 March and one from +3310000 on 2 March, and their recordings in a temporary spool directory.
 */
public class CdrTest {

	@Rule
	public TemporaryFolder spool = new TemporaryFolder();

	/**
	 * These are the recording files of u1 and u2; they build the expected play URLs and are
	 * checked after a remove.
	 */
	private File rec1;
	private File rec2;

	@Before
	public void rows() throws Exception {
		clear(logs(), "cdr", "recordings");
		// u1's caller id contains quotes for the CSV test, and u3 has no destination channel, no
		// billed seconds and no recording.
		logs().execute("INSERT INTO cdr (calldate, clid, src, dst, channel, dstchannel, duration, billsec, disposition,"
				+ " accountcode, uniqueid, userfield, recording) VALUES"
				+ " ('2024-03-01 10:15:00', '\"Ann\" <+4930111>', '+4930111', '200', 'SIP/trunk-1', 'SIP/200-1', 60, 50, 'ANSWERED', '', 'u1', 't1', 'rec-u1'),"
				+ " ('2024-03-01 10:40:00', '+4930111', '+4930111', '300', 'SIP/trunk-2', 'SIP/300-2', 30, 20, 'ANSWERED', '', 'u2', 't1', 'rec-u2.wav'),"
				+ " ('2024-03-02 09:00:00', '+3310000', '+3310000', '200', 'SIP/trunk-3', '', 0, 0, 'NO ANSWER', '', 'u3', 't1', '')");
		// u1 is an extension recording to 200, and u2 is a queue recording to queue sales.
		logs().execute("INSERT INTO recordings (id, uniqueid, type, clid, calldate, created, recording, caller, callee, src, dst, tenant)"
				+ " VALUES (1, 'u1', 'extension', '+4930111', '2024-03-01 10:15:00', '2024-03-01 10:16:00', 'rec-u1', 0, 1, '+4930111', '200', 't1'),"
				+ " (2, 'u2', 'queue', '+4930111', '2024-03-01 10:40:00', '2024-03-01 10:41:00', 'rec-u2.wav', 0, 1, '+4930111', 'sales', 't1')");
		File monitor = spool.newFolder("monitor");
		// u1's recording name has no extension and u2's already ends in .wav; both files are
		// written as .wav, and the play URLs below point at these files.
		rec1 = new File(monitor, "rec-u1.wav");
		rec2 = new File(monitor, "rec-u2.wav");
		Files.write(rec1.toPath(), new byte[] { 1 });
		Files.write(rec2.toPath(), new byte[] { 2 });
	}

	/** A request of the CDR view, with the parameters every CDR job carries. */
	private String[] cdrRequest(String... more) {
		String[] common = { "managed_usr", "", "cdr_effective_user_phone", "all", "current_tenant_name", "t1", "multi", "1",
				"spool_directory", spool.getRoot().getPath() };
		// The common parameters come first, followed by the caller's pairs.
		String[] all = new String[common.length + more.length];
		System.arraycopy(common, 0, all, 0, common.length);
		System.arraycopy(more, 0, all, common.length, more.length);
		return all;
	}

	private static String accountcode(String uniqueid) {
		return logs().queryForString("SELECT accountcode FROM cdr WHERE uniqueid = ?", uniqueid);
	}

	@Test
	public void viewCdrGridFiltersPagesAndLinksTheRecording() {
		ViewCdrManager m = ViewCdrManager.getInstance(logs(), null, GSON);
		// The +49 criterion matches u1 and u2, so totalRows is 2, while page 2 of size 1 holds a
		// single row.
		JsonObject page = call(m, "ccViewCdr", "fetch", "grid", cdrRequest("criteria",
				criterion("source_extension", "equals", "+49"), "tl_page", "2", "tl_pageSize", "1"));
		assertEquals(2, page.get("totalRows").getAsInt());
		assertEquals(1, data(page).size());
		JsonObject row = data(page).get(0).getAsJsonObject();
		// Page 2 holds u1, so rows come newest first, with u2 at 10:40 on page 1.
		assertEquals("u1", row.get("uniqueid").getAsString());
		assertEquals("2024-03-01 10:15:00", row.get("calldate").getAsString());
		// The play URL is the prefix, the recording's path in the monitor folder, and the tenant
		// name.
		assertEquals(CDRRowDao.PLAY_URL_PREFIX + rec1.getPath() + "&current_tenant_name=t1", row.get("playUrl").getAsString());
	}

	@Test
	public void viewCdrCsvExportWritesTheRowsThroughTheDatabase() throws Exception {
		ViewCdrManager m = ViewCdrManager.getInstance(logs(), null, GSON);
		// exp csv turns the grid fetch into a file export, named after the tenant and the user
		// given as usr.
		JsonObject answer = call(m, "ccViewCdr", "fetch", "grid", cdrRequest("exp", "csv", "usr", "admin"));
		File csv = new File(data(answer).get(0).getAsJsonObject().get("fileName").getAsString());
		try {
			assertTrue(csv.getName().startsWith("cdr-t1-admin-"));
			List<String> lines = Files.readAllLines(csv.toPath());
			// The header plus the three calls.
			assertEquals(4, lines.size());
			assertTrue(lines.get(0).contains("uniqueid") && lines.get(0).contains("calldate"));
			// Newest first puts u3 right after the header.
			assertTrue(lines.get(1).contains("\"u3\"") && lines.get(1).contains("2024-03-02 09:00:00"));
			// Quotes inside a quoted CSV field are doubled, so "Ann" <+4930111> becomes """Ann""
			// <+4930111>"; u1, the oldest call, is the last line.
			assertTrue(lines.get(3).contains("\"\"\"Ann\"\" <+4930111>\""));
		} finally {
			csv.delete();
		}
	}

	@Test
	public void viewCdrUpdateSetsTheAccountcodeOfTheCall() {
		ViewCdrManager m = ViewCdrManager.getInstance(logs(), null, GSON);
		call(m, "ccViewCdr", "update", "form", "uniqueid", "u2", "userfield", "t1", "accountcode", "ACC7");
		assertEquals("ACC7", accountcode("u2"));
		// Only the call with the given uniqueid changes, and u1 keeps its empty accountcode.
		assertEquals("", accountcode("u1"));
	}

	@Test
	public void recordedCallGridThenRemoveDeletesFileAndRow() {
		CDRRecordingManager m = CDRRecordingManager.getInstance(logs(), backend(), GSON);
		// With admin and grant_permissions_by_default 1, both recordings are playable and
		// selectable.
		String[] request = cdrRequest("remote_user", "admin", "current_tenant_id", "1", "grant_permissions_by_default", "1",
				"backend_dbname", setting("db.backend", "pbxconf"));
		JsonObject grid = call(m, "ccRecordedCall", "fetch", "grid", request);
		assertEquals(2, data(grid).size());
		JsonObject newest = data(grid).get(0).getAsJsonObject();
		assertEquals("u2", newest.get("uniqueid").getAsString());
		assertEquals(CDRRowDao.PLAY_URL_PREFIX + rec2.getPath() + "&current_tenant_name=t1", newest.get("playUrl").getAsString());
		assertTrue(newest.get("canSelect").getAsBoolean());

		// The remove request is the grid request with id 1 appended.
		String[] remove = new String[request.length + 2];
		System.arraycopy(request, 0, remove, 0, request.length);
		remove[request.length] = "id";
		remove[request.length + 1] = "1";
		call(m, "ccRecordedCall", "remove", "form", remove);
		// Removing recording 1 deletes rec-u1.wav and its row and blanks the recording column of
		// u1's cdr row, while u2's file is untouched.
		assertFalse(rec1.exists());
		assertTrue(rec2.exists());
		assertEquals(0, logs().queryForInt("SELECT COUNT(*) FROM recordings WHERE id = 1"));
		assertEquals("", logs().queryForString("SELECT recording FROM cdr WHERE uniqueid = 'u1'"));
	}

	@Test
	public void recordedCallGridKeepsToTheUsersGrantsPhoneAndTenant() {
		CDRRecordingManager m = CDRRecordingManager.getInstance(logs(), backend(), GSON);
		// The user nobody with grant_permissions_by_default 0 has no grants.
		String[] user = cdrRequest("remote_user", "nobody", "current_tenant_id", "1", "grant_permissions_by_default", "0",
				"backend_dbname", setting("db.backend", "pbxconf"));
		JsonObject grid = call(m, "ccRecordedCall", "fetch", "grid", user);
		// The queue recording u2 comes first; without a grant for its queue it has no play URL and
		// cannot be selected, while the extension recording u1 still plays.
		JsonObject queueRec = data(grid).get(0).getAsJsonObject();
		assertEquals("", queueRec.get("playUrl").getAsString());
		assertFalse(queueRec.get("canSelect").getAsBoolean());
		assertEquals(CDRRowDao.PLAY_URL_PREFIX + rec1.getPath() + "&current_tenant_name=t1",
				data(grid).get(1).getAsJsonObject().get("playUrl").getAsString());

		// With phone SIP/200, u1, whose destination channel is SIP/200-1, is found. u2 on
		// SIP/300-2, another tenant name, or the queue sales give no rows.
		String[] phone = with(user, "cdr_effective_user_phone", "SIP/200");
		assertEquals(1, data(call(m, "ccRecordedCall", "fetch", "grid", with(phone, "uniqueid", "u1"))).size());
		assertEquals(0, data(call(m, "ccRecordedCall", "fetch", "grid", with(phone, "uniqueid", "u1", "current_tenant_name", "t2"))).size());
		assertEquals(0, data(call(m, "ccRecordedCall", "fetch", "grid", with(phone, "uniqueid", "u2"))).size());
		assertEquals(0, data(call(m, "ccRecordedCall", "fetch", "grid", with(phone, "queue", "sales"))).size());
	}

	/** The steps of a report component, with their call counts. */
	private static Map<String, Integer> calls(JsonObject report, String component) {
		// For each component entry whose component_name matches, its nested grid.response.data
		// steps are mapped to their calls_by; a component listed twice would overwrite equal
		// steps.
		Map<String, Integer> calls = new HashMap<String, Integer>();
		for (JsonElement c : data(report)) {
			if (component.equals(c.getAsJsonObject().get("component_name").getAsString())) {
				for (JsonElement step : c.getAsJsonObject().getAsJsonObject("grid").getAsJsonObject("response").getAsJsonArray("data")) {
					calls.put(step.getAsJsonObject().get("step").getAsString(), step.getAsJsonObject().get("calls_by").getAsInt());
				}
			}
		}
		return calls;
	}

	@Test
	public void cdrReportCountsTheCallsByHourDayAndMonth() {
		Map<String, String[]> parameters = params(cdrRequest("report", "1"));
		// criteria is replaced with two values, a range that starts at midnight of the first day
		// and ends at midnight of the third.
		parameters.put("criteria", new String[] { criterion("calldateFrom", "greaterOrEqual", "2024-03-01 00:00"),
				criterion("calldateTo", "lessOrEqual", "2024-03-03 00:00") });
		JsonObject report = response(CDRReportGenerator.generate(parameters, logs(), null));
		Map<String, Integer> byHour = calls(report, "cdr_byh");
		assertEquals(Integer.valueOf(2), byHour.get("2024-03-01 10"));
		// Hours without calls are listed with 0, and the hour holding u1 and u2 counts 2.
		assertEquals(Integer.valueOf(0), byHour.get("2024-03-01 11"));
		assertEquals(Integer.valueOf(1), byHour.get("2024-03-02 09"));
		Map<String, Integer> byDay = calls(report, "cdr_byd");
		// The range ends exactly at the start of the third day, which adds no day step, so there
		// are two days.
		assertEquals(2, byDay.size());
		assertEquals(Integer.valueOf(2), byDay.get("2024-03-01"));
		assertEquals(Integer.valueOf(1), byDay.get("2024-03-02"));
		assertEquals(Integer.valueOf(3), calls(report, "cdr_bym").get("2024-03"));
	}

	@Test
	public void cdrReportEchoesAQuotedCalleridAndReadsItsOwnDatabase() {
		logs().execute("INSERT INTO cdr (calldate, clid, src, dst, billsec, uniqueid, userfield) VALUES"
				+ " ('2024-03-05 08:00:00', '\"Eve\" <+4950333>', '+4950333', '200', 10, 'u4', 't1')");
		Map<String, String[]> parameters = params(cdrRequest("report", "1"));
		parameters.put("criteria", new String[] { criterion("calldateFrom", "greaterOrEqual", "2024-03-05 00:00"),
				criterion("calldateTo", "lessOrEqual", "2024-03-06 00:00"), criterion("callerid", "equals", "\"Eve\"") });
		JsonObject report = response(CDRReportGenerator.generate(parameters, logs(), null));
		// The report echoes the criterion value with its quotes intact.
		assertEquals("\"Eve\"", row(report).get("callerid").getAsString());
		assertEquals(Integer.valueOf(1), calls(report, "cdr_byd").get("2024-03-05"));
	}

	/** A server in Germany: its zone turns the clocks back on 2024-10-27, and its numbers take a decimal comma. */
	@Test(timeout = 20000)
	public void cdrTrafficOnAGermanServerStepsEachDayOnceAndEndsEachCall() throws Exception {
		// The defaults are saved first so the finally block can restore them even if an assertion
		// fails.
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		Locale.setDefault(Locale.GERMANY);
		try {
			// The parsed times use the Berlin zone set above.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// a call of an hour from 11:30, when the last hour ends at 12:00 or 12:15
			String[][] ends = { { "12:00", "2024-03-01,1,30.00" }, { "12:15", "2024-03-01,2,45.00" } };
			for (String[] end : ends) {
				CDRCalls4Traffic past = new CDRCalls4Traffic(f.parse("2024-03-01 10:00"), f.parse("2024-03-01 " + end[0]), 0);
				past.process0(Arrays.asList(traffic(f.parse("2024-03-01 11:30"), 3600)));
				past.setTerm(CDRCalls4Traffic.Term.DAY);
				assertEquals(end[1], step(past, 0));
			}
			// The four-day range includes the day the clocks turn back, which is 25 hours long,
			// and each day must still appear exactly once.
			CDRCalls4Traffic days = new CDRCalls4Traffic(f.parse("2024-10-26 00:00"), f.parse("2024-10-30 00:00"), 0);
			// The call lasts 90 seconds on the first day and 30 on the last, and the two middle
			// days have no calls.
			days.process(Arrays.asList(traffic(f.parse("2024-10-26 10:00"), 90), traffic(f.parse("2024-10-29 10:00"), 30)));
			days.setTerm(CDRCalls4Traffic.Term.DAY);
			assertEquals(4, data(response(days.toJsonResponse())).size());
			// Billed seconds over 60 give 1.50 and 0.50 minutes, printed with a decimal point even
			// though the locale is German.
			assertEquals("2024-10-26,1,1.50 2024-10-27,0,0.00 2024-10-28,0,0.00 2024-10-29,1,0.50",
					step(days, 0) + " " + step(days, 1) + " " + step(days, 2) + " " + step(days, 3));
		} finally {
			// Restored so that later tests in the same JVM see the original zone and locale.
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	private static CDRCalls4TrafficBean traffic(Date calldate, long billsec) {
		CDRCalls4TrafficBean b = new CDRCalls4TrafficBean();
		b.setCalldate(calldate);
		b.setBillsec(billsec);
		return b;
	}

	private static String step(CDRCalls4Traffic c, int i) {
		// Each step is rendered as step, calls_by and calls_duration_by joined by commas.
		JsonObject s = data(response(c.toJsonResponse())).get(i).getAsJsonObject();
		return s.get("step").getAsString() + "," + s.get("calls_by").getAsString() + "," + s.get("calls_duration_by").getAsString();
	}

	@Test
	public void callerAnalyticsGroupsBySourceAndExportsCsv() {
		AnltcsCallerManager m = AnltcsCallerManager.getInstance(logs(), null, GSON);
		// With no criteria, all three calls of tenant t1 are grouped by source.
		JsonObject grid = call(m, "billAnltcsCaller", "fetch", "grid", cdrRequest());
		// There are two sources: +4930111 with u1 and u2, and +3310000 with u3.
		assertEquals(2, grid.get("totalRows").getAsInt());
		Map<String, JsonObject> bySource = new HashMap<String, JsonObject>();
		for (JsonElement row : data(grid)) {
			bySource.put(row.getAsJsonObject().get("source").getAsString(), row.getAsJsonObject());
		}
		// The country is the prefix of the source.
		assertEquals("+49", bySource.get("+4930111").get("country").getAsString());
		assertEquals(2, bySource.get("+4930111").get("calls").getAsInt());
		// The billsec values of u1 and u2 add up: 50 + 20 = 90.
		assertEquals(90, bySource.get("+4930111").get("duration").getAsInt());
		assertEquals(1, bySource.get("+3310000").get("calls").getAsInt());
		// Filtering on country +33 leaves only the French source.
		JsonObject france = call(m, "billAnltcsCaller", "fetch", "grid", cdrRequest("criteria", criterion("country", "equals", "+33")));
		assertEquals(1, france.get("totalRows").getAsInt());
		assertEquals("+3310000", row(france).get("source").getAsString());

		Map<String, String[]> export = params(cdrRequest("exportType", "csv"));
		// The routing parameters are added to the CDR parameters, and objecttype export makes the
		// manager answer CSV text.
		export.putAll(params("service", "entity", "object", "billAnltcsCaller", "objecttype", "export", "_operationType", "fetch"));
		String csv = m.processRequestParameters(export);
		assertTrue(csv.startsWith("source,country,calls,duration,cost,asr,acd\n"));
		// For +4930111, ASR is 100.0 because both calls were answered, and ACD is 90 / 2 = 45.0.
		// The unanswered +3310000 call gives 0.0 for both.
		assertTrue(csv.contains("+4930111,+49,2,90.0,70.0,100.0,45.0\n"));
		assertTrue(csv.contains("+3310000,+33,1,0.0,0.0,0.0,0.0\n"));
	}
}
