/*
 * Builds and runs SQL to read, count and delete activity_log rows. Callers set the filter, page
 * size, page number and sort field on the instance, then call getListBy, getRecordsCount or
 * deleteByFilter. Each of these rebuilds its SQL from those fields through buildWhereClause and
 * calculateSortBy, so the settings stay in force until they are replaced. Rows come back as
 * ActivityLog beans, which the shared ActivityLogUniCreator fills by reflection from the @Column
 * annotations.
 */
package com.aldaro.pbx.cc.server.manager.changelog;

import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.cc.server.meta.Column;
import com.aldaro.pbx.cc.server.meta.ReflectionUtils;
import com.aldaro.pbx.cc.server.meta.TypeResolver;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

public class ActivityLogDao extends EntityDaoAbstract<ActivityLog> {
    public ActivityLogDao(JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}

    /**
     * The %s slot takes the WHERE clause, and ORDER BY is left open so getSqlListByUser can append
     * the sort clause before formatting.
     */
    private static final String SELECT_BY_TENANT = "SELECT  a.id, a.tenantid, a.tenant, a.object_id, a.object_type, a.object_composite_visual_id, " +
                "a.activity_type, a.activity_timestamp, a.activity_by FROM activity_log a %s ORDER BY ";
    /**
     * Newest entries first, with ties ordered by tenant name.
     */
    private static final String DEFAULT_ORDER_CLAUSE = " a.activity_timestamp DESC, a.tenant ASC";
    private static final String DELETE_BY = "DELETE FROM activity_log %s";
	/**
	 * Static, so every DAO instance shares one creator and its resolver cache.
	 */
	private static final UniCreator<ActivityLog> creator = new ActivityLogUniCreator();

	private List<Criteria> filter;
	/**
	 * A zero in either page field turns paging off in getSqlListByUser.
	 */
	private int pageSize = 0;
	private int pageNum = 0;
	private String sortBy;

	@Override
	public String getSqlUpdate() {
		return null;
	}

	@Override
	public String getSqlInsert() {
		return null;
	}

	public void setFilter(List<Criteria> filter) {
		this.filter = filter;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	/**
	 * Maps the sort field through ReflectionUtils.getColumnName against ActivityLog, and a leading
	 * minus asks for descending order. For example, "-timestamp" maps "timestamp" and appends "
	 * DESC", while a null or empty value falls back to the default clause.
	 */
	private String calculateSortBy() {
        if (this.sortBy == null || this.sortBy.isEmpty()) {
            return DEFAULT_ORDER_CLAUSE;
        }
        if (this.sortBy.startsWith("-")) {
            return ReflectionUtils.getColumnName(ActivityLog.class, this.sortBy.substring(1)) + " DESC";
        }
        return ReflectionUtils.getColumnName(ActivityLog.class, this.sortBy);
    }

	@Override
	public ActivityLog createEntity(String pkValue) {
		return null;
	}

	@Override
	public UniCreator<ActivityLog> getCreator() {
		return creator;
	}

	// Escapes a value for use inside a single-quoted SQL literal
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		// O'Neil becomes O''Neil and a\b becomes a\\b. A null value stays null, and StringBuilder
		// then appends it as the text null.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Joins the criteria with AND and picks the SQL by operator prefix: iContains gives LIKE
	 * '%value%', equals gives = unless the value is all or * (then the criterion is dropped), and
	 * greaterOrEqual or lessOrEqual give >= or <= on the column from getColName. Any other
	 * operator throws IllegalStateException. Example: equals objectType=Queue plus iContains
	 * activityBy=adm yields " WHERE <objectType column>='Queue' AND <activityBy column> LIKE
	 * '%adm%'".
	 */
	private String buildWhereClause() {
        StringBuilder whereClause = new StringBuilder();
        if (filter != null && !filter.isEmpty()) {
            for (Criteria criteria : filter) {
                String value = criteria.getValue();
                String fieldName = criteria.getFieldName();
                if (criteria.getOperator().startsWith("iContains")) {
                    if (whereClause.length() > 0)
                        whereClause.append(" AND ");
                    whereClause.append(ReflectionUtils.getColumnName(ActivityLog.class, fieldName));
                    whereClause.append(" LIKE ");
                    whereClause.append("'%").append(escapeLiteral(value)).append("%'");
                } else if (criteria.getOperator().startsWith("equals")) {
                	if (!"all".equalsIgnoreCase(value) && !"*".equalsIgnoreCase(value)) {
	                    if (whereClause.length() > 0) {
	                        whereClause.append(" AND ");
	                    }
	                    whereClause.append(ReflectionUtils.getColumnName(ActivityLog.class, fieldName));
	                    whereClause.append("=");
	                    whereClause.append("'").append(escapeLiteral(value)).append("'");
                	}
                } else if (criteria.getOperator().startsWith("greaterOrEqual") ||
                        criteria.getOperator().startsWith("lessOrEqual")) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(getColName(criteria));
                    whereClause.append(criteria.getOperator().startsWith("greaterOrEqual") ? ">=" : "<=");
                    whereClause.append("'").append(escapeLiteral(value)).append("'");
                } else {
                    throw new IllegalStateException("Unknown [" + criteria.getOperator() + "] operator.");
                }
            }

            // WHERE is added only when some criterion produced text, so an empty or all-wildcard
            // filter leaves the clause empty.
            if (whereClause.length() > 0) {
                whereClause.insert(0, " WHERE ");
            }
        }
        return whereClause.toString();
    }

