/*
 * Joins jdbchelper's row-to-bean and bean-to-statement roles with building the entity from request
 * parameters.
 */
package com.aldaro.pbx.cc.server.manager.entity;

import java.util.Map;

import jdbchelper.BeanCreator;
import jdbchelper.StatementMapper;

/**
 * Builds an entity from a result row or from request parameters, and binds it to the insert and
 * update statements of its DAO.
 */
public interface UniCreator<T> extends BeanCreator<T>, StatementMapper<T> {

	public T createBean(Map<String, String[]> parameters);

}
