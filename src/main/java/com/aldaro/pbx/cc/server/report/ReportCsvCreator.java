/*
 * Turns a report into UTF-8 CSV bytes, reusing ReportPDFBoxHelper's component, title and table
 * extraction so both export formats show the same content.
 */
package com.aldaro.pbx.cc.server.report;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * CSV export of a report (processExportRequest, exportType csv): the report that the parameters
 * describe, as ReportPDFBoxHelper runs it; per component a title line, its grid's header and
 * rows, and an empty line.
 */
public class ReportCsvCreator {

	public static byte[] createCsv(Map<String, String[]> parameters, Gson gson) {
		StringWriter out = new StringWriter();
		CSVWriter writer = new CSVWriter(out);
		for (JsonObject component : ReportPDFBoxHelper.getComponents(parameters, gson)) {
			writer.writeNext(ReportPDFBoxHelper.getTitle(component));
			writer.writeAll(ReportPDFBoxHelper.getTable(component));
			// An empty record leaves a blank line between components.
			writer.writeNext(new String[0]);
		}
		try {
			// Closing flushes the writer before its text is read from the StringWriter.
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

}