	/**
	 * Field names starting with timestamp, such as the timestampfrom and timestampto bounds the
	 * manager sends, all map to the one timestamp field, so both bounds filter the same column.
	 */
	private String getColName(Criteria criteria) {
        String fieldName = criteria.getFieldName();
        if (fieldName.startsWith("timestamp")) {
            fieldName = "timestamp";
        }
        return ReflectionUtils.getColumnName(ActivityLog.class, fieldName);
    }

    @Override
    public String getSqlListByUser(String tenantId) {
        // The tenant condition goes after the filter as a placeholder, so callers must bind
        // tenantId exactly when it is non-empty.
        String whereClause = buildWhereClause();
        if (!UtilsServer.isValueEmpty(tenantId)) {
            whereClause += whereClause.isEmpty() ? " WHERE tenantid = ?" : " AND tenantid = ?";
        }
        String sql = String.format(SELECT_BY_TENANT + calculateSortBy(), whereClause);
        // Offset-then-count limit: page size 20 and page 3 give " limit 40,20", with pages counted
        // from 1.
        if (pageSize != 0 && pageNum != 0) {
            sql += String.format(" limit %d,%d", pageSize * (pageNum - 1), pageSize);
        }
        return sql;
    }

	@Override
    public List<ActivityLog> getListByFilter(List<Criteria> criteria) {
		return null;
	}

    public List<ActivityLog> getAllRecords(String tenantId) {
        return super.getListBy(tenantId);
    }

    public int getRecordsCount(String tenantId) {
        // Paging is switched off so the subquery counts every matching row, not one page. The
        // finally block restores the caller's page settings even if the query throws.
        final int tempPageNum = pageNum;
        final int tempPageSize = pageSize;
        try {
            pageNum = 0;
            pageSize = 0;
            String sql = "SELECT COUNT(*) FROM (" + getSqlListByUser(tenantId) + ") a";
            // Binds tenantId only when getSqlListByUser added its placeholder.
            if (UtilsServer.isValueEmpty(tenantId)) {
                return jdbcHelper.queryForInt(sql);
            }
            return jdbcHelper.queryForInt(sql, tenantId);
        } finally {
            pageNum = tempPageNum;
            pageSize = tempPageSize;
        }
    }

