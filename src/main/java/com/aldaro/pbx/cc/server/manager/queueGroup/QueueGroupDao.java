/*
 * Supplies the SQL and detail-table wiring that EntityDaoAbstract uses to persist queue groups.
 * The queue_groups table holds the group row, and queue_group_queues holds member queue names
 * keyed by queue_group_id. Bean conversion is delegated to QueueGroup's creator, so the parameter
 * order in the insert and update SQL must match its mapStatement. The index of each query in
 * getSqlList4Details is the index setDetailIdsAsCSV reads back. The class also resolves the queue
 * names that belong to a set of group ids.
 */
package com.aldaro.pbx.cc.server.manager.queueGroup;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class QueueGroupDao extends EntityDaoAbstract<QueueGroup>
{
	public static Logger logger = Logger.getLogger( QueueGroupDao.class );

	public QueueGroupDao( JdbcHelper jdbcHelper )
	{
		this.jdbcHelper = jdbcHelper;
	}

	@Override
	public UniCreator<QueueGroup> getCreator()
	{
		return QueueGroup.getCreator();
	}

	@Override
	public QueueGroup createEntity( String pkValue )
	{
		QueueGroup entity = new QueueGroup();
		// Long.valueOf throws NumberFormatException for a non-numeric key.
		entity.setId( Long.valueOf( pkValue ) );
		return entity;
	}

	@Override
	public String getSqlListByUser( String tenantId )
	{
		// When tenantId is empty, no WHERE clause is added and the groups of every tenant are
		// listed; otherwise the single ? takes the tenant. Rows are sorted by name.
		String sql = "SELECT id, tenantid, name, description FROM queue_groups"
			+ (UtilsServer.isValueEmpty( tenantId ) ? "" : " WHERE tenantid = ?") + " ORDER BY name";
		return sql;
	}

	@Override
	public String getSqlDelete()
	{
		String sql = "DELETE " + " FROM queue_groups WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV( String idsAsCSV )
	{
		StringBuilder ids = new StringBuilder();
		// Ids are parsed to Long and joined again, so only numbers reach the concatenated SQL; for
		// example " 3, ,7" becomes "3,7" and gives id in (3,7).
		for( Long id : parseIds( idsAsCSV ) )
		{
			if( ids.length() > 0 )
				ids.append( "," );
			ids.append( id );
		}
		String sql = "DELETE FROM queue_groups WHERE id in (" + ids + ")";
		return sql;
	}

	@Override
	public String getSqlUpdate()
	{
		// @formatter:off
		return "UPDATE queue_groups"
				+" SET tenantid = ?"
				+ ", name = ?"
				+ ", description = ?"
				+ " WHERE id = ?";
		// @formatter:on
	}

	@Override
	public List<String> getSqlList4Details()
	{
		List<String> list = new ArrayList<>();
		// The single detail query reads a group's member queue names, and setDetailIdsAsCSV takes
		// its result at index 0.
		list.add( "SELECT queue_name FROM queue_group_queues c WHERE queue_group_id = ?" );
		return list;
	}

	@Override
	public String getSqlEntityById()
	{
		String sql = "SELECT id, tenantid, name, description FROM queue_groups WHERE id = ? ";
		return sql;
	}

	@Override
	public void setDetailIdsAsCSV( QueueGroup queueGroup, List<List<String>> details )
	{
		// details.get(0) is the result of the first query in getSqlList4Details, joined as CSV
		// into queues.
		queueGroup.setQueues( Utils.getListAsCSV( details.get( 0 ) ) );
	}

	@Override
	public String getSqlInsert()
	{
		String sql = "INSERT INTO queue_groups (tenantid, name, description) VALUES (?, ?, ?)";
		return sql;
	}

	@Override
	public void deleteDetails( String pkValue )
	{
		deleteDetails( "queue_group_queues", "queue_group_id", pkValue );
	}

	@Override
	public void insertDetails( QueueGroup queueGroup, String queueGroupId )
	{
		String queuesAsCSV = queueGroup.getQueues();
		// The CSV of member names is bound as VARCHAR into queue_name and linked to queueGroupId
		// through queue_group_id.
		insertDetails( "queue_group_queues", "queue_group_id", "queue_name", Types.VARCHAR, queuesAsCSV,
			queueGroupId );
	}

	/**
	 * Returns the queue_name values of every listed group as one CSV string.
	 */
	public String getQueueIdsByGroupIds( String groupIdsAsCSV )
	{
		List<Long> groupIds = parseIds( groupIdsAsCSV );
		// A null or empty id list returns the CSV of an empty list without querying, so no empty
		// IN () clause is built.
		if( groupIds.isEmpty() )
			return Utils.getListAsCSV( new ArrayList<String>() );
		StringBuilder placeholders = new StringBuilder();
		// Builds one placeholder per id, e.g. ids 4,9 give IN (?,?), and the ids are bound in the
		// same order.
		for( int i = 0; i < groupIds.size(); i++ )
		{
			if( i > 0 )
				placeholders.append( "," );
			placeholders.append( "?" );
		}
		String sql = "SELECT qg.queue_name FROM queue_group_queues qg WHERE qg.queue_group_id IN (" + placeholders + ")";
		List<String> ids = jdbcHelper.queryForStringList( sql, groupIds.toArray() );
		return Utils.getListAsCSV( ids );
	}

	/**
	 * A null input gives an empty list. Entries that are blank after trimming are skipped, and any
	 * other non-numeric entry throws NumberFormatException.
	 */
	private static List<Long> parseIds( String idsAsCSV )
	{
		List<Long> ids = new ArrayList<>();
		if( idsAsCSV == null )
			return ids;
		for( String part : idsAsCSV.split( "," ) )
		{
			String trimmed = part.trim();
			if( !trimmed.isEmpty() )
				ids.add( Long.valueOf( trimmed ) );
		}
		return ids;
	}

	@Override
	public List<QueueGroup> getListByFilter( List<Criteria> criteria )
	{
		return null;
	}

	@Override
	public QueueGroup getEntity( Map<String, String[]> parameters )
	{
		return null;
	}

}
