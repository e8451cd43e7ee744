/*
 * Contract through which generic managers find an entity's key and the request parameter that
 * names it.
 */
package com.aldaro.pbx.server.manager.entity;

/**
 * An entity that the managers and DAOs handle: it names the request parameter of its primary
 * key and gives its key as a string.
 */
public interface Entity<E> {

	public String getEntityIdAsString();

	public String getHttpPkName();

}