    /**
     * Deletes the rows that match the current filter; with no filter, or only equals all or *
     * criteria, the statement has no WHERE and removes every row. A JdbcException is logged and
     * rethrown as a RuntimeException carrying the SQL. Any other exception is only logged at debug
     * level, and the call returns normally.
     */
    public void deleteByFilter() {
        String sqlDelete = getSqlDelete();
        try {
            jdbcHelper.execute(sqlDelete);
        } catch (JdbcException e) {
            logger.debug(sqlDelete);
            logger.debug(Utils.getStackTrace(e));
            throw new RuntimeException("getListByUser:" + sqlDelete + " e=" + e.getMessage());
        } catch (Exception ee) {
            logger.debug(Utils.getStackTrace(ee));
        }
    }

	@Override
	public String getSqlDelete() {
		return String.format(DELETE_BY, buildWhereClause());
	}

	/**
	 * Builds ActivityLog beans from result-set rows or from request parameters. Each resolver
	 * class is instantiated on first use and cached for later rows.
	 */
	private static class ActivityLogUniCreator implements UniCreator<ActivityLog> {
		private final Logger log = Logger.getLogger(this.getClass());
		private final Map<Class<? extends TypeResolver<?>>, TypeResolver<?>> typeResolvers = new HashMap<>();

		@Override
		public ActivityLog createBean(final ResultSet rs) throws SQLException {
			log.debug("Create bean");
			ActivityLog activityLog = new ActivityLog();
			final Class<? extends ActivityLog> clazz = activityLog.getClass();
			BeanInfo beanInfo = null;
			try {
				log.debug("Trying get bean info");
				beanInfo = Introspector.getBeanInfo(clazz);
				final PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
				final Field[] declaredFields = clazz.getDeclaredFields();
				for (final Field field : declaredFields) {
					final PropertyDescriptor pd = ReflectionUtils
							.findPropertyDescrByName(propertyDescriptors, field.getName());

					if (pd == null) {
						continue;
					}
					final Method writeMethod = pd.getWriteMethod();
					if (field == null || writeMethod == null) {
						continue;
					}
					final Column column = field.getAnnotation(Column.class);
					if (column != null) {
						TypeResolver<?> typeResolver = typeResolvers.get(column.typeResolver());
						if (typeResolver == null) {
							// newInstance needs an accessible no-argument constructor; otherwise
							// the exception is logged as above.
							typeResolver = column.typeResolver().newInstance();
							typeResolvers.put(column.typeResolver(), typeResolver);
						}
						final Object value = typeResolver.resolve(rs, column.name());
						writeMethod.invoke(activityLog, value);
					}
				}

			} catch (IntrospectionException e) {
				log.error(e);
			} catch (SecurityException e) {
				log.error(e);
			} catch (IllegalArgumentException e) {
				log.error(e);
			} catch (IllegalAccessException e) {
				log.error(e);
			} catch (InvocationTargetException e) {
				log.error(e);
			} catch (InstantiationException e) {
				log.error(e);
			}
			return activityLog;
		}

		@Override
		public ActivityLog createBean(final Map<String, String[]> parameters) {
			final ActivityLog activityLog = new ActivityLog();
			final String tid = Utils.getParameterAsString(parameters, ActivityLog.HTTP_TENANT_ID);
			if (tid != null && !tid.isEmpty() && !tid.equalsIgnoreCase("null")) {
				activityLog.setTenantId(Long.valueOf(tid));
			} else {
				activityLog.setTenantId(null);
			}
			final String sid = Utils.getParameterAsString(parameters, ActivityLog.HTTP_PK_NAME);
			if (sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("null")) {
				activityLog.setId(Long.valueOf(sid));
			} else {
				activityLog.setId(null);
			}
			return activityLog;
		}

		@Override
		public void mapStatement(final PreparedStatement ps, final ActivityLog al) throws SQLException {
		}
	}

	@Override
	public ActivityLog getEntity(Map<String, String[]> parameters) {
		return null;
	}
}
