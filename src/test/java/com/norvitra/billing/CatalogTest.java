/*
 * Checks that Catalog fills its items, shortlist, customers and warehouse from the server, that a
 * new Catalog reads them back with loadCached once the server is stopped, and that a failed
 * refresh keeps what it has. It also checks the quick grid's order after sales and the printer
 * settings PrinterPrefs keeps for the business.
 */
package com.norvitra.billing;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends Host {

  private Catalog refreshed() {
    Catalog cat = new Catalog(app, server.business(), server.user());
    assertTrue(cat.refreshItems());
    cat.refreshShortlist();
    cat.refreshAccounts();
    cat.refreshWarehouse();
    return cat;
  }

  private static List<String> ids(List<Item> items) {
    List<String> out = new ArrayList<>();
    for (Item i : items) out.add(i.id);
    return out;
  }

  @Test public void catalogueFromTheServerThenFromTheCache() {
    // The refresh fills the cache, and the server then stops, so the new Catalog can only read
    // from that cache.
    refreshed();
    server.stop();
    Catalog cat = new Catalog(app, server.business(), server.user());
    cat.loadCached();
    // sorted by name; the service and the inactive product are left out
    assertEquals(List.of("1001", "1004", "1003", "1002"), ids(cat.items));
    assertEquals("31", cat.whId);
    assertEquals("Front Store", cat.whName);
    assertEquals("1", cat.walk.id);
    // A leading 0 with no country code still finds the customer by phone.
    assertEquals("Ravi Kumar", cat.byPhone("09845011111").name);
    assertEquals(1, cat.customers.size());
    // Spaces around a barcode are trimmed, and a longer name query narrows 1001 and 1004 down to
    // 1001.
    assertEquals(List.of("1003"), ids(cat.search(" 8901234500042 ")));
    assertEquals(List.of("1001"), ids(cat.search("RICE 1kg")));
    assertEquals(List.of("1001", "1004"), ids(cat.search("rice")));
  }

  @Test public void failedRefreshKeepsTheCacheAndSalesLeadTheQuickGrid() throws Exception {
    Catalog cat = refreshed();
    assertEquals(List.of("1003", "1002", "1004"), ids(cat.frequent()));   // bookmarks, then recent
    Bill.Line rice = new Bill.Line(), dal = new Bill.Line();
    rice.it = cat.byId.get("1001"); rice.qty = 3;
    dal.it = cat.byId.get("1004"); dal.qty = 1;
    // Sold items move ahead of the bookmarks: rice, with 3 sold, leads dal, with 1 sold, though
    // dal came first in the list.
    cat.markSold(List.of(dal, rice));
    assertEquals(List.of("1001", "1004", "1003", "1002"), ids(cat.frequent()));

    server.stop();
    assertFalse(cat.refreshItems());
    cat.refreshAccounts();
    assertEquals(4, cat.items.size());
    assertEquals(1, cat.customers.size());
    Catalog again = new Catalog(app, server.business(), server.user());
    again.loadCached();
    assertEquals(4, again.items.size());
  }

  @Test public void printerPolicyFromTheBusiness() {
    assertEquals("80", PrinterPrefs.business(app).paper);     // signed out, nothing cached
    // Fetches the business's printer settings; stopping the server afterwards shows that the reads
    // after it come from what was stored.
    PrinterPrefs.refreshBusiness(app, 101);
    server.stop();
    assertEquals("58", PrinterPrefs.business(app).paper);
    assertEquals(32, PrinterPrefs.business(app).cols);
    assertEquals(3, PrinterPrefs.business(app).feed);
  }
}
