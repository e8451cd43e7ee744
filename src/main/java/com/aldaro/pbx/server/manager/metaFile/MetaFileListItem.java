/*
 * An Entity wrapping one metadata file name, which serves as its id under the fileName parameter.
 */
package com.aldaro.pbx.server.manager.metaFile;

import com.aldaro.pbx.server.manager.entity.Entity;

/**
 * The name of one form metadata file.
 */
public class MetaFileListItem implements Entity<MetaFileListItem> {

	private String fileName;

	public MetaFileListItem(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String getEntityIdAsString() {
		return fileName;
	}

	@Override
	public String getHttpPkName() {
		return "fileName";
	}

}
