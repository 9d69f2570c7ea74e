/*
 * Checks how saved bills reach the server: Bill.save leaves each bill in the business's outbox,
 * and either the unique work "outbox-101" or a direct Outbox.drain posts it. The tests read rows
 * straight from the LocalDb by client_ref and collect the ledger names of the posted transactions.
 * They wait with until for the server's count and for every run of the work to finish, and they
 * cover customers found, created and refused, an offline drain tried again later, a bill published
 * on the app's next start and a bill the server rejects.
 */
package com.norvitra.billing;

import android.database.Cursor;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest extends Host {

  private Catalog cat;

  /**
   * Saves a one-line bill of 2 × item 1001 with an empty payment; Bill.Saved carries its number
   * and clientRef.
   */
  private Bill.Saved save(String phone, String dn) throws Exception {
    Bill b = new Bill();
    Bill.Line l = new Bill.Line();
    l.it = cat.byId.get("1001");
    l.qty = 2;
    b.lines.add(l);
    if (phone != null) b.cust = Customer.forPhone(phone, dn);
    return b.save(app, cat, server.business(), server.user(), new Bill.Pay());
  }

  private String row(String table, String column, String clientRef) {
    // Returns the column's text for the first row with that client_ref, or null when there is
    // none.
    try (Cursor c = LocalDb.of(app, 101).getReadableDatabase().rawQuery(
        "SELECT " + column + " FROM " + table + " WHERE client_ref = ?", new String[]{clientRef})) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  private List<String> ledgers() {
    List<String> out = new ArrayList<>();
    for (JSONObject t : server.transactions()) out.add(t.optJSONObject("tr").optString("ledger_name"));
    return out;
  }

  /** The worker's runs are over. */
  private boolean finished() {
    try {
      // True when every run of the work is finished, and also when there is none.
      for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosForUniqueWork("outbox-101").get()) {
        if (!w.getState().isFinished()) return false;
      }
      return true;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private void openCatalog() {
    signIn();
    cat = new Catalog(app, Session.org(app), Session.user(app));
    assertTrue(cat.refreshItems());
    cat.refreshAccounts();
  }

  @Test public void savedBillsArePublishedByTheWorker() throws Exception {
    openCatalog();
    save(null, null);
    Bill.Saved known = save("98450 11111", "R. Kumar");
    save("9845055555", "Meena");
    Bill.Saved first = save("9845044444", "");
    // The fourth bill saved gets number 4.
    assertEquals("4", first.number);
    until(() -> server.transactions().size() == 4 && finished());
    // A known phone written with a space finds Ravi Kumar; a new phone with a name gets a ledger
    // named by name and phone; a new phone with an empty name stays on Misc Sales and leaves a
    // party_error that starts with that phone.
    assertEquals(List.of("Misc Sales", "Ravi Kumar", "Meena 9845055555", "Misc Sales"), ledgers());
    assertEquals("Ravi", new JSONObject(row("receipt", "si", known.clientRef)).getJSONObject("buyer").getString("display_name"));
    assertTrue(LocalDb.of(app, 101).get("meta", "party_error").startsWith("9845044444: "));
    cat.refreshAccounts();
    assertEquals("Meena", cat.byPhone("9845055555").dn);

    int port = server.port();
    server.stop();
    Bill.Saved offline = save(null, null);
    assertFalse(Outbox.drain(app, 101));
    assertEquals("pending", row("outbox", "state", offline.clientRef));
    // Restarting on the same port keeps the API base set in Host valid.
    server.start(port);
    assertTrue(Outbox.drain(app, 101));
    assertEquals("sent", row("outbox", "state", offline.clientRef));
    assertEquals(5, server.transactions().size());
  }

  @Test public void theAppsNextStartPublishesWhatWaitedAndStartsTheAgent() throws Exception {
    cat = new Catalog(app, server.business(), server.user());
    assertTrue(cat.refreshItems());
    Bill.Saved waited = save(null, null);
    until(this::finished);                               // the worker ran and found nobody signed in
    assertEquals("pending", row("outbox", "state", waited.clientRef));
    signIn();
    Session.agent(app).signedOut();                      // the process ends, its agent with it
    app.onCreate();                                      // the app's next start
    // On the app's next start its work publishes the waiting bill, and the agent starts listening.
    until(() -> server.transactions().size() == 1 && finished());
    assertEquals("sent", row("outbox", "state", waited.clientRef));
    until(() -> Session.agent(app).state().startsWith("listening on "));
  }

  @Test public void partyBranchesAndRefusedBills() throws Exception {
    openCatalog();
    JSONObject bad = new JSONObject().put("oid", 101).put("tr", new JSONObject().put("ledger_name", "Misc Sales").put("items", new JSONArray()));
    Outbox.add(app, 101, "bad-ref", "bill", "/api/org/transactions/create/standardxy.php", bad.toString(), new JSONObject(), null);
    save("9845022222", "");      // a supplier's phone: the server answers 409, the bill keeps its own ledger
    save("9845033333", "");      // a connected business's phone with a ledger id: the bill keeps its ledger
    // drain reports true although bad-ref was refused; the server's 400 answer with "no items" is
    // kept in that row, marked failed.
    assertTrue(Outbox.drain(app, 101));
    assertEquals("failed", row("outbox", "state", "bad-ref"));
    assertTrue(row("outbox", "answer", "bad-ref").contains("no items"));
    assertEquals(List.of("Customer 9845022222", "Customer 9845033333"), ledgers());
    assertEquals(null, LocalDb.of(app, 101).get("meta", "party_error"));
  }
}
