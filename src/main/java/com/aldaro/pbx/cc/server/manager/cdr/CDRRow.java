/*
 * Maps cdr table rows to beans for listing and CSV export. The creator walks the column labels of
 * the result, so a select may return any subset or order of columns: unknown labels are skipped
 * and missing ones keep their defaults, null or 0. getHeadersAsCsv and getAsCsv share one
 * nineteen-column order, so listToCsv yields a header line and then one quoted line per row, each
 * ended by a newline.
 */
package com.aldaro.pbx.cc.server.manager.cdr;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A row of the cdr table. CDRRowDao selects only the columns that the table has, so the creator
 * reads the columns that the result holds.
 */
public class CDRRow implements Entity<CDRRow> {
	public static Logger logger = Logger.getLogger(CDRRow.class);

	/**
	 * This order must match the values array in getAsCsv, since headers and cells are paired only
	 * by position.
	 */
	private static final String[] COLUMNS = { "calldate", "clid", "src", "dst", "dcontext", "channel", "dstchannel",
			"lastapp", "lastdata", "duration", "billsec", "disposition", "amaflags", "accountcode", "uniqueid",
			"userfield", "did", "trunk", "recording" };

	private static UniCreator<CDRRow> creator = new UniCreator<CDRRow>() {
		@Override
		public CDRRow createBean(ResultSet rs) throws SQLException {
			CDRRow row = new CDRRow();
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// The label, not the column name, is matched, so an aliased column such as
				// COUNT(*) AS showRecordings4UniqueId lands in its field.
				String column = meta.getColumnLabel(i);
				switch (column) {
					case "calldate": row.calldate = rs.getTimestamp(i); break;
					case "clid": row.clid = rs.getString(i); break;
					case "src": row.src = rs.getString(i); break;
					case "dst": row.dst = rs.getString(i); break;
					case "dcontext": row.dcontext = rs.getString(i); break;
					case "channel": row.channel = rs.getString(i); break;
					case "dstchannel": row.dstchannel = rs.getString(i); break;
					case "lastapp": row.lastapp = rs.getString(i); break;
					case "lastdata": row.lastdata = rs.getString(i); break;
					// getLong returns 0 for SQL NULL, so a null duration or billsec reads as 0.
					case "duration": row.duration = rs.getLong(i); break;
					case "billsec": row.billsec = rs.getLong(i); break;
					case "disposition": row.disposition = rs.getString(i); break;
					case "amaflags": row.amaflags = rs.getInt(i); break;
					case "accountcode": row.accountcode = rs.getString(i); break;
					case "uniqueid": row.uniqueid = rs.getString(i); break;
					case "userfield": row.userfield = rs.getString(i); break;
					case "did": row.did = rs.getString(i); break;
					case "trunk": row.trunk = rs.getString(i); break;
					case "recording": row.recording = rs.getString(i); break;
					// getInt gives 0 for SQL NULL, so this boxed field stays null only when the
					// column is absent from the result.
					case "showRecordings4UniqueId": row.showRecordings4UniqueId = rs.getInt(i); break;
					default: break;
				}
			}
			return row;
		}

		@Override
		public CDRRow createBean(Map<String, String[]> parameters) {
			// CDR can't be created over JSON
			return null;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, CDRRow row) throws SQLException {
		}
	};

	public static UniCreator<CDRRow> getCreator() {
		return creator;
	}

	@Override
	public String getEntityIdAsString() {
		return uniqueid;
	}

	@Override
	public String getHttpPkName() {
		return null;
	}

	private Date calldate;
	private String clid;
	private String src;
	private String dst;
	private String dcontext;
	private String channel;
	private String dstchannel;
	private String lastapp;
	private String lastdata;
	private long duration;
	private long billsec;
	private String disposition;
	private int amaflags;
	private String accountcode;
	private String uniqueid;
	private String userfield;
	private String did;
	private String trunk;
	private String recording;
	private Integer showRecordings4UniqueId;
	private String playUrl;

	/**
	 * Every non-null value is quoted with inner quotes doubled, numbers included, e.g. clid a"b
	 * becomes "a""b" and duration 0 becomes "0"; a null leaves the cell empty between commas, and
	 * calldate is written through String.valueOf.
	 */
	public StringBuilder getAsCsv() {
		Object[] values = { calldate, clid, src, dst, dcontext, channel, dstchannel, lastapp, lastdata, duration,
				billsec, disposition, amaflags, accountcode, uniqueid, userfield, did, trunk, recording };
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			result.append(i == 0 ? "" : ",");
			if (values[i] != null) {
				result.append("\"").append(String.valueOf(values[i]).replace("\"", "\"\"")).append("\"");
			}
		}
		return result;
	}

	public static StringBuilder getHeadersAsCsv() {
		return new StringBuilder(String.join(",", COLUMNS));
	}

	/**
	 * A null or empty list still yields the header line with its newline.
	 */
	public static String listToCsv(List<CDRRow> list) {
		StringBuilder result = new StringBuilder();
		result.append(CDRRow.getHeadersAsCsv());
		result.append("\n");
		if (list != null && list.size() > 0) {
			for (CDRRow cdrRow : list) {
				result.append(cdrRow.getAsCsv());
				result.append("\n");
			}
		}
		return result.toString();
	}

	public Date getCalldate() {
		return calldate;
	}

	public void setCalldate(Date calldate) {
		this.calldate = calldate;
	}

	public long getBillsec() {
		return billsec;
	}

	public String getRecording() {
		return recording;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}
}
