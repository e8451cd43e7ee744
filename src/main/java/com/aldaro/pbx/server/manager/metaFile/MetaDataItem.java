/*
 * A free-form map of one metadata item's settings that also serves as an Entity, keyed by the id
 * set from its position.
 */
package com.aldaro.pbx.server.manager.metaFile;

import com.aldaro.pbx.server.manager.entity.Entity;

import java.util.LinkedHashMap;

/**
 * One item of a form metadata file, read with Gson from the file's "data" array with all its
 * settings, and sent back as it was read; the id is its index there.
 */
public class MetaDataItem extends LinkedHashMap<String, Object> implements Entity<MetaDataItem> {

	@Override
	public String getEntityIdAsString() {
		// String.valueOf turns a missing id into the text null.
		return String.valueOf(get("id"));
	}

	@Override
	public String getHttpPkName() {
		return "name";
	}

	public void setId(int id) {
		put("id", id);
	}

	public String getName() {
		Object name = get("name");
		return name == null ? null : name.toString();
	}

}
