/*
 * Keeps per-category timezone maps for phone provisioning in two INI files, a system file and a
 * user file under the model directory, and mirrors user edits into a timezone_map database table
 * keyed by category and phone model. The constructor creates both folders and empty files so that
 * later reads find a file. Each read parses the file again through getIniFromFile. Updates rewrite
 * the table rows for every phone of the matching category inside one transaction, then write the
 * entry into the user file. Deletions remove sections and table rows, cascading from system level
 * to user level, and merged lookups lay user entries over system ones for USER and TENANT callers.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.ref.Ref;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;
import jdbchelper.QueryResult;

import org.apache.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

public class ProvisioningTimezoneDao implements EntityDao<ProvisioningTimezone> {
	public static Logger logger = Logger.getLogger(ProvisioningTimezoneDao.class);
	public static final String PROVISIONING_FOLDER = "provisioning";
	public static final String USER_PROVISIONING_FOLDER = "user_provisioning";
	public static final String PROVISIONING_TIMEZONEMAPS_FILE = "timezonemaps.txt";
	/**
	 * Separates the items packed into the key string that deleteEntity receives.
	 */
	public static final String DELETE_LIST_SEPARATOR = ",";
	/**
	 * Placed between the category name and the level in the label built by createCategoryRef.
	 */
	public static final String REF_HTML_SEPARATOR = "&nbsp;&nbsp;|&nbsp;&nbsp;";
	/**
	 * Root folder; the system and user subfolders and the per-model map files are all built from
	 * it.
	 */
	private String provisioningModelDirectory;
	private Ini categoriesAsIni;
	/**
	 * Fixed at construction; getTimezonesFile chooses between this and the user file by level.
	 */
	private File systemTimezonesFile;
	private File userTimezonesFile;
	
	protected JdbcHelper jdbcHelper;
	
	private Gson gson;

	public ProvisioningTimezoneDao(String provisioningModelDirectory, JdbcHelper jdbcHelper, Gson gson) {
		super();
		this.gson = gson;
		this.jdbcHelper = jdbcHelper;
		this.provisioningModelDirectory = provisioningModelDirectory;
		this.categoriesAsIni = new Ini();
		
		// Folders are created before the files, because createNewFile fails when the parent folder
		// is missing.
		File systemDir = new File(getSystemDirPath());
		// check if system dir exists. if not creates all necessary dirs.
		if (!systemDir.exists()) {
			systemDir.mkdirs();
		}
		
		// check if systemTimezonesFile exists. if not try to create such file.
		this.systemTimezonesFile = new File(getSystemTimezonesFilePath());
		// A failure here is only logged at debug level, so construction still succeeds; later
		// reads of the file then get null from getIniFromFile.
		if (!this.systemTimezonesFile.exists()) {
			try {
				this.systemTimezonesFile.createNewFile();
			} catch (IOException e) {
				if (logger.isDebugEnabled())
					logger.debug(Utils.getStackTrace(e));
			}
		}

		// check if user dir for /user_provisioning. create if needed.
		File userDir = new File(getUserDirPath());
		if (!userDir.exists()) {
			userDir.mkdirs();
		}
		
		// check if userTimezonesFile exists. if not try to create such file.
		this.userTimezonesFile = new File(getUserTimezonesFilePath());
		if (!this.userTimezonesFile.exists()) {
			try {
				this.userTimezonesFile.createNewFile();
			} catch (IOException e) {
				if (logger.isDebugEnabled())
					logger.debug(Utils.getStackTrace(e));
			}
		}

	}
	
	private String getUserDirPath() {
		return provisioningModelDirectory + File.separator + USER_PROVISIONING_FOLDER;
	}

	private String getSystemDirPath() {
		return provisioningModelDirectory + File.separator + PROVISIONING_FOLDER;
	}
	
	private String getSystemTimezonesFilePath() {
		return getSystemDirPath() + File.separator + PROVISIONING_TIMEZONEMAPS_FILE;
	}
	private String getUserTimezonesFilePath() {
		return getUserDirPath() + File.separator + PROVISIONING_TIMEZONEMAPS_FILE;
	}

	@Override
	public List<ProvisioningTimezone> getListBy(String filterValue) {
		return null;
	}
	
	/**
	 * True as soon as any criterion named "multi" has value "1"; a null or empty list gives false.
	 */
	private boolean isMulti(List<Criteria> criteria) {
		boolean result = false;
		if(criteria != null && criteria.size() > 0) {
			for(Criteria cr : criteria) {
				if("multi".equals(cr.getFieldName())) {
					if("1".equals(cr.getValue()))
						return true;
				}
			}
		}		
		return result;
	}
	


	@Override
	public List<ProvisioningTimezone> getListBy(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public int getRecordsCountBy(Map<String, String[]> parameters) {
		return 0;
	}

	@Override
	public List<ProvisioningTimezone> getListBy(String... filterValues) {
		return null;
	}

	@Override
	public List<ProvisioningTimezone> getListByFilter(List<Criteria> criteria) {
		// Only the user-level file is read here, tagged USER; system entries are not part of this
		// list.
		List<ProvisioningTimezone> provisioningTimezones = getListFull();
		// Sorting happens before filtering, so the filtered result keeps the name order.
		if (provisioningTimezones != null)
			Collections.sort(provisioningTimezones, new ProvisioningTimezoneComparator());
		List<ProvisioningTimezone> filteredList = applyCriteria(provisioningTimezones, criteria);
		if (logger.isDebugEnabled()) {
			logger.debug("getListByFilter: filteredList: size=" + (filteredList == null ? "null" : filteredList.size()));
		}
		return filteredList;
	}
	
	public List<ProvisioningTimezone> getListFull() {
		return getTimezonesFromFile(userTimezonesFile, Level.USER);
	}
	
	/**
	 * With no criteria the input list comes back as is; otherwise a new list in input order, or
	 * null when the input is empty or nothing matches.
	 */
	private List<ProvisioningTimezone> applyCriteria(List<ProvisioningTimezone> list, List<Criteria> criteria) {
		if (criteria == null
				|| criteria.size() == 0) {			
			return list;
		}
		List<ProvisioningTimezone> filteredList = null;
		if(list != null && list.size() > 0){
			for(ProvisioningTimezone provisioningTimezone : list) {
				if(provisioningTimezone.isMeetCriteriaList(criteria)) {
					if(filteredList == null) {
						filteredList = new ArrayList<ProvisioningTimezone>();
					}
					filteredList.add(provisioningTimezone);
				}
			}
		}
		return filteredList;
	}
	
	private class ProvisioningTimezoneComparator implements Comparator<ProvisioningTimezone> {

		@Override
		public int compare(ProvisioningTimezone o1, ProvisioningTimezone o2) {
			// The sort key is the name followed by the level's order number, so two entries with
			// the same name are ordered by their level.
			String name1 = o1.getName() + o1.getLevel().getOrderNum();
			String name2 = o2.getName() + o2.getLevel().getOrderNum();
			return name1.compareTo(name2);
		}
		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}

	
	
	/**
	 * Returns null instead of throwing when the file is missing, unreadable or not valid INI, so
	 * every caller has to allow for null.
	 */
	private static Ini getIniFromFile(File file) {
		Ini ini = null;
		try {
			ini = new Ini(file);
		} catch (FileNotFoundException fnfe) {
			if (logger.isDebugEnabled())
				logger.debug(file.getAbsoluteFile() + "/" + Utils.getStackTrace(fnfe));
		} catch (InvalidFileFormatException iffe) {
			if (logger.isDebugEnabled())
				logger.debug(Utils.getStackTrace(iffe));
		} catch (IOException ioe) {
			if (logger.isDebugEnabled())
				logger.debug(Utils.getStackTrace(ioe));
		}
		
		return ini;
	}

	@Override
	public ProvisioningTimezone getEntity(String pkValue) {
		return null;
	}

	@Override
	public ProvisioningTimezone getEntity(Map<String, String[]> params) {
		return null;
	}

	@Override
	public ProvisioningTimezone createEntity(String pkValue) {
		return null;
	}

	@Override
	public ProvisioningTimezone insertEntity(ProvisioningTimezone t) {
		return null;
	}

	public ProvisioningTimezone getProvisioningTimezoneByModel(String modelName) {
		
		ProvisioningTimezone ptz = null;
		Map<String, String> tzmap = null;
		
		// Finds every stored timezone entry for one phone model, whatever its category.
		String sql = "select * from timezone_map where model = ?" ;
		Object[] params = new Object[] { modelName };
		QueryResult result = null;
		try{
			logger.debug("getProvisioningTimezoneByModel: before query: sql=" + sql );
			result = jdbcHelper.query(sql, params);
			result.setFetchSize(100);
			String categoryName = null;
			while (result.next()) {
				categoryName = result.getString("category");
				String tz_name = result.getString("tz_name");
				String tz = result.getString("tz");
				// Rows without a category are skipped; if every row is skipped the method returns
				// null.
				if(categoryName != null ) {
					if(tzmap==null) {
						tzmap = new HashMap<String, String>() ;
					}
					// Entries are keyed by tz_name, so a later row with the same tz_name replaces
					// an earlier one.
					tzmap.put(tz_name, tz);
				}
			}
			
			if(tzmap != null) {
				ptz = new ProvisioningTimezone();
				ptz.setLevel(Level.USER);
				// The name is the category of the last row read, while the map holds the entries
				// of every row that had a category.
				ptz.setName(categoryName);
				ptz.setTimezonesMap(tzmap);
				ptz.updateTimezonesAsJson(gson);
				
			}
			
			result.close();
		} catch(JdbcException e) {
			String message = e.getMessage(); 
			Utils.getStackTrace(e);
			logger.debug("getProvisioningTimezoneByModel: JdbcException: e.message=" + message);
			throw e;
		} finally {
			if(result != null) {
				logger.debug("getProvisioningTimezoneByModel: finally and close");
				result.close();
			}
		}

		return ptz;
	}	
	
	public ProvisioningTimezone getProvisioningTimezoneFromModelFile(String modelName) {
		ProvisioningTimezone ptz = null;
		// Per-model map files live in the user folder.
		String modelTimezoneMapDir = getUserDirPath();
		// getModelIniFile creates an empty file when none exists, so an unknown model gives an
		// empty Ini and a null result.
		File file = getModelIniFile(modelName, modelTimezoneMapDir);

		Ini ini = getIniFromFile(file);
		if(ini != null && !ini.isEmpty()) {
			Object[] objkeys =  ini.keySet().toArray();
			// Only the first section of the model file is used. A file without sections gives
			// null.
			String sKey = (String)(objkeys[0]);
			Profile.Section section = ini.get(sKey);
			ptz = ProvisioningTimezone.createProvisioningTimezoneFromIniSection(section, Level.USER, gson);
		} else {
			if (logger.isDebugEnabled()) logger.debug("getProvisioningTimezoneBy: modelName= " + modelName);
		}
		return ptz;
	}

	public static File getModelIniFile(String modelName, String modelTimezoneMapDir) {
		// modelName must not be null. Characters matched by the pattern are removed before the
		// name becomes part of the path; for example, model M gives <dir>/M_timezonemap.txt when
		// nothing in M matches.
		String modelNameCorrected  = modelName.replaceAll(ProvisioningTimezone.WRONG_CHARS_IN_FILE_NAMES, "");
		String modelTimezoneMapFile = modelTimezoneMapDir + File.separator + modelNameCorrected + "_timezonemap.txt";
		File file = new File(modelTimezoneMapFile);
		
		if(!file.exists()) {
			try {
				// A false result means the file already exists; it is only logged.
				if(!file.createNewFile()) {
					if (logger.isDebugEnabled())
						logger.debug("updateOrCreateModelTimezoneMap createNewFile(): false to create a " + modelTimezoneMapFile);
				}
			} catch (IOException ioe) {
				if (logger.isDebugEnabled()) logger.debug(Utils.getStackTrace(ioe));
			}
		}
		return file;
	}
	
	private void updateOrCreateModelTimezoneMapFile(String modelName, ProvisioningTimezone instance) {
		String modelTimezoneMapDir = getUserDirPath();
		
		File file = getModelIniFile(modelName, modelTimezoneMapDir);
		
		Ini ini = getIniFromFile(file);
		
		// The instance is written as a section into the model's Ini, which is then written back to
		// the same file.
		ProvisioningTimezone.fillIniSectionFromProvisioningTimezone(ini, instance);
		
		try {
			ini.store(file);
		}  catch (IOException e) {
			if (logger.isDebugEnabled()) logger.debug("updateOrCreateModelTimezoneMap ini.store:" + Utils.getStackTrace(e));
		}
	}

	private void updateOrCreateModelTimezoneMap(String modelName, ProvisioningTimezone instance) {
		return;
	}
	
	
	/**
	 * Any failure rolls back the current transaction and is rethrown as a RuntimeException
	 * carrying the SQL and message, so a failing insert in updateEntity stops before the commit.
	 */
	private void executeSQL(String sql, Object... params) {
		try {
			if (logger.isDebugEnabled()) logger.debug("updateTZM sql=" + sql);
			jdbcHelper.execute(sql, params);
		} catch(Exception e)  {
			jdbcHelper.rollbackTransaction();
			if (logger.isDebugEnabled()) logger.debug("rollbackTransaction");
			if (logger.isDebugEnabled()) logger.debug(Utils.getStackTrace(e));
			throw new RuntimeException("updateTZM:" + sql + " e=" + e.getMessage());
		}		
	}	
	
	@Override
	public ProvisioningTimezone updateEntity(ProvisioningTimezone instance) {
		
		String categoryName = instance.getName();
			
		Level level = instance.getLevel();
		
		// The category is looked up first on the instance's own level and, if absent, on the
		// opposite level, so a user map can take its phones from a system category.
		ProvisioningCategoryDao daoCtg = new ProvisioningCategoryDao(provisioningModelDirectory,gson);
		ProvisioningCategory category = daoCtg.getCategory(level, null, categoryName);
		if(category == null) {
			// Look the category up on the other level
			if(Level.USER.equals(level)) {
				level = Level.SYSTEM;
			} else if(Level.SYSTEM.equals(level)) {
				level = Level.USER;
			}
			category = daoCtg.getCategory(level, null, categoryName);
			if(category == null) {
				if (logger.isDebugEnabled()) logger.debug("updateEntity No category for this level:" + instance.getLevel());
			}
		}
		
		String sql = null;
		
		// Without a category the map is saved for no phone model.
		List<ProvisioningCategory.CategoryPhone> phones = category == null ? null : category.getPhones_list();
		
		// The delete and all inserts run in one transaction, so the table never shows a
		// half-written category.
		jdbcHelper.beginTransaction();
		
		// delete
		sql = "delete from timezone_map where category = ?";
		// Every row of the category is deleted whatever its model, so models no longer in the
		// category lose their rows.
		executeSQL(sql, categoryName);
			
		// One row is inserted per phone model per timezone entry; for example, 2 phones and 3
		// entries give 6 inserts. Without a category or phones only the delete runs.
		if(phones != null && phones.size() > 0){
			for(ProvisioningCategory.CategoryPhone categoryPhone : phones) {
				String modelName = categoryPhone.getPhone();
				Map<String, String> tzm = instance.getTimezonesMap();
				if( tzm!= null && tzm.size() > 0) {
					for(String key : tzm.keySet()) {
						String val =  tzm.get(key);
						// insert
						sql = "insert into timezone_map " +
							  "(category, model, tz_name, tz) " +
							  " values (?, ?, ?, ?)";
						
						executeSQL(sql, categoryName, modelName, key, val);
					}
				}
			}
		}
		jdbcHelper.commitTransaction();

		// The file written is always the user file, whatever the instance's level. This happens
		// after the commit, so an IOException here leaves the table updated and the file
		// unchanged.
		File file = userTimezonesFile;
		
		Ini ini = getIniFromFile(file);
		
		ProvisioningTimezone.fillIniSectionFromProvisioningTimezone(ini, instance);
		
		try {
			ini.store(file);
		} catch (IOException e) {
			if (logger.isDebugEnabled()) logger.debug("updateEntity ini.store:" + Utils.getStackTrace(e));
		}
		
		return instance;
	}

	private File getTimezonesFile(Level level) {
		// A null level is treated as SYSTEM; TENANT or any other level yields null.
		if(level == null) {
			level = Level.SYSTEM;
		}
		File categoriesFile = null;
		if(level.equals(Level.SYSTEM)) {
			categoriesFile = systemTimezonesFile;
		} else if(level.equals(Level.USER)) {
			categoriesFile = userTimezonesFile;
		} 
		return categoriesFile;
	}
	
	@Override
	public String deleteEntityIdsAsCSV(String idsList) {
		return idsList;
	}

	@Override
	public ProvisioningTimezone deleteEntity(String pkValue) {
		// A null or empty key returns a placeholder that carries that key as its name, and nothing
		// is deleted.
		if(pkValue == null || pkValue.isEmpty()) {
			ProvisioningTimezone empty = new ProvisioningTimezone();
			empty.setName(pkValue);
			return empty;
		}
		// Each item must have the form LEVEL:name. Sorting puts items of the same level next to
		// each other, so each level's file is loaded and stored once; for example,
		// "USER:b,SYSTEM:a,USER:c" becomes SYSTEM:a, USER:b, USER:c.
		String[] deleteArr =  pkValue.split(DELETE_LIST_SEPARATOR);
		if(deleteArr != null && deleteArr.length > 0) {
			Arrays.sort(deleteArr);
		}
		
		File file = null;
		Ini ini = null;
		String old_level = "";
		for(int i=0; i<deleteArr.length; i++) {
			
			String[] levelAndName = deleteArr[i].split(":");
			String sLevel = levelAndName[0];
			// An empty level part, as in ":a", counts as SYSTEM.
			if (sLevel == null || sLevel.isEmpty()) {
				sLevel = "SYSTEM";
			}
			String name = levelAndName[1];
			
			// When the level changes, the previous level's Ini is stored before the next file is
			// loaded; on the first pass ini is still null and storeIni does nothing.
			if(!old_level.equals(sLevel)) {
				old_level = sLevel;
				// store not empty ini
				storeIni(ini);
			
				// Level.valueOf throws IllegalArgumentException for a level name that is not a
				// Level constant.
				Level level = Level.valueOf(sLevel);
				file = getTimezonesFile(level);
							
				ini = getIniFromFile(file);
			
			}
			cascadeDeleteCategory(Level.valueOf(sLevel), name);
			// delete category from file
			ini.remove(name);
		}
		// Stores the file of the last level handled, which the loop only stores on a level change.
		storeIni(ini);
		
		// The returned entity is named by the whole input string, not by a single deleted
		// category.
		ProvisioningTimezone instance = new ProvisioningTimezone();
		instance.setName(pkValue);
		return instance;
	}
	
	private void cascadeDeleteCategory(Level level, String name) {
		// Deleting a system category also deletes the user category of the same name; deleting a
		// user category leaves the system one untouched.
		if(Level.SYSTEM.equals(level)) {
			deleteCategory(Level.USER, name);
		}
		
		deleteCategory(level, name);
	}
	
	private void deleteCategory(Level level, String categoryName) {
		ProvisioningTimezone category = getTimezonemap(level, categoryName);
		// The level's file is checked first, so the table rows and the section are only touched
		// when the category exists at that level.
		if(category == null) { // No category - no delete
			return;
		}
		
		String sql = null;
		sql = "delete from timezone_map where category = ?";
		// Removes the table rows for this category name across all models.
		executeSQL(sql, categoryName);
		
		
		File file = getTimezonesFile(level);
		Ini ini = getIniFromFile(file);
		
		ini.remove(categoryName);

		storeIni(ini);
	}
	
	/**
	 * store() without an argument writes back to the file the Ini was loaded from, as ini4j does
	 * for an Ini built from a File.
	 */
	private void storeIni(Ini ini) {
		if(ini != null) {
			try {
				ini.store();
			}  catch (IOException ioe) {
				if (logger.isDebugEnabled()) logger.debug(Utils.getStackTrace(ioe));
			}
		}
	}

	@Override
	public void deleteDetails(String pkValue) {
	}

	@Override
	public void insertDetails(ProvisioningTimezone t, String pkValue) {
	}

	@Override
	public void setDetailIdsAsCSV(ProvisioningTimezone t, List<List<String>> details) {
	}
		
	/**
	 * Builds one entity per section in file order, each tagged with the given level; returns null
	 * when the file cannot be read or has no sections.
	 */
	private List<ProvisioningTimezone> getTimezonesFromFile(File file, Level level) {
		List<ProvisioningTimezone> categories = null;
	
		Ini ini = getIniFromFile(file);
		if(ini != null) {
			Set<String> set = ini.keySet();
			if(set != null && set.size() > 0) {
				for(String categoryName : set) {
					if (logger.isDebugEnabled()) logger.debug("getTimezonesFromFile: level=" + level.getValue() +  " categoryName=" +  categoryName);
					Profile.Section section = ini.get(categoryName);
					ProvisioningTimezone category = ProvisioningTimezone.createProvisioningTimezoneFromIniSection(section, level, getGson());
					if(categories == null) {
						categories	= new ArrayList<ProvisioningTimezone>();
					}
					categories.add(category);
				}
			}
		}
		
		return categories;	
	}
	
	public List<ProvisioningTimezone> getTimezones(Level level) {
		List<ProvisioningTimezone> list = null;
		
		// No file for the level, as for TENANT, gives null.
		File file = getTimezonesFile(level);
		if(file != null) {
			list = getTimezonesFromFile(file, level);
		}
		
		return list;
	}

	public boolean isCategoryExist(ProvisioningTimezone entity) {
		Level level = entity.getLevel();
		String categoryName = entity.getName();
		
		// Existence is checked only in the entity's own level file.
		ProvisioningTimezone category = getTimezonemap(level, categoryName);
		return  category != null;
	}

	/**
	 * Returns the first entry whose name equals categoryName exactly, or null when the level has
	 * no file or no match.
	 */
	public ProvisioningTimezone getTimezonemap(Level level, String categoryName) {
		ProvisioningTimezone entity = null;
		List<ProvisioningTimezone> list = getTimezones(level);
		if(list == null) {
			return entity;
		}
		Iterator<ProvisioningTimezone> iterator = list.iterator();
		while(iterator.hasNext()) {
			ProvisioningTimezone candidate = iterator.next();
			if(candidate.getName().equals(categoryName)) {
				entity = candidate;
				break;
			}
		}
		return entity;
	}
	
	/**
	 * A newly made entity is only built in memory; nothing is written until it is passed to
	 * updateEntity.
	 */
	public ProvisioningTimezone getTimezonemapOrCreate(Level level, String categoryName) {
		ProvisioningTimezone result = getTimezonemap(level, categoryName);
		if (result == null) {
			result = new ProvisioningTimezone();
			result.setName(categoryName);
			result.setLevel(level);
		}
		return result;
	}
	
	/**
	 * categoryName must not be null; the search runs over the merged list for the level, so a
	 * system entry is found for a user caller.
	 */
	public ProvisioningTimezone getMergedTimezonemap(Level level, String categoryName) {
		ProvisioningTimezone result = null;
		List<ProvisioningTimezone> list = getMergedTimezonesBy(level);
		if(list == null || list.size() <= 0) {
			return result;
		}
		Iterator<ProvisioningTimezone> iterator = list.iterator();
		while(iterator.hasNext()) {
			ProvisioningTimezone candidate = iterator.next();
			if(categoryName.equals(candidate.getName())) {
				result = candidate;
				break;
			}
		}
		return result;		
	}

	/**
	 * level must not be null. The system list is always the base, as an empty list when the system
	 * file cannot be read. For USER or TENANT with a non-empty user file, both lists go through
	 * mergeTimezonemapLists; otherwise the system list is returned alone.
	 */
	private List<ProvisioningTimezone> getMergedTimezonesBy(Level level) {
		List<ProvisioningTimezone> categories	= null;
		
		File categoriesFile = systemTimezonesFile;
		List<ProvisioningTimezone> systemLevelTimezones = getTimezonesFromFile(categoriesFile, Level.SYSTEM);
		if (systemLevelTimezones == null) {
			systemLevelTimezones	= new ArrayList<ProvisioningTimezone>();
		}
		categories = systemLevelTimezones;
		
		if(level.equals(Level.USER) || level.equals(Level.TENANT)) {
			categoriesFile = userTimezonesFile;
			List<ProvisioningTimezone> userLevelTimezones = getTimezonesFromFile(categoriesFile, Level.USER);
			if(userLevelTimezones != null && userLevelTimezones.size() > 0) {
				categories	= ProvisioningTimezone.mergeTimezonemapLists(systemLevelTimezones, userLevelTimezones);
			}
		}
		
		return categories;
	} 
	
	public List<Ref> getCategoryRef(Map<String, String[]> parameters) {
		
		List<Ref> result = new ArrayList<Ref> ();
		// The value must be the name of a Level constant for Level.valueOf below.
		String level = Utils.getParameterAsString(parameters, "level");
		
		List<ProvisioningTimezone> categories = getMergedTimezonesBy(Level.valueOf(level));
		if(categories != null) {
			// The merged list is sorted by name and level before the refs are built, so the refs
			// come out in that order.
			Collections.sort(categories, new ProvisioningTimezoneComparator() );
		}
		
		for(ProvisioningTimezone timezone : categories) {

			Ref ref = createCategoryRef(timezone);
			result.add(ref);
		}
		
		return result;
	}
	
	private Ref createCategoryRef(ProvisioningTimezone category) {
		Ref ref = null;
		String k = "";
		String v = "";
		Level level = category.getLevel();
		String categoryName = category.getName();
		String colorPrefix = "";
		// Only user-level entries get the colored opening span.
		if(Level.USER.equals(level)) {
			colorPrefix = "<span style='" + ProvisioningTimezone.USER_STYLE_COLOR + "'>";
		}
		String colorSuffix = "</span>";
		
		// The key has the form <level value>|null|<name>; for level value V and name N it is
		// "V|null|N".
		k = level.getValue() + "|" + "null" + "|" + categoryName;
		v = colorPrefix + categoryName + REF_HTML_SEPARATOR   + level.getValue() + colorSuffix;
		
		ref = new Ref(k,  v);
		return ref;
	}

	public Gson getGson() {
		return gson;
	}

	public String getProvisioningModelDirectory() {
		return provisioningModelDirectory;
	}

	
}
