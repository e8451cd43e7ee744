/*
 * Test support that points the program at test MariaDB databases through system properties, builds
 * request parameter maps the way the host would, and drives entity managers through data-source
 * requests, parsing the JSON answers. addFetchUpdateRemove chains these helpers into a full round
 * of add, fetch, update and remove, with assertions.
 */
package com.aldaro.pbx;

import com.aldaro.pbx.cc.server.jsonservice.JdbcHelperFactory;
import com.aldaro.pbx.cc.server.jsonservice.RequestProcessor;
import com.aldaro.pbx.cc.server.manager.changelog.ActivityType;
import com.aldaro.pbx.cc.server.manager.changelog.ActivityTypeAdapter;
import com.aldaro.pbx.server.manager.entity.EntityManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jdbchelper.JdbcHelper;

import static org.junit.Assert.assertEquals;

/**
 * The MariaDB databases the tests run against (settings db.host, db.user, db.password,
 * db.backend, db.logs), and the request maps and JSON answers of the jobs.
 */
public final class TestDb {

	/**
	 * Formats dates as yyyy-MM-dd HH:mm:ss, handles ActivityType through its adapter, and skips
	 * transient and static fields.
	 */
	public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd' 'HH:mm:ss")
			.registerTypeAdapter(ActivityType.class, new ActivityTypeAdapter())
			.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC).create();

	static {
		// the pool settings that the program's first request loads
		RequestProcessor.c3p0Properties = new Properties();
	}

	private TestDb() {
	}

	/**
	 * Reads a JVM system property, e.g. one set with -Ddb.host, or returns the default when it is
	 * unset.
	 */
	public static String setting(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	/**
	 * The module settings that the host hands in with every request, pointing at the test
	 * databases: the backend one, and the CDR / queue-log one.
	 */
	public static Map<String, String[]> settings() {
		Map<String, String[]> m = new HashMap<String, String[]>();
		// The CDR and queue-log settings both point at the db.logs database.
		String[][] dbs = { { "backend", setting("db.backend", "pbxconf") }, { "cdr_rep", setting("db.logs", "pbxlogs") },
				{ "queuelog_rep", setting("db.logs", "pbxlogs") } };
		for (String[] db : dbs) {
			// Each set yields keys such as backend_hostname and cdr_rep_dbname, each value wrapped
			// in a one-element array.
			m.putAll(params(db[0] + "_config_database", "1", db[0] + "_hostname", setting("db.host", "localhost"), db[0] + "_dbname",
					db[1], db[0] + "_user", setting("db.user", "pbx"), db[0] + "_password", setting("db.password", "pbx")));
		}
		return m;
	}

	/** The helpers that JdbcHelperFactory gives the program for these settings. */
	public static JdbcHelper backend() {
		return JdbcHelperFactory.getBackendJdbcHelper(settings());
	}

	public static JdbcHelper logs() {
		return JdbcHelperFactory.getCDRJdbcHelper(settings());
	}

	public static JdbcHelper queueLog() {
		return JdbcHelperFactory.getQueueLogJdbcHelper(settings());
	}

	/** Empties the tables. */
	public static void clear(JdbcHelper helper, String... tables) {
		for (String table : tables) {
			// Deletes the rows only; the tables themselves remain.
			helper.execute("DELETE FROM " + table);
		}
	}

	public static Map<String, String[]> params(String... keysAndValues) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		// Reads the arguments as key, value, key, value. An odd count throws
		// ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], new String[] { keysAndValues[i + 1] });
		}
		return map;
	}

	/** A data-source request of an entity job, as RequestProcessor hands it to the manager. */
	public static JsonObject call(EntityManager<?> manager, String object, String operation, String objecttype, String... more) {
		Map<String, String[]> map = params(more);
		// The fixed keys are put after the extras, so they override any extra with the same name.
		map.putAll(params("service", "entity", "object", object, "objecttype", objecttype, "_operationType", operation));
		return response(manager.processRequestParameters(map));
	}

	public static JsonObject response(Object json) {
		// Expects a JSON string and returns its top-level response object, e.g. from
		// {"response":{"data":[...]}}.
		return JsonParser.parseString((String) json).getAsJsonObject().getAsJsonObject("response");
	}

	public static JsonArray data(JsonObject response) {
		return response.getAsJsonArray("data");
	}

	public static String criterion(String fieldName, String operator, String value) {
		JsonObject c = new JsonObject();
		c.addProperty("fieldName", fieldName);
		c.addProperty("operator", operator);
		c.addProperty("value", value);
		return c.toString();
	}

	public static JsonObject row(JsonObject response) {
		// Throws when the answer holds no data rows.
		return data(response).get(0).getAsJsonObject();
	}

	/** The field of each row of the answer. */
	public static List<String> values(JsonObject response, String field) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < data(response).size(); i++) {
			// If a row lacks the field, get returns null and getAsString throws.
			values.add(data(response).get(i).getAsJsonObject().get(field).getAsString());
		}
		return values;
	}

	public static String[] with(String[] fields, String... more) {
		// E.g. with({"a","1"}, "id","7") gives {"a","1","id","7"}, so pairs appended here override
		// earlier ones when params builds the map.
		String[] all = Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return all;
	}

	/**
	 * An entity job's round: adds a and b (form), checks that the grid (given parameters) lists
	 * just them, sets field to changed on a, removes b and checks the grid again; returns a's id.
	 */
	public static String addFetchUpdateRemove(EntityManager<?> m, String object, String[] a, String[] b, String field,
			String changed, String... grid) {
		String idA = row(call(m, object, "add", "form", a)).get("id").getAsString();
		String idB = row(call(m, object, "add", "form", b)).get("id").getAsString();
		// The ids are compared as sets, so the grid's order does not matter, but any other row in
		// the table fails the check.
		assertEquals(new HashSet<String>(Arrays.asList(idA, idB)), new HashSet<String>(values(call(m, object, "fetch", "grid", grid), "id")));
		// The update sends all of a's fields plus its id and the changed value, which overrides
		// a's own entry for field.
		assertEquals(changed, row(call(m, object, "update", "form", with(a, "id", idA, field, changed))).get(field).getAsString());
		call(m, object, "remove", "form", "id", idB);
		// After b is removed, the grid must list exactly a's id.
		assertEquals(Arrays.asList(idA), values(call(m, object, "fetch", "grid", grid), "id"));
		return idA;
	}
}
