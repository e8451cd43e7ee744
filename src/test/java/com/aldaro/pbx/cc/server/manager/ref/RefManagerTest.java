/*
 * Tests RefManager and RefNoTManager, the managers for ccref_ objects over one named reference
 * table each. Teams are kept per tenant, while feature groups are expected to be visible from any
 * tenant.
 */
package com.aldaro.pbx.cc.server.manager.ref;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** ccref_<table>: the rows of a reference table, within the current tenant or without tenant. */
public class RefManagerTest {

	@Test
	public void ccrefTeamsWithinTheTenant() {
		clear(backend(), "teams");
		// A row of tenant 2 is seeded before the adds of tenant 1.
		backend().execute("INSERT INTO teams (tenantid, name) VALUES (2, 'Other tenant')");
		RefManager m = RefManager.getInstance(backend(), GSON, "teams");
		String id = addFetchUpdateRemove(m, "ccref_teams", new String[] { "current_tenant_id", "1", "name", "Sales" },
				new String[] { "current_tenant_id", "1", "name", "Support" }, "name", "Sales EU", "current_tenant_id", "1");
		// The saved row takes its tenantid from current_tenant_id.
		assertEquals(1, row(call(m, "ccref_teams", "fetch", "form", "id", id)).get("tenantid").getAsInt());
		assertEquals(2, data(call(m, "ccref_teams", "fetch", "grid")).size());
	}

	@Test
	public void ccrefFeatureGroupsWithoutTenant() {
		clear(backend(), "perms_feature_groups");
		RefManager m = RefNoTManager.getInstance(backend(), GSON, "perms_feature_groups");
		String id = addFetchUpdateRemove(m, "ccref_perms_feature_groups", new String[] { "current_tenant_id", "1", "name", "Calls" },
				new String[] { "current_tenant_id", "1", "name", "Reports" }, "name", "Call handling", "current_tenant_id", "1");
		// The row was saved with tenant 1 but is fetched under tenant 2, and exactly its id comes
		// back.
		assertEquals(Arrays.asList(id), values(call(m, "ccref_perms_feature_groups", "fetch", "grid", "current_tenant_id", "2"), "id"));
	}
}
