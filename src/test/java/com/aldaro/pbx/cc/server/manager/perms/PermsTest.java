/*
 * Exercises the permission managers and DAOs against a backend seeded before each test. It covers
 * per-user agent and queue lists, the CRUD jobs for entities, features, groups, roles, role
 * permissions and webmin users, and the views of a user's grants. A user's grants reach them only
 * through a group's roles, so bob holds exactly R1's three rows and carol holds none. Most tests
 * first clear the tables they rewrite, then run TestDb's addFetchUpdateRemove and assert on what
 * is stored.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.aldaro.pbx.cc.server.manager.agent.AgentManager;
import com.aldaro.pbx.cc.server.manager.queue.QueueManager;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The permission jobs. Tenant 1 has agents a1, a2 and queues q1, q2 (tenant 2 has a3, q3); bob
 * is in group G1, whose role R1 grants agent a1, queue q2 and the feature REPORTS.
 */
public class PermsTest {

	/**
	 * The backend database name, read from the db.backend setting with pbxconf as fallback. It is
	 * sent as backend_dbname in every permission request.
	 */
	private static final String DB = setting("db.backend", "pbxconf");

	@Before
	public void grants() {
		// Wipes every table that the grant chain touches, so each test starts from the same
		// fixtures no matter what an earlier test added or removed.
		clear(backend(), "agents", "queues", "perms_entities", "perms_features", "perms_feature_groups", "webmin_user", "perms_groups",
				"perms_group_users", "perms_group_roles", "perms_roles", "perms_role_permissions");
		backend().execute("INSERT INTO agents (id, tenantid, name) VALUES (1, 1, 'a1'), (2, 1, 'a2'), (3, 2, 'a3')");
		backend().execute("INSERT INTO queues (id, tenantid, name) VALUES (1, 1, 'q1'), (2, 1, 'q2'), (3, 2, 'q3')");
		backend().execute("INSERT INTO perms_entities (id, chrcode, name, numcode, dbtable, pk_field, label_field)"
				+ " VALUES (1, 'QUEUE', 'Queue', 1, 'queues', 'id', 'name'), (2, 'AGENT', 'Agent', 2, 'agents', 'id', 'name')");
		backend().execute("INSERT INTO perms_features (id, chrcode, name, numcode) VALUES (1, 'REC_LISTEN', 'Listen', 1), (2, 'REPORTS', 'Reports', 2)");
		backend().execute("INSERT INTO webmin_user (id, name) VALUES (1, 'bob'), (2, 'carol')");
		backend().execute("INSERT INTO perms_groups (id, tenantid, name) VALUES (1, 1, 'G1')");
		backend().execute("INSERT INTO perms_group_users (groupid, userid) VALUES (1, 1)");
		backend().execute("INSERT INTO perms_roles (id, tenantid, name) VALUES (1, 1, 'R1')");
		backend().execute("INSERT INTO perms_group_roles (groupid, roleid) VALUES (1, 1)");
		// R1's rows grant entity 2 (AGENT) instance 1, which is a1, and entity 1 (QUEUE) instance
		// 2, which is q2. The third row has null entity and instance and grants feature 2,
		// REPORTS.
		backend().execute("INSERT INTO perms_role_permissions (roleid, entityid, instanceid, featureid) VALUES (1, 2, 1, NULL), (1, 1, 2, NULL), (1, NULL, NULL, 2)");
	}

	/**
	 * Builds a request map for a user in tenant 1 with default grants off. The extra pairs are
	 * appended after the defaults, and the tests expect a repeated key such as
	 * grant_permissions_by_default to take the later value.
	 */
	private static Map<String, String[]> perm(String user, String... more) {
		List<String> all = new ArrayList<String>(Arrays.asList("current_tenant_id", "1", "backend_dbname", DB, "remote_user", user,
				"grant_permissions_by_default", "0"));
		all.addAll(Arrays.asList(more));
		return params(all.toArray(new String[0]));
	}

	@Test
	public void ccpermsAgent() {
		AgentManager m = AgentManager.getInstance(backend(), GSON);
		// root with multi=1 sees both agents of tenant 1. The expected web_users_name joins the
		// tenant name, "A" and the agent name.
		String root = m.getListForUser(perm("root", "current_tenant_name", "t1", "multi", "1"));
		assertEquals(Arrays.asList("a1", "a2"), values(response(root), "name"));
		assertEquals("t1-Aa1", row(response(root)).get("web_users_name").getAsString());
		// Turning default grants on does not widen bob's list: a user who has grants still sees
		// only a1.
		assertEquals(Arrays.asList("a1"), values(response(m.getListForUser(perm("bob", "grant_permissions_by_default", "1"))), "name"));
		// a user without grants sees no agent, unless permissions are granted by default
		assertEquals(Arrays.asList(), values(response(m.getListForUser(perm("carol"))), "name"));
		assertEquals(Arrays.asList("a1", "a2"), values(response(m.getListForUser(perm("carol", "grant_permissions_by_default", "1"))), "name"));
	}

