/*
 * Holds one row of per-caller call statistics and writes rows out as CSV. The static creator reads
 * the aliased columns source, country, calls, duration, cost, asr and acd that AnltcsCallerDao's
 * grouping query produces. Its statement-binding and request-parsing hooks do nothing, so rows
 * here only come from query results. listToCsv writes the header from getHeadersAsCsv and then one
 * getAsCsv line per row, and both keep the same column order.
 */
package com.aldaro.pbx.cc.server.bill;

import com.aldaro.pbx.cc.server.manager.entity.UniCreator;
import com.aldaro.pbx.server.manager.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class AnltcsCaller  implements Entity<AnltcsCaller>{
	public static final String httpPkName = "id";

	private static UniCreator<AnltcsCaller> creator = new UniCreator<AnltcsCaller>(){
		@Override
		public AnltcsCaller createBean(ResultSet rs) throws SQLException {
			AnltcsCaller row = new AnltcsCaller();
			
			row.setSource(rs.getString("source"));
			row.setCountry(rs.getString("country"));
			row.setCalls(rs.getInt("calls"));
			row.setDuration(rs.getDouble("duration"));
			row.setCost(rs.getDouble("cost"));
			row.setAsr(rs.getDouble("asr"));
			row.setAcd(rs.getDouble("acd"));

			return row;
		}
		
		@Override
		public void mapStatement(PreparedStatement stmt, AnltcsCaller line) throws SQLException {
		}	
		
		@Override
		public AnltcsCaller createBean(Map<String, String[]> parameters) {
			return null;
		}
	};

	public static UniCreator<AnltcsCaller> getCreator() {
		return creator;
	}
	@Override
	public String getHttpPkName() {
		return null;
	}

	@Override
	public String getEntityIdAsString() {
		return null;
	}

	// fields
	private String source;
	private String country;
	private int calls;
	private double duration;
	private double cost;
	private double asr;
	private double acd;

	/**
	 * Fields are written in header order with no quoting. Numbers use Java's default text form, so
	 * a double asr of 70 is written as 70.0.
	 */
	public StringBuilder getAsCsv() {
		StringBuilder result = new StringBuilder();
		result.append(this.getSource().toString());
		result.append(",");
		result.append(this.getCountry().toString());
		result.append(",");
		result.append(this.getCalls());
		result.append(",");
		result.append(this.getDuration());
		result.append(",");
		result.append(this.getCost());
		result.append(",");
		result.append(this.getAsr());
		result.append(",");
		result.append(this.getAcd());
		
		return result;
	}
	
	public static StringBuilder getHeadersAsCsv() {
		StringBuilder result = new StringBuilder();
		result.append("source,");
		result.append("country,");
		result.append("calls,");
		result.append("duration,");
		result.append("cost,");
		result.append("asr,");
		result.append("acd");
		return result;
	}
	
	/**
	 * The header line is always written, so a null or empty list gives only the header and a
	 * newline. Every data row also ends with a newline.
	 */
	public static String listToCsv(List<AnltcsCaller> list) {
		StringBuilder result = new StringBuilder();
		result.append(AnltcsCaller.getHeadersAsCsv());
		result.append("\n");
		if(list != null && list.size() > 0) {
			for(AnltcsCaller anltcsCaller: list) {
				result.append(anltcsCaller.getAsCsv());
				result.append("\n");
			}
		}
		return result.toString();
	}

	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public int getCalls() {
		return calls;
	}
	public void setCalls(int calls) {
		this.calls = calls;
	}
	public double getDuration() {
		return duration;
	}
	public void setDuration(double duration) {
		this.duration = duration;
	}
	public double getCost() {
		return cost;
	}
	public void setCost(double cost) {
		this.cost = cost;
	}
	public double getAsr() {
		return asr;
	}
	public void setAsr(double asr) {
		this.asr = asr;
	}
	public double getAcd() {
		return acd;
	}
	public void setAcd(double acd) {
		this.acd = acd;
	}
}
