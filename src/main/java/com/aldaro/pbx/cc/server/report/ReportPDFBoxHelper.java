/*
 * Produces the PDF bytes of a report and supplies the extraction that ReportCsvCreator also uses.
 * getComponents runs the report generator and yields the components of its JSON response, and
 * getTitle and getTable turn each component into rows of strings. The private Pages writer lays
 * those rows out, opening a new page whenever the current one fills, while fit cuts each cell to
 * its column width. createPdf drives this order and closes the document in every case.
 */
package com.aldaro.pbx.cc.server.report;

import com.aldaro.pbx.cc.server.jsonservice.JdbcHelperFactory;
import com.aldaro.pbx.cc.server.manager.cdr.CDRReportGenerator;
import com.aldaro.pbx.cc.server.ref.RefDao;
import com.aldaro.pbx.server.manager.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * PDF export of a report (processExportRequest, exportType pdf): the report that the parameters
 * describe (object, report, criteria, componentnames, offsets), run by the generator of its run
 * job, each component as a title line and a table of its grid, on A4 landscape pages.
 */
public class ReportPDFBoxHelper {

	public static Logger logger = Logger.getLogger(ReportPDFBoxHelper.class);

	/**
	 * A4 with height and width swapped gives landscape, about 842 by 595 points.
	 */
	private static final PDRectangle PAGE = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
	private static final float MARGIN = 30;
	private static final float FONT_SIZE = 7;
	/**
	 * Baseline distance between rows in points; with these values a page holds 48 rows.
	 */
	private static final float LEADING = 11;

	public static byte[] createPdf(Map<String, String[]> parameters, Gson gson) {
		List<JsonObject> components = getComponents(parameters, gson);
		PDDocument doc = new PDDocument();
		try {
			Pages pages = new Pages(doc);
			for (JsonObject component : components) {
				pages.row(getTitle(component), PDType1Font.HELVETICA_BOLD, false);
				List<String[]> table = getTable(component);
				for (int i = 0; i < table.size(); i++) {
					// Only the header, the first row of the table, is bold and ruled.
					pages.row(table.get(i), i == 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, i == 0);
				}
				// A blank line between components; the page check of the next row covers any
				// overflow this causes.
				pages.y -= LEADING;
			}
			// The open content stream is closed before the document is saved.
			pages.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		} catch (IOException e) {
			logger.error(Utils.getStackTrace(e));
			throw new RuntimeException(e);
		} finally {
			try {
				// The document is released even when building or saving failed; a failure to close
				// is ignored.
				doc.close();
			} catch (IOException e) {
			}
		}
	}

	/** Writes rows of equal-width cells, top down, starting a new page when one is full. */
	private static class Pages {
		private final PDDocument doc;
		private PDPageContentStream cs;
		/**
		 * Baseline of the last row written, in points from the page bottom.
		 */
		private float y;

		Pages(PDDocument doc) {
			this.doc = doc;
		}

		void row(String[] cells, PDFont font, boolean ruled) throws IOException {
			// A new page starts before the first row and whenever y is below MARGIN + LEADING
			// (41), which keeps every baseline at or above the bottom margin of 30.
			if (cs == null || y < MARGIN + LEADING) {
				close();
				PDPage page = new PDPage(PAGE);
				doc.addPage(page);
				cs = new PDPageContentStream(doc, page);
				y = PAGE.getHeight() - MARGIN;
			}
			y -= LEADING;
			// Cells share the printable width equally, e.g. four cells get about 195.5 points
			// each; Math.max avoids dividing by zero for an empty row.
			float width = (PAGE.getWidth() - 2 * MARGIN) / Math.max(cells.length, 1);
			cs.setFont(font, FONT_SIZE);
			for (int i = 0; i < cells.length; i++) {
				cs.beginText();
				cs.newLineAtOffset(MARGIN + i * width, y);
				// Four points of each cell stay free so adjacent cells do not touch.
				cs.showText(fit(cells[i], font, width - 4));
				cs.endText();
			}
			if (ruled) {
				cs.moveTo(MARGIN, y - 3);
				cs.lineTo(PAGE.getWidth() - MARGIN, y - 3);
				cs.stroke();
			}
		}