	@Test
	public void ccpermsQueue() {
		clear(logs(), "recordings");
		// A recording whose dst is q2 is expected to flag the second queue row with
		// showRecordings4UniqueId "1". This needs new_recording_mechanism and the logs database
		// name passed in.
		logs().execute("INSERT INTO recordings (uniqueid, type, dst) VALUES ('1.1', 'queue', 'q2')");
		QueueManager m = QueueManager.getInstance(backend(), GSON);
		String root = m.getListForUser(perm("root", "criteria", criterion("name", "iContains", "q"), "new_recording_mechanism", "1",
				"cdr_rep_dbname", setting("db.logs", "pbxlogs")));
		assertEquals(Arrays.asList("q1", "q2"), values(response(root), "name"));
		assertEquals("1", data(response(root)).get(1).getAsJsonObject().get("showRecordings4UniqueId").getAsString());
		// bob sees only q2, the one queue his role R1 grants.
		assertEquals(Arrays.asList("q2"), values(response(m.getListForUser(perm("bob"))), "name"));
	}

	@Test
	public void ccpermsEntities() {
		clear(backend(), "perms_entities");
		PermsEntityManager m = PermsEntityManager.getInstance(backend(), GSON);
		// The two rows and the label_field update are handed to TestDb's addFetchUpdateRemove for
		// ccperms_entities.
		addFetchUpdateRemove(m, "ccperms_entities",
				new String[] { "chrcode", "QUEUE", "name", "Queue", "numcode", "1", "dbtable", "queues", "pk_field", "id", "label_field", "name" },
				new String[] { "chrcode", "AGENT", "name", "Agent", "numcode", "2", "dbtable", "agents", "pk_field", "id", "label_field", "name" },
				"label_field", "maxlen");
		// a request without its objecttype is refused
		assertEquals("wrong parameters in processRequestParameters",
				m.processRequestParameters(params("service", "entity", "object", "ccperms_entities", "_operationType", "fetch")));
	}

	@Test
	public void ccpermsFeatures() {
		clear(backend(), "perms_features");
		// Feature group 4 and the perms_entities row with id 1 from the setup let the grid turn
		// entityid and feature_groupid into the names Queue and Calls.
		backend().execute("INSERT INTO perms_feature_groups (id, name) VALUES (4, 'Calls')");
		PermsFeatureManager m = PermsFeatureManager.getInstance(backend(), GSON);
		addFetchUpdateRemove(m, "ccperms_features",
				new String[] { "chrcode", "REC_LISTEN", "name", "Listen", "numcode", "1", "entityid", "1", "feature_groupid", "4" },
				new String[] { "chrcode", "REPORTS", "name", "Reports", "numcode", "2", "entityid", "", "feature_groupid", "" },
				"name", "Listen to recordings");
		JsonObject listen = row(call(m, "ccperms_features", "fetch", "grid"));
		assertEquals("Queue", listen.get("entity").getAsString());
		assertEquals("Calls", listen.get("feature_group").getAsString());
	}

	@Test
	public void ccpermsGroups() {
		clear(backend(), "perms_groups", "perms_group_users", "perms_group_roles");
		// A group of tenant 2 is seeded so that the tenant-1 grid at the end shows it is left out.
		backend().execute("INSERT INTO perms_groups (tenantid, name) VALUES (2, 'Other tenant')");
		PermsUserGroupManager m = PermsUserGroupManager.getInstance(backend(), GSON);
		String id = addFetchUpdateRemove(m, "ccperms_groups",
				new String[] { "current_tenant_id", "1", "name", "Admins", "description", "", "users", "1,2", "roles", "1" },
				new String[] { "current_tenant_id", "1", "name", "Guests", "description", "", "users", "2", "roles", "" },
				"users", "2", "current_tenant_id", "1");
		// The form returns the group's roles as a comma-separated id string, here the single role
		// 1.
		JsonObject group = row(call(m, "ccperms_groups", "fetch", "form", "id", id));
		assertEquals("1", group.get("roles").getAsString());
		// a filter set on the manager does not empty the list
		m.setFilter(new ArrayList<Criteria>());
		assertEquals(1, data(call(m, "ccperms_groups", "fetch", "grid", "current_tenant_id", "1")).size());
	}

