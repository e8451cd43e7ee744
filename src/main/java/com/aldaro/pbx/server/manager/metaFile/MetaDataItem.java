package com.aldaro.pbx.server.manager.metaFile;

import com.aldaro.pbx.server.manager.entity.Entity;

/**
 * One item of a form metadata file, read with Gson from the file's "data" array; the id is its
 * index there.
 */
public class MetaDataItem implements Entity<MetaDataItem> {

	private int id;
	private String name;

	@Override
	public String getEntityIdAsString() {
		return String.valueOf(id);
	}

	@Override
	public String getHttpPkName() {
		return "name";
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

}
