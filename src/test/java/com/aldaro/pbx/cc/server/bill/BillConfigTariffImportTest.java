/*
 * Drives the tariff import job through its numbered steps the way a request would reach it. Step 2
 * reads the uploaded file and reports its line count and header line. Step 3 compares the mapped
 * columns with the stored destinations. Step 4 writes destinations, rates and rate details. Every
 * request is built by file(), which writes the CSV into a fresh folder, and by step(), which adds
 * the routing parameters and the step number. The steps share database state, and the last test
 * shows that step 4 writes what step 3 staged for the same tariff.
 */
package com.aldaro.pbx.cc.server.bill;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * billConfigTariffImport: a CSV file (semicolons, decimal commas) read on this host in step 2 and
 * by the MariaDB server, which runs here too, in step 3; step 4 writes the rates.
 */
public class BillConfigTariffImportTest {

	@Test
	public void billConfigTariffImport() throws Exception {
		// Emptying the four billing tables frees the fixed ids inserted below and makes the counts
		// start from these rows only.
		clear(backend(), "bill_ratedetails", "bill_rates", "bill_tariffs", "bill_destinations");
		backend().execute("INSERT INTO bill_tariffs (id, tenantid, name) VALUES (7, 1, 'Retail')");
		backend().execute("INSERT INTO bill_destinations (id, prefix, name) VALUES (8, '49', 'Germany')");
		// Tariff 7 already has a rate for prefix 49, at 0.5 with ghost_min_perc 0, so the import
		// has one rate to update and two to create.
		backend().execute("INSERT INTO bill_rates (id, tariffid, destid, ghost_min_perc) VALUES (9, 7, 8, 0)");
		backend().execute("INSERT INTO bill_ratedetails (rateid, rate, connectionfee, increment, mintime, daytype) VALUES (9, 0.5, 0, 60, 0, 0)");

		BillConfigTariffImportManager m = BillConfigTariffImportManager.getInstance(backend(), GSON);
		// The file holds a header line plus three data rows, separated by semicolons and using
		// decimal commas.
		String[] file = file("prefix;dest;rate;connfee;increment;mintime;ghostp\n49;Germany;0,05;0;60;0;10\n"
				+ "33;France;0,07;0,01;60;30;0\n44;United Kingdom;0,06;0;1;0;0\n", "1");
		JsonObject step2 = step(m, file, "2");
		// The header counts as a line, so one header plus three rows gives 4.
		assertEquals("4", step2.get("file_total_lines").getAsString());
		// Naming a file that is not in the folder leaves file_total_lines out of the answer, and
		// the call itself still returns an answer.
		assertNull(step(m, with(file, "bill_rates_import_file_name", "missing.csv"), "2").get("file_total_lines"));

		// Columns are mapped by 1-based position, with ghostp the seventh, and subcode "none" maps
		// no column. ignore_lines 1 skips the header, and the headers string from step 2 is handed
		// back.
		String[] columns = with(file, "decimal_separator", "1", "ignore_lines", "1", "headers", step2.get("headers").getAsString(),
				"prefix", "1", "dest", "2", "rate", "3", "connfee", "4", "increment", "5", "mintime", "6", "ghostp", "7", "subcode", "none");
		JsonObject step3 = step(m, columns, "3");
		// Of the three prefixes only 49 is stored, which gives 1 existing destination and 2 new
		// ones.
		assertEquals("3", step3.get("analysis_dest_in_csv").getAsString());
		assertEquals("1", step3.get("analysis_exist_dest_in_csv").getAsString());
		assertEquals("2", step3.get("analysis_new_dest_in_csv").getAsString());

		JsonObject step4 = step(m, columns, "4");
		// France and United Kingdom become new destinations, the Germany rate is updated, and the
		// two new destinations get new rates.
		assertEquals("2", step4.get("result_dest_created").getAsString());
		assertEquals("1", step4.get("result_rates_updated").getAsString());
		assertEquals("2", step4.get("result_new_rates_created").getAsString());
		assertEquals(3, backend().queryForInt("SELECT COUNT(*) FROM bill_rates WHERE tariffid = 7"));
		// Ordering by destination id puts Germany (id 8) first, ahead of the two destinations
		// created later. The decimal comma of 0,05 is read as 0.05, Germany's ghost percent goes
		// from 0 to 10, and United Kingdom keeps its increment of 1.
		assertEquals("0.0500000000,60,10.0000000000|0.0700000000,60,0.0000000000|0.0600000000,1,0.0000000000",
				String.join("|", backend().queryForStringList("SELECT CONCAT(rd.rate, ',', rd.increment, ',', r.ghost_min_perc)"
						+ " FROM bill_ratedetails rd JOIN bill_rates r ON r.id = rd.rateid JOIN bill_destinations d ON d.id = r.destid"
						+ " ORDER BY d.id")));
	}