	@Test
	public void ccpermsRole() {
		clear(backend(), "perms_roles", "perms_role_permissions");
		PermsRoleManager m = PermsRoleManager.getInstance(backend(), GSON);
		// One form field each for the feature id list, queue and agent grants, and the recordings
		// level with its queues. All instances are given by name and are expected back unchanged
		// from the form fetch.
		String[] agent = { "current_tenant_id", "1", "name", "Agent", "description", "", "rolePermissions", "2", "perms_queues", "q1",
				"perms_agents", "a2", "recordings_perms_level", "REC_LISTEN", "recordings_perms_queues", "q2" };
		String id = addFetchUpdateRemove(m, "ccperms_role", agent,
				new String[] { "current_tenant_id", "1", "name", "Supervisor", "description", "" }, "description", "Front line",
				"current_tenant_id", "1");
		JsonObject role = row(call(m, "ccperms_role", "fetch", "form", "id", id));
		assertEquals("2", role.get("rolePermissions").getAsString());
		assertEquals("q1", role.get("perms_queues").getAsString());
		assertEquals("a2", role.get("perms_agents").getAsString());
		assertEquals("REC_LISTEN", role.get("recordings_perms_level").getAsString());
		assertEquals("q2", role.get("recordings_perms_queues").getAsString());
		// rolePermissionsEI is a JSON listing of the entity/instance grants, with each instance
		// shown by its label, so q1 appears as "q1".
		assertTrue(role.get("rolePermissionsEI").getAsString().contains("\"instance\":\"q1\""));
		m.setFilter(new ArrayList<Criteria>());
		assertEquals(1, data(call(m, "ccperms_role", "fetch", "grid", "current_tenant_id", "1")).size());
	}

	@Test
	public void ccpermsRoleKeepsItsEntityInstanceGrants() {
		clear(backend(), "perms_roles", "perms_role_permissions", "teams");
		// A third entity, TEAM, is one that no dedicated form field covers, so its grant can
		// travel only inside rolePermissionsEI.
		backend().execute("INSERT INTO perms_entities (id, chrcode, name, numcode, dbtable, pk_field, label_field) VALUES (3, 'TEAM', 'Team', 3, 'teams', 'id', 'name')");
		backend().execute("INSERT INTO teams (id, tenantid, name) VALUES (1, 1, 'T1')");
		PermsRoleManager m = PermsRoleManager.getInstance(backend(), GSON);
		String[] lead = { "current_tenant_id", "1", "name", "Lead", "perms_queues", "q1", "rolePermissionsEI", "[{\"entityid\":3,\"instanceid\":1}]" };
		// The lead role asks for queue q1 both by field and, through its EI entry, for team 1.
		String id = row(call(m, "ccperms_role", "add", "form", lead)).get("id").getAsString();
		String ei = row(call(m, "ccperms_role", "fetch", "form", "id", id)).get("rolePermissionsEI").getAsString();
		// The EI value fetched back names the team by its label field, T1.
		assertTrue(ei.contains("\"instance\":\"T1\""));
		// the form's values sent back keep the team grant, and the queue grant once
		call(m, "ccperms_role", "update", "form", with(lead, "id", id, "rolePermissionsEI", ei));
		// The concat gives entityid/instanceid: 1/1 is queue q1 and 3/1 is team T1. Each is
		// expected exactly once, so the q1 grant named twice is not stored twice.
		assertEquals(Arrays.asList("1/1", "3/1"), backend().queryForStringList(
				"SELECT concat(entityid, '/', instanceid) FROM perms_role_permissions WHERE roleid = ? ORDER BY entityid", id));
	}

	@Test
	public void ccpermsRoleIsNotSavedWithoutTheQueueGrantsItNames() {
		clear(backend(), "perms_roles", "perms_role_permissions");
		// tenant 2 has a queue q1 too
		backend().execute("INSERT INTO queues (id, tenantid, name) VALUES (4, 2, 'q1')");
		PermsRoleManager m = PermsRoleManager.getInstance(backend(), GSON);
		assertThrows(RuntimeException.class, () -> call(m, "ccperms_role", "add", "form", "current_tenant_id", "1", "name", "Listen",
				"recordings_perms_level", "REC_LISTEN", "recordings_perms_queues", "q1"));
		assertThrows(RuntimeException.class, () -> call(m, "ccperms_role", "add", "form", "current_tenant_id", "1", "name", "Queues",
				"perms_queues", "q1"));
		// No role row may outlive the failed grants, so the role insert must not be kept when its
		// queue grants fail.
		assertEquals(0, backend().queryForInt("SELECT COUNT(*) FROM perms_roles"));
	}

