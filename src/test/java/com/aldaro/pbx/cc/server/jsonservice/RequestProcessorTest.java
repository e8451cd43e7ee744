/*
 * Calls RequestProcessor the way the host does: one map that starts with the module settings as
 * single strings, plus the request's parameters. Each test checks one routing or answer rule.
 * Those rules are dispatch by service and object, ref lists filtered by grants and tenant, and
 * recordings tagged by whether their file exists. The rest are the shipped analytics file returned
 * as is, validation errors as status -4, setting errors as status -1 with a display type, and the
 * CSV export path. request() builds the map, answer() runs it, and process() and refs() parse the
 * answer.
 */
package com.aldaro.pbx.cc.server.jsonservice;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldaro.pbx.cc.server.manager.perms.PermsTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RequestProcessor's own rules, with each request as the host hands it in: the module settings and the parameters, all strings. */
public class RequestProcessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Settings arrive as string arrays and only their first value is kept; the request pairs are
	 * put afterwards, so a pair with a setting's key overrides that setting.
	 */
	private static Map<String, Object> request(String... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (Map.Entry<String, String[]> e : settings().entrySet()) m.put(e.getKey(), e.getValue()[0]);
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Object answer(String... kv) {
		Map<String, Object> m = request(kv);
		// The same map both picks the processor instance and is processed by it.
		return RequestProcessor.getInstance(m).processRequest(m);
	}

	private static JsonObject process(String... kv) {
		return response(answer(kv));
	}

	/** The k=v pairs of a ref list. */
	private static String refs(String... kv) {
		List<String> refs = new ArrayList<String>();
		// Each data element contributes its k and v fields, and List.toString gives the "[k=v,
		// k=v]" form the tests compare.
		for (JsonElement r : data(process(kv))) refs.add(r.getAsJsonObject().get("k").getAsString() + "=" + r.getAsJsonObject().get("v").getAsString());
		return refs.toString();
	}

	@Test
	public void entityJobIsDispatchedByServiceAndObject() {
		clear(backend(), "bill_directions");
		backend().execute("INSERT INTO bill_directions (name, code) VALUES ('Mobile', 'MOB')");
		assertEquals("MOB", row(process("service", "entity", "object", "billConfigDirection", "objecttype", "grid", "_operationType", "fetch"))
				.get("code").getAsString());
	}

	/** PermsTest's grants: bob may see queue q2 and agent a1 of tenant 1, carol has no grant. */
	@Test
	public void queueAndAgentRefsForRootAndForUsers() {
		// The grant rows written by PermsTest must be in the backend before the refs are read.
		new PermsTest().grants();
		// The array ends with the key "object", so the first extra value passed with it below is
		// the object name.
		String[] r = { "service", "ref", "current_tenant_id", "1", "grant_permissions_by_default", "0", "object" };
		// root gets both queues whatever the grants are. With grant_permissions_by_default 0,
		// carol, who has no grant, gets an empty list.
		assertEquals("[q1=q1, q2=q2]", refs(with(r, "ccQueues", "remote_user", "root")));
		assertEquals("[q2=q2]", refs(with(r, "ccQueues", "remote_user", "bob")));
		assertEquals("[]", refs(with(r, "ccQueues", "remote_user", "carol")));
		assertEquals("[a1=a1]", refs(with(r, "qmAgentManagementFormAgents", "remote_user", "bob")));
	}

	@Test
	public void managementRefsReadTheBackend() {
		clear(backend(), "reports", "rep_component");
		backend().execute("INSERT INTO reports (id, tenantid, name) VALUES (1, 1, 'Weekly'), (2, 1, 'Daily'), (3, 2, 'Other')");
		backend().execute("INSERT INTO rep_component (id, description, ord_num) VALUES (1, 'calls', 2), (2, 'byq', 1)");
		// Tenant 2's report is left out and reports come ordered by name, Daily before Weekly;
		// components follow ord_num, so byq (1) comes before calls (2).
		assertEquals("[2=Daily, 1=Weekly]", refs("service", "ref", "object", "ccReports", "current_tenant_id", "1"));
		assertEquals("[2=byq, 1=calls]", refs("service", "ref", "object", "ccReportComponents", "current_tenant_id", "1"));
	}

	@Test
	public void ccrefTableWithinTheTenantOrWithout() {
		clear(backend(), "teams", "perms_feature_groups");
		backend().execute("INSERT INTO teams (tenantid, name) VALUES (1, 'Sales'), (2, 'Other')");
		backend().execute("INSERT INTO perms_feature_groups (name) VALUES ('Calls')");
		// The array again ends with "object", and the tenant is 2 here.
		String[] grid = { "service", "entity", "objecttype", "grid", "_operationType", "fetch", "current_tenant_id", "2", "object" };
		// Only tenant 2's team comes back. Feature groups are inserted without a tenant and are
		// still returned.
		assertEquals("Other", row(process(with(grid, "ccref_teams"))).get("name").getAsString());
		assertEquals("Calls", row(process(with(grid, "ccref_perms_feature_groups"))).get("name").getAsString());
	}

	@Test
	public void recordingsOfACallTellWhetherTheFileIsThere() throws Exception {
		clear(logs(), "recordings");
		// Only u1 is requested, so recording 3 of u2 must not appear.
		logs().execute("INSERT INTO recordings (id, uniqueid, type, recording) VALUES (1, 'u1', 'queue', 'r1'), (2, 'u1', 'extension', 'r2.wav'),"
				+ " (3, 'u2', 'queue', 'r3')");
		File monitor = tmp.newFolder("monitor");
		Files.write(new File(monitor, "r1.wav").toPath(), new byte[] { 1 });
		// Items are joined with ###. The path is spool_directory/monitor plus the recording name
		// with .wav added when it is missing. The 1 or 0 before the name tells whether the file
		// exists: r1.wav was written and r2.wav was not.
		assertEquals("[1###" + monitor + "/r1.wav###1=r1###queue, 2###" + monitor + "/r2.wav###0=r2.wav###extension]",
				refs("service", "ref", "object", "ccRecordings4UniqueId", "uniqueid", "u1", "spool_directory", tmp.getRoot().getPath()));
	}

	@Test
	public void countryAnalyticsAnswerTheShippedFile() throws Exception {
		String root = "src/main/webapp/WEB-INF/data/asterisk";
		// The expected answer is the shipped file's lines joined without line breaks.
		assertEquals(String.join("", Files.readAllLines(Paths.get(root, "ds", "billAnltcsCountry.data.json"))),
				answer("service", "entity", "object", "billAnltcsCountry", "asterisk_root", root));
	}

	@Test
	public void validationErrorIsAnsweredWithStatusMinus4AndTheField() {
		String[] add = { "service", "entity", "object", "ccProvisioningCategory", "objecttype", "form", "_operationType", "add",
				"provisioning_directory", tmp.getRoot().getPath(), "name", "Cisco", "level", "SYSTEM" };
		// The first add creates the category, and the second, with the same name, is the
		// duplicate.
		process(add);
		JsonObject duplicate = process(add);
		assertEquals(-4, duplicate.get("status").getAsInt());
		assertEquals("provisioning_model_category_name_duplicate", duplicate.getAsJsonObject("errors").get("name").getAsString());
	}

	/** A database left unset, or a backend setting missing: status -1, the message, and where the client shows it. */
	@Test
	public void settingErrorsAreAnsweredWithStatusMinus1AndTheDisplayType() {
		String[] cdr = { "service", "entity", "object", "ccViewCdr", "objecttype", "grid", "_operationType", "fetch" };
		// Setting cdr_rep_config_database to "0" is refused before any query, with the error key
		// shown in a window.
		JsonObject noCdr = process(with(cdr, "cdr_rep_config_database", "0"));
		assertEquals(-1, noCdr.get("status").getAsInt());
		JsonObject errors = row(noCdr).getAsJsonObject("errorMessages");
		assertEquals("cdr_rep_config_database_not_database_error", errors.get("friendly_error").getAsString());
		assertEquals("window", errors.get("displayType").getAsString());

		// An empty backend_password makes the connection parameters invalid, and the message masks
		// the password as xxxxxx.
		errors = row(process(with(cdr, "backend_password", ""))).getAsJsonObject("errorMessages");
		assertEquals("Database connection parameters are not valid: host=[" + setting("db.host", "localhost") + "] dbname=["
				+ setting("db.backend", "pbxconf") + "] user=[" + setting("db.user", "pbx") + "] password=[xxxxxx]",
				errors.get("friendly_error").getAsString());
		assertEquals("window", errors.get("displayType").getAsString());
	}

	/** The export of the CDR view, filtered by one criterion. */
	@Test
	public void cdrViewExportsCsv() throws Exception {
		clear(logs(), "cdr");
		logs().execute("INSERT INTO cdr (calldate, src, dst, uniqueid, userfield) VALUES ('2024-03-01 10:15:00', '+4930111', '200', 'u1', 't1'),"
				+ " ('2024-03-02 09:00:00', '+3310000', '200', 'u2', 't1')");
		// objecttype expMysql with exportType csv goes through processExportRequest, which answers
		// bytes instead of an object.
		Map<String, Object> m = request("service", "entity", "object", "ccViewCdr", "objecttype", "expMysql", "_operationType", "fetch",
				"exportType", "csv", "managed_usr", "", "cdr_effective_user_phone", "all", "current_tenant_name", "t1", "multi", "1",
				"criteria", criterion("source_extension", "equals", "+49"));
		byte[] answer = (byte[]) RequestProcessor.getInstance(m).processExportRequest(m);
		// The answer carries the path of the written file, which the finally block deletes.
		File csv = new File(row(response(new String(answer, StandardCharsets.UTF_8))).get("fileName").getAsString());
		try {
			List<String> lines = Files.readAllLines(csv.toPath());
			// The header plus one row, because only the +4930111 call matches the +49 criterion.
			assertEquals(2, lines.size());
			assertTrue(lines.get(1), lines.get(1).contains("\"u1\""));
		} finally {
			csv.delete();
		}
	}
}
