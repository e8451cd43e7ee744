/*
 * Extends the SQL-text contract with a row mapper and the JDBC helper that runs statements.
 */
package com.aldaro.pbx.cc.server.manager.entity;

import com.aldaro.pbx.server.manager.entity.EntityDaoSql;

import jdbchelper.JdbcHelper;

public interface EntityDao<T> extends EntityDaoSql<T> {
	
	public UniCreator<T> getCreator();
	
	public JdbcHelper getJdbcHelper();

}
