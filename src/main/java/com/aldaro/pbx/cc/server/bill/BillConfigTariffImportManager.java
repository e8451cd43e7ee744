/*
 * Runs a staged import of tariff rates from a CSV file on the server into the billing tables. Step
 * 2 previews the file with opencsv and reports its header row, first lines, line count and size.
 * Step 3 loads the whole file into a per-tariff staging table with MySQL LOAD DATA INFILE and
 * counts how its prefixes relate to existing destinations and rates. Step 4 merges the staged rows
 * into bill_destinations, bill_rates and bill_ratedetails. Every step rebuilds its settings from
 * the request parameters; step 3 reads headers, file_size and file_total_lines, the values step 2
 * reports, and step 4 needs the staging table that step 3 fills.
 */
package com.aldaro.pbx.cc.server.bill;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gson.Gson;
import com.aldaro.pbx.cc.server.UtilsServer;
import com.aldaro.pbx.server.DSOperationType;
import com.aldaro.pbx.server.manager.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import jdbchelper.JdbcException;
import jdbchelper.JdbcHelper;

import org.apache.log4j.Logger;

/**
 * One shared instance serves all requests; it keeps no per-import state, only the JdbcHelper and
 * Gson it was built with.
 */
public class BillConfigTariffImportManager {
	
	public static Logger logger = Logger.getLogger(BillConfigTariffImportManager.class);
	/**
	 * Default import directory, and also the root that every resolved import path has to lie
	 * inside, whatever bill_directory a request sends.
	 */
	private final static String BILL_DIRECTORY = "/tmp";
	private static BillConfigTariffImportManager manager;
	private Gson gson;
	private JdbcHelper jdbcHelper;
	
	/**
	 * Return the BillConfigTariffImportManager instance.
	 */
	public static BillConfigTariffImportManager getInstance(JdbcHelper jdbcHelper, Gson gson) {
		// The first call fixes jdbcHelper and gson; later calls ignore their arguments and return
		// that same instance.
		if (manager == null) {
			manager = new BillConfigTariffImportManager(jdbcHelper, gson);
		}
		return manager;
	}
	
	private BillConfigTariffImportManager(JdbcHelper jdbcHelper, Gson gson) {
		this.jdbcHelper = jdbcHelper;
		this.gson = gson;
	}
	
	/**
	 * Entry point: checks the four routing parameters, then runs the step named by next_step and
	 * returns its JSON response.
	 */
	public String processRequestParameters(Map<String, String[]> parameters) {
		String jsonResult = null;
		String service = Utils.getParameterAsString(parameters, "service");
		String object = Utils.getParameterAsString(parameters, "object");
		String objecttype = Utils.getParameterAsString(parameters, "objecttype");
		String operationType = Utils.getParameterAsString(parameters, DSOperationType.PARAMETER.getValue());
		
		// A missing parameter yields a plain message string rather than a JSON response, and no
		// step runs.
		if (service == null || object == null || objecttype == null || 
				operationType == null) {
			logger.debug("service=" + service + " object=" + object +
					" objecttype=" + objecttype + " operationType=" + operationType);
			return ("wrong parameters in processRequestParameters");
		}
		
		String next_step = Utils.getParameterAsString(parameters, "next_step");
		logger.debug("next_step=" + next_step);
		
		// Only "2", "3" and "4" are handled; any other next_step, including none, leaves
		// jsonResult null and null is returned.
		if ("2".equals(next_step)) {
			jsonResult = processStep2(parameters);
		
		} else if ("3".equals(next_step)) {
			jsonResult = processStep3(parameters);
			
		} else if ("4".equals(next_step)) {
			jsonResult = processStep4(parameters);
		}
		
		return jsonResult;
	} // end method
	
	
	/**
	 * Maps the field_separator code: "1" gives ';', "2" gives a tab, and anything else, including
	 * null or "0", gives ','. getTerminatedBy uses the same codes, so the preview and the database
	 * load split fields alike.
	 */
	private char getSeparator(Map<String, String[]> parameters) {
		String field_separator = Utils.getParameterAsString(parameters, "field_separator");
		char separator = ',';
		if ("1".equals(field_separator)) {
			separator = ';';
		} else if ("2".equals(field_separator)) {
			separator = '\t';
		}
		return separator;
	}
	
