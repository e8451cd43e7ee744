/*
 * Reads metadata items from JSON files in the directory given at construction. getListByFilter is
 * the only query that does work. It takes a file-name wildcard from the metaFile criterion and an
 * optional item name from the name criterion. It then parses the response.data array of each
 * matching file and turns each element into a MetaDataItem through the given Gson. The other
 * EntityDao methods return null, zero or their input, or do nothing.
 */
package com.aldaro.pbx.server.manager.metaFile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

public class MetaDataDao implements EntityDao<MetaDataItem>{

	public static Logger logger = Logger.getLogger(MetaDataDao.class);

	private String metaFilePath;
	private File directory;
	private Gson gson;

	public MetaDataDao(String metaFilePath, Gson gson) {
		this.metaFilePath = metaFilePath;
		directory = new File(metaFilePath); 
		this.gson = gson;
	}

	@Override
	public List<MetaDataItem> getListBy(String... value) {

		return null;
	}

	@Override
	public List<MetaDataItem> getListBy(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public int getRecordsCountBy(Map<String, String[]> parameters) {
		return 0;
	}

	@Override
	public List<MetaDataItem> getListByFilter(List<Criteria> criteria) {

		// The list is created lazily, so null rather than an empty list comes back when nothing
		// matches.
		List<MetaDataItem> metaDataItems = null;
		String fileName =  "";
		String metaDataItemName = null;
		if (criteria != null && criteria.size() > 0) {

			// Criteria with other field names are ignored; a later criterion overwrites an earlier
			// one with the same field name.
			for(Criteria item : criteria) {
				if ( "metaFile".equals(item.getFieldName()) )
					fileName = item.getValue();
				if ( getHttpPkName().equals( item.getFieldName() ) ) 
					metaDataItemName = item.getValue();
			}

		}

		// A null directory filter keeps listFiles from descending into subdirectories, so only
		// files directly in the directory are read.
		IOFileFilter fileFilter = new WildcardFileFilter(fileName);
		Collection<File> list = FileUtils.listFiles(directory, fileFilter, null);
		if (list != null && !list.isEmpty()) {

			for(File file: list) {
				try {
					String json = FileUtils.readFileToString(file);
					JsonParser parser = new JsonParser();
					// A file without a response object or without status and data fails with an
					// unchecked exception that leaves the method. Only read errors are caught
					// below.
					JsonObject jsonObject = parser.parse(json).getAsJsonObject();
					JsonObject response = jsonObject.get("response").getAsJsonObject();
					response.get("status").getAsInt();
					JsonArray data = response.get("data").getAsJsonArray();

					for (int i = 0; i < data.size(); i++) { 
						JsonElement element = data.get(i);
						if (element.isJsonArray()) {
							logger.debug("isJsonArray: " + element.toString()); 
						} else if (element.isJsonObject()) {
							logger.debug("isJsonObject: " + element.toString());			
						} 
						MetaDataItem metaDataItem = gson.fromJson(element.toString(), MetaDataItem.class); 
						// The id is the element's index in its own file's data array, so ids
						// restart at 0 for each file, e.g. the third element gets id 2.
						metaDataItem.setId(i);
						// With a name given, the first matching element in a file is added and the
						// rest of that file is skipped, but later files are still searched.
						// Without a name, every element is added.
						if (metaDataItemName != null) {
							if (metaDataItemName.equals(metaDataItem.getName())) {
								if (metaDataItems == null)
									metaDataItems = new ArrayList<MetaDataItem>();
								metaDataItems.add(metaDataItem);
								break;
							}
						} else {
							if (metaDataItems == null)
								metaDataItems = new ArrayList<MetaDataItem>();
							metaDataItems.add(metaDataItem);
						}
					}

				} catch (IOException e) {
					// A file that cannot be read is logged at debug level and skipped.
					logger.debug(Utils.getStackTrace(e)); 
				}
			}
		}		

		return metaDataItems;
	}


	/**
	 * Holds a status and a typed data list, matching the shape of a file's response object.
	 */
	class MetaDataResponse<T> {
		int status;
		List<T> data;

		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public List<T> getData() {
			return data;
		}
		public void setData(List<T> data) {
			this.data = data;
		}
	}

	/**
	 * The field name of the criterion that selects a single item by its name property.
	 */
	private String getHttpPkName() {
		return "name";
	}

	@Override
	public MetaDataItem getEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public MetaDataItem createEntity(String pkValue) {
		return null;
	}

	@Override
	public MetaDataItem insertEntity(MetaDataItem t) {
		return null;
	}

	@Override
	public MetaDataItem updateEntity(MetaDataItem t) {
		return null;
	}

	@Override
	public MetaDataItem deleteEntity(String pkValue) {
		return null;
	}

	@Override
	public String deleteEntityIdsAsCSV(String pkValuesAsCsv) {
		// Returns the given ids unchanged; nothing is deleted.
		return pkValuesAsCsv;
	}

	@Override
	public void deleteDetails(String pkValue) {
	}

	@Override
	public void insertDetails(MetaDataItem t, String pkValue) {
	}

	@Override
	public void setDetailIdsAsCSV(MetaDataItem t, List<List<String>> details) {
	}

	@Override
	public List<MetaDataItem> getListBy(String tenantId) {
		return null;
	}

	@Override
	public MetaDataItem getEntity(String pkValue) {
		return null;
	}


}
