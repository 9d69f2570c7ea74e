/*
 * Checks the bill arithmetic end to end: Bill.totals on a two-line cart, the ledger rows
 * Bill.build puts in the posted body, a named customer's fields, a parked bill's JSON round trip,
 * the 32-column receipt under Indian and Gulf tax profiles, and single-line rules from
 * BillMath.line, including a return. The helpers make fresh inputs for each test, so the tests
 * share no state.
 */
package com.norvitra.billing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillTest {

  private static JSONObject org(String country, String currency) throws Exception {
    return new JSONObject().put("id", 101).put("name", "Green Leaf Stores").put("country", country)
        .put("currency", currency).put("tax", "29ABCDE1234F1Z5").put("phone", "080 4000 1234")
        .put("address", new JSONObject().put("line1", "12 MG Road").put("city", "Bengaluru"));
  }

  private static Bill.Line line(String id, double rate, Object gst, double qty, String discType, double discV) throws Exception {
    Bill.Line l = new Bill.Line();
    l.it = Item.fromApi(new JSONObject().put("id", id).put("name", "Item " + id).put("sale_rate", rate).put("gst_percent", gst));
    l.qty = qty; l.discType = discType; l.discV = discV;
    return l;
  }

  /** Rice 2 x 120 at 5% GST less 10%, oil 199.5 at "18%" GST less Rs. 20: 395.5 rounds to 396. */
  private static Bill cart() throws Exception {
    Bill b = new Bill();
    b.lines.add(line("1001", 120, "5", 2, "", 10));
    b.lines.add(line("1003", 199.5, "18%", 1, "amt", 20));
    return b;
  }

  private static Bill.Built build(Bill b, JSONObject org) throws Exception {
    Bill.Pay pay = new Bill.Pay();
    // 500 received less the 396 total leaves the 104 change.
    pay.recv = 500; pay.change = 104;
    return b.build(Customer.walkFallback(org), "31", "Front Store", org, new JSONObject().put("id", 7), pay, "ref-1", 0);
  }

  @Test public void billTotalsPayloadAndParkedBill() throws Exception {
    Bill b = cart();
    // Worked: gross 2 × 120 + 199.5 = 439.5; discounts of 24 (10% of 240) and 20 make 44 and leave
    // 395.5; the 37.67 of GST is held inside those amounts, 216 × 5/105 ≈ 10.29 plus 179.5 ×
    // 18/118 ≈ 27.38; 395.5 rounds up to 396, a round-off of 0.5.
    Bill.Totals t = b.totals();
    assertEquals(439.5, t.gross, 1e-9);
    assertEquals(44, t.disc, 1e-9);
    assertEquals(37.67, t.gst, 1e-9);
    assertEquals(0.5, t.round, 1e-9);
    assertEquals(396, t.total, 1e-9);

    JSONObject tr = build(b, org("IN", "INR")).body.getJSONObject("tr");
    // Misc Sales carries the rounded total, and the 37.67 of GST splits as CGST 18.84 and SGST
    // 18.83, so the odd cent goes to CGST.
    assertEquals("[{\"ledger_name\":\"Misc Sales\",\"amt\":396},{\"ledger_name\":\"CGST\",\"amt\":18.84},"
        + "{\"ledger_name\":\"SGST\",\"amt\":18.83},{\"ledger_name\":\"Round Off\",\"amt\":0.5}]", lts(tr));
    assertEquals(BillMath.sha1("cgst"), tr.getJSONArray("lts").getJSONObject(1).getString("ledger_code"));   // of the lower-cased name

    // Naming a customer changes the transaction's ledger to the customer's name, puts the phone on
    // the party and keeps the display name on the receipt data's buyer.
    b.cust = Customer.fromApi(new JSONObject().put("name", "Ravi Kumar").put("display_name", "Ravi").put("phone", "+91 98450 11111"));
    Bill.Built named = build(b, org("IN", "INR"));
    assertEquals("Ravi Kumar", named.body.getJSONObject("tr").getString("ledger_name"));
    assertEquals("+91 98450 11111", named.body.getJSONObject("party").getString("phone"));
    assertEquals("Ravi", named.si.getJSONObject("buyer").getString("display_name"));

    // Going through the string keeps only what toJson writes, and the restored bill's totals still
    // come out at 396.
    Bill parked = Bill.fromJson(new JSONObject(b.toJson().toString()),
        new Catalog(RuntimeEnvironment.getApplication(), org("IN", "INR"), new JSONObject()));
    assertEquals("Ravi Kumar", parked.cust.name);
    assertFalse(parked.cust.walk);
    assertEquals(396, parked.totals().total, 1e-9);
  }

  private static String lts(JSONObject tr) throws Exception {
    JSONArray out = new JSONArray(), lts = tr.getJSONArray("lts");
    for (int i = 0; i < lts.length(); i++) {
      out.put(new JSONObject().put("ledger_name", lts.getJSONObject(i).get("ledger_name")).put("amt", lts.getJSONObject(i).get("amt")));
    }
    return out.toString();
  }

  @Test public void receiptOfABill() throws Exception {
    JSONObject in = org("IN", "INR");
    Bill.Built b = build(cart(), in);
    Receipt r = new Receipt();
    // The (?s) regexes let . cross lines, and the \n on each side makes every expected text a
    // whole receipt line.
    String text = Receipt.plain(r.rows(Receipt.model(b.si, b.extra, Shop.TaxProfile.of(in)), 32), 32);
    assertTrue(text, text.contains("GST : 29ABCDE1234F1Z5"));
    assertTrue(text, text.contains("12 MG Road, Bengaluru"));
    assertTrue(text, text.matches("(?s).*\nRound Off +\\+Rs\\. 0\\.50\n.*"));
    assertTrue(text, text.matches("(?s).*\nCGST +Rs\\. 18\\.84\nSGST +Rs\\. 18\\.83\n.*"));
    assertTrue(text, text.matches("(?s).*\nBill Total +Rs\\. 396\\.00\n.*"));
    assertTrue(text, text.matches("(?s).*\nCash received +Rs\\. 500\\.00\nChange +Rs\\. 104\\.00\n.*"));

    JSONObject gulf = org("AE", "AED");
    b = build(cart(), gulf);
    text = Receipt.plain(r.rows(Receipt.model(b.si, b.extra, Shop.TaxProfile.of(gulf)), 32), 32);
    assertTrue(text, text.contains("Tax ID : 29ABCDE1234F1Z5"));
    assertTrue(text, text.matches("(?s).*\nTax +AED 37\\.67\n.*"));
    assertFalse(text, text.contains("CGST"));
  }

  @Test public void lineRules() throws Exception {
    // BillMath.line returns the record with computed amounts such as qty, tax_amt, base_amt,
    // disc_amt and namt.
    JSONObject rec = BillMath.line(new JSONObject().put("rate", 50).put("purchase_rate", 40).put("gst_percent", "abc"));
    assertEquals(1, rec.getDouble("qty"), 0);                    // a missing qty is one
    assertEquals(0, rec.getDouble("tax_amt"), 0);                // a gst_percent that is no number is no tax
    assertEquals(50, rec.getDouble("base_amt"), 0);

    // Worked: 2 × 30 = 60, and the amount discount of 75 is capped at 60, so namt is 0.
    rec = BillMath.line(new JSONObject().put("rate", 30).put("purchase_rate", 25).put("qty", 2).put("gst_percent", 12)
        .put("line_disc", new JSONObject().put("type", "A").put("v", 75)));
    assertEquals(60, rec.getDouble("disc_amt"), 0);              // never more than the line's amount
    assertEquals(0, rec.getDouble("namt"), 0);

    Bill ret = new Bill();                                       // a return: the total is negative
    // 10.5 × -1 = -10.5, which rounds away from zero to -11, so Round Off is -0.5; with 0% GST
    // both tax rows are 0.
    ret.lines.add(line("1004", 10.5, 0, -1, "", 0));
    Bill.Totals t = ret.totals();
    assertEquals(-11, t.total, 0);
    assertEquals(-0.5, t.round, 0);
    assertEquals("[{\"ledger_name\":\"Misc Sales\",\"amt\":-11},{\"ledger_name\":\"CGST\",\"amt\":0},"
        + "{\"ledger_name\":\"SGST\",\"amt\":0},{\"ledger_name\":\"Round Off\",\"amt\":-0.5}]",
        lts(build(ret, org("IN", "INR")).body.getJSONObject("tr")));
  }
}
