/*
 * Holds one named mapping from basic timezone keys to model-specific timezone values, tagged with
 * a level, and moves it between INI sections, HTTP request parameters and JSON. The map is the
 * working form; the timezones string is a key-sorted JSON list of {"k","v"} objects, rebuilt from
 * the map by updateTimezonesAsJson, so that call must follow any change to the map. Lists from a
 * parent and a child level are merged by name, with the child's values winning, and instances can
 * be filtered against criteria on name and level.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class ProvisioningTimezone implements Entity<ProvisioningTimezone> {


	public static final String httpPkName = "name";
	public static final String HTTP_LEVEL = "level";
	public static final String USER_STYLE_COLOR = "color:#d64949;";
	public static final String PIPE_SEPARATOR = "|";
	public static final String REF_HTML_SEPARATOR = "&nbsp;&nbsp;|&nbsp;&nbsp;";
	public static final String WRONG_CHARS_IN_FILE_NAMES = "[:\\\\/*\"?|<>']";

	private Level level;
	private String name;
	private String timezones;
	/**
	 * Gson skips transient fields by default, so serialized instances carry only the JSON string,
	 * not this map.
	 */
	private transient Map<String, String> timezonesMap;

	public static ProvisioningTimezone createProvisioningTimezoneFromIniSection(
			Profile.Section section, Level level, Gson gson) {
		ProvisioningTimezone entity = null;
		if (section != null) {
			entity = new ProvisioningTimezone();
			entity.setLevel(level);
			entity.setName(section.getName());
			// The section itself is stored as the map with no copy, so later edits to one show in
			// the other.
			entity.setTimezonesMap(section);
			entity.updateTimezonesAsJson(gson);
		}
		return entity;
	}

	@SuppressWarnings("unchecked")
	public static void fillIniSectionFromProvisioningTimezone(Ini ini,
			ProvisioningTimezone entity) {
		// Any existing section is removed first so keys missing from the map do not survive. A
		// null or empty map leaves the section removed and not recreated.
		String sectionName = entity.getName();
		Profile.Section section = ini.get(sectionName);
		if (section != null) {
			ini.remove(section);
		}
		Map<String, String> map = entity.getTimezonesMap();
		if (map != null && map.size() > 0) {
			Set<String> tzkeys = map.keySet();
			for (String tzkey : tzkeys) {
				ini.put(sectionName, tzkey, map.get(tzkey));
			}
		}
	}

	public ProvisioningTimezone() {
	}

	public ProvisioningTimezone(Map<String, String[]> parameters, Gson gson) {
		String name = Utils.getParameterAsString(parameters, getHttpPkName());
		// The pipe is escaped because split takes a regex. For "user|Main", level becomes USER and
		// name "Main". With three or more parts the first is the level, the last is the name, and
		// the middle parts are dropped. A level text that matches no Level constant makes valueOf
		// throw.
		String[] parts = name.split("\\" + PIPE_SEPARATOR);
		if (parts.length > 1) {
			setName(parts[parts.length - 1]);
			String slevel = parts[0];
			setLevel(Level.valueOf(slevel.toUpperCase()));
		} else {
			setName(name);
			setLevel(Level.USER);
		}
		String timezones = Utils.getParameterAsString(parameters, "timezones");
		Map<String, String> timezoneMap = convertTimezonesJsonToMap(timezones,
				gson);
		setTimezonesMap(timezoneMap);
		updateTimezonesAsJson(gson);
	}

	/**
	 * Expects a JSON array of objects with "k" and "v" entries. Null, empty or "[]" input yields
	 * null rather than an empty map, and a repeated "k" keeps its last value.
	 */
	private Map<String, String> convertTimezonesJsonToMap(String timezones,
			Gson gson) {
		Map<String, String> map = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (timezones != null && timezones.length() > 0) {
			// The raw list class is passed, so Gson fills the list with its own generic maps; only
			// entries read as strings fit the declared types.
			list = gson.fromJson(timezones, list.getClass());
		}
		if (list != null && list.size() > 0) {
			map = new HashMap<String, String>();
			for (Map<String, String> m : list) {
				String basicTZ = m.get("k");
				String modelTZ = m.get("v");
				map.put(basicTZ, modelTZ);
			}
		}
		return map;
	}

	public void updateTimezonesAsJson(Gson gson) {
		String result = null;
		Map<String, String> tzm = getTimezonesMap();
		// A null or empty map stores null as the JSON string.
		if (tzm != null && tzm.size() > 0) {

			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			List<String> lkeys = new ArrayList<String>();
			for (String basictz : tzm.keySet()) {

				lkeys.add(basictz);
			}
			if (lkeys != null) {
				// Keys are sorted so the output is stable: {b=2, a=1} gives
				// [{"k":"a","v":"1"},{"k":"b","v":"2"}].
				Collections.sort(lkeys);
			}
			for (String basictz : lkeys) {
				String customtz = tzm.get(basictz);
				Map<String, String> m = new HashMap<String, String>();
				m.put("k", basictz);
				m.put("v", customtz);
				list.add(m);
			}
			result = gson.toJson(list, list.getClass());
		}
		setTimezones(result);
	}

	/**
	 * If either side is null, the other object is returned as is. Otherwise the child's timezones
	 * override the parent's of the same key.
	 */
	private static ProvisioningTimezone mergeTimezonemaps(
			ProvisioningTimezone parent, ProvisioningTimezone child) {

		if (child == null) {
			return parent;
		} else if (parent == null) {
			return child;
		}

		ProvisioningTimezone entity = new ProvisioningTimezone();
		// The result takes the child's level and name. With parent {A=1, B=2} and child {B=3}, the
		// merged map is {A=1, B=3}, because the child's putAll runs second.
		entity.setLevel(child.getLevel());
		entity.setName(child.getName());
		Map<String, String> map = new HashMap<String, String>();
		if (parent.getTimezonesMap() != null) map.putAll(parent.getTimezonesMap());
		if (child.getTimezonesMap() != null) map.putAll(child.getTimezonesMap());
		entity.setTimezonesMap(map);
		entity.updateTimezonesAsJson(new Gson());

		return entity;
	}

	public static List<ProvisioningTimezone> mergeTimezonemapLists(
			List<ProvisioningTimezone> parentCategories,
			List<ProvisioningTimezone> childCategories) {
		List<ProvisioningTimezone> categories = null;
		// When one side is empty, the other list itself is returned, which may be null.
		if (parentCategories == null || parentCategories.size() == 0) {
			return childCategories;
		} else if (childCategories == null || childCategories.size() == 0) {
			return parentCategories;
		} else {
			// Each parent is merged with every child of the same name, so two same-named children
			// yield two merged entries. Unmatched parents are kept unchanged, in parent order.
			for (ProvisioningTimezone parent : parentCategories) {
				boolean isParentMerged = false;
				for (ProvisioningTimezone child : childCategories) {
					if (parent.getName().equals(child.getName())) {
						if (categories == null) {
							categories = new ArrayList<ProvisioningTimezone>();
						}
						categories.add(mergeTimezonemaps(parent, child));
						isParentMerged = true;
					}
				}
				if (!isParentMerged) {
					if (categories == null) {
						categories = new ArrayList<ProvisioningTimezone>();
					}
					categories.add(parent);
				}
			}
			// Children whose names are not yet in the result are appended after all parents.
			for (ProvisioningTimezone child : childCategories) {
				boolean isChildMerged = false;
				if (categories != null) {
					for (ProvisioningTimezone category : categories) {
						if (child.getName().equals(category.getName())) {
							isChildMerged = true;
							break;
						}
					}
				}
				if (!isChildMerged) {
					if (categories == null) {
						categories = new ArrayList<ProvisioningTimezone>();
					}
					categories.add(child);
				}
			}
		}

		return categories;
	}

	/**
	 * For name, "equals" needs an exact match and "iContains" a case-insensitive substring. For
	 * level, "equals" compares case-insensitively against Level.getValue(), and "all" matches any
	 * level. Other fields and operators let the instance pass.
	 */
	public boolean ifMeet(Criteria criteria) {
		String fieldName = criteria.getFieldName();
		String operator = criteria.getOperator();
		String value = criteria.getValue();
		if (fieldName.equals("name")) {
			if ("equals".equals(operator)) {
				if (!getName().equals(value)) {
					return false;
				}
			} else if ("iContains".equals(operator)) {
				return (getName().toLowerCase().indexOf(value.toLowerCase()) != -1);
			}
		} else if (fieldName.equals("level")) {
			if (!(operator.equals("equals"))) {

			} else {
				if (!"all".equals(value)) {
					if (!getLevel().getValue().equalsIgnoreCase(value)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Every criterion must pass; a null or empty list accepts the instance.
	 */
	public boolean isMeetCriteriaList(List<Criteria> criteria) {
		boolean result = true;
		if (criteria != null && criteria.size() > 0) {
			for (Criteria cr : criteria) {
				if (!ifMeet(cr)) {
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for a null or empty list; if two entries share a name, the later one wins.
	 */
	public static Map<String, ProvisioningTimezone> convertToMap(
			List<ProvisioningTimezone> list) {
		Map<String, ProvisioningTimezone> map = null;
		if (list != null && list.size() > 0) {
			map = new HashMap<>();
			for (int i = 0; i < list.size(); i++) {
				ProvisioningTimezone pt = list.get(i);
				String name = pt.getName();
				map.put(name, pt);
			}
		}
		return map;
	}

	@Override
	public String toString() {
		return "ProvisioningTimezone:[" + getName() + "\n" +
				"level=" + getLevel() + "\n" +
				"]";
	}

	/**
	 * The name alone identifies the entity, matching httpPkName as the request key.
	 */
	@Override
	public String getEntityIdAsString() {
		return name;
	}


	@Override
	public String getHttpPkName() {
		return httpPkName;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getTimezonesMap() {
		return timezonesMap;
	}

	public void setTimezonesMap(Map<String, String> timezonesMap) {
		this.timezonesMap = timezonesMap;
	}

	public String getTimezones() {
		return timezones;
	}

	public void setTimezones(String timezones) {
		this.timezones = timezones;
	}

}
