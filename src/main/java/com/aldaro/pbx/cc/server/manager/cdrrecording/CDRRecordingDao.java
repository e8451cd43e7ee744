/*
 * Lists, filters, authorizes and deletes call recordings stored in the recordings table.
 * getSqlByParameters turns request parameters and JSON filter criteria into one SQL string (rows
 * or a count), with getCommonWhere and createAdditionalWhere4NewRecordings supplying the WHERE
 * fragments. getListBy runs that query, then for each row sets play and download URLs and a
 * selectable flag from the user's per-queue and per-agent recording permissions, and shifts call
 * dates into the client's time zone. removeRecordsAndFiles deletes each recording file from the
 * spool directory and then, in one transaction per id, clears the link in cdr and deletes the
 * recordings row.
 */
package com.aldaro.pbx.cc.server.manager.cdrrecording;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.manager.cdr.CDRRow;
import com.aldaro.pbx.cc.server.manager.cdr.CDRRowDao;
import com.aldaro.pbx.cc.server.manager.entity.EntityDaoAbstract;
import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.cc.server.manager.perms.PermsUserPermissionDao;
import com.aldaro.pbx.common.notification.DisplayType;
import com.aldaro.pbx.server.exception.ApplicationException;
import com.aldaro.pbx.server.manager.Utils;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdbchelper.JdbcHelper;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Recording DAO class
 *
 */
public class CDRRecordingDao extends EntityDaoAbstract<CDRRecording> {

	public static Logger logger = Logger.getLogger(CDRRecordingDao.class);
	private static String[] FILE_EXT = {"gsm", "WAV", "wav"};
	/**
	 * Separate connection used only for permission lookups through PermsUserPermissionDao; the
	 * inherited jdbcHelper serves all recording queries.
	 */
	private JdbcHelper jdbcHelperBackend;

	/**
	 * Holds the parameter map from the most recent getListBy call.
	 */
	private Map<String, String[]> parameters;

	/**
	 * Fills the inherited jdbcHelper and gson fields, which the inherited entity methods and the
	 * JSON response wrapping rely on.
	 */
	public CDRRecordingDao(JdbcHelper jdbcHelper, JdbcHelper jdbcHelperBackend, Gson gson) {
		super();
		this.jdbcHelper = jdbcHelper;
		this.jdbcHelperBackend = jdbcHelperBackend;
		this.gson = gson;

	}

	@Override
	public UniCreator<CDRRecording> getCreator() {
		return CDRRecording.getCreator();
	}

	/**
	 * Constant columns stand in for clid, billsec and agent, and created is aliased as calldate,
	 * so a row read by id fits the same creator as the list query; the single ? is bound to the
	 * id.
	 */
	@Override
	public String getSqlEntityById() {
		//@formatter:off
		String sql =
				  "SELECT r.id, r.uniqueid, r.type, '' as clid, r.created as calldate, r.recording, r.caller, r.callee, r.src, r.dst, 0 as billsec , '' as agent"
				+ " FROM recordings r"
				+ " WHERE r.id = ? ";
		//@formatter:on
		return sql;
	}