	/**
	 * Maps the field_quote code: "1" gives a single quote, anything else a double quote, matching
	 * getEnclosedBy.
	 */
	private char getQuote(Map<String, String[]> parameters) {
		String field_quote = Utils.getParameterAsString(parameters, "field_quote");
		char quotechar = '"';
		if ("1".equals(field_quote)) {
			quotechar = '\'';
		}
		return quotechar;
	}
	
	/**
	 * Maps the decimal_separator code: "1" gives ',', anything else '.'.
	 */
	private char getDecimalSeparator(Map<String, String[]> parameters) {
		String decimal_separator = Utils.getParameterAsString(parameters, "decimal_separator");
		char separator = '.';
		if ("1".equals(decimal_separator)) {
			separator = ',';
		}
		return separator;
	}
	
	
	
	
	/**
	 * Step 2 reads the file only, with no database access, and reports file_path, headers,
	 * file_first_lines, file_total_lines and file_size along with the tariff fields it echoes.
	 */
	private String processStep2(Map<String, String[]> parameters) {
		String result = null;
		HashMap<String, String> resultMap = new HashMap<>();
		
		String bill_directory = Utils.getParameterAsString(parameters, "bill_directory");
		if (bill_directory == null || bill_directory.isEmpty()) {
			bill_directory = BILL_DIRECTORY;
		}
		String bill_rates_import_file_name = Utils.getParameterAsString(parameters, "bill_rates_import_file_name");
		logger.debug("bill: bill_directory=" + bill_directory);
		logger.debug("bill: bill_rates_import_file_name=" + bill_rates_import_file_name);
		
		char separator = getSeparator(parameters);
		char quotechar = getQuote(parameters);
		logger.debug("bill: field_separator=" + separator);
		logger.debug("bill: field_quote=" + quotechar);

		// The path is resolved and checked here, so a name leading outside the import directory
		// throws IllegalArgumentException before any file is opened.
		String file_path = getRatesImportFilePath(bill_directory, bill_rates_import_file_name);
		resultMap.put("file_path", file_path);

		File importFile = new File(file_path);
		
		if (importFile.exists()) {
			try (CSVReader reader = new CSVReader(new FileReader(importFile), separator, quotechar)) {
				String[] nextLine;
				// Both keys are stored empty first so that a file with no lines still reports
				// them.
				String headers = "";
				resultMap.put("headers", headers);
				String file_first_lines = "";
			    resultMap.put("file_first_lines", file_first_lines);
			    
			    int row = 0;
			    while ((nextLine = reader.readNext()) != null) {
			        logger.debug("bill: row = " + row + " nextLine=" + String.join(" ", nextLine));
			        
			        // Row 0 is taken as the header row; its fields are re-joined with the chosen
			        // separator and quote.
			        if (row == 0) {
			        	headers = UtilsServer.getStringArrayAsCSV(nextLine, separator, quotechar);
			        	resultMap.put("headers", headers);
			        }
			        // Rows 0 to 10 are kept, so the preview shows the header plus up to ten data
			        // lines, each followed by "<br>".
			        if (row <= 10) {
			        	String line = UtilsServer.getStringArrayAsCSV(nextLine, separator, quotechar);
			        	file_first_lines = file_first_lines + line + "<br>";
			        	resultMap.put("file_first_lines", file_first_lines);
			        }
			        row++;
			    }
			    // The count includes the header row: a header plus 100 rate lines gives "101".
			    resultMap.put("file_total_lines", String.valueOf(row));
			} catch (FileNotFoundException fnfe) {
				if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(fnfe)); }
				throw new RuntimeException(fnfe);
			} catch (IOException ioe) {
				if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(ioe)); }
				throw new RuntimeException(ioe);
			}
			
			// Size in bytes, taken after the reader is closed.
			resultMap.put("file_size", String.valueOf(importFile.length()));
		} else {
			logger.debug("bill: NO FILE! importFile.getAbsolutePath=" + importFile.getAbsolutePath());
		}
		
		resultMap.put("tariff_id", Utils.getParameterAsString(parameters, "tariff_id"));
		resultMap.put("tariff_name", Utils.getParameterAsString(parameters, "tariff_name"));
		resultMap.put("import_step", "2");
		resultMap.put("bill_rates_import_file_name", bill_rates_import_file_name);
		

		result = Utils.wrapOneAsResponse(resultMap, gson);
		return result;
	}
	/**
	 * Step 3 rebuilds and fills the staging table, then reports counts from the database next to
	 * the file figures step 2 gave.
	 */
	private String processStep3(Map<String, String[]> parameters) {
		String result = null;
		HashMap<String, String> resultMap = new HashMap<>();

		String tariffid = Utils.getParameterAsString(parameters, "tariff_id");

		// Both statements are built before anything runs, so a non-numeric tariff_id or
		// ignore_lines, or a rejected path, throws before the old staging table is dropped.
		String sqlCreateTable = createTempImportTable(parameters);
		String sql = createLoadDataInfileSql(parameters);
		
		String analysis_dir_in_db, analysis_dest_in_db, analysis_rates_db, analysis_exist_dest_in_csv, analysis_new_dest_in_csv, analysis_dest_in_csv;
		
		try {
			// Dropping and re-creating means each run of step 3 replaces whatever an earlier run
			// staged for this tariff.
			jdbcHelper.execute("DROP TABLE IF EXISTS " + getImportTable(parameters), new Object[] {});
			jdbcHelper.execute(sqlCreateTable, new Object[] {});
			jdbcHelper.execute(sql, new Object[] {});
			analysis_dir_in_db = "0";
			sql = "SELECT count(*) FROM bill_directions";
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}

		try {
			// Counts every row in bill_directions, not only rows linked to this tariff.
			int cnt = jdbcHelper.queryForInt(sql, new Object[] {});
			analysis_dir_in_db = Integer.toString(cnt);
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}
		resultMap.put("analysis_dir_in_db", analysis_dir_in_db);

		analysis_dest_in_db = "0";
		sql = "SELECT count(*) FROM bill_destinations";
		try {
			int cnt = jdbcHelper.queryForInt(sql, new Object[] {});
			analysis_dest_in_db = Integer.toString(cnt);
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}
		resultMap.put("analysis_dest_in_db", analysis_dest_in_db);

		analysis_rates_db = "0";
		// Counts only the rates of the tariff being imported, with tariffid bound as a parameter.
		sql = "SELECT count(*) FROM bill_rates WHERE tariffid = ?";
		try {
			int cnt = jdbcHelper.queryForInt(sql, new Object[] {tariffid});
			analysis_rates_db = Integer.toString(cnt);
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}
		resultMap.put("analysis_rates_db", analysis_rates_db);

		// File size and line count are echoed from the request, not measured again.
		String file_size = Utils.getParameterAsString(parameters, "file_size");
		resultMap.put("analysis_csv_file_size", file_size);

		String file_total_lines = Utils.getParameterAsString(parameters, "file_total_lines");
		resultMap.put("analysis_csv_file_lines", file_total_lines);
		
		analysis_dest_in_csv = "0";
		// Rows whose prefix field loaded as NULL are left out of this count.
		sql = "SELECT count(*) FROM " + getImportTable(parameters) + " WHERE prefix is not null";
		try {
			int cnt = jdbcHelper.queryForInt(sql, new Object[] {});
			analysis_dest_in_csv = Integer.toString(cnt);
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}
		resultMap.put("analysis_dest_in_csv", analysis_dest_in_csv);

		analysis_exist_dest_in_csv = "0";
		// Staging rows whose prefix already has a rate in this tariff; a prefix repeated in the
		// file is counted once per row.
		sql = "SELECT count(*) FROM " + getImportTable(parameters) + " csv"
				+ " WHERE csv.prefix IN (SELECT d.prefix FROM bill_rates r INNER JOIN bill_destinations d ON d.id = r.destid"
				+ " WHERE r.tariffid = ?)";
		try {
			int cnt = jdbcHelper.queryForInt(sql, new Object[] {tariffid});
			analysis_exist_dest_in_csv = Integer.toString(cnt);
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}
		resultMap.put("analysis_exist_dest_in_csv", analysis_exist_dest_in_csv);

		analysis_new_dest_in_csv = "0";
			// The complement of the previous count under NOT IN, so with 10 staged rows of which 7
			// match existing rates the result is 3; rows with a NULL prefix fall into neither
			// count.
			sql = "SELECT count(*) FROM " + getImportTable(parameters) + " csv"
					+ " WHERE csv.prefix NOT IN (SELECT d.prefix FROM bill_rates r INNER JOIN bill_destinations d ON d.id = r.destid"
					+ " WHERE r.tariffid = ?)";
		try {
			int cnt = jdbcHelper.queryForInt(sql, new Object[] {tariffid});
			analysis_new_dest_in_csv = Integer.toString(cnt);
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}
		resultMap.put("analysis_new_dest_in_csv", analysis_new_dest_in_csv);
		
		resultMap.put("import_step", "3");
		resultMap.put("tariff_id", tariffid);
		resultMap.put("tariff_name", Utils.getParameterAsString(parameters, "tariff_name"));
		resultMap.put("file_path", Utils.getParameterAsString(parameters, "file_path"));
		
		result = Utils.wrapOneAsResponse(resultMap, gson);

		return result;	
	}
	/**
	 * Step 4 writes in a fixed order: missing destinations first, then updates of existing rates
	 * and details, then new rates and new details; each later statement joins on rows the earlier
	 * ones create.
	 */
	private String processStep4(Map<String, String[]> parameters) {
		String result = null;
		HashMap<String, String> resultMap = new HashMap<>();

		String tariffid = Utils.getParameterAsString(parameters, "tariff_id");

		String new_dest_in_csv = "0";
		// Counts staged prefixes that no destination has yet, across all destinations rather than
		// only those of this tariff.
		String sql = "SELECT count(*) FROM " + getImportTable(parameters) + " WHERE prefix NOT IN (SELECT prefix FROM bill_destinations)";
		int cnt = 0;
		try {
			cnt = jdbcHelper.queryForInt(sql, new Object[] {});
			new_dest_in_csv = Integer.toString(cnt);
			if (logger.isDebugEnabled()) { logger.debug("new_dest_in_csv=" + new_dest_in_csv); }
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}
		
		String result_dest_created = "0";
		// The insert runs only when that count is positive; otherwise result_dest_created stays
		// "0".
		if (cnt > 0) {
			// The staged dest and subcode fields become the new destination's name and subcode.
			sql = "INSERT INTO bill_destinations (prefix, name, subcode)"		
					+ " SELECT prefix, dest, subcode " 
					+ " FROM " + getImportTable(parameters) + " WHERE prefix NOT IN (SELECT prefix FROM bill_destinations)";
			try {
				cnt = jdbcHelper.execute(sql, new Object[] {});
				result_dest_created = Integer.toString(cnt);
				if (logger.isDebugEnabled()) { logger.debug("result_dest_created=" + result_dest_created); }
			} catch (JdbcException sqle) {
				if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
				if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
				throw sqle;
			}
		}
		resultMap.put("result_dest_created", result_dest_created);
		
		// Update the ghost percentage of rates that already exist for the tariff
		String result_rates_updated = "0";
		// A MySQL multi-table UPDATE: every rate of this tariff whose destination prefix appears
		// in the staging table takes the staged ghostp.
		sql = " UPDATE bill_rates r" +
		"\t\tINNER JOIN bill_destinations d ON d.id = r.destid" + 
		"\t\tINNER JOIN " + getImportTable(parameters) + " im ON im.prefix = d.prefix" +
		"\tSET r.ghost_min_perc = im.ghostp" +
		" WHERE r.tariffid = ?";
		try {
			cnt = jdbcHelper.execute(sql, new Object[] {tariffid});
			result_rates_updated = Integer.toString(cnt);
			if (logger.isDebugEnabled()) { logger.debug("result_rates_updated=" + result_rates_updated); }
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}

		// Update the details of rates that already exist for the tariff
		sql = " UPDATE bill_ratedetails rd" +
		"\t\tINNER JOIN bill_rates r ON rd.rateid = r.id" + 
		"\t\tINNER JOIN bill_destinations d ON d.id = r.destid" + 
		"\t\tINNER JOIN " + getImportTable(parameters) + " im ON im.prefix = d.prefix" +
		"\tSET rd.rate = im.rate" + 
		"   , rd.connectionfee = im.connfee" + 
		"   , rd.increment = im.increment" + 
		"   , rd.mintime = im.mintime" +
		" WHERE r.tariffid = ?";
		try {
			cnt = jdbcHelper.execute(sql, new Object[] {tariffid});
			// This overwrites the count of the previous update, so the response reports the detail
			// rows updated.
			result_rates_updated = Integer.toString(cnt);
			if (logger.isDebugEnabled()) { logger.debug("result_rates_updated 2 =" + result_rates_updated); }
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}
		resultMap.put("result_rates_updated", result_rates_updated);

		
		// Create rates for imported destinations the tariff has no rate for yet
		String result_new_rates_created = "0";
		// tariffid is bound twice, once as the selected value for the new rows and once inside NOT
		// IN, so only destinations this tariff has no rate for get one.
		sql = "INSERT INTO bill_rates (tariffid, destid, ghost_min_perc)" +
		" SELECT ?, d.id, im.ghostp" + 
		" FROM bill_destinations d" + 
		" \tINNER JOIN " + getImportTable(parameters) + " im ON im.prefix = d.prefix" + 
		" WHERE d.id NOT IN (SELECT destid FROM bill_rates where tariffid = ?)";
		try {
			cnt = jdbcHelper.execute(sql, new Object[] {tariffid, tariffid});
			result_new_rates_created = Integer.toString(cnt);
			if (logger.isDebugEnabled()) { logger.debug("result_new_rates_created =" + result_new_rates_created); }
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}

		// Create details for rates of the tariff that have none yet
		sql = "INSERT INTO bill_ratedetails(rate, connectionfee, rateid, increment, mintime, daytype)" +  
		" SELECT im.rate, im.connfee, r.id, im.increment, im.mintime, 0 as daytype" + 
		" FROM bill_rates r " +
		"\tINNER JOIN bill_destinations d ON d.id = r.destid " +
		"\tINNER JOIN " + getImportTable(parameters) + " im ON im.prefix = d.prefix" +
		" WHERE r.tariffid = ? AND r.id NOT IN" + 
		" (SELECT rateid FROM bill_ratedetails)";
		// This count is only logged; the response carries no field for new rate details.
		try {
			cnt = jdbcHelper.execute(sql, new Object[] {tariffid});
			if (logger.isDebugEnabled()) { logger.debug("new rate details created =" + cnt); }
		} catch (JdbcException sqle) {
			if (logger.isDebugEnabled()) { logger.debug("sql: " + sql); }
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(sqle)); }
			throw sqle;
		}

		// Set after the detail insert, but it holds the count from the bill_rates insert.
		resultMap.put("result_new_rates_created", result_new_rates_created);
		
		
		resultMap.put("import_step", "4");
		resultMap.put("tariff_id", tariffid);
		resultMap.put("tariff_name", Utils.getParameterAsString(parameters, "tariff_name"));
		resultMap.put("file_path", Utils.getParameterAsString(parameters, "file_path"));
		
		result = Utils.wrapOneAsResponse(resultMap, gson);

		return result;	
	}
	// One staging table a tariff, so that an import into another tariff does not replace its rows
	private String getImportTable(Map<String, String[]> parameters) {
		// Parsing the trimmed tariff_id as a long means only a number reaches the table name: " 42
		// " gives bill_RATEIMPORT_42, and a missing or non-numeric id throws.
		return "bill_RATEIMPORT_" + Long.parseLong(Utils.getParameterAsString(parameters, "tariff_id").trim());
	}

	// Staging table that receives the rows of the imported CSV file
	private String createTempImportTable(Map<String, String[]> parameters) {
		// Columns the load does not fill keep their defaults, so increment becomes 1 and mintime 0
		// when the file gives no value; money columns are exact decimals with ten places.
		String result = " CREATE TABLE " + getImportTable(parameters) + " (   "+ 
			"prefix varchar(255) , " + 
			"rate decimal(20,10) DEFAULT '0.0'" + 
			", connfee decimal(20,10) DEFAULT '0.0'" + 
			", increment int NOT NULL DEFAULT '1'" +
			", mintime int NOT NULL DEFAULT '0'" +
			", ghostp decimal(20,10) DEFAULT '0.0'" + 
			", dest varchar(255) " +
			", subcode varchar(255) " +
			")";
			return result;
	}

	/**
	 * Builds the MySQL LOAD DATA INFILE statement that fills the staging table; the database
	 * server reads the file at the resolved path itself.
	 */
	private String createLoadDataInfileSql(Map<String, String[]> parameters) {
		String result = null;
		
		String bill_directory = Utils.getParameterAsString(parameters, "bill_directory");
		if (bill_directory == null || bill_directory.isEmpty()) {
			bill_directory = BILL_DIRECTORY;
		}
		String bill_rates_import_file_name = Utils.getParameterAsString(parameters, "bill_rates_import_file_name");
		String field_separator = Utils.getParameterAsString(parameters, "field_separator");
		String field_quote = Utils.getParameterAsString(parameters, "field_quote");
		String ignore_lines = Utils.getParameterAsString(parameters, "ignore_lines");
		if (ignore_lines == null || ignore_lines.isEmpty()) {
			ignore_lines = "0";
		}
		// Parsing and reformatting means only an integer goes into the IGNORE clause: " 1 "
		// becomes "1", which skips a header row, and a non-number throws NumberFormatException.
		ignore_lines = String.valueOf(Integer.parseInt(ignore_lines.trim()));
		
		// The raw codes are mapped here with the same rules as getSeparator and getQuote.
		String terminatedBy = getTerminatedBy(field_separator);
		String enclosedBy = getEnclosedBy(field_quote);
		String colsvarsAndSETs = getColsvarsAndSETs(parameters);
		
		logger.debug("bill: bill_directory=" + bill_directory);
		logger.debug("bill: bill_rates_import_file_name=" + bill_rates_import_file_name);
		logger.debug("bill: field_separator=" + field_separator);
		logger.debug("bill: field_quote=" + field_quote);
		
		// The canonical path from getRatesImportFilePath is escaped for use inside the quoted SQL
		// literal.
		result = "LOAD DATA INFILE '" + toSqlStringContent(getRatesImportFilePath(bill_directory, bill_rates_import_file_name)) + "'";
		result += " INTO TABLE " + getImportTable(parameters);
		result += " FIELDS TERMINATED BY '" + terminatedBy +"'";
		result += "        ENCLOSED BY '" + enclosedBy + "'";
		result += " IGNORE " + ignore_lines + " LINES";
		// Without a column list the file's fields fill the staging columns in table order.
		if (colsvarsAndSETs != null) result += " " + colsvarsAndSETs;
		
		logger.debug("bill: createLoadDataInfileSql=" + result);
		
		return result;	
	}
	/*
	 * Builds the column list of the LOAD DATA statement and, if needed, its SET clause.
	 * Columns read into user variables get their value from a manual parameter or,
	 * with a comma decimal separator, from the variable with ',' replaced by '.'.
	 */
	private String getColsvarsAndSETs(Map<String, String[]> parameters) {
		String result = null;
		String resultSETs = null;
		String decimal_separator  = Utils.getParameterAsString(parameters, "decimal_separator");
		
		// The number of file columns comes from the headers parameter, that is the header row step
		// 2 reported.
		int csvFileCols = getCsvFileColsNumber(parameters);
		
		if (csvFileCols > 0) {
			// Maps each staging column to the 1-based file column the request assigned to it;
			// "none" marks a column not present in the file.
			Map<String, String> colInfile = new HashMap<String, String>();
			colInfile.put("prefix", Utils.getParameterAsString(parameters, "prefix"));
			colInfile.put("rate", Utils.getParameterAsString(parameters, "rate"));
			colInfile.put("connfee", Utils.getParameterAsString(parameters, "connfee"));
			colInfile.put("increment", Utils.getParameterAsString(parameters, "increment"));
			colInfile.put("mintime", Utils.getParameterAsString(parameters, "mintime"));
			colInfile.put("ghostp", Utils.getParameterAsString(parameters, "ghostp"));
			colInfile.put("dest", Utils.getParameterAsString(parameters, "dest"));
			colInfile.put("subcode", Utils.getParameterAsString(parameters, "subcode"));
			
			String[] manualColumns = {"connfee", "increment", "mintime", "ghostp"};
			String connfee_manual = Utils.getParameterAsString(parameters, "connfee_manual"); if (connfee_manual == null) connfee_manual = "";
			String increment_manual = Utils.getParameterAsString(parameters, "increment_manual"); if (increment_manual == null) increment_manual = ""; 
			String mintime_manual = Utils.getParameterAsString(parameters, "mintime_manual"); if (mintime_manual == null) mintime_manual = ""; 
			String ghostp_manual = Utils.getParameterAsString(parameters, "ghostp_manual"); if (ghostp_manual == null) ghostp_manual = ""; 
			
			connfee_manual = toSqlNumber(connfee_manual);
			increment_manual = toSqlNumber(increment_manual);
			mintime_manual = toSqlNumber(mintime_manual);
			ghostp_manual = toSqlNumber(ghostp_manual);
			
			result = "(";
			resultSETs = null;
			// For file column i the staging column whose number equals i + 1 is chosen; a field
			// with no column goes into @dummy and is dropped. When two columns claim one number,
			// the one met last in HashMap iteration, whose order is not fixed, wins.
			for (int i = 0; i < csvFileCols; i++) {
			
				String dbColName = null;
				for (String colName : colInfile.keySet()) {
				   // Every one of the eight mapping parameters has to be present, since its value
				   // is compared with equals.
				   if (colInfile.get(colName).equals(String.valueOf(i + 1))) {
					   dbColName = colName;
				   }
				}
				if (dbColName == null) {
					dbColName = "@dummy";
				}
				

				// With a comma decimal separator, rate, connfee and ghostp are read into user
				// variables and converted in SET, so "0,0125" is stored as 0.0125; a manual
				// connfee or ghostp replaces the file value instead.
				if ("1".equals(decimal_separator)) {
					if (("rate".equals(dbColName)) || ("connfee".equals(dbColName)) || ("ghostp".equals(dbColName))) {
						result += "@" + dbColName + ",";
						if (resultSETs == null) { resultSETs = "\n SET "; }
						if ("connfee".equals(dbColName)) {
							if (!connfee_manual.isEmpty()) {
								resultSETs += "\n " + dbColName + " = " 
								           + connfee_manual + ",";
							} else {
								resultSETs += "\n " + dbColName + " = replace(" + "@" + dbColName + ", ',', '.'),";
							}
						} else if ("ghostp".equals(dbColName)) {
							if (!ghostp_manual.isEmpty()) {
								resultSETs += "\n " + dbColName + " = " 
								           + ghostp_manual + ",";
							} else {
								resultSETs += "\n " + dbColName + " = replace(" + "@" + dbColName + ", ',', '.'),";
							}
						} else if ("rate".equals(dbColName)) {
							resultSETs += "\n " + dbColName + " = replace(" + "@" + dbColName + ", ',', '.'),";
						}
					} else if ("increment".equals(dbColName)) {
						// increment and mintime are integers and need no conversion; a manual
						// value takes their place when given.
						if (!increment_manual.isEmpty()) {
							result += "@" + dbColName + ",";
							if (resultSETs == null) { resultSETs = "\n SET "; }
							resultSETs += "\n " + dbColName + " = " 
							           + increment_manual + ",";
						} else {
							result += dbColName + ",";
						}
					} else if ("mintime".equals(dbColName)) {
						if (!mintime_manual.isEmpty()) {
							result += "@" + dbColName + ",";
							if (resultSETs == null) { resultSETs = "\n SET "; }
							resultSETs += "\n " + dbColName + " = " 
							           + mintime_manual + ",";
						} else {
							result += dbColName + ",";
						}
					} else {
						result += dbColName + ",";
					}
				} else { //  decimal_separator != 1
					if ("connfee".equals(dbColName)) {
						if (!connfee_manual.isEmpty()) {
							result += "@" + dbColName + ",";
							if (resultSETs == null) { resultSETs = "\n SET "; }
							resultSETs += "\n " + dbColName + " = " 
							           + connfee_manual + ",";
						} else {
							result += dbColName + ",";
						}						
					} else if ("ghostp".equals(dbColName)) {
						if (!ghostp_manual.isEmpty()) {
							result += "@" + dbColName + ",";
							if (resultSETs == null) { resultSETs = "\n SET "; }
							resultSETs += "\n " + dbColName + " = " 
							           + ghostp_manual + ",";
						} else {
							result += dbColName + ",";
						}						
					} else if ("increment".equals(dbColName)) {
						if (!increment_manual.isEmpty()) {
							result += "@" + dbColName + ",";
							if (resultSETs == null) { resultSETs = "\n SET "; }
							resultSETs += "\n " + dbColName + " = " 
							           + increment_manual + ",";
						} else {
							result += dbColName + ",";
						}
					} else if ("mintime".equals(dbColName)) {
						if (!mintime_manual.isEmpty()) {
							result += "@" + dbColName + ",";
							if (resultSETs == null) { resultSETs = "\n SET "; }
							resultSETs += "\n " + dbColName + " = " 
							           + mintime_manual + ",";
						} else {
							result += dbColName + ",";
						}
					} else {
						result += dbColName + ",";
					}
				}
				
			}
			
			// Columns mapped to "none" are not in the column list but still receive their manual
			// value through SET.
			for (int i = 0; i < manualColumns.length; i++) {
				String manualColumn = manualColumns[i];
				if ("none".equals(colInfile.get(manualColumn))) {
					String manualFieldName = manualColumn + "_manual";
					String manualFieldValue = Utils.getParameterAsString(parameters, manualFieldName);
					if (manualFieldValue != null && !manualFieldValue.isEmpty()) {
						if (resultSETs == null) { resultSETs = "\n SET "; }
						resultSETs += "\n " + manualColumn + " = " + toSqlNumber(manualFieldValue) + ","; 
					}
				}
			}
			
			// Drops the trailing comma; with at least one file column the list is never empty,
			// giving for example "(prefix,@rate,dest)" followed by "SET rate = replace(@rate, ',',
			// '.')".
			result = result.substring(0, result.length() - 1);
			result += ")";
			
			if (resultSETs != null) {
				// The last SET assignment also ends with a comma, removed here.
				resultSETs = resultSETs.substring(0, resultSETs.length() - 1);
				result += resultSETs;
			}
		}
		return result;
	}

	/**
	 * Counts the fields of the header row with the same separator and quote as the preview; a read
	 * error is logged and, like no line at all, yields 0.
	 */
	private int getCsvFileColsNumber(Map<String, String[]> parameters) {
		int csvFileCols = 0;
		String headers = Utils.getParameterAsString(parameters, "headers");
		char separator = getSeparator(parameters);
		char quotechar = getQuote(parameters);

		String[] nextLine = null;
		
		CSVReader reader = new CSVReader(new StringReader(headers), separator, quotechar); 
		try {
			nextLine = reader.readNext();
		} catch (IOException ioe) {
			if (logger.isDebugEnabled()) { logger.debug(Utils.getStackTrace(ioe)); }
		}
		
		if (nextLine != null)  csvFileCols = nextLine.length;
		
		return csvFileCols;
	}
	
	/**
	 * "\\'" puts a backslash and a quote into the SQL, which MySQL reads as an escaped single
	 * quote inside the literal.
	 */
	private String getEnclosedBy(String field_quote) {
		if ("0".equals(field_quote)) 
			return "\"";
		else if ("1".equals(field_quote)) 
			return "\\'";
		else return "\"";
	}
	
	/**
	 * "\\t" puts a backslash and t into the SQL, which MySQL reads as a tab inside the literal.
	 */
	private String getTerminatedBy(String field_separator) {
		if ("0".equals(field_separator)) 
			return ",";
		else if ("1".equals(field_separator)) 
			return ";";
		else if ("2".equals(field_separator)) 
			return "\\t";
		else return ",";
	}
	
	// The path of the file, which has to lie inside the import directory
	private String getRatesImportFilePath(String bill_directory, String bill_rates_import_file_name) {
		try {
			// Canonical paths resolve ".." and symbolic links before the check, so a name like
			// "../etc/x" resolves outside the root and is rejected; Path.startsWith compares whole
			// components, so "/tmpx" does not count as inside "/tmp".
			File file = new File(bill_directory + "/" + bill_rates_import_file_name).getCanonicalFile();
			if (!file.toPath().startsWith(new File(BILL_DIRECTORY).getCanonicalFile().toPath())) {
				throw new IllegalArgumentException("Invalid file name: " + bill_rates_import_file_name);
			}
			return file.getPath();
		} catch (IOException ioe) {
			// A failure to resolve the path is reported with the same exception type as a rejected
			// path.
			throw new IllegalArgumentException("Invalid file name: " + bill_rates_import_file_name, ioe);
		}
	}
	
	/**
	 * BigDecimal parsing rejects non-numbers with NumberFormatException, and toPlainString avoids
	 * exponent form, turning "1E+2" into "100"; null and empty values come back unchanged so
	 * callers can still test isEmpty.
	 */
	private String toSqlNumber(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		return new BigDecimal(value.trim()).toPlainString();
	}
	
	/**
	 * Backslashes are doubled because MySQL treats them as escapes inside string literals, and
	 * single quotes are doubled, so "O'Neil" becomes "O''Neil".
	 */
	private String toSqlStringContent(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