	@Test
	public void ccpermsRolePermissions() {
		clear(backend(), "perms_role_permissions");
		PermsRolePermissionManager m = PermsRolePermissionManager.getInstance(backend(), GSON);
		// Each row is given as role, entity, instance and feature ids. Empty featureid marks an
		// entity grant.
		addFetchUpdateRemove(m, "ccperms_role_permissions", new String[] { "roleid", "1", "entityid", "1", "instanceid", "2", "featureid", "" },
				new String[] { "roleid", "1", "entityid", "2", "instanceid", "1", "featureid", "" }, "instanceid", "1", "current_tenant_id", "1");
		// The grid shows the instance by label: entity 1 instance 1 is queue q1.
		assertEquals("q1", row(call(m, "ccperms_role_permissions", "fetch", "grid", "current_tenant_id", "1")).get("instance").getAsString());
		// one row a feature
		call(m, "ccperms_role_permissions", "add", "form", "roleid", "1", "featureIds", "1,2");
		assertEquals(3, data(call(m, "ccperms_role_permissions", "fetch", "grid", "current_tenant_id", "1")).size());
	}

	@Test
	public void ccpermsUserPermissions() {
		PermsUserPermissionManager m = PermsUserPermissionManager.getInstance(backend(), GSON, perm("bob"));
		JsonArray bob = data(response(m.getListForUser(perm("bob"))));
		// bob's three grants come through G1 to R1: agent a1, queue q2 and REPORTS.
		assertEquals(3, bob.size());
		// An entity grant is serialised as its entity chrcode plus instance id, and a feature
		// grant as its feature chrcode only.
		assertTrue(bob.toString().contains("{\"entity_chrcode\":\"AGENT\",\"instanceid\":\"1\"}"));
		assertTrue(bob.toString().contains("{\"feature_chrcode\":\"REPORTS\"}"));
		// carol belongs to no group, so she gets an empty list.
		assertEquals(0, data(response(m.getListForUser(perm("carol")))).size());
	}

	@Test
	public void ccpermsAllUserPermissions() {
		HashMap<String, HashMap<String, String>> all = PermsUserPermissionManager.getInstance(backend(), GSON, perm("bob")).getAllPermissions();
		// Only users with at least one grant appear as keys, which leaves bob alone.
		assertEquals(Arrays.asList("bob"), new ArrayList<String>(all.keySet()));
		assertEquals("1", all.get("bob").get("REPORTS"));
		// A feature grant is keyed by its chrcode. An instance grant is keyed by parts joined with
		// "///", as in "null///QUEUE///2" for queue q2. Both map to "1".
		assertEquals("1", all.get("bob").get("null///QUEUE///2"));
		assertEquals(3, all.get("bob").size());
	}

	@Test
	public void ccpermsWebminUsers() {
		clear(backend(), "webmin_user", "perms_group_users");
		PermsWebminUserManager m = PermsWebminUserManager.getInstance(backend(), GSON);
		// groups "1,2" is expected to write one perms_group_users row for each group id.
		String id = addFetchUpdateRemove(m, "ccperms_webmin_users", new String[] { "name", "dave", "pass", "x", "groups", "1,2" },
				new String[] { "name", "erin", "pass", "y", "groups", "" }, "name", "david");
		assertEquals("1,2", row(call(m, "ccperms_webmin_users", "fetch", "form", "id", id)).get("groups").getAsString());
		assertEquals(2, backend().queryForInt("SELECT COUNT(*) FROM perms_group_users WHERE userid = ?", id));
	}

	@Test
	public void recordingGrantsOfAQueueOrAgentAreKeptWhenTheirRowsComeApart() {
		clear(backend(), "perms_role_permissions");
		// Features 3 and 4 are added so recording grants can span several feature ids.
		backend().execute("INSERT INTO perms_features (id, chrcode, name, numcode) VALUES (3, 'REC_EXPORT', 'Export', 3), (4, 'REC_DELETE', 'Delete', 4)");
		// Queue 1 and agent 1 each get features 1 and 3 on two separate rows, while instance 2
		// gets feature 4. The result for q1 and a1 must merge the separate rows and keep feature 4
		// of instance 2 out: {REC_LISTEN, REC_EXPORT}.
		backend().execute("INSERT INTO perms_role_permissions (roleid, entityid, instanceid, featureid) VALUES (1, 1, 1, 1), (1, 1, 2, 4), (1, 1, 1, 3),"
				+ " (1, 2, 1, 1), (1, 2, 2, 4), (1, 2, 1, 3)");
		PermsUserPermissionDao dao = new PermsUserPermissionDao(backend(), perm("bob"));
		assertEquals(new HashSet<String>(Arrays.asList("REC_LISTEN", "REC_EXPORT")), dao.getRecPerms4Queues("bob", "1").get("q1"));
		assertEquals(new HashSet<String>(Arrays.asList("REC_LISTEN", "REC_EXPORT")), dao.getRecPerms4Agents("bob", "1").get("a1"));
		// without backend_dbname the tables are named unqualified
		assertEquals(new HashSet<String>(Arrays.asList("REC_LISTEN", "REC_EXPORT")),
				new PermsUserPermissionDao(backend(), params()).getRecPerms4Agents("bob", "1").get("a1"));
	}
}