	/**
	 * Each pk is handled fully before the next, so ids earlier in the array stay deleted when a
	 * later one throws. Always returns the wrapped form of a null list.
	 */
	public String removeRecordsAndFiles(String[] pks, Map<String, String[]> parameters) {

		for (int i = 0; i < pks.length; i++) {
			String pk = pks[i];
			CDRRecording instance = getEntity(pk);
			String relpath = instance.getRecording();

			String fileName;
			String ext;

			// Files are resolved relative to the spool_directory request parameter; a row with a
			// null or empty recording path skips file handling and only has its database rows
			// removed.
			String recDir = Utils.getParameterAsString(parameters, "spool_directory");
			if (relpath != null && !relpath.isEmpty()) {
				ext = CDRRowDao.ifFileExistsGetExt(recDir, relpath);
				fileName = CDRRowDao.getRecordingFileName(recDir, relpath, ext);

				java.io.File file = new java.io.File(fileName);

				// A missing file is logged and tolerated, but a failed delete of an existing file
				// throws before any database row is touched.
				if (file.exists()) {
					if (logger.isDebugEnabled()) {
						logger.debug("CDRRecordingDao: removeRecordsAndFiles: exists!: fileName=" + file.getAbsolutePath());
					}
					try {
						FileUtils.forceDelete(file);
						if (logger.isDebugEnabled()) {
							logger.debug("CDRRecordingDao: removeRecordsAndFiles: FileUtils.forceDelete(file): " + file.getAbsolutePath());
						}
					} catch (IOException ioe) {
						if (logger.isDebugEnabled()) {
							logger.debug("CDRRecordingDao: removeRecordsAndFiles: Exception while delete " + file.getAbsolutePath()
									+ "\n" + Utils.getStackTrace(ioe));
						}
						throw new RuntimeException("CDRRecordingDao: removeRecordsAndFiles: pk=" + pk + " e=" + ioe.getMessage());
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("CDRRecordingDao: removeRecordsAndFiles: Exception file " + file.getAbsolutePath() + " does not exist.");
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("CDRRecordingDao: getListBy: ext=" + ext);
				}
			}

			try {
				jdbcHelper.beginTransaction();
				// The subquery reads the recordings row to find its uniqueid, so this update must
				// run before deleteEntity removes that row; matching cdr rows keep their data but
				// lose the recording reference.
				jdbcHelper.execute("UPDATE cdr set recording = '' WHERE cdr.uniqueid in (select uniqueid from recordings where id = ?) ", pk);
				deleteEntity(pk);
				jdbcHelper.commitTransaction();
			} catch (Exception e) {
				// Rolls back both the cdr update and the delete for this pk, then rethrows with
				// the pk in the message.
				jdbcHelper.rollbackTransaction();
				if (logger.isDebugEnabled()) {
					logger.debug("CDRRecordingDao: removeRecordsAndFiles: rollbackTransaction");
				}
				if (logger.isDebugEnabled()) {
					logger.debug(Utils.getStackTrace(e));
				}
				throw new RuntimeException("CDRRecordingDao: removeRecordsAndFiles: pk=" + pk + " e=" + e.getMessage());
			}
		}
		List<CDRRow> list = null;
		return Utils.wrapListAsResponse(list, gson);
	}

	@Override
	public List<CDRRecording> getListBy(Map<String, String[]> parameters) {
		String clientTimeZoneOffset;
		String serverTimeZoneOffset;

		this.parameters = parameters;
		String pageSize = Utils.getParameterAsString(parameters, "tl_pageSize");
		String pageNum = Utils.getParameterAsString(parameters, "tl_page");

		String recDir = Utils.getParameterAsString(parameters, "spool_directory");
		String current_tenant_name = Utils.getParameterAsString(parameters, "current_tenant_name");
		String tenantId = Utils.getParameterAsString(parameters, "current_tenant_id");
		String remote_user = Utils.getParameterAsString(parameters, "remote_user");
		String grant_permissions_by_default = Utils.getParameterAsString(parameters, "grant_permissions_by_default");
		PermsUserPermissionDao updao = new PermsUserPermissionDao(getJdbcHelperBackend(), parameters);
		boolean hasUserAnyPerms = updao.hasUserAnyPerms(remote_user, tenantId);
		// Everything is granted for the user named "root", or for a user with no permission
		// entries at all when grant_permissions_by_default is "1". A user with entries is never
		// granted by default and is judged per queue and agent below.
		boolean grantAllByDefault = "root".equals(remote_user) || !hasUserAnyPerms && "1".equals(grant_permissions_by_default);
		HashMap<String, Set<String>> recQPerms = null;
		HashMap<String, Set<String>> recAPerms = null;
		// The permission maps stay null for users without entries; isGranted then refuses every
		// queue recording unless grantAllByDefault already allowed it.
		if (hasUserAnyPerms) {
			recQPerms = updao.getRecPerms4Queues(remote_user, tenantId);
			recAPerms = updao.getRecPerms4Agents(remote_user, tenantId);
		}

		String sql = getSqlByParameters(parameters, pageNum, pageSize, false);

		if (logger.isDebugEnabled()) {
			logger.debug("CDRRecordingDao: getListBy: getSqlByParameters sql=" + sql);
		}

		List<CDRRecording> list = getListBySql(sql);

		if (logger.isDebugEnabled()) {
			logger.debug("CDRRecordingDao: getListBy: list size=" + (list==null?"null":list.size()));
		}

		String fileName;
		String ext;
		String playUrl;

		if (list != null && list.size() > 0) {
			for (CDRRecording instance : list) {
				fileName = instance.getRecording();
				if (fileName != null && !fileName.isEmpty()) {
					ext = CDRRowDao.ifFileExistsGetExt(recDir, fileName);
					if (logger.isDebugEnabled()) {
						logger.debug("CDRRecordingDao: getListBy: ext=" + ext);
					}

					// URLs and the selectable flag are cleared first, so a row only gets them when
					// its file exists and a permission check passes; rows with an empty recording
					// path are left as loaded.
					instance.setPlayUrl("");
					instance.setDownloadUrl("");
					instance.setCanSelect(false);

					// An empty extension means no matching file was found, so the row stays
					// unplayable and unselectable.
					if (ext != null && !ext.isEmpty()) {
						playUrl = CDRRowDao.getRecordingFileName(recDir, fileName, ext);
						if (current_tenant_name != null && !current_tenant_name.isEmpty()) {
							// The tenant name is appended as an extra query parameter so the
							// shared play and download prefixes carry it.
							playUrl = playUrl + "&current_tenant_name=" + current_tenant_name;
						}

						// Recordings of any type other than "queue" are always playable; queue
						// recordings need REC_LISTEN. Example: without default grants, a queue row
						// whose destination maps to {"REC_EXPORT"} gets a download URL but no play
						// URL.
						if (grantAllByDefault || !"queue".equals(instance.getType())
								|| ("queue".equals(instance.getType()) && isGranted(instance, "REC_LISTEN", recQPerms, recAPerms)))
							instance.setPlayUrl(CDRRowDao.PLAY_URL_PREFIX + playUrl);

						if (grantAllByDefault || !"queue".equals(instance.getType())
								|| ("queue".equals(instance.getType()) && isGranted(instance, "REC_EXPORT", recQPerms, recAPerms)))
						instance.setDownloadUrl(CDRRowDao.DOWNLOAD_URL_PREFIX + playUrl);

						if (grantAllByDefault || !"queue".equals(instance.getType())
								|| ("queue".equals(instance.getType()) && isGranted(instance, "REC_DELETE", recQPerms, recAPerms)))
						instance.setCanSelect(true);
					}
				}
			}
		}
		clientTimeZoneOffset = Utils.getParameterAsString(parameters, "offset_mins");
		serverTimeZoneOffset = Utils.getParameterAsString(parameters, "server_offset_mins");

		// The delta is added to epoch milliseconds below, so it is applied as milliseconds; a zero
		// delta skips the pass entirely.
		int delta = Utils.getClientTimeZoneDelta(serverTimeZoneOffset, clientTimeZoneOffset);
		if (delta != 0 && list != null && list.size() > 0) {
			Date calldate;
			for (CDRRecording instance : list) {
				calldate = instance.getDate();
				if (logger.isDebugEnabled()) {
					logger.debug("CDRRecordingDao: getListBy: date=" + calldate);
				}
				if (calldate != null) {
					// The Date returned by the entity is changed in place, so the shift is visible
					// even before setDate.
					calldate.setTime(calldate.getTime() + delta);
					if (logger.isDebugEnabled()) {
						logger.debug("CDRRecordingDao: getListBy: after date=" + calldate);
					}
					instance.setDate(calldate);
				}
			}
		}
		return list;
	}

	/**
	 * Checks the queue map by the row's destination and the agent map by its agent; when both maps
	 * exist both must hold the feature code. Example: queue map {"500": {"REC_LISTEN"}}, agent map
	 * null, destination "500" gives true for REC_LISTEN; a destination absent from the map gives
	 * false.
	 */
	private boolean isGranted(CDRRecording instance, String feature_chrcode, HashMap<String, Set<String>> recQPerms, HashMap<String, Set<String>> recAPerms) {
		// no recording grant on any queue or agent grants nothing
		if (recQPerms == null && recAPerms == null)
			return false;
		boolean resultQ = true;
		if (recQPerms != null) {
			resultQ = false;

			String queue = instance.getDestination();
			Set<String> chrcodes = recQPerms.get(queue);
			if (chrcodes != null) {
				resultQ = chrcodes.contains(feature_chrcode);
			}
		}
		boolean resultA = true;
		if (recAPerms != null) {
			resultA = false;

			String agent = instance.getAgent();
			Set<String> chrcodes = recAPerms.get(agent);
			if (chrcodes != null) {
				resultA = chrcodes.contains(feature_chrcode);
			}
		}

		return resultQ && resultA;
	}

	/**
	 * Creates the recording directory, with any missing parents, before returning a File for the
	 * name inside it.
	 */
	private File getFile(String recDir, String fileName) {
		File recDirFolder = new File(recDir);
		if (!recDirFolder.exists()) {
			recDirFolder.mkdirs();
		}
		return new File(recDir, fileName);
	}

	/**
	 * forCount swaps the column list for count(*); callers passing null page values get no LIMIT
	 * clause.
	 */
	public String getSqlByParameters(Map<String, String[]> parameters, String pageNum, String pageSize, boolean forCount) {
		String type = "";
		String calldateFrom = null;
		String calldateTo = null;
		String callerid = "";
		String did = "";
		String destination_extension = "";
		String src = "";
		String billsec = "";
		String clientTimeZoneOffset = "";

		// filter parameters are encoded as JSON and sent in one parameter
		List<Criteria> criteriaList = Utils.getCriteriaList(parameters, gson, logger);
		if (criteriaList != null && criteriaList.size() > 0) {
			for (Criteria c : criteriaList) {
				if (c != null) {
					// Criteria are matched by field name; "destination" fills
					// destination_extension and "state" fills type, and unknown names are ignored.
					// billsec is never filled here, so it stays empty.
					if ("calldateFrom".equals(c.getFieldName())) {
						calldateFrom = c.getValue();
					} else if ("calldateTo".equals(c.getFieldName())) {
						calldateTo = c.getValue();
					} else if ("callerid".equals(c.getFieldName())) {
						callerid = c.getValue();
					} else if ("did".equals(c.getFieldName())) {
						did = c.getValue();
					} else if ("destination".equals(c.getFieldName())) {
						destination_extension = c.getValue();
					} else if ("src".equals(c.getFieldName())) {
						src = c.getValue();
					} else if ("state".equals(c.getFieldName())) {
						type = c.getValue();
					}
				}
			}
		}

		Utils.getParameterAsString(parameters, "managed_usr");
		String username = Utils.getParameterAsString(parameters, "usr");
		String current_tenant_name = Utils.getParameterAsString(parameters, "current_tenant_name");
		clientTimeZoneOffset = Utils.getParameterAsString(parameters, "offset_mins");
		String serverTimeZoneOffset = Utils.getParameterAsString(parameters, "server_offset_mins");
		// Client-supplied date bounds are moved into the server's zone before being placed in SQL,
		// mirroring the shift back applied to results in getListBy.
		calldateFrom = Utils.shiftDateToServerTimeZone(calldateFrom, clientTimeZoneOffset, serverTimeZoneOffset);
	    calldateTo = Utils.shiftDateToServerTimeZone(calldateTo, clientTimeZoneOffset, serverTimeZoneOffset);

		if (logger.isDebugEnabled()) {
			logger.debug("CDRRecordingDao: current_tenant_name=" + current_tenant_name);
		}

		String cdr_effective_user_phone = Utils.getParameterAsString(parameters, "cdr_effective_user_phone"); // "all" value disables the per-user filter

		if (logger.isDebugEnabled()) {
			logger.debug("CDRRecordingDao: cdr_effective_user_phone=" + cdr_effective_user_phone);
		}

		String additionalWhere = "";
		// Throws when cdr_effective_user_phone is missing, so every listing and count requires
		// that parameter.
		additionalWhere += createAdditionalWhere4NewRecordings(cdr_effective_user_phone);

		String fileName = Utils.getParameterAsString(parameters, "fileName");
		String uniqueid = Utils.getParameterAsString(parameters, "uniqueid");
		String queue = Utils.getParameterAsString(parameters, "queue");

		//@formatter:off
		String fieldsAsCsv = "r.id, r.uniqueid, r.type, r.clid, r.did, r.calldate, r.recording, r.caller, r.callee, r.src, r.dst, r.agent";
		if (forCount)
			fieldsAsCsv = " count(*) ";
        String sql =
        		new StringBuilder("SELECT ").append(fieldsAsCsv).append(" FROM recordings r \n")
                                            .append(" WHERE 1=1 \n")
                .append(getCommonWhere(type, calldateFrom, calldateTo, current_tenant_name, callerid, did, destination_extension, src, billsec, additionalWhere, uniqueid, queue)).append(" ")
		        .append(getOrderBy())
                .toString();
    	//@formatter:on
		if (pageSize != null && !pageSize.isEmpty() && pageNum != null && !pageNum.isEmpty()) {

			int ps = Integer.valueOf(pageSize);
			int pn = Integer.valueOf(pageNum);
			if (pageSize != null && pageNum != null) {
				// The offset is the number of rows before the requested 1-based page. Example:
				// pageSize "20", page "3" gives " limit 40,20".
				sql += String.format(" limit %d,%d", ps * (pn - 1), ps);
			}
		}
		return sql;
	}
	
	/**
	 * Builds the per-user restriction from a channel-style value. Example: "SIP/101-00ab" gives
	 * slash index 3 and dash index 7, so substring(4, 7) is "101", matching rows where 101 is src
	 * with caller = 1 or dst with callee = 1, limited to type 'extension'. The value "all" returns
	 * an empty string; null or empty throws ApplicationException.
	 */
	public static String createAdditionalWhere4NewRecordings(String cdr_effective_user_phone) {
		String additionalWhere = "";
		
		String strippedUser = null;
		if (cdr_effective_user_phone == null  || cdr_effective_user_phone.isEmpty())
			throw new ApplicationException("viewcdr_internal_error", DisplayType.WINDOW);
		
		if (!"all".equals(cdr_effective_user_phone)) {
			int slashIndex = cdr_effective_user_phone.indexOf("/");

			if (slashIndex == -1) {
				slashIndex = 0;
			}
			int dashIndex = cdr_effective_user_phone.indexOf("-");
			if (dashIndex == -1) {
				dashIndex = cdr_effective_user_phone.length();
			}
			strippedUser = cdr_effective_user_phone.substring(slashIndex + 1, dashIndex);
			
			additionalWhere = " AND (   (r.src = '" + escapeSql(strippedUser) + "' AND r.caller = 1) " + " OR "
					+ "   (r.dst = '" + escapeSql(strippedUser) + "' AND r.callee = 1) " + ")";

			additionalWhere += " AND r.type='extension' ";   
		}
		return additionalWhere;
	}

	/**
	 * Newest recordings come first; this is appended for counts as well.
	 */
	private String getOrderBy() {
		return " ORDER BY calldate DESC";
	}

	/**
	 * Doubles backslashes first and then single quotes, so a value such as O'Brien becomes
	 * O''Brien inside a quoted SQL literal; null stays null.
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Variant filter builder that reads tenant, caller, destination, date and billsec filters from
	 * cdr columns instead of r columns; in its general branch the type value is matched exactly,
	 * and in the uniqueid branch nothing but the uniqueid is applied.
	 */
	private String getCommonWhere0(String type, String calldateFrom, String calldateTo, String tenant, String callerid, String did,
			String destination_extension, String src, String billsec, String additionalWhere, String uniqueid, String queue) {
		StringBuilder result = new StringBuilder();
		String uniqueidWhere = "";
		// build in where clause from optional parameters
		if (uniqueid != null && !uniqueid.isEmpty() && !"null".equals(uniqueid)) {
			uniqueidWhere += " AND r.uniqueid = '" + escapeSql(uniqueid) + "' ";
			result.append(uniqueidWhere);
		} else if (queue != null && !queue.isEmpty() && !"null".equals(queue)) {

			uniqueidWhere += " AND r.dst = '" + escapeSql(queue) + "' AND r.type = 'queue' ";
			result.append(tenant == null || tenant.isEmpty() ? "" : " AND (cdr.userfield = '" + escapeSql(tenant) + "')");
			result.append(callerid == null || callerid.isEmpty() ? "" : " AND (cdr.clid LIKE '%" + escapeSql(callerid) + "%')");
			result.append(did == null || did.isEmpty() ? "" : " AND (cdr.did LIKE '%" + escapeSql(did) + "%')");
			result.append(destination_extension == null || destination_extension.isEmpty() ? "" : " AND (cdr.dst LIKE '" + escapeSql(destination_extension) + "%')");
			result.append(calldateFrom == null || calldateFrom.isEmpty() ? "" : " AND (cdr.calldate >= '" + escapeSql(calldateFrom) + "')");
			result.append(calldateTo == null || calldateTo.isEmpty() ? "" : " AND (cdr.calldate < '" + escapeSql(calldateTo) + "')");
			result.append((src == null || src.isEmpty() || "null".equals(src)) ? "" : " AND (r.src LIKE '" + escapeSql(src) + "%')");
			result.append(uniqueidWhere);

		} else {
			result.append(type == null || type.isEmpty() || "all".equals(type) ? "" : " AND (r.type = '" + escapeSql(type) + "')");
			result.append(tenant == null || tenant.isEmpty() ? "" : " AND (cdr.userfield = '" + escapeSql(tenant) + "')");
			result.append(callerid == null || callerid.isEmpty() ? "" : " AND (cdr.clid LIKE '%" + escapeSql(callerid) + "%')");
			result.append(destination_extension == null || destination_extension.isEmpty() ? "" : " AND (cdr.dst LIKE '" + escapeSql(destination_extension) + "%')");
			result.append(calldateFrom == null || calldateFrom.isEmpty() ? "" : " AND (cdr.calldate >= '" + escapeSql(calldateFrom) + "')");
			result.append(calldateTo == null || calldateTo.isEmpty() ? "" : " AND (cdr.calldate < '" + escapeSql(calldateTo) + "')");
			result.append(billsec == null || billsec.isEmpty() ? "" : " AND (cdr.billsec > '" + escapeSql(billsec) + "')");
			result.append(additionalWhere);
		}
		return result.toString();
	}
	
	/**
	 * Three exclusive modes: a uniqueid wins over everything except tenant and the user
	 * restriction; otherwise a queue forces r.dst and type 'queue' and ignores type and
	 * destination_extension; otherwise the general filters apply. The literal string "null" counts
	 * as absent for uniqueid, queue and src.
	 */
	private String getCommonWhere(String type, String calldateFrom, String calldateTo, String tenant, String callerid,
			String did, String destination_extension, String src, String billsec, String additionalWhere,
			String uniqueid, String queue) {
		
		StringBuilder result = new StringBuilder();
		String uniqueidWhere = "";
		// build in where clause from optional parameters
		if (uniqueid != null && !uniqueid.isEmpty() && !"null".equals(uniqueid)) {
			uniqueidWhere += " AND r.uniqueid = '" + escapeSql(uniqueid) + "' ";
			result.append(uniqueidWhere);
			result.append(tenant == null || tenant.isEmpty() ? "" : " AND (r.tenant = '" + escapeSql(tenant) + "')");
			result.append(additionalWhere);
		} else if (queue != null && !queue.isEmpty() && !"null".equals(queue)) {

			uniqueidWhere += " AND r.dst = '" + escapeSql(queue) + "' AND r.type = 'queue' ";
			result.append(tenant == null || tenant.isEmpty() ? "" : " AND (r.tenant = '" + escapeSql(tenant) + "')");
			result.append(callerid == null || callerid.isEmpty() ? "" : " AND (r.clid LIKE '%" + escapeSql(callerid) + "%')");
			result.append(did == null || did.isEmpty() ? "" : " AND (r.did LIKE '%" + escapeSql(did) + "%')");
			result.append(calldateFrom == null || calldateFrom.isEmpty() ? "" : " AND (r.calldate >= '" + escapeSql(calldateFrom) + "')");
			result.append(calldateTo == null || calldateTo.isEmpty() ? "" : " AND (r.calldate < '" + escapeSql(calldateTo) + "')");
			result.append((src == null || src.isEmpty() || "null".equals(src)) ? "" : " AND (r.src LIKE '" + escapeSql(src) + "%')");
			result.append(uniqueidWhere);
			result.append(additionalWhere);

		} else {
			if (type != null && !type.isEmpty() && !"all".equals(type)) {
				// Only "queue" selects queue recordings; any other non-empty value except "all"
				// selects every type except queue.
				if ("queue".equals(type)) {
					result.append(" AND (r.type = 'queue')");
				} else {
					result.append(" AND (r.type not in ('queue'))");
				}
			}
			result.append(tenant == null || tenant.isEmpty() ? "" : " AND (r.tenant = '" + escapeSql(tenant) + "')");
			result.append(callerid == null || callerid.isEmpty() ? "" : " AND (r.clid LIKE '%" + escapeSql(callerid) + "%')");
			result.append(did == null || did.isEmpty() ? "" : " AND (r.did LIKE '%" + escapeSql(did) + "%')");
			// Destination and src are prefix matches, while caller id and DID are substring
			// matches; the date range includes its start and excludes its end.
			result.append(destination_extension == null || destination_extension.isEmpty() ? "" : " AND (r.dst LIKE '" + escapeSql(destination_extension) + "%')");
			result.append(calldateFrom == null || calldateFrom.isEmpty() ? "" : " AND (r.calldate >= '" + escapeSql(calldateFrom) + "')");
			result.append(calldateTo == null || calldateTo.isEmpty() ? "" : " AND (r.calldate < '" + escapeSql(calldateTo) + "')");
			result.append(additionalWhere);
		}
		return result.toString();
	}

	@Override
	public int getRecordsCountBy(Map<String, String[]> parameters) {
		String sql = getSqlByParameters(parameters, null, null, true);
		int countVal = jdbcHelper.queryForInt(sql);
		return countVal;
	}

	public JdbcHelper getJdbcHelperBackend() {
		return jdbcHelperBackend;
	}

	@Override
	public CDRRecording createEntity(String pkValue) {
		CDRRecording instance = new CDRRecording();
		instance.setId(Long.valueOf(pkValue));
		return instance;
	}

	@Override
	public List<CDRRecording> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public CDRRecording getEntity(Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public String getSqlDelete() {
		//@formatter:off
		String sql =
				"DELETE FROM recordings WHERE id = ? ";
		//@formatter:on
		return sql;
	}

	/**
	 * The ids are placed into the IN list as given. Example: "3,7" yields DELETE FROM recordings
	 * WHERE id in (3,7).
	 */
	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		//@formatter:off
		String sql =
				"DELETE FROM recordings WHERE id in (" + idsAsCSV + ")";
		//@formatter:on
		return sql;
	}

}
