/*
 * Tests the provisioning managers, each working over a fresh temporary provisioning directory. The
 * setup adds a USER category Yealink, with phones T21P and T23G and COMMON file y000.cfg, and a
 * SYSTEM category Cisco with phone SPA504G. The model, timezone and config-file managers are then
 * built over the same directory, so what one manager writes is checked through another, such as a
 * file added by the cfgfile manager showing up in its category's file list. Timezone maps are also
 * stored in the backend timezone_map table.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.aldaro.pbx.server.manager.entity.EntityValidationException;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The provisioning jobs, each over its own provisioning directory. */
public class ProvisioningTest {

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so no category or file
	 * carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Path of the test's provisioning directory. Every manager of the test is built over it.
	 */
	private String dir;
	/**
	 * The category manager built over dir. The setup and several tests use it to add and read
	 * categories.
	 */
	private ProvisioningCategoryManager categories;

	@Before
	public void twoCategories() {
		dir = tmp.getRoot().getPath();
		categories = ProvisioningCategoryManager.getInstance(dir, GSON);
		call(categories, "ccProvisioningCategory", "add", "form", "name", "Yealink", "level", "USER", "phones_list",
				"[{\"phone\":\"T21P\"},{\"phone\":\"T23G\"}]", "conffiles", "{\"COMMON\":[{\"conffile\":\"y000.cfg\"}]}");
		call(categories, "ccProvisioningCategory", "add", "form", "name", "Cisco", "level", "SYSTEM", "phones_list",
				"[{\"phone\":\"SPA504G\"}]");
	}

	/**
	 * The pairs in more go in first, so the service, object and _operationType values put
	 * afterwards override any same key.
	 */
	private static Map<String, String[]> ref(String object, String... more) {
		Map<String, String[]> p = params(more);
		p.putAll(params("service", "ref", "object", object, "_operationType", "fetch"));
		return p;
	}

	@Test
	public void ccProvisioningCategory() {
		// The grid comes back sorted by name. An equals on level is expected to match SYSTEM from
		// "system" regardless of case.
		assertEquals("[Cisco, Yealink]", values(call(categories, "ccProvisioningCategory", "fetch", "grid"), "name").toString());
		assertEquals("[Cisco]", values(call(categories, "ccProvisioningCategory", "fetch", "grid", "criteria",
				criterion("level", "equals", "system")), "name").toString());

		// The level is sent lowercase here, yet the update is expected to reach the USER category.
		call(categories, "ccProvisioningCategory", "update", "form", "name", "Yealink", "level", "user", "phones_list",
				"[{\"phone\":\"T46S\"}]");
		JsonObject form = call(categories, "ccProvisioningCategory", "fetch", "form", "name", "Yealink", "level", "USER");
		assertEquals("[{\"phone\":\"T46S\"}]", data(form).get(0).getAsJsonObject().get("phones_list").toString());

		// Removal takes one colon-joined key, "user:null:Yealink", rather than separate name and
		// level fields.
		call(categories, "ccProvisioningCategory", "remove", "form", "name", "user:null:Yealink");
		assertEquals("[Cisco]", values(call(categories, "ccProvisioningCategory", "fetch", "grid"), "name").toString());

		// A second SYSTEM category named Cisco is refused.
		assertThrows(EntityValidationException.class,
				() -> call(categories, "ccProvisioningCategory", "add", "form", "name", "Cisco", "level", "SYSTEM"));
	}

	@Test
	public void categoryUpdateWithoutFilesKeepsTheStoredFiles() {
		// No conffiles are sent, yet y000.cfg from the setup is expected to remain.
		call(categories, "ccProvisioningCategory", "update", "form", "name", "Yealink", "level", "USER", "phones_list", "[{\"phone\":\"T46S\"}]");
		JsonObject form = call(categories, "ccProvisioningCategory", "fetch", "form", "name", "Yealink", "level", "USER");
		assertEquals("y000.cfg", data(form).get(0).getAsJsonObject().getAsJsonObject("conffiles").getAsJsonArray("COMMON").get(0)
				.getAsJsonObject().get("conffile").getAsString());
	}

	@Test
	public void ccProvisioningModelCategory() {
		JsonObject refs = response(categories.processRequestParameters(ref("ccProvisioningModelCategory")));
		// Reference keys join the lowercase level, "null" and the name with "|", in sorted order.
		assertEquals("[system|null|Cisco, user|null|Yealink]", values(refs, "k").toString());
	}

