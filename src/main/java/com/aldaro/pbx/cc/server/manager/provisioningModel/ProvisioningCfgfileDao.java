/*
 * Stores provisioning configuration files as plain files on disk, one directory per level: SYSTEM
 * files under the provisioning folder, USER files under user_provisioning, and TENANT files under
 * a subdirectory of user_provisioning named after the tenant. Reads and writes pass through
 * getCfgfile, getOrCreateFile and getFile to resolveInside, which keeps each resolved path inside
 * its level directory. After a write or delete, the file's entry in its category is added or
 * removed through a fresh ProvisioningCategoryDao on the same directory. Tenant directory paths
 * are cached in a map that reads and deletes share.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.common.provisioning.ProvisioningCfgfileType;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.log4j.Logger;

public class ProvisioningCfgfileDao implements EntityDao<ProvisioningCfgfile> {
	public static Logger logger = Logger.getLogger(ProvisioningCfgfileDao.class);
	/**
	 * Folder names below the model directory: one for SYSTEM files, the other for USER files and
	 * the tenant subfolders.
	 */
	public static final String PROVISIONING_FOLDER = "provisioning";
	public static final String USER_PROVISIONING_FOLDER = "user_provisioning";
	public static final String PROVISIONING_CATEGORIES_FILE = "categories.txt";
	public static final String DELETE_LIST_SEPARATOR = ",";
	public static final String REF_HTML_SEPARATOR = "&nbsp;&nbsp;|&nbsp;&nbsp;";
	
	private String provisioningModelDirectory;
	/**
	 * Maps a tenant name to its directory path. It is null when the user folder had no
	 * subdirectories at construction; it is then created and filled on the first TENANT lookup.
	 */
	private Map<String, String> tenantDirectoriesMap;
	private Gson gson;
	
	/**
	 * Creates both level directories if they are absent, then caches the tenant subdirectories
	 * already present.
	 */
	public ProvisioningCfgfileDao(String provisioningModelDirectory,
			Gson gson) {
		this.provisioningModelDirectory = provisioningModelDirectory;
		this.gson = gson;
		
		File systemDir = new File(getSystemDirPath());
		if (!systemDir.exists()){
			systemDir.mkdirs();
		}

		File userDir = new File(getUserDirPath());
		if (!userDir.exists()){
			userDir.mkdirs();
		}
		
		tenantDirectoriesMap = getTenantDirectoriesMap();
	}

	private String getUserDirPath() {
		return provisioningModelDirectory + File.separator + USER_PROVISIONING_FOLDER; 
	}

	private String getSystemDirPath() {
		return provisioningModelDirectory + File.separator + PROVISIONING_FOLDER; 
	}

	private String getSystemCategoriesFilePath() {
		return getSystemDirPath() + File.separator + PROVISIONING_CATEGORIES_FILE; 
	}

	private String getUserCategoriesFilePath() {
		return getUserDirPath() + File.separator + PROVISIONING_CATEGORIES_FILE; 
	}

	/**
	 * Takes each subdirectory of the user folder as a tenant name. Returns null rather than an
	 * empty map when there are none or the folder cannot be listed.
	 */
	private HashMap<String, String> getTenantDirectoriesMap() {
		HashMap<String, String> map = null;
		
		String userDirPath = getUserDirPath();
		File userDir = new File(userDirPath);
		
		String[] files = userDir.list(DirectoryFileFilter.INSTANCE);

		if (logger.isDebugEnabled()) {		
			logger.debug("getTenantDirectoriesMap: tenants number = " + (files == null ? 0 : files.length));
		}
		
		if (files != null && files.length > 0){
			for (int i = 0; i < files.length; i++) {
				String tenant = files[i];				
				String tenantDirPath = userDirPath + File.separator + tenant;
				
				if (map == null){
					map = new HashMap<String, String>();
				}
				
				map.put(tenant, tenantDirPath);
			}				
		}
		
		return map;
	}

	@Override
	public List<ProvisioningCfgfile> getListBy(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public int getRecordsCountBy(Map<String, String[]> parameters) {
		return 0;
	}

	/**
	 * Orders by file name followed by the level's order number as text. For example, a.cfg at
	 * order 1 gives a.cfg1, which sorts before a.cfg2 and before b.cfg1.
	 */
	private class ProvisioningCfgfileComparator implements Comparator<ProvisioningCfgfile> {
		 
		@Override
		public int compare(ProvisioningCfgfile o1, ProvisioningCfgfile o2) {
			String name1 = o1.getFileName() + o1.getLevel().getOrderNum();
			String name2 = o2.getFileName() + o2.getLevel().getOrderNum();

			return  name1.compareTo(name2);
		}
		
		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}

	@Override
	public List<ProvisioningCfgfile> getListBy(String... value) {
		return null;
	}

	@Override
	public List<ProvisioningCfgfile> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public List<ProvisioningCfgfile> getListBy(String tenantId) {
		return null;
	}

	@Override
	public ProvisioningCfgfile getEntity(String pkValue) {
		return null;
	}
	
	/**
	 * Builds the file from level, tenant, category, type and the primary key reduced by
	 * getNameFromTriple. Level and type must be valid constant names, or valueOf throws. Because
	 * getCfgfile creates a missing file, fetching an absent file leaves an empty one on disk.
	 */
	@Override
	public ProvisioningCfgfile getEntity(Map<String, String[]> parameters) {
		ProvisioningCfgfile instance = null;
		
		String level = Utils.getParameterAsString(parameters, "level");
		String tenant = Utils.getParameterAsString(parameters, "tenant");
		String category = Utils.getParameterAsString(parameters, "category");
		String fileName = Utils.getParameterAsString(parameters, ProvisioningCfgfile.getHttpPkNameStatic());
		fileName = ProvisioningCfgfile.getNameFromTriple(fileName);
		String typeAsString = Utils.getParameterAsString(parameters, "type");
		ProvisioningCfgfileType type = ProvisioningCfgfileType.valueOf(typeAsString);
		
		instance = getCfgfile(Level.valueOf(level), tenant, category, fileName);
		instance.setType(type);
		
		return instance;
	}
		
	@Override
	public ProvisioningCfgfile createEntity(String pkValue) {
		return null;
	}

	@Override
	public ProvisioningCfgfile insertEntity(ProvisioningCfgfile t) {
		return null;
	}

	/**
	 * Only type and text come from the argument. The file location is resolved again from level,
	 * tenant, category and name, and the file is created if absent. Category bookkeeping is
	 * skipped when the category is null or empty.
	 */
	@Override
	public ProvisioningCfgfile updateEntity(ProvisioningCfgfile instance) {
		ProvisioningCfgfile updatedInstance = instance;
		
		updatedInstance = getCfgfile(instance.getLevel(), instance.getTenant(), instance.getCategory(), instance.getFileName());
		
		updatedInstance.setType(instance.getType());
		updatedInstance.setFileText(instance.getFileText());

		// A write failure is thrown, so the category is updated only after the file is written.
		updateFile(updatedInstance);
		
		String categoryAsString = updatedInstance.getCategory();
		if (categoryAsString != null && categoryAsString.length() > 0){
			Level level = updatedInstance.getLevel();
			String tenant = updatedInstance.getTenant();
			String cfgfile = updatedInstance.getFileName();
			ProvisioningCfgfileType type = updatedInstance.getType();
			
			updateCategoryWithCfgfile(level, tenant, categoryAsString, cfgfile, type);
		}
		
		return updatedInstance;
	}

	/**
	 * Checks the path without creating the file, though a directory for a tenant not yet cached is
	 * still made.
	 */
	public boolean isFileExist(ProvisioningCfgfile instance) {
		return isFileExist(instance.getLevel(), instance.getTenant(), instance.getCategory(), instance.getFileName());
	}
		
	/**
	 * Adds the file to the category's list for its type unless an entry with the same file name is
	 * already there, and saves only when it adds one. For example, a category holding a.cfg is
	 * left untouched when a.cfg is written again, but gets b.cfg appended and saved. The category
	 * comes from getCategoryOrCreate.
	 */
	private void updateCategoryWithCfgfile(Level level, String tenant, String categoryAsString, String cfgfile, ProvisioningCfgfileType type) {
		String categoryName = categoryAsString;
		ProvisioningCategoryDao categoryDao = new ProvisioningCategoryDao(provisioningModelDirectory, getGson());
		ProvisioningCategory category = categoryDao.getCategoryOrCreate(level, tenant, categoryName);
		boolean alreadyInList = false;
		List<ProvisioningCategory.CategoryConffile> conffiles = category.getConffileListByType(type);
		if (conffiles != null && conffiles.size() > 0){
			for (Iterator<ProvisioningCategory.CategoryConffile> iterator = conffiles.iterator(); iterator.hasNext();) {
				ProvisioningCategory.CategoryConffile categoryCfgfile = iterator.next();
				if (categoryCfgfile.getConffile().equals(cfgfile)){
					alreadyInList = true;
					break;
				}
			}
			if (!alreadyInList){
				conffiles.add(category.new CategoryConffile(level, tenant, cfgfile, type));
			}
		}
		else{
			conffiles = new ArrayList<ProvisioningCategory.CategoryConffile>();
			conffiles.add(category.new CategoryConffile(level, tenant, cfgfile, type));	
		}
		category.setConffileListByType(conffiles, type);
		if (!alreadyInList){
			categoryDao.updateEntity(category);
		}
	}

	@Override
	public String deleteEntityIdsAsCSV(String pkValuesAsCsv) {
		return pkValuesAsCsv;
	}
	
	/**
	 * The key must hold level, tenant and file name separated by colons, and an empty level means
	 * SYSTEM. So :acme:a.cfg removes a.cfg from the SYSTEM folder. A key with fewer than three
	 * parts throws ArrayIndexOutOfBoundsException. Categories are left unchanged.
	 */
	@Override
	public ProvisioningCfgfile deleteEntity(String pkValue) {
		ProvisioningCfgfile deletedFile = null;
		
		if (pkValue != null && !pkValue.isEmpty()){
			String[] ltn = pkValue.split(":");		
					
			String sLevel = ltn[0];
			if (sLevel == null || sLevel.isEmpty()){
				sLevel = "SYSTEM";
			}

			Level level = Level.valueOf(sLevel);		
			String tenant = ltn[1];
			String fileName = ltn[2];		

			deleteFile(level, tenant, fileName);
			
			deletedFile = new ProvisioningCfgfile();
			deletedFile.setFileName(fileName);
		}		
		
		return deletedFile;
	}
	
	/**
	 * The file itself stays when clone is 1 or when another category at the same level and tenant
	 * lists it; the entry is still dropped from the named category. Type is parsed before the key
	 * check, so a missing or unknown type throws even when the key is empty.
	 */
	public ProvisioningCfgfile deleteEntity(Map<String, String[]> parameters) {
		ProvisioningCfgfile deletedFile = null;

		String category = Utils.getParameterAsString(parameters, "category");
		String typeAsString = Utils.getParameterAsString(parameters, "type");
		ProvisioningCfgfileType type = ProvisioningCfgfileType.valueOf(typeAsString);
		String clone = Utils.getParameterAsString(parameters, "clone");
		String pkValue = Utils.getParameterAsString(parameters, ProvisioningCfgfile.getHttpPkNameStatic());
		
		if (pkValue != null && !pkValue.isEmpty()){
			String[] ltn = pkValue.split(":");		
					
			String sLevel = ltn[0];
			if (sLevel == null || sLevel.isEmpty()){
				sLevel = "SYSTEM";
			}

			Level level = Level.valueOf(sLevel);		
			String tenant = ltn[1];
			String fileName = ltn[2];		
			
			if (!"1".equals(clone) && !hasOtherCategoriesThisFile(level, tenant, category, fileName)){
				deleteFile(level, tenant, fileName);
			}
			
			if (category != null && category.length() > 0){
				updateCategoryWithDeletedCfgfile(level, tenant, category, fileName, type);
			}
			
			deletedFile = new ProvisioningCfgfile();
			deletedFile.setFileName(fileName);
			deletedFile.setLevel(level);
			deletedFile.setTenant(tenant);
		}
		
		return deletedFile;
	}
	
	/**
	 * Searches each category at the level and tenant except the named one, and returns true at the
	 * first whose getCfgfileList holds the file name.
	 */
	private boolean hasOtherCategoriesThisFile(Level level, String tenant, String categoryName, String fileName) {
		
		ProvisioningCategoryDao categoryDao = new ProvisioningCategoryDao(provisioningModelDirectory, getGson());
		List<ProvisioningCategory> list = categoryDao.getCategories(level, tenant); 
		if (list != null && list.size() > 0) {
			for (ProvisioningCategory provisioningCategory : list) {
				if (!provisioningCategory.getName().equals(categoryName)){
					List<ProvisioningCategory.CategoryConffile> fList = provisioningCategory.getCfgfileList();
					if (fList != null && fList.size() > 0) {
						for (ProvisioningCategory.CategoryConffile categoryConffile : fList) {
							if (categoryConffile.getConffile().equals(fileName)){
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Resolves the path the same way getFile does, so a TENANT delete for a tenant not yet cached
	 * creates that tenant's directory first.
	 */
	public File deleteFile(Level level, String tenant, String fileName) {
		File file = null;
		
		if (level == null) {
			level = Level.SYSTEM;
		}
		
		if (level.equals(Level.SYSTEM)) {
			file = resolveInside(getSystemDirPath(), fileName);
		}
		else if (level.equals(Level.USER)) {
			file = resolveInside(getUserDirPath(), fileName);
		}
		else if (level.equals(Level.TENANT)) {
			if (tenantDirectoriesMap == null) {
				tenantDirectoriesMap = new LinkedHashMap<String, String>();				
			}
			 
			String tenantDirPath = tenantDirectoriesMap.get(tenant); 
			if (tenantDirPath == null) {
				tenantDirPath = resolveInside(getUserDirPath(), tenant).getPath();
				File tenantDir = new File(tenantDirPath);
				
				if (!tenantDir.exists()) {
					tenantDir.mkdirs();										
				}
				
				tenantDirectoriesMap.put(tenant, tenantDirPath);
			}
			
			file = resolveInside(tenantDirPath, fileName);
		}		
		
		// A deletion failure is thrown, so the caller leaves the category list as it is. The File
		// is returned whether or not it existed.
		if (file.exists()){
			try {
				FileUtils.forceDelete(file);
				if (logger.isDebugEnabled()) {
					logger.debug("getCfgfile: FileUtils.forceDelete(file): " 
							+ file.getAbsolutePath());					
				}
			} catch (IOException ioe) {
				if (logger.isDebugEnabled()) {
					logger.debug(Utils.getStackTrace(ioe));
				}
				throw new RuntimeException("deleteFile: " + file.getAbsolutePath() + " e=" + ioe.getMessage());
			}
		}
		
		return file;
	}

	/**
	 * Removes the first entry of the given type that names the file. The level is then taken from
	 * the returned category, because that level decides which delete rule applies. The key joins
	 * that level's value, the tenant and the category name with colons.
	 */
	private void updateCategoryWithDeletedCfgfile(Level level, String tenant, String categoryAsString, String cfgfile, ProvisioningCfgfileType type) {
		String categoryName = categoryAsString;
		ProvisioningCategoryDao categoryDao = new ProvisioningCategoryDao(provisioningModelDirectory, getGson());
		ProvisioningCategory category = categoryDao.getCategoryOrCreate(level, tenant, categoryName);
		boolean removedFromList = false;
		List<ProvisioningCategory.CategoryConffile> conffiles = category.getConffileListByType(type);
		if (conffiles != null && conffiles.size() > 0){
			for (Iterator<ProvisioningCategory.CategoryConffile> iterator = conffiles.iterator(); iterator.hasNext();) {
				ProvisioningCategory.CategoryConffile categoryCfgfile = iterator.next();
				if (categoryCfgfile.getConffile().equals(cfgfile)){
					removedFromList = true;
					iterator.remove();
					break;
				}
			}
		}
		category.setConffileListByType(conffiles, type);
		boolean hasAnyFiles = category.hasAnyFiles();
		if (!hasAnyFiles){
			level = category.getLevel();
			String pkValue = category.getLevel().getValue() + ":" + tenant + ":" + categoryName;
			// An empty TENANT category is deleted. An empty USER category is deleted only when a
			// SYSTEM category of the same name exists.
			if (Level.TENANT.equals(level)){
				categoryDao.deleteEntity(pkValue);				
			}
			else if (Level.USER.equals(level)) {
				ProvisioningCategory systemParent = categoryDao.getCategory(Level.SYSTEM, tenant, categoryName);
				if (systemParent != null) {
					categoryDao.deleteEntity(pkValue);				
				}
			}
			// Any other stored empty category is saved without the entry. Its stored section goes
			// first, or updateEntity would take the stored files back.
			if (categoryDao.deleteEntity(pkValue) != null) {
				categoryDao.updateEntity(category);
			}
		}
		else if (removedFromList){
			categoryDao.updateEntity(category);
		}
	}
	
	@Override
	public void deleteDetails(String pkValue) {
	}

	@Override
	public void insertDetails(ProvisioningCfgfile t, String pkValue) {
	}

	@Override
	public void setDetailIdsAsCSV(ProvisioningCfgfile t, List<List<String>> details) {
	}

	/**
	 * Always returns an object with the File attached. A read failure is only logged and leaves
	 * the text null.
	 */
	public ProvisioningCfgfile getCfgfile(Level level, String tenant, String category, String fileName) {
		ProvisioningCfgfile result = null;
		result = new ProvisioningCfgfile();
		result.setFileName(fileName);
		result.setLevel(level);
		result.setTenant(tenant);
		result.setCategory(category);

		File file = getOrCreateFile(level, tenant, category, fileName); 

		result.setFile(file);		
		
		String fileText = null;
		try {
			fileText = FileUtils.readFileToString(file);
			if (logger.isDebugEnabled()) {
				logger.debug("getCfgfile: FileUtils.readFileToString(file): " 
							+ file.getAbsolutePath() 
							+ " fileText{100chars}=" + (fileText == null? "NULL" : fileText));					
			}
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("getCfgfile: FileUtils.readFileToString(file): " 
							+ file.getAbsolutePath()
							+ " IOException=" + Utils.getStackTrace(e));					
			}
		}
		result.setFileText(fileText);
		
		return result;
	}

	/**
	 * Write failures are rethrown as a RuntimeException carrying the absolute path and the
	 * IOException message.
	 */
	private void updateFile(ProvisioningCfgfile provisioningCfgfile) {
		File file = provisioningCfgfile.getFile();
		String fileText = provisioningCfgfile.getFileText();
		
		try {
			FileUtils.writeStringToFile(file, fileText);
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("updateFile: FileUtils.writeStringToFile(file, fileText): " 
							+ file.getAbsolutePath()
							+ " IOException=" + Utils.getStackTrace(e));					
			}
			throw new RuntimeException("updateFile: " + file.getAbsolutePath() + " e=" + e.getMessage());
		}
	}

	/**
	 * A failed create is only logged; the later read in getCfgfile then fails and leaves the text
	 * null.
	 */
	private File getOrCreateFile(Level level, String tenant, String category, String fileName) {
		File file = getFile(level, tenant, category, fileName);
		if (!file.exists()){
			try {
				file.createNewFile();			
				if (logger.isDebugEnabled()) {
					logger.debug("getCfgfile: file.createNewFile: " + file.getAbsolutePath());	
				}
			} catch (IOException ioe) {
				if (logger.isDebugEnabled()) {
					logger.debug(Utils.getStackTrace(ioe));
				}
			}
		}
		
		return file;
	}

	private boolean isFileExist(Level level, String tenant, String category, String fileName) {
		File file = getFile(level, tenant, category, fileName);	
		return file.exists();
	}

	/**
	 * A null level is treated as SYSTEM. A tenant missing from the cache has its directory created
	 * and cached. The category argument plays no part in the path.
	 */
	private File getFile(Level level, String tenant, String category, String fileName) {
		File file = null;
		
		if (level == null) {
			level = Level.SYSTEM;
		}
		
		if (level.equals(Level.SYSTEM)) {
			file = resolveInside(getSystemDirPath(), fileName);
		}
		else if (level.equals(Level.USER)) {
			file = resolveInside(getUserDirPath(), fileName);
		}
		else if (level.equals(Level.TENANT)) {
			if (tenantDirectoriesMap == null) {
				tenantDirectoriesMap = new LinkedHashMap<String, String>();				
			}
			 
			String tenantDirPath = tenantDirectoriesMap.get(tenant); 
			if (tenantDirPath == null) {
				tenantDirPath = resolveInside(getUserDirPath(), tenant).getPath();
				File tenantDir = new File(tenantDirPath);
				
				if (!tenantDir.exists()) {
					tenantDir.mkdirs();										
				}
				
				tenantDirectoriesMap.put(tenant, tenantDirPath);
			}
			
			file = resolveInside(tenantDirPath, fileName);
		}		
		
		return file;
	}

	/**
	 * Rejects any name whose canonical path does not start with the canonical base plus a
	 * separator. With base /data/provisioning, ../x resolves to /data/x and is refused. An empty
	 * name resolves to the base itself, which lacks the trailing separator, so it is refused too.
	 * A failure to canonicalise is reported with the same IllegalArgumentException.
	 */
	private static File resolveInside(String baseDirPath, String name) {
		File file = new File(baseDirPath, name);
		try {
			String basePath = new File(baseDirPath).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid file name: " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid file name: " + name, e);
		}
		return file;
	}

	public Gson getGson() {
		return gson;
	}
}
