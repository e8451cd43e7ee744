/*
 * Lists the names of form metadata files. The fixed filter matches file names ending in
 * Form.data.json. getListByFilter wraps the name of each matching file in the directory given at
 * construction in a MetaFileListItem, without reading the criteria passed in. The remaining
 * EntityDao methods return null, zero or their input, or do nothing.
 */
package com.aldaro.pbx.server.manager.metaFile;

import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class MetaFileListDao implements EntityDao<MetaFileListItem>{

	private String metaFilePath;
	private File directory;
	private IOFileFilter fileFilter;

	public MetaFileListDao(String metaFilePath) {
		this.metaFilePath = metaFilePath;
		directory = new File(metaFilePath); 
		// The leading * matches any prefix, case-sensitively, e.g. userForm.data.json matches but
		// user.data.json does not.
		fileFilter = new WildcardFileFilter("*Form.data.json");
	}

	@Override
	public List<MetaFileListItem> getListBy(String... value) {
		return null;
	}

	@Override
	public List<MetaFileListItem> getListBy(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public int getRecordsCountBy(Map<String, String[]> parameters) {
		return 0;
	}

	@Override
	public List<MetaFileListItem> getListByFilter(List<Criteria> criteria) {

		// Stays null when no file matches, so callers get null instead of an empty list.
		List<MetaFileListItem> metaFiles = null;

		//list all *Form.data.json files in the directory
		Collection<File> list = FileUtils.listFiles(directory, fileFilter, null);
		// With a null directory filter only the top level of the directory is listed, and the
		// names are added in listing order without sorting.
		if (list != null && !list.isEmpty()) {
			for(File file: list) {
				if (metaFiles == null)
					metaFiles = new ArrayList<MetaFileListItem>();
				metaFiles.add(new MetaFileListItem(file.getName()));
			}
		}
		return metaFiles;
	}

	@Override
	public List<MetaFileListItem> getListBy(String tenantId) {
		return null;
	}

	@Override
	public MetaFileListItem getEntity(String pkValue) {
		return null;
	}

	@Override
	public MetaFileListItem createEntity(String pkValue) {
		return null;
	}

	@Override
	public MetaFileListItem insertEntity(MetaFileListItem t) {
		return null;
	}

	@Override
	public MetaFileListItem updateEntity(MetaFileListItem t) {
		return null;
	}

	@Override
	public MetaFileListItem deleteEntity(String pkValue) {
		return null;
	}

	@Override
	public String deleteEntityIdsAsCSV(String pkValuesAsCsv) {
		// Returns the given ids unchanged without deleting anything.
		return pkValuesAsCsv;
	}

	@Override
	public void deleteDetails(String pkValue) {
	}

	@Override
	public void insertDetails(MetaFileListItem t, String pkValue) {
	}

	@Override
	public void setDetailIdsAsCSV(MetaFileListItem t, List<List<String>> details) {
	}

	@Override
	public MetaFileListItem getEntity(Map<String, String[]> parameters) {
		return null;
	}


}
