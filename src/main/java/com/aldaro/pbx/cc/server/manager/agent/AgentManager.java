/*
 * Exposes agent operations as JSON strings: each method turns request parameters into an Agent
 * through the Agent creator, delegates to the single AgentDao, and wraps the result with the
 * shared Gson. One instance serves the whole process and is built on the first getInstance call.
 */
package com.aldaro.pbx.cc.server.manager.agent;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

/** Agents manager
 *
 */
public class AgentManager extends EntityManagerAbstract<Agent, AgentDao> {
	private static AgentManager manager;
	private Gson gson;
	private AgentDao dao;
	/**
	 * Set through setFilter(List); getList only queries while it is null.
	 */
	private List<Criteria> filter;
		
	/** Supplier of one instance of manager, singleton
	 */
	public synchronized static AgentManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		if (manager == null)
			manager = new AgentManager(new AgentDao(jdbcHelper), gson);
		return manager;
	}
	
	private AgentManager(AgentDao dao, Gson gson) {
		this.dao = dao;
		this.gson = gson;
	}
	
	@Override
	public String getHttpPkName() {
		return "id";
	}

	@Override
	public void setFilter(Map<String, String[]> parameters) {
	}
	
	@Override
	public void setFilter(List<Criteria> filter) {
		this.filter = filter;		
	}
	
	public String getListForUser(Map<String, String[]> parameters) {
		List<Agent> list = dao.getListForUser(parameters);
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String getList(Map<String, String[]> parameters) {
		List<Agent> list = null;
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		// Once a filter has been set, no query runs and null is passed to wrapListAsResponse.
		if (filter == null) {
			list = dao.getListBy(tenantId);
		}
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public String createEntity(Map<String, String[]> parameters) {
		// The creator builds the bean from the request map, and the agent returned by insertEntity
		// is the one sent back.
		Agent agent = Agent.getCreator().createBean(parameters);
		Agent createdAgent = dao.insertEntity(agent);
		return Utils.wrapOneAsResponse(createdAgent, gson);
	}

	@Override
	public String deleteEntity(String pkValue) {
		Agent agent = dao.deleteEntity(pkValue);
		return Utils.wrapOneAsResponse(agent, gson);
	}

	@Override
	public String getEntity(String pkValue) {
		Agent agent = dao.getEntity(pkValue);
		return Utils.wrapOneAsResponse(agent, gson);
	}

	@Override
	public String updateEntity(Map<String, String[]> parameters) {
		Agent agent = Agent.getCreator().createBean(parameters);
		Agent updatedAgent = dao.updateEntity(agent);
		return Utils.wrapOneAsResponse(updatedAgent, gson);
	}

	@Override
	public AgentDao getDao() {
		return dao;
	}

	public void setDao(AgentDao dao) {
		this.dao = dao;
	}

	@Override
	protected Agent createEntityFromDefault() {
		return null;
	}
	@Override
	public Agent createBeanFromMap(Map parameters) {
		return null;
	}
	
}
