/*
 * Holds one row of the activity_log table as a bean. Each @Column field names the column it is
 * read from, and a TypeResolver class converts that column's value; ActivityLogDao's creator then
 * applies it through the matching setter. The two HTTP constants name the request parameters the
 * creator reads when it builds a bean from request parameters.
 */
package com.aldaro.pbx.cc.server.manager.changelog;

import com.aldaro.pbx.cc.server.meta.Column;
import com.aldaro.pbx.cc.server.meta.TypeResolver;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.Timestamp;

public class ActivityLog implements Entity {
		public static final String HTTP_PK_NAME = "id";
		public static final String HTTP_TENANT_ID = "tenantId";

		@Column(name = "id", typeResolver = TypeResolver.LongResolver.class)
		private Long id;
		/**
		 * Tenant key column; getSqlListByUser filters on it through a bound placeholder.
		 */
		@Column(name = "tenantid", typeResolver = TypeResolver.LongResolver.class)
		private Long tenantId;
		@Column(name = "tenant")
		private String tenantName;
		@Column(name = "object_id", typeResolver = TypeResolver.LongResolver.class)
		private Long objectId;
		@Column(name = "object_type")
		private String objectType;
		@Column(name = "object_composite_visual_id")
		private String objectCompositeId;
		/**
		 * Stored as a one-letter code and converted by ActivityType.Resolver. An unknown code
		 * raises IllegalArgumentException, which the creator logs, and it then returns the bean
		 * without the fields it had not yet set.
		 */
		@Column(name = "activity_type", typeResolver = ActivityType.Resolver.class)
		private ActivityType activityType;
		@Column(name = "activity_timestamp")
		private Timestamp timestamp;
		@Column(name = "activity_by")
		private String activityBy;

		/**
		 * Unboxes id, so id must be set first; Long.toString on a null id throws
		 * NullPointerException.
		 */
		@Override
		public String getEntityIdAsString() {
			return Long.toString(this.id);
		}

		@Override
		public String getHttpPkName() {
			return HTTP_PK_NAME;
		}

		public Long getId() {
			return this.id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getTenantId() {
			return tenantId;
		}

		public void setTenantId(Long tenantId) {
			this.tenantId = tenantId;
		}

		public Long getObjectId() {
			return objectId;
		}

		public void setObjectId(Long objectId) {
			this.objectId = objectId;
		}

		public String getObjectType() {
			return objectType;
		}

		public void setObjectType(String objectType) {
			this.objectType = objectType;
		}

		public String getObjectCompositeId() {
			return objectCompositeId;
		}

		public void setObjectCompositeId(String objectCompositeId) {
			this.objectCompositeId = objectCompositeId;
		}

		public ActivityType getActivityType() {
			return activityType;
		}

		public void setActivityType(ActivityType activityType) {
			this.activityType = activityType;
		}

		public Timestamp getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(Timestamp timestamp) {
			this.timestamp = timestamp;
		}

		public String getActivityBy() {
			return activityBy;
		}

		public void setActivityBy(String activityBy) {
			this.activityBy = activityBy;
		}

		public String getTenantName() {
			return tenantName;
		}

		public void setTenantName(String tenantName) {
			this.tenantName = tenantName;
		}
	}