		void close() throws IOException {
			// Also called before the first page exists, hence the null check.
			if (cs != null) {
				cs.close();
			}
		}
	}

	/** The text cut to the width, with '?' for each character the font cannot show. */
	private static String fit(String text, PDFont font, float width) throws IOException {
		StringBuilder sb = new StringBuilder();
		float used = 0;
		for (char c : text.toCharArray()) {
			float w;
			try {
				// Glyph widths are in thousandths of the font size, so a 500-unit glyph is 3.5
				// points at size 7.
				w = font.getStringWidth(String.valueOf(c)) / 1000 * FONT_SIZE;
			} catch (IllegalArgumentException e) {
				// A character whose width lookup throws IllegalArgumentException in this font is
				// shown as '?' instead.
				c = '?';
				w = font.getStringWidth("?") / 1000 * FONT_SIZE;
			}
			// Cutting stops at the first character that would overflow; later, narrower characters
			// are not tried.
			if (used + w > width) {
				break;
			}
			sb.append(c);
			used += w;
		}
		return sb.toString();
	}

	/**
	 * Runs the report as its run job does (ccCdrReportRun through CDRReportGenerator, else
	 * ccReportRun through ReportGenerator) and answers its components.
	 */
	static List<JsonObject> getComponents(Map<String, String[]> parameters, Gson gson) {
		String json;
		// CDR reports use the CDR database and no RefDao; every other object runs ReportGenerator
		// on the queue-log database with a RefDao over the backend database.
		if ("ccCdrReportRun".equals(Utils.getParameterAsString(parameters, "object"))) {
			json = CDRReportGenerator.generate(parameters, JdbcHelperFactory.getCDRJdbcHelper(parameters), null);
		} else {
			json = ReportGenerator.generate(parameters, JdbcHelperFactory.getQueueLogJdbcHelper(parameters),
					new RefDao(JdbcHelperFactory.getBackendJdbcHelper(parameters)));
		}
		List<JsonObject> components = new ArrayList<JsonObject>();
		if (json != null) {
			// The generator's JSON is read as {response:{data:[...]}}, each data element one
			// component; a null result gives no components.
			for (JsonElement c : gson.fromJson(json, JsonObject.class).getAsJsonObject("response").getAsJsonArray("data")) {
				components.add(c.getAsJsonObject());
			}
		}
		return components;
	}

	/** The component's name, queues and period. */
	static String[] getTitle(JsonObject component) {
		// Null fields print as empty, so a component without start and end gives " - " as its
		// period.
		return new String[] { text(component.get("component_name")), text(component.get("queues")),
				text(component.get("start")) + " - " + text(component.get("end")) };
	}

	/** The component's grid: a header of the field names of its first row, then its rows. */
	static List<String[]> getTable(JsonObject component) {
		List<String[]> table = new ArrayList<String[]>();
		JsonArray data = component.getAsJsonObject("grid").getAsJsonObject("response").getAsJsonArray("data");
		if (data == null || data.size() == 0) {
			return table;
		}
		// The first row's keys fix the columns and their order; e.g. rows {agent:a, calls:3} and
		// {agent:b} give the header agent, calls and rows [a, 3] and [b, ""], and keys present
		// only in later rows are dropped.
		List<String> fields = new ArrayList<String>(data.get(0).getAsJsonObject().keySet());
		table.add(fields.toArray(new String[0]));
		for (JsonElement r : data) {
			String[] row = new String[fields.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = text(r.getAsJsonObject().get(fields.get(i)));
			}
			table.add(row);
		}
		return table;
	}

	private static String text(JsonElement e) {
		// Null and JSON null print as empty, primitives as their plain string, objects and arrays
		// as their JSON text.
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

}