	@Test
	public void aTabSeparatedFileGoesThroughEveryStep() throws Exception {
		clear(backend(), "bill_ratedetails", "bill_rates", "bill_destinations");
		BillConfigTariffImportManager m = BillConfigTariffImportManager.getInstance(backend(), GSON);
		// The file is tab-separated, uses decimal points and has no fee, increment, mintime or
		// ghost columns.
		String[] file = file("prefix\tdest\trate\n49\tGermany\t0.05\n33\tFrance\t0.07\n", "2");
		// The absent columns are "none", and connfee_manual and increment_manual supply one fixed
		// value for every row in their place.
		String[] columns = with(file, "decimal_separator", "0", "ignore_lines", "1", "headers", step(m, file, "2").get("headers").getAsString(),
				"prefix", "1", "dest", "2", "rate", "3", "connfee", "none", "increment", "none", "mintime", "none", "ghostp", "none",
				"subcode", "none", "connfee_manual", "0", "increment_manual", "60");
		assertEquals("2", step(m, columns, "3").get("analysis_new_dest_in_csv").getAsString());
		assertEquals("2", step(m, columns, "4").get("result_new_rates_created").getAsString());
		// Ordering by rate makes the expected string independent of insert order.
		assertEquals("0.0500000000|0.0700000000", String.join("|", backend().queryForStringList("SELECT rate FROM bill_ratedetails ORDER BY rate")));
	}

	@Test
	public void stepTwoReadsAFileOfTwoColumns() throws Exception {
		BillConfigTariffImportManager m = BillConfigTariffImportManager.getInstance(backend(), GSON);
		// The comma-separated file has a header and two rows, so the count is 3; step 2 needs no
		// column mapping.
		assertEquals("3", step(m, file("prefix,rate\n49,0.05\n33,0.07\n", "0"), "2").get("file_total_lines").getAsString());
	}

	@Test
	public void anImportIntoAnotherTariffKeepsTheRowsThisImportStaged() throws Exception {
		clear(backend(), "bill_ratedetails", "bill_rates", "bill_destinations");
		BillConfigTariffImportManager m = BillConfigTariffImportManager.getInstance(backend(), GSON);
		// These are the shared mapping settings for both imports below, and dest "none" means the
		// file has no destination name column.
		String[] columns = { "decimal_separator", "0", "ignore_lines", "1", "headers", "prefix,rate", "prefix", "1", "rate", "2", "dest", "none",
				"connfee", "none", "increment", "none", "mintime", "none", "ghostp", "none", "subcode", "none" };
		String[] retail = with(file("prefix,rate\n49,0.05\n", "0"), columns);
		step(m, retail, "3");
		// A second import of prefix 49 at 0.90 into tariff 8 runs its step 3 between the two steps
		// of the first import.
		step(m, with(with(file("prefix,rate\n49,0.90\n", "0"), columns), "tariff_id", "8"), "3");
		step(m, retail, "4");
		// Tariff 7 still gets 0.05, so step 3 for another tariff did not replace the rows staged
		// for this one.
		assertEquals("0.0500000000", backend().queryForString("SELECT rd.rate FROM bill_ratedetails rd JOIN bill_rates r ON r.id = rd.rateid WHERE r.tariffid = 7"));
	}

	/** The settings of an import of a file with this content, in a folder that the MariaDB server may read. */
	private static String[] file(String content, String fieldSeparator) throws Exception {
		// The directory lives under /tmp, and the permission calls below let a process of another
		// user, such as the database server, reach the file.
		File dir = Files.createTempDirectory(Paths.get("/tmp"), "tariff").toFile();
		// deleteOnExit removes paths in reverse order of registration, so the file goes first and
		// the folder is empty when its turn comes.
		dir.deleteOnExit();
		File csv = new File(dir, "rates.csv");
		csv.deleteOnExit();
		Files.write(csv.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// With ownerOnly false, everyone gets search permission on the folder and read permission
		// on the file.
		dir.setExecutable(true, false);
		csv.setReadable(true, false);
		// The settings alternate keys and values, and tariff 7 matches the tariff inserted by the
		// first test.
		return new String[] { "bill_directory", dir.getPath(), "bill_rates_import_file_name", "rates.csv", "field_separator", fieldSeparator,
				"field_quote", "0", "tariff_id", "7", "tariff_name", "Retail" };
	}

	/** A step of the job, as RequestProcessor hands it over. */
	private static JsonObject step(BillConfigTariffImportManager m, String[] fields, String step) {
		// The step travels as next_step on a form update of billConfigTariffImport, and the first
		// row of the parsed response is returned.
		return row(response(m.processRequestParameters(params(with(fields, "next_step", step, "service", "entity", "object",
				"billConfigTariffImport", "objecttype", "form", "_operationType", "update")))));
	}
}
