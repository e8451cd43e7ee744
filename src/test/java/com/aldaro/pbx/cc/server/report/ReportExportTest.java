/*
 * Runs queue-log report exports through RequestProcessor.processExportRequest and reads back what
 * comes out: the PDF's text through PDFBox and the CSV's lines through opencsv. Both are checked
 * for the same figures over the rows that ReportGeneratorTest seeds. The request asks for report 7
 * with components calls and byq, for queues q1 and q2 over one day.
 */
package com.aldaro.pbx.cc.server.report;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldaro.pbx.cc.server.jsonservice.RequestProcessor;

import au.com.bytecode.opencsv.CSVReader;

import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;

/** The pdf and csv exports of a queue-log report over ReportGeneratorTest's rows, as processExportRequest runs them. */
public class ReportExportTest {

	@Before
	public void rows() throws Exception {
		// The same rows as ReportGeneratorTest are seeded by calling its setup method directly.
		new ReportGeneratorTest().rows();
	}

	/** The export request of the client: criteria joined by ", ", and the settings. */
	private static byte[] export(String exportType) {
		// The request starts from TestDb's settings, and the pairs below are put over them.
		Map<String, Object> m = new HashMap<String, Object>(settings());
		String[] kv = { "object", "ccReportRun", "exportType", exportType, "report", "7", "componentnames", "calls,byq",
				"remote_user", "root", "current_tenant_id", "1", "offset_mins", "0", "server_offset_mins", "0",
				"criteria", criterion("calldateFrom", "equals", "2024-03-04 00:00") + ", " + criterion("calldateTo", "equals", "2024-03-05 00:00")
						+ ", " + criterion("queues", "equals", "q1,q2") };
		// The array holds key/value pairs, so the index steps by two.
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return (byte[]) RequestProcessor.getInstance().processExportRequest(m);
	}

	@Test
	public void pdf() throws Exception {
		PDDocument doc = PDDocument.load(export("pdf"));
		String text = new PDFTextStripper().getText(doc);
		doc.close();
		assertTrue(text, text.contains("cc_rep_comp_calls_col_talk 00:11:55"));
		// For q1, 3 calls split as 2 (2/3 = 66.67%) and 1 (1/3 = 33.33%). The PDF shows
		// percentages with two decimals.
		assertTrue(text, text.contains("q1 3 2 66.67 1 33.33"));
	}

	@Test
	public void csv() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String[] line : new CSVReader(new InputStreamReader(new ByteArrayInputStream(export("csv")), "UTF-8")).readAll()) {
			lines.add(Arrays.toString(line));
		}
		// The first CSV line holds the first component name, the queue list and the date range
		// joined by " - ".
		assertEquals("[calls, q1,q2, 2024-03-04 00:00 - 2024-03-05 00:00]", lines.get(0));
		assertEquals("[item, value]", lines.get(1));
		assertTrue(lines.toString(), lines.contains("[cc_rep_comp_calls_col_answered, 3]"));
		// For q2, 2 calls split as 1 and 1, each 1/2 = 50.0%. The CSV shows one decimal here.
		assertTrue(lines.toString(), lines.contains("[q2, 2, 1, 50.0, 1, 50.0]"));
	}
}
