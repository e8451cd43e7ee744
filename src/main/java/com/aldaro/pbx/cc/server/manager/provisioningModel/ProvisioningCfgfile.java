/*
 * Carries one configuration file between the grid and ProvisioningCfgfileDao: its name and text,
 * with level, tenant, category and type beside them. The file name alone is the entity id and the
 * http key.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.aldaro.pbx.cc.common.provisioning.ProvisioningCfgfileType;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.io.File;

/**
 * One plain-text configuration file of a level (and tenant). The File is transient, so Gson
 * sends only the names and the text.
 */
public class ProvisioningCfgfile implements Entity<ProvisioningCfgfile> {

	public static final String httpPkName = "name";

	private String fileName;
	private Level level;
	private String tenant;
	private String category;
	private ProvisioningCfgfileType type;
	private transient File file;
	private String fileText;

	/**
	 * Fields are filled by setters afterwards, as the manager's createBeanFromMap does.
	 */
	public ProvisioningCfgfile() {
	}

	public static String getHttpPkNameStatic() {
		return httpPkName;
	}

	/**
	 * The file name of a "LEVEL:tenant:fileName" key; a plain name is returned as it is.
	 */
	public static String getNameFromTriple(String triple) {
		if (triple == null) {
			return null;
		}
		// Text after the last colon: "TENANT:t1:a.cfg" gives "a.cfg", a name without colons gives
		// itself, and "x:" gives the empty string; a name that holds a colon keeps only its last
		// part.
		return triple.substring(triple.lastIndexOf(':') + 1);
	}

	@Override
	public String getEntityIdAsString() {
		return fileName;
	}

	@Override
	public String getHttpPkName() {
		return httpPkName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public ProvisioningCfgfileType getType() {
		return type;
	}

	public void setType(ProvisioningCfgfileType type) {
		this.type = type;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFileText() {
		return fileText;
	}

	public void setFileText(String fileText) {
		this.fileText = fileText;
	}

}
