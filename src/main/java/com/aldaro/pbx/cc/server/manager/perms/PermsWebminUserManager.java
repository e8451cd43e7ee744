/*
 * Serves list, get, create, update and delete requests for webmin users as JSON, building beans
 * with PermsWebminUser's creator and passing them to one PermsWebminUserDao. A single static
 * instance is shared, so the JdbcHelper and Gson of the first getInstance call stay for its
 * lifetime, and later arguments are not used. Every answer is wrapped by Utils before it is
 * returned.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

/**
 * Manager for the webmin users and the permission groups they belong to.
 */
public class PermsWebminUserManager extends EntityManagerAbstract<PermsWebminUser, PermsWebminUserDao> {

	public static Logger logger = Logger.getLogger(PermsWebminUserManager.class);
	private static PermsWebminUserManager manager;
	private Gson gson;
	private PermsWebminUserDao dao;
	private List<Criteria> filter;

	public static PermsWebminUserManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		if (manager == null) {
			manager = new PermsWebminUserManager(new PermsWebminUserDao(jdbcHelper), gson);
		}
		return manager;
	}

	private PermsWebminUserManager(PermsWebminUserDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName() {
		return PermsWebminUser.httpPkName;
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {
	}

	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}

	@Override
	public String getList(Map<String, String[]> parameters) {
		// Always the full list: neither the request parameters nor the stored filter affect it,
		// and the null tenant reaches getSqlListByUser, which does not use it.
		List<PermsWebminUser> list = dao.getListBy((String) null);
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		PermsWebminUser instance = PermsWebminUser.getCreator().createBean(parameters);
		// The bean goes to the DAO as createBean built it from the parameters, and the response
		// wraps what insertEntity returns.
		PermsWebminUser createdInstance = dao.insertEntity(instance);
		return Utils.wrapOneAsResponse(createdInstance, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		PermsWebminUser instance = dao.deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		PermsWebminUser instance = dao.getEntity(pkValue);
		return Utils.wrapOneAsResponse(instance, gson);
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		// Shares createEntity's path except for the DAO call; the bean holds only what createBean
		// reads from the parameters.
		PermsWebminUser instance = PermsWebminUser.getCreator().createBean(parameters);
		PermsWebminUser updatedInstance = dao.updateEntity(instance);
		return Utils.wrapOneAsResponse(updatedInstance, gson);
	}

	@Override
	public PermsWebminUserDao getDao() {
		return dao;
	}

	@Override
	protected PermsWebminUser createEntityFromDefault() {
		return null;
	}

	@Override
	public PermsWebminUser createBeanFromMap(Map<String, String[]> parameters) {
		return null;
	}

}
