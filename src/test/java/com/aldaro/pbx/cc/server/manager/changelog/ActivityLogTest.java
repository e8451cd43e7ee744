/*
 * Checks the change-log fetch of ActivityLogManager over four seeded activity_log rows: tenant
 * filtering, shifting timestamps to the client's offset, activity-type labels, the iContains and
 * equals operators, refusal of other operators, and clearing by criteria. The manager is built
 * over an ActivityLogDao on the backend database and driven through TestDb's call helper.
 */
package com.aldaro.pbx.cc.server.manager.changelog;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import org.junit.Test;

/** ccChangeLog, handed to a new ActivityLogManager as RequestProcessor does. */
public class ActivityLogTest {

	@Test
	public void ccChangeLog() {
		clear(backend(), "activity_log");
		// Tenant 1 gets two queue rows (types A and C) and one agent row, and tenant 2 gets one
		// queue row, so each filter below has a row it must leave out.
		backend().execute("INSERT INTO activity_log (tenantid, tenant, object_id, object_type, activity_type, activity_timestamp, activity_by)"
				+ " VALUES (1, 't1', 5, 'queue', 'A', '2024-01-01 10:00:00', 'root'), (1, 't1', 5, 'queue', 'C', '2024-01-01 11:00:00', 'root'),"
				+ " (1, 't1', 7, 'agent', 'D', '2024-01-01 12:00:00', 'root'), (2, 't2', 9, 'queue', 'A', '2024-01-01 10:00:00', 'ann')");
		ActivityLogManager m = new ActivityLogManager(new ActivityLogDao(backend()), GSON);

		// the client is two hours ahead of the server: its times are shown shifted, newest first
		JsonObject list = call(m, "ccChangeLog", "fetch", "grid", "tenantId", "1", "criteria", criterion("objectType", "iContains", "queue"),
				"offset_mins", "120", "server_offset_mins", "0", "tl_page", "1", "tl_pageSize", "10");
		// Only tenant 1's two queue rows count, because the tenant-2 queue row is excluded by
		// tenantId.
		assertEquals(2, list.get("totalRows").getAsInt());
		// The newest row is the 'C' one at 11:00, which the grid expects labelled
		// change_log_change_action. A client offset of 120 against a server offset of 0 moves
		// 11:00 to 13:00.
		assertEquals("change_log_change_action", row(list).get("activityType").getAsString());
		assertEquals("2024-01-01 13:00:00", row(list).get("timestamp").getAsString());
		// a case-insensitive contains matches a part of the value
		assertEquals(2, call(m, "ccChangeLog", "fetch", "grid", "tenantId", "1", "criteria", criterion("objectType", "iContains", "UEU"))
				.get("totalRows").getAsInt());

		// No tenantId is passed here, so the refusal comes from the operator and not from tenant
		// filtering.
		try {
			call(m, "ccChangeLog", "fetch", "grid", "criteria", criterion("objectType", "startsWith", "q"));
			fail("an unknown operator is refused");
		} catch (IllegalStateException e) {
		}

		// clearing by a criterion deletes the queue rows of every tenant
		assertEquals(0, call(m, "ccChangeLog", "fetch", "grid", "clearChangeLog", "1", "criteria", criterion("objectType", "equals", "queue"))
				.get("totalRows").getAsInt());
		// Three queue rows across both tenants are gone, so only tenant 1's agent row remains.
		assertEquals(1, backend().queryForInt("SELECT COUNT(*) FROM activity_log"));
		// a request without criteria lists every row, not those of the last request's criteria
		assertEquals(1, call(m, "ccChangeLog", "fetch", "grid").get("totalRows").getAsInt());
	}
}
