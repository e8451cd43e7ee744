/*
 * Wraps a DataSource in JdbcHelper and keeps four connection settings beside it, which the setters
 * fill in and isConnectionPropertiesChanged compares against new values.
 */
package com.aldaro.pbx.cc.server.jsonservice;

import java.util.Objects;

import javax.sql.DataSource;

import jdbchelper.JdbcHelper;

/**
 * A JdbcHelper that remembers the connection properties it was made with, so the factory can
 * tell when the settings have changed.
 */
public class TLJdbcHelper extends JdbcHelper {

	public enum SqlServerType { MYSQL };

	private String hostname;
	private String dbname;
	private String user;
	private String password;

	public TLJdbcHelper(SqlServerType sqlServerType, DataSource dataSource) {
		super(dataSource);
	}

	/**
	 * True when any of the four differs; Objects.equals counts two nulls as equal, so with no
	 * setter called only all-null arguments report unchanged.
	 */
	public boolean isConnectionPropertiesChanged(String hostname, String dbname, String user, String password) {
		return !(Objects.equals(this.hostname, hostname) && Objects.equals(this.dbname, dbname)
				&& Objects.equals(this.user, user) && Objects.equals(this.password, password));
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setDbname(String dbname) {
		this.dbname = dbname;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
