/*
 * Exposes CRUD operations on Queue entities as JSON strings. Each method turns request parameters
 * or a primary key into a Queue through Queue's creator, hands it to QueueDao, and wraps the
 * result with Utils and the stored Gson. One instance is built lazily on the first getInstance
 * call and returned on every later call. Whether getList queries by tenant depends on the criteria
 * list stored by setFilter(List).
 */
package com.aldaro.pbx.cc.server.manager.queue;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

public class QueueManager extends EntityManagerAbstract<Queue, QueueDao>
{
	private static QueueManager manager;
	private Gson gson;
	private QueueDao	dao;
	private List<Criteria> filter;

	/**
	 * Synchronized so that concurrent first calls create only one manager; the JdbcHelper and Gson
	 * from that first call are kept, and later arguments are ignored.
	 */
	public synchronized static QueueManager getInstance(JdbcHelper jdbcHelper, Gson gson)
	{
		if( manager == null )
			manager = new QueueManager( new QueueDao( jdbcHelper ), gson );
		return manager;
	}

	private QueueManager( QueueDao dao, Gson gson )
	{
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName()
	{
		return "id";
	}

	@Override
	public void setFilter( Map<String, String[]> parameters )
	{
	}

	@Override
	public void setFilter( List<Criteria> filter )
	{
		this.filter = filter;
	}

	public String getListForUser( Map<String, String[]> parameters )
	{
		// The raw parameter map goes straight to the DAO, which picks out whatever user or tenant
		// values it needs.
		List<Queue> list = dao.getListForUser( parameters );
		return Utils.wrapListAsResponse( list, gson );
	}

	@Override
	public String getList( Map<String, String[]> parameters )
	{
		List<Queue> list = null;
		// The tenant comes from the current_tenant_id request parameter, and the tenant query runs
		// only while no criteria list has been set; once filter is non-null, list stays null and
		// null is what gets wrapped.
		String tenantId = Utils.getParameterAsString( parameters, "current_tenant_id" );
		if( filter == null )
			list = dao.getListBy( tenantId );
		return Utils.wrapListAsResponse( list, gson );
	}

	@Override
	public String createEntity( Map<String, String[]> parameters )
	{
		// Create and update share the same parameter-to-bean conversion, and the response wraps
		// the bean the DAO returns, not the input bean.
		Queue queue = Queue.getCreator().createBean( parameters );
		Queue createdQueue = dao.insertEntity( queue );
		return Utils.wrapOneAsResponse( createdQueue, gson );
	}

	@Override
	public String deleteEntity( String pkValue )
	{
		Queue queue = dao.deleteEntity( pkValue );
		return Utils.wrapOneAsResponse( queue, gson );
	}

	@Override
	public String getEntity( String pkValue )
	{
		Queue queue = dao.getEntity( pkValue );		
		return Utils.wrapOneAsResponse( queue, gson );
	}

	@Override
	public String updateEntity( Map<String, String[]> parameters )
	{
		Queue queue = Queue.getCreator().createBean( parameters );
		Queue updatedQueue = dao.updateEntity( queue );
		return Utils.wrapOneAsResponse( updatedQueue, gson );
	}

	@Override
	public QueueDao getDao()
	{
		return dao;
	}

	public void setDao( QueueDao dao )
	{
		this.dao = dao;
	}

	protected Queue createEntityFromDefault()
	{
		return null;
	}

	@Override
	public Queue createBeanFromMap( Map parameters )
	{
		return null;
	}

}
