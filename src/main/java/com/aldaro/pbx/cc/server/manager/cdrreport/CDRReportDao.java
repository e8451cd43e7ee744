/*
 * Supplies the SQL text and detail-table handling that the generic EntityDaoAbstract runs against
 * the cdr_reports table and its cdr_report_components link table. Each report row is mapped
 * through CDRReport's shared creator, while its component ids live in the link table and are
 * loaded, deleted and inserted as details keyed by report_id.
 */
package com.aldaro.pbx.cc.server.manager.cdrreport;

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

public class CDRReportDao extends EntityDaoAbstract<CDRReport> {

	public static Logger logger = Logger.getLogger(CDRReportDao.class);

	public CDRReportDao(final JdbcHelper jdbcHelper) {
		this.jdbcHelper = jdbcHelper;
	}
	@Override
	public UniCreator<CDRReport> getCreator() {
		return CDRReport.getCreator();
	}

	@Override
	public CDRReport createEntity( String pkValue ) {
		CDRReport report = new CDRReport();
		report.setId(Long.valueOf(pkValue));
		return report;
	}

	@Override
	public List<CDRReport> getListByFilter(List<Criteria> criteria) {
		return null;
	}

	@Override
	public String getSqlListByUser( String user ) {
		// An empty user selects every report; a non-empty one adds a single username placeholder
		// that the caller must bind.
		final String sql = "SELECT id, username, name, description FROM cdr_reports" 
				+ ( UtilsServer.isValueEmpty(user) ? "" : " WHERE username = ?")
				+ " ORDER BY name";
				return sql;
	}

	@Override
	public String getSqlDelete() {
		final String sql = "DELETE  FROM cdr_reports WHERE id = ? ";
		return sql;
	}

	@Override
	public String getSqlDeleteIdsAsCSV(String idsAsCSV) {
		StringBuilder ids = new StringBuilder();
		// Each comma-separated part is trimmed and parsed as a long before it enters the SQL, so "
		// 4, 9" yields id in (4,9) and a non-numeric part throws NumberFormatException.
		for (String part : idsAsCSV.split(",")) {
			if (ids.length() > 0) {
				ids.append(",");
			}
			ids.append(Long.parseLong(part.trim()));
		}
		final String sql = "DELETE FROM cdr_reports WHERE id in (" + ids +  ")";
		return sql;
	}
	// ===== richer and more specific sql commands
	@Override
	public String getSqlUpdate() {
		// Placeholder order matches CDRReport's mapStatement: username, name, description, then
		// id.
		return "UPDATE cdr_reports SET username = ?, name = ?, description = ? WHERE id = ?";
	}
	@Override
	public List<String> getSqlList4Details() {
		// The position of each query in this list is the index its results take in the details
		// passed to setDetailIdsAsCSV.
		List<String> list = new ArrayList<String>();
		list.add("SELECT rep_component_id FROM cdr_report_components c WHERE report_id = ?");
		return list;
	}
	@Override
	public String getSqlEntityById() {
		final String sql = "SELECT id, username, name, description FROM cdr_reports WHERE id = ? ";
		return sql;
	}
	@Override
	public void setDetailIdsAsCSV( CDRReport report, List<List<String>> details ) {
		// details.get(0) holds the results of the single component query, joined back into the
		// bean's components string.
		report.setComponents(Utils.getListAsCSV(details.get(0)));
	}
	
	@Override
	public String getSqlInsert() {
		final String sql = "INSERT INTO cdr_reports (username, name, description) VALUES (?, ?, ?)";
		return sql;
	}
	@Override
	public void deleteDetails( String pkValue ) {
		deleteDetails("cdr_report_components", "report_id" , pkValue );
	}
	@Override
	public void insertDetails( CDRReport entity, String id ) {
		String componentsAsCSV = entity.getComponents();
		// The component CSV is handed to the shared detail insert as INTEGER values for
		// rep_component_id under report_id.
		insertDetails("cdr_report_components", "report_id", "rep_component_id", Types.INTEGER, componentsAsCSV, id );
	}
	@Override
	public CDRReport getEntity(Map<String, String[]> parameters) {
		return null;
	}


}
