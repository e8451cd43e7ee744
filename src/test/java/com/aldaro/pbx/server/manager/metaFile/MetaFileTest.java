/*
 * Before each test, copies the shipped metadata directory and an extra notes.json into a temporary
 * folder, which the TemporaryFolder rule deletes afterwards. The tests then point
 * MetaFileListManager and MetaDataManager at that folder to list the metadata files and to fetch
 * one field from them.
 */
package com.aldaro.pbx.server.manager.metaFile;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The form metadata jobs over a copy of the shipped metadata directory. */
public class MetaFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;

	@Before
	public void copyShipped() throws IOException {
		// The tests work on a throwaway copy, so the shipped files stay untouched.
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/data/metadata"), tmp.getRoot());
		// An extra file placed beside the shipped ones; the listing expected below leaves it out.
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "notes.json"), "{}", "UTF-8");
		dir = tmp.getRoot().getPath();
	}

	@Test
	public void ccMetaFileList() {
		JsonObject list = call(MetaFileListManager.getInstance(dir, GSON), "ccMetaFileList", "fetch", "grid");
		// The copy yields exactly one listed file.
		assertEquals("[{\"fileName\":\"provisioningCategoryForm.data.json\"}]", data(list).toString());
	}

	@Test
	public void ccMetaFileByName() {
		Map<String, String[]> p = params("service", "entity", "object", "ccMetaFile", "objecttype", "grid", "_operationType", "fetch");
		// The file is matched by the pattern *Form.data.json and the field by the name level.
		p.put("criteria", new String[] { criterion("metaFile", "equals", "*Form.data.json"), criterion("name", "equals", "level") });
		JsonObject item = response(MetaDataManager.getInstance(dir, GSON).processRequestParameters(p));
		// One field comes back with its type, its titleKey and an id of 1.
		assertEquals("[{\"name\":\"level\",\"type\":\"select\",\"titleKey\":\"level\",\"id\":1}]", data(item).toString());
	}
}
