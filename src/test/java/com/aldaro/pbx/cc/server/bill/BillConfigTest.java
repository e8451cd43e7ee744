/*
 * Runs each billing configuration manager through the shared addFetchUpdateRemove helper. Each
 * call passes two rows to add, then the field and value to change, and for grids that need one a
 * criterion that narrows the fetch. Rate rows refer to tariff and destination ids, so those rows
 * are inserted first. A separate test checks that an empty ghostMinPercent on update is stored as
 * NULL rather than as a number.
 */
package com.aldaro.pbx.cc.server.bill;

import static com.aldaro.pbx.TestDb.*;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The billing configuration grids: each adds two rows, fetches the grid, updates one, removes one. */
public class BillConfigTest {

	@Before
	public void empty() {
		// Emptied before every test, so ids and counts from one test never leak into the next.
		clear(backend(), "bill_ratedetails", "bill_rates", "bill_tariffs", "bill_destinations", "bill_destgroups", "bill_directions");
	}

	@Test
	public void billConfigDirection() {
		BillConfigDirectionManager m = BillConfigDirectionManager.getInstance(backend(), GSON);
		addFetchUpdateRemove(m, "billConfigDirection", new String[] { "name", "North", "code", "N" },
				new String[] { "name", "South", "code", "S" }, "name", "North-East");
	}

	@Test
	public void billConfigTariff() {
		BillConfigTariffManager m = BillConfigTariffManager.getInstance(backend(), GSON);
		// The trailing current_tenant_id pair sends the tenant along with the update as well as
		// with the two adds.
		addFetchUpdateRemove(m, "billConfigTariff",
				new String[] { "current_tenant_id", "1", "name", "Retail", "purpose", "sell", "currency", "EUR" },
				new String[] { "current_tenant_id", "1", "name", "Wholesale", "purpose", "buy", "currency", "EUR" },
				"currency", "USD", "current_tenant_id", "1");
	}

	@Test
	public void billConfigRate() {
		// The rates below point at tariff 7 and destinations 8 and 9, so those rows must exist
		// first.
		backend().execute("INSERT INTO bill_tariffs (id, tenantid, name) VALUES (7, 1, 'Retail')");
		backend().execute("INSERT INTO bill_destinations (id, prefix, name) VALUES (8, '49', 'Germany'), (9, '33', 'France')");
		BillConfigRateManager m = BillConfigRateManager.getInstance(backend(), GSON);
		// The update moves the first rate to destination 9, and the fetch is limited to tariff 7,
		// which both rates share.
		addFetchUpdateRemove(m, "billConfigRate", new String[] { "tariffid", "7", "destid", "8", "ghostMinPercent", "10" },
				new String[] { "tariffid", "7", "destid", "9", "ghostMinPercent", "20" }, "destid", "9",
				"criteria", criterion("tariffid", "equals", "7"));
	}

	@Test
	public void billConfigRateUpdateWithAnEmptyGhostMinPercentStoresNull() {
		BillConfigRateManager m = BillConfigRateManager.getInstance(backend(), GSON);
		String[] rate = { "tariffid", "7", "destid", "8" };
		// The add answers with the stored row, and its generated id is what the update needs.
		String id = row(call(m, "billConfigRate", "add", "form", rate)).get("id").getAsString();
		// Status 0 is the success answer. The update also moves the rate to destination 9 so the
		// check below can find it by destid.
		assertEquals(0, call(m, "billConfigRate", "update", "form", with(rate, "id", id, "destid", "9", "ghostMinPercent", "")).get("status").getAsInt());
		// The ghost percent was sent as an empty string and is expected as NULL, not as 0.
		assertEquals(1, backend().queryForInt("SELECT COUNT(*) FROM bill_rates WHERE destid = 9 AND ghost_min_perc IS NULL"));
	}

	@Test
	public void billConfigRatedetail() {
		BillConfigRatedetailManager m = BillConfigRatedetailManager.getInstance(backend(), GSON);
		// Both details share rateid 5, which the fetch filters on. The update shortens the first
		// period so that it ends at 11:00.
		addFetchUpdateRemove(m, "billConfigRatedetail",
				new String[] { "rateid", "5", "starttime", "00:00", "endtime", "12:00", "rate", "0.5", "connectionfee", "0",
						"increment", "60", "mintime", "0", "daytype", "1" },
				new String[] { "rateid", "5", "starttime", "12:00", "endtime", "23:59", "rate", "0.3", "connectionfee", "0",
						"increment", "60", "mintime", "0", "daytype", "1" },
				"endtime", "11:00", "criteria", criterion("rateid", "equals", "5"));
	}

	@Test
	public void billConfigDestgroup() {
		BillConfigDestgroupManager m = BillConfigDestgroupManager.getInstance(backend(), GSON);
		addFetchUpdateRemove(m, "billConfigDestgroup", new String[] { "name", "Mobile", "desttype", "M", "flag", "de" },
				new String[] { "name", "Landline", "desttype", "L", "flag", "de" }, "name", "Mobile EU");
	}

	@Test
	public void billConfigDestination() {
		BillConfigDestinationManager m = BillConfigDestinationManager.getInstance(backend(), GSON);
		// city and state are sent as empty strings, and the fetch is filtered on direction code N,
		// which both destinations share.
		addFetchUpdateRemove(m, "billConfigDestination",
				new String[] { "prefix", "4915", "dircode", "N", "subcode", "MOB", "name", "Germany Mobile", "city", "", "state", "" },
				new String[] { "prefix", "4930", "dircode", "N", "subcode", "FIX", "name", "Germany Berlin", "city", "Berlin",
						"state", "" },
				"prefix", "4916", "criteria", criterion("dircode", "equals", "N"));
	}
}
