/*
 * Tests the managers whose rows live in the backend: report and CDR report definitions with their
 * components, queue groups with their queues, and email distribution lists. Each runs TestDb's
 * addFetchUpdateRemove and then checks the stored form values.
 */
package com.aldaro.pbx.cc.server.manager.report;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;

import com.aldaro.pbx.cc.server.manager.cdrreport.CDRReportManager;
import com.aldaro.pbx.cc.server.manager.distributionList.DistributionListManager;
import com.aldaro.pbx.cc.server.manager.queueGroup.QueueGroupManager;
import com.aldaro.pbx.server.manager.entity.EntityManager;

import org.junit.Test;

/** The report management tables, which live in the backend database. */
public class ReportManagementTest {

	/** Two reports of user alice (and one of bob, not in her grid), with components. */
	private static void reports(EntityManager<?> m, String object, String reports) {
		// The components table name is derived from the reports name: reports becomes
		// report_components, and cdr_reports becomes cdr_report_components.
		clear(backend(), reports, reports.replace("reports", "report_components"));
		backend().execute("INSERT INTO " + reports + " (username, name) VALUES ('bob', 'Bob''s')");
		// Components go in as comma-separated ids and are updated from "1,2" to "2,4". The form
		// must return "2,4" afterwards.
		String id = addFetchUpdateRemove(m, object, new String[] { "usr", "alice", "name", "Daily", "desc", "d", "components", "1,2" },
				new String[] { "usr", "alice", "name", "Weekly", "desc", "w", "components", "3" }, "components", "2,4", "usr", "alice");
		assertEquals("2,4", row(call(m, object, "fetch", "form", "id", id)).get("components").getAsString());
		// The grid is fetched with no usr parameter, and two rows are expected.
		assertEquals(2, data(call(m, object, "fetch", "grid")).size());
	}

	@Test
	public void ccReportManagement() {
		reports(ReportManager.getInstance(backend(), GSON), "ccReportManagement", "reports");
	}

	@Test
	public void ccCdrReportManagement() {
		reports(CDRReportManager.getInstance(backend(), GSON), "ccCdrReportManagement", "cdr_reports");
	}

	@Test
	public void queueGroups() {
		clear(backend(), "queue_groups", "queue_group_queues");
		QueueGroupManager m = QueueGroupManager.getInstance(backend(), GSON);
		String id = addFetchUpdateRemove(m, "queueGroups", new String[] { "current_tenant_id", "1", "name", "Front", "desc", "", "queues", "q1,q2" },
				new String[] { "current_tenant_id", "1", "name", "Back", "desc", "", "queues", "q3" }, "name", "Front desk",
				"current_tenant_id", "1");
		assertEquals("q1,q2", row(call(m, "queueGroups", "fetch", "form", "id", id)).get("queues").getAsString());
		// A group-id list with a trailing ", " still resolves to the group's queues, "q1,q2".
		assertEquals("q1,q2", m.getDao().getQueueIdsByGroupIds(id + ", "));
	}

	@Test
	public void distributionLists() {
		clear(backend(), "email_distribution_lists");
		// An address of tenant 2 is seeded before the tenant-1 adds.
		backend().execute("INSERT INTO email_distribution_lists (tenantid, email) VALUES (2, 'x@other.example')");
		DistributionListManager m = DistributionListManager.getInstance(backend(), GSON);
		addFetchUpdateRemove(m, "distributionLists", new String[] { "current_tenant_id", "1", "email", "a@example.com", "description", "A" },
				new String[] { "current_tenant_id", "1", "email", "b@example.com", "description", "B" }, "description", "A list",
				"current_tenant_id", "1");
	}
}
