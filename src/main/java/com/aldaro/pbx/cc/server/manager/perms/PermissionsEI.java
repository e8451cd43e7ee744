/*
 * Holds one permission row's reference to an entity and one of its instances, and fills in the
 * instance labels for a whole list at once. fillEIListWithInstanceValues groups the list by entity
 * id. For each entity it collects the instance ids into a comma-joined string and remembers the
 * table, key column and label column from the first row seen. It then runs one query per entity
 * that maps key to label, and only after all queries succeed writes each label into its row's
 * instance field. checkIdentifier vets the table and column names taken from the rows before they
 * are put into SQL text.
 */
package com.aldaro.pbx.cc.server.manager.perms;

import com.aldaro.pbx.cc.server.UtilsServer;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;
import jdbchelper.QueryResult;

import org.apache.log4j.Logger;

public class PermissionsEI {

	public static Logger logger = Logger.getLogger(PermissionsEI.class);
	
	private Long entityid;
	private String entity;
	private Long instanceid;
	private String instance;
	/**
	 * These three fields are transient, so default Java serialization skips them; they only carry
	 * the lookup settings that fillEIListWithInstanceValues reads.
	 */
	private transient String dbtable;
	private transient String pk_field;
	private transient String label_field;
	
	public PermissionsEI() {
	}

	public PermissionsEI(Long entityid, String entity, Long instanceid,
			String instance, String dbtable, String pk_field, String label_field) {
		super();
		this.entityid = entityid;
		this.entity = entity;
		this.instanceid = instanceid;
		this.instance = instance;
		this.dbtable = dbtable;
		this.pk_field = pk_field;
		this.label_field = label_field;
	}

