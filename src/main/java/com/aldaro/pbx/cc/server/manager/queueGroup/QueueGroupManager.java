/*
 * Serves queue group CRUD requests as JSON. Request parameters or a primary key are turned into a
 * QueueGroup through its creator and handed to QueueGroupDao, and the returned bean or list is
 * wrapped with Utils and the stored Gson. The first getInstance call builds one instance together
 * with its DAO, and every later call returns that same instance whatever arguments it passes.
 * getList depends on whether a criteria list was set through setFilter(List).
 */
package com.aldaro.pbx.cc.server.manager.queueGroup;

import com.google.gson.Gson;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;
import com.aldaro.pbx.server.manager.entity.EntityManagerAbstract;

import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class QueueGroupManager extends EntityManagerAbstract<QueueGroup, QueueGroupDao>
{
	public static Logger logger = Logger.getLogger( QueueGroupManager.class ); 
	private static QueueGroupManager manager;
	private Gson gson;
	private QueueGroupDao dao;
	private List<Criteria> filter;

	/**
	 * The JdbcHelper and Gson from the first call are kept, and the arguments of later calls are
	 * ignored.
	 */
	public static QueueGroupManager getInstance( JdbcHelper jdbcHelper, Gson gson )
	{
		if( manager == null )
		{
			QueueGroupDao dao = new QueueGroupDao( jdbcHelper );
			manager = new QueueGroupManager( dao, gson );
		}
		return manager;
	}

	private QueueGroupManager( QueueGroupDao dao, Gson gson )
	{
		this.dao = dao;
		this.gson = gson;
	}

	@Override
	public String getHttpPkName()
	{
		return QueueGroup.httpPkName;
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

	@Override
	public String getList( Map<String, String[]> parameters )
	{
		List<QueueGroup> list = null;
		// The tenant comes from current_tenant_id and reaches getListBy only while filter is null;
		// once a criteria list is set, list stays null and null is wrapped.
		String tenantId = Utils.getParameterAsString( parameters, QueueGroup.httpTenantId );
		if( filter == null )
			list = dao.getListBy( tenantId );
		return Utils.wrapListAsResponse( list, gson );
	}

	@Override
	public String createEntity( Map<String, String[]> parameters )
	{
		// The bean's queues CSV is what QueueGroupDao.insertDetails writes to queue_group_queues
		// for the new group.
		QueueGroup queueGroup = QueueGroup.getCreator().createBean( parameters );
		QueueGroup createdQueueGroup = dao.insertEntity( queueGroup );
		return Utils.wrapOneAsResponse( createdQueueGroup, gson );
	}

	@Override
	public String deleteEntity( String pkValue )
	{
		// The response wraps the bean the DAO returns for the deleted key.
		QueueGroup queueGroup = dao.deleteEntity( pkValue );
		return Utils.wrapOneAsResponse( queueGroup, gson );
	}

	@Override
	public String getEntity( String pkValue )
	{
		QueueGroup queueGroup = dao.getEntity( pkValue );		
		return Utils.wrapOneAsResponse( queueGroup, gson );
	}

	@Override
	public String updateEntity( Map<String, String[]> parameters )
	{
		// An update needs the id parameter, because the bean's id binds the UPDATE's WHERE id
		// through mapStatement, and mapStatement leaves that parameter unbound when the id is
		// null.
		QueueGroup queueGroup = QueueGroup.getCreator().createBean( parameters );
		QueueGroup updatedQueueGroup = dao.updateEntity( queueGroup );
		return Utils.wrapOneAsResponse( updatedQueueGroup, gson );
	}

	@Override
	public QueueGroupDao getDao()
	{
		return dao;
	}

	public void setDao( QueueGroupDao dao )
	{
		this.dao = dao;
	}

	@Override
	protected QueueGroup createEntityFromDefault()
	{
		return null;
	}

	@Override
	public QueueGroup createBeanFromMap( Map parameters )
	{
		return null;
	}
}
