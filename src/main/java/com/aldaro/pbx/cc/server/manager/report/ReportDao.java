/*
 * SQL and detail-table glue for reports: it supplies the statements that the generic
 * EntityDaoAbstract runs against the reports table, and maps report_components detail rows to and
 * from a report's component string. The base class executes everything; this class only returns
 * SQL text, the shared Report creator, and the table and column names used for details.
 */
package com.aldaro.pbx.cc.server.manager.report;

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

/**
 * Reports dao.
 */
public class ReportDao extends EntityDaoAbstract<Report> {
	
	public static Logger logger = Logger.getLogger(ReportDao.class);
	
	
	/**
	 * Constructor.
	 * @param jdbcHelper
	 */
	public ReportDao(JdbcHelper jdbcHelper){
		super();
		// Stores the helper in the field inherited from the base class, which runs every statement
		// returned here.
		this.jdbcHelper = jdbcHelper;
	}

	
	@Override
	public UniCreator<Report> getCreator() {
		return Report.getCreator();
	}
	
	
	@Override
	public Report createEntity(String id){
		Report report = new Report();
		report.setId(Long.valueOf(id));
		return report;
	}

	@Override
	public String getSqlListByUser(String user) {
		// get reports 
		String sql = "SELECT id, username, name, description FROM reports" +
				(UtilsServer.isValueEmpty(user)? "" : " WHERE username = ?")+
				" ORDER BY name" +
				"";
		return sql;
	}

	@Override
	public String getSqlDelete() {
		// delete report 
		String sql = "DELETE  " +
				"FROM reports " +
				"WHERE id = ? " +
				"";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV){
		String sql = "DELETE FROM reports WHERE id in (" + idsAsCSV+")";
		return sql;
	}
	
	@Override
	public String getSqlUpdate() {
		// Placeholder order matches Report's mapStatement: username, name, description, then id as
		// parameter 4.
		return "UPDATE reports SET username = ?, name = ?, description = ? WHERE id = ?";
	}

	@Override
	public List<String> getSqlList4Details() {
		List<String>list = new ArrayList<String>();
		// There is only one detail query, so its rows always sit at index 0 of the details list
		// handed to setDetailIdsAsCSV.
		list.add("SELECT rep_component_id FROM report_components c WHERE report_id = ?");
		return list;
	}

	@Override
	public String getSqlEntityById() {
		// get report by id
		String sql = "SELECT id, username, name, description FROM reports WHERE id = ? ";
		return sql;
	}
	
	@Override
	public void setDetailIdsAsCSV(Report report, List<List<String>> details) {
		// Joins the rep_component_id values returned by the single detail query into the report's
		// components string using Utils.getListAsCSV.
		report.setComponents( Utils.getListAsCSV(details.get(0)) );
	}

	
	@Override
	public List<Report> getListByFilter(List<Criteria> filter) {
		return null;
	}


	@Override
	public String getSqlInsert() {
		// add report
		String sql = "INSERT INTO reports (username, name, description) " +
				"VALUES (?, ?, ?)";
		return sql;
	}


	@Override
	public void deleteDetails(String pkValue) {
		deleteDetails("report_components", "report_id", pkValue);
	}

	///////////// Table - report_components , report ID ////////////////////

	@Override
	public void insertDetails(Report report, String reportId){
		String componentsAsCSV = report.getComponents();
		// Passes the components string to the base insertDetails, which receives INTEGER as the
		// SQL type for rep_component_id and reportId as the report_id value.
		insertDetails("report_components", "report_id", "rep_component_id", Types.INTEGER, componentsAsCSV, reportId);
	}

	
	@Override
	public Report getEntity(Map<String, String[]> parameters) {
		// n/a
		return null;
	}

}