	@Test
	public void ccProvisioningTimezone() {
		clear(backend(), "timezone_map");
		ProvisioningTimezoneManager m = ProvisioningTimezoneManager.getInstance(dir, backend(), GSON);
		call(m, "ccProvisioningTimezone", "add", "form", "name", "user|null|Yealink", "timezones", "[{\"k\":\"default\",\"v\":\"GMT+01\"}]");
		// One timezone entry across Yealink's two phone models gives 1 × 2 = 2 rows.
		assertEquals(2, backend().queryForInt("SELECT COUNT(*) FROM timezone_map WHERE category = ?", "Yealink"));
		assertEquals("[Yealink]", values(call(m, "ccProvisioningTimezone", "fetch", "grid"), "name").toString());
		assertEquals("[Yealink]", values(call(m, "ccProvisioningTimezone", "fetch", "grid", "criteria", criterion("name", "iContains", "yea")),
				"name").toString());
		// A form fetch by model finds the map of the category that lists T23G.
		JsonObject byModel = call(m, "ccProvisioningTimezone", "fetch", "form", "model", "T23G");
		assertEquals("[Yealink]", values(byModel, "name").toString());
		assertTrue(values(byModel, "timezones").get(0).contains("\"v\":\"GMT+01\""));

		JsonObject forModel = response(m.processRequestParameters(ref("ccProvisioningTimezonemapForModel", "model", "T21P")));
		// The default key is shown as "Default Time Zone" with its value, separated by the spaced
		// bar shown.
		assertEquals("[Default Time Zone&nbsp;&nbsp;|&nbsp;&nbsp;GMT+01]", values(forModel, "v").toString());
		JsonObject free = response(m.processRequestParameters(ref("ccProvisioningTimezoneCategory")));
		// Only categories without a timezone map are offered, which leaves Cisco.
		assertEquals("[system|null|Cisco]", values(free, "k").toString());

		call(m, "ccProvisioningTimezone", "update", "form", "name", "Yealink", "timezones",
				"[{\"k\":\"default\",\"v\":\"GMT+02\"},{\"k\":\"Europe/Berlin\",\"v\":\"GMT+01\"}]");
		// Two entries across the two models give 2 × 2 = 4 rows, so the update replaced the two
		// earlier rows.
		assertEquals(4, backend().queryForInt("SELECT COUNT(*) FROM timezone_map WHERE category = ?", "Yealink"));

		// Removal uses a "USER:Yealink" key and is expected to empty both the table and the grid.
		call(m, "ccProvisioningTimezone", "remove", "form", "name", "USER:Yealink");
		assertEquals(0, backend().queryForInt("SELECT COUNT(*) FROM timezone_map"));
		assertEquals(0, call(m, "ccProvisioningTimezone", "fetch", "grid").get("totalRows").getAsInt());

		// a map whose name no category has is saved, for no phone model
		call(m, "ccProvisioningTimezone", "add", "form", "name", "user|null|Polycom", "timezones", "[{\"k\":\"default\",\"v\":\"GMT\"}]");
		assertEquals("[Polycom]", values(call(m, "ccProvisioningTimezone", "fetch", "grid"), "name").toString());
	}

	@Test
	public void ccProvisioningModel() {
		ProvisioningModelManager m = ProvisioningModelManager.getInstance(dir, GSON);
		Map<String, String[]> grid = params("service", "entity", "object", "ccProvisioningModel", "objecttype", "grid", "_operationType", "fetch");
		// Models are gathered from every category's phones_list and sorted.
		assertEquals("[SPA504G, T21P, T23G]", values(response(m.processRequestParameters(grid)), "model").toString());

		JsonObject files = response(m.processRequestParameters(ref("ccProvisioningModelFiles", "model", "T23G")));
		// Each file key joins the level and the file name with "::".
		assertEquals("[USER::y000.cfg]", values(files, "k").toString());
	}

	@Test
	public void ccProvisioningCfgfile() {
		ProvisioningCfgfileManager m = ProvisioningCfgfileManager.getInstance(dir, GSON);
		String[] key = { "level", "USER", "category", "Yealink", "type", "COMMON" };
		// with appends the name and text to the level, category and type pairs.
		call(m, "ccProvisioningCfgfile", "add", "form", with(key, "name", "phone.cfg", "fileText", "a=1"));
		assertEquals("[a=1]", values(call(m, "ccProvisioningCfgfile", "fetch", "form", with(key, "name", "USER::phone.cfg")), "fileText").toString());
		JsonObject category = call(categories, "ccProvisioningCategory", "fetch", "form", "name", "Yealink", "level", "USER");
		// The added file joins y000.cfg in Yealink's COMMON list, making two entries.
		assertEquals(2, data(category).get(0).getAsJsonObject().getAsJsonObject("conffiles").getAsJsonArray("COMMON").size());

		call(m, "ccProvisioningCfgfile", "update", "form", with(key, "name", "phone.cfg", "fileText", "a=2"));
		assertEquals("[a=2]", values(call(m, "ccProvisioningCfgfile", "fetch", "form", with(key, "name", "USER::phone.cfg")), "fileText").toString());

		call(m, "ccProvisioningCfgfile", "remove", "form", with(key, "name", "USER::phone.cfg"));
		// A USER-level file is stored under user_provisioning in the directory.
		assertFalse(new File(dir, "user_provisioning/phone.cfg").exists());

		// the last file of a SYSTEM category leaves its list too
		String[] cisco = { "level", "SYSTEM", "category", "Cisco", "type", "COMMON" };
		call(m, "ccProvisioningCfgfile", "add", "form", with(cisco, "name", "spa.cfg", "fileText", "b=1"));
		call(m, "ccProvisioningCfgfile", "remove", "form", with(cisco, "name", "SYSTEM::spa.cfg"));
		JsonObject form = call(categories, "ccProvisioningCategory", "fetch", "form", "name", "Cisco", "level", "SYSTEM");
		assertFalse(form.toString().contains("spa.cfg"));
		// Removing the file must not drop the category's phones.
		assertTrue(form.toString().contains("SPA504G"));

		// a file that cannot be written is not reported as saved
		new File(dir, "user_provisioning/dir.cfg").mkdirs();
		assertThrows(RuntimeException.class, () -> call(m, "ccProvisioningCfgfile", "update", "form", with(key, "name", "dir.cfg", "fileText", "c=1")));
	}
}