	/**
	 * Resolves the instance label of every row in place. When tenantId is not empty or zero by
	 * UtilsServer.isValueEmptyOrZero, every lookup is limited to that tenant, and tenantId must
	 * then parse as a long. Rows missing either id are skipped and keep their instance value. A
	 * JdbcException is logged and rethrown; since labels are written only after the query loop, a
	 * failure leaves every row unchanged.
	 */
	public static <T extends PermissionsEI> void fillEIListWithInstanceValues(
			List<T> list, String tenantId, JdbcHelper jdbcHelper
	) {
		HashMap<Long, String> entityInstanceHashMap = null;
		HashMap<Long, String[]> entityDbParamsHashMap = null;
		// A null or empty list returns at once without touching the database.
		if (list != null && list.size() > 0) {
			for (PermissionsEI rp : list) {
				Long entityid = rp.getEntityid();
				Long instanceid = rp.getInstanceid();
				if (entityid != null && instanceid != null) {
					if (entityInstanceHashMap == null) {
						entityInstanceHashMap = new HashMap<>();
					}
					// buffering instances
					String values = entityInstanceHashMap.get(entityid);
					if (values != null) {
						// Ids are appended as they come, so duplicates repeat: rows (entity 3,
						// instance 7), (3, 9) and (3, 7) give "7,9,7", which the IN list treats as
						// 7 and 9.
						values = values + "," + instanceid.toString();
						entityInstanceHashMap.put(entityid, values);
					} else {
						entityInstanceHashMap.put(entityid, instanceid.toString());
					}
					// getting db params
					if (entityDbParamsHashMap == null) {
						entityDbParamsHashMap = new HashMap<>();
					}
					String[] entityDbParams = entityDbParamsHashMap.get(entityid);
					// Only the first row of each entity supplies table and columns; later rows of
					// the same entity with other settings are not consulted.
					if (entityDbParams == null) {
						entityDbParams = new String[]{
							rp.getDbtable(), rp.getPk_field(), rp.getLabel_field()
						};
						entityDbParamsHashMap.put(entityid, entityDbParams);
					}
				}
			}
			if (entityInstanceHashMap != null && entityDbParamsHashMap != null) {
				HashMap<Long, HashMap<Long, String>> entityInstanceRefHashMap = null;
				// get entity ref by entityid
				Set<Long> keySet = entityDbParamsHashMap.keySet();
				// One query per distinct entity. For example, entity 3 with table users, key id,
				// label name and tenant "5" gives: select id as k, name as v from users where 1=1
				// and tenantid = 5 and id in (7,9). The IN filter always names column id, whatever
				// the key column is.
				for (Long entityid : keySet) {
					// get db params
					String[] entityDbParams = entityDbParamsHashMap.get(entityid);
					// get values of entity
					String values = entityInstanceHashMap.get(entityid);
					// building query
					String sql = "select " + checkIdentifier(entityDbParams[1]) + " as k, " + checkIdentifier(entityDbParams[2]) + " as v"
									+ " from " + checkIdentifier(entityDbParams[0]) + " where 1=1 " 
									+ (!UtilsServer.isValueEmptyOrZero(tenantId) ? " and tenantid = " + Long.parseLong(tenantId) : "") 
									+ (values != null ? " and id in (" + values + ")" : "")
									;
					if (logger.isDebugEnabled()) {
						logger.debug("getListBy: entityId=" + entityid + " sql=" + sql);
					}
					// executing
					QueryResult result = null;
					HashMap<Long, String> entityRefHashMap = null;
					try {
						// The finally block closes the result whether the loop ends normally or by
						// exception.
						result = jdbcHelper.query(sql);
						while (result.next()) {
							if (entityRefHashMap == null) {
								entityRefHashMap = new HashMap<>();
							}
							String val = result.getString("v");
							Long key = result.getLong("k");
							entityRefHashMap.put(key, val);
							if (logger.isDebugEnabled()) {
								logger.debug("getListBy: entityId=" + entityid + " key=" + key + "/val=" + val);
							}
						}
					} catch (JdbcException e) {
						String message = e.getMessage();
						logger.debug("fillEIListWithInstanceValues: JdbcException: e.message=" + message);
						throw e;
					} finally {
						if (result != null) {
							logger.debug("fillEIListWithInstanceValues: finally and close");
							result.close();
						}
					}
					// An entity whose query returns no rows gets no map, so its rows keep their
					// current instance value.
					if (entityRefHashMap != null) {
						if (entityInstanceRefHashMap == null) {
							entityInstanceRefHashMap = new HashMap<>();
						}
						entityInstanceRefHashMap.put(entityid, entityRefHashMap);
					}
				}
				// fill out instance name
				for (PermissionsEI rp : list) {
					Long entityid = rp.getEntityid();
					Long instanceid = rp.getInstanceid();
					if (entityInstanceRefHashMap != null) {
						HashMap<Long, String> entityRefHashMap = entityInstanceRefHashMap.get(entityid);
						if (entityRefHashMap != null) {
							// An instance id the query did not return yields null here, which
							// overwrites any earlier instance value.
							String instance = entityRefHashMap.get(instanceid);
							rp.setInstance(instance);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The table and column names of an entity come from its stored settings, so each must be a
	 * plain name of letters, digits and underscores before it goes into SQL.
	 */
	public static String checkIdentifier(String name) {
		// matches() tests the whole string, so an empty name, or a dotted one such as
		// schema.table, is rejected the same as null.
		if (name == null || !name.matches("\\w+")) {
			throw new IllegalArgumentException("Invalid table or column name: " + name);
		}
		return name;
	}

	public Long getEntityid() {
		return entityid;
	}

	public void setEntityid(Long entityid) {
		this.entityid = entityid;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public Long getInstanceid() {
		return instanceid;
	}

	public void setInstanceid(Long instanceid) {
		this.instanceid = instanceid;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getDbtable() {
		return dbtable;
	}

	public void setDbtable(String dbtable) {
		this.dbtable = dbtable;
	}

	public String getPk_field() {
		return pk_field;
	}

	public void setPk_field(String pk_field) {
		this.pk_field = pk_field;
	}

	public String getLabel_field() {
		return label_field;
	}

	public void setLabel_field(String label_field) {
		this.label_field = label_field;
	}

}
