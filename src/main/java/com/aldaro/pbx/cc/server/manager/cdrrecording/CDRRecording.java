/*
 * Represents a stored call recording tied to a call record and supplies a shared UniCreator that
 * turns one JDBC result row into a new instance. Of the creator's three methods, only the
 * ResultSet one fills fields: the parameter-map factory returns null and mapStatement binds
 * nothing. playUrl, downloadUrl, billsec and canSelect are not read from the row, so they stay
 * null or false until a caller sets them.
 */
package com.aldaro.pbx.cc.server.manager.cdrrecording;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class CDRRecording implements Entity<CDRRecording> {
	public static Logger logger = Logger.getLogger(CDRRecording.class);
	/**
	 * Matches the id column that the creator reads from each row.
	 */
	public final static String sqlPkName = "id";

	/**
	 * One stateless creator instance is shared by every caller through getCreator.
	 */
	private static UniCreator<CDRRecording> creator = new UniCreator<CDRRecording>() {
		@Override
		public CDRRecording createBean(final ResultSet rs) throws SQLException {
			CDRRecording instance = new CDRRecording();
			// JDBC getLong returns 0 for SQL NULL, so a missing id, caller or callee arrives as 0,
			// not null.
			instance.setId(rs.getLong("id"));
			instance.setCaller(rs.getLong("caller"));
			instance.setCallee(rs.getLong("callee"));
			instance.setUniqueid(rs.getString("uniqueid"));
			instance.setRecording(rs.getString("recording"));
			instance.setType(rs.getString("type"));
			// Several columns map to different property names: dst to destination, clid to
			// callerid and calldate to date.
			instance.setDestination(rs.getString("dst"));
			instance.setSrc(rs.getString("src"));
			instance.setCallerid(rs.getString("clid"));
			// getTimestamp returns a java.sql.Timestamp, which is stored in the Date field as is.
			instance.setDate(rs.getTimestamp("calldate"));
			instance.setAgent(rs.getString("agent"));
			return instance;
		}

		@Override
		public CDRRecording createBean(final Map<String, String[]> parameterMap) {
			// Instances cannot be built from request parameters; this always returns null.
			return null;
		}

		@Override
		public void mapStatement(PreparedStatement stmt, CDRRecording instance) throws SQLException {
		}
	};
	
	
	public static UniCreator<CDRRecording> getCreator() {
		return creator;
	}

	@Override
	public String getEntityIdAsString() {
		// id must be set before this is called, because unboxing a null Long throws
		// NullPointerException.
		return Long.toString(id);
	}

	@Override
	public String getHttpPkName() {
		// No HTTP parameter name is given for the key.
		return null;
	}
	
	
	

	private Long id;
	private String uniqueid;
	private String recording;
	private String playUrl;
	private String downloadUrl;
	private Long caller;
	private Long callee;
	private String type;
	private String destination;
	private String src;
	private String callerid;
	private Date date;
	private Long billsec;
	private String agent;
	/**
	 * Defaults to false and is not set by the creator.
	 */
	private boolean canSelect;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUniqueid() {
		return uniqueid;
	}

	public void setUniqueid(String uniqueid) {
		this.uniqueid = uniqueid;
	}

	public String getRecording() {
		return recording;
	}

	public void setRecording(String recording) {
		this.recording = recording;
	}

	public Long getCaller() {
		return caller;
	}

	public void setCaller(Long caller) {
		this.caller = caller;
	}

	public Long getCallee() {
		return callee;
	}

	public void setCallee(Long callee) {
		this.callee = callee;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getCallerid() {
		return callerid;
	}

	public void setCallerid(String callerid) {
		this.callerid = callerid;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}
	
	public Long getBillsec() {
		return billsec;
	}

	public void setBillsec(Long billsec) {
		this.billsec = billsec;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public boolean isCanSelect() {
		return canSelect;
	}

	public void setCanSelect(boolean canSelect) {
		this.canSelect = canSelect;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

}
