/*
 * Represents a tenant-scoped group of queues and converts it between three forms through the
 * shared static creator: a JDBC result row, an HTTP parameter map, and the positional parameters
 * of a prepared statement. A row carries id, tenant, name and description. The member queues are a
 * CSV string that comes from request parameters or from the DAO's detail loading, never from the
 * row mapper. HTTP names such as desc and current_tenant_id differ from the SQL columns
 * description and tenantid, and the constants and creator bridge the two.
 */
package com.aldaro.pbx.cc.server.manager.queueGroup;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class QueueGroup implements Entity<QueueGroup>
{
	public static final String httpPkName = "id";
	public static final String sqlPkName = "id";
	public static final String httpTenantId = "current_tenant_id";
	public static final String sqlTenantId = "tenantid";

	// @formatter:off
	private static UniCreator<QueueGroup> creator = new UniCreator<QueueGroup>() 
	{
		@Override
		public QueueGroup createBean( ResultSet rs ) throws SQLException
		{
			// queues is not read here because the row SELECTs in QueueGroupDao list no such
			// column; it stays null until the DAO attaches the details.
			QueueGroup entity = new QueueGroup();
			entity.setId( rs.getLong( "id" ) );
			entity.setTenantid( rs.getLong( QueueGroup.sqlTenantId ) );
			entity.setName( rs.getString( "name" ) );
			entity.setDesc( rs.getString( "description" ) );
			return entity;
		}

		@Override
		public QueueGroup createBean( Map<String, String[]> parameters )
		{
			QueueGroup entity = new QueueGroup();
			String tid = Utils.getParameterAsString( parameters, QueueGroup.httpTenantId );
			// A null, empty or literal "null" tenant (in any case) becomes a null tenant. Any
			// other value must parse as a long, otherwise Long.valueOf throws
			// NumberFormatException; for example "42" gives 42L and "abc" throws.
			if( tid == null || tid.isEmpty() || tid.equalsIgnoreCase( "null" ) )
				entity.setTenantid( null );
			else
				entity.setTenantid( Long.valueOf( tid ) );
			String sid = Utils.getParameterAsString( parameters, QueueGroup.httpPkName );
			// The id follows the same rule, so a create request without an id yields a bean whose
			// id is null.
			if( sid == null || sid.isEmpty() || sid.equalsIgnoreCase( "null" ) )
				entity.setId( null );
			else
				entity.setId( Long.valueOf( sid ) );
			entity.setName( Utils.getParameterAsString( parameters, "name" ) );
			entity.setDesc( Utils.getParameterAsString( parameters, "desc" ) );
			// queues keeps the request's CSV as sent, e.g. "sales,support", and
			// QueueGroupDao.insertDetails passes it on for the queue_group_queues table.
			entity.setQueues( Utils.getParameterAsString( parameters, "queues" ) );
			return entity;
		}

		@Override
		public void mapStatement( PreparedStatement stmt, QueueGroup r ) throws SQLException
		{
			// Positions 1 to 3 line up with both the INSERT column list and the UPDATE SET clause
			// in QueueGroupDao. setObject with BIGINT passes a null tenant with an explicit SQL
			// type.
			stmt.setObject( 1, r.getTenantid(), java.sql.Types.BIGINT );
			stmt.setString( 2, r.getName() );
			stmt.setString( 3, r.getDesc() );
			Long id = r.getId();
			try
			{
				// Position 4 is the UPDATE's WHERE id, so it is bound only for a non-null id; the
				// three-parameter INSERT leaves it unset.
				if( id != null )
					stmt.setLong( 4, r.getId() );
			} catch( SQLException e )
			{
			}
		}
	};
	// @formatter:on

	public static UniCreator<QueueGroup> getCreator()
	{
		return creator;
	}

	private Long id;
	private String name;
	private String desc;
	private Long tenantid;
	private String queues;

	public QueueGroup()
	{
	}

	@Override
	public String getEntityIdAsString()
	{
		return Long.toString( id );
	}

	@Override
	public String getHttpPkName()
	{
		return QueueGroup.httpPkName;
	}

	public Long getId()
	{
		return id;
	}

	public void setId( Long id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc( String desc )
	{
		this.desc = desc;
	}

	public Long getTenantid()
	{
		return tenantid;
	}

	public void setTenantid( Long tenantid )
	{
		this.tenantid = tenantid;
	}

	public String getQueues()
	{
		return queues;
	}

	public void setQueues( String queuesAsCSV )
	{
		queues = queuesAsCSV;
	}
}
