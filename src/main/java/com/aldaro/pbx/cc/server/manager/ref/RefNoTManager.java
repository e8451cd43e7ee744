/*
 * Gives one manager per table name for reference tables without a tenantid column, reusing all of
 * RefManager's request handling with a DAO built with tenant false.
 */
package com.aldaro.pbx.cc.server.manager.ref;

import com.google.gson.Gson;

import java.util.HashMap;

import jdbchelper.JdbcHelper;

/**
 * Manager for the rows of a reference table that has no tenant (such as perms_feature_groups).
 */
public class RefNoTManager extends RefManager {

	/**
	 * Kept apart from RefManager's map, so the same table name can have both a tenant and a
	 * no-tenant manager.
	 */
	private static HashMap<String, RefNoTManager> managers = new HashMap<String, RefNoTManager>();

	public static synchronized RefNoTManager getInstance(JdbcHelper jdbcHelper, Gson gson, String tableName) {
		RefNoTManager manager = managers.get(tableName);
		if (manager == null) {
			manager = new RefNoTManager(new RefItemDao(jdbcHelper, tableName, false), gson);
			managers.put(tableName, manager);
		}
		return manager;
	}

	private RefNoTManager(RefItemDao dao, Gson gson) {
		super(dao, gson);
	}

}
