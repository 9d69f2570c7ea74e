package com.norvitra.billing;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bill arithmetic for the {@code transactions/create/standardxy.php} payload: per-line records, totals,
 *  round-off, the CGST/SGST split and the sales tr with its ledger lines. Pure Java, zero Android. */
public final class BillMath {
  private BillMath() {}

  public static final String NO_IMG = "https://static.vendor.example/images/common/product_default.png";

  /** Ledger-name→code is SHA-1 of the lower-cased name. */
  public static String hashName(String n) { return sha1(String.valueOf(n).toLowerCase(Locale.ROOT)); }
  public static String sha1(String s) {
    try { MessageDigest md = MessageDigest.getInstance("SHA-1"); byte[] d = md.digest(s.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder(); for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b)); return sb.toString();
    } catch (Exception e) { return ""; } }

  // ── round_off: to whole rupees, half up on the magnitude ───────────────────
  public static final class RoundOff { public double items, diff, total; public long itemsPaise, diffPaise; }
  /**
   * NaN counts as zero. Rounding is half up on the magnitude, with the sign restored afterwards.
   * For example, 99.50 gives total 100 and diff 0.50, -99.50 gives -100 and -0.50, and 99.49 gives
   * 99 and -0.49.
   */
  public static RoundOff roundOff(double amt) {
    double v = Double.isNaN(amt) ? 0 : amt; boolean neg = v < 0;
    long paise = Num.jsRound(Math.abs(v) * 100);   // |v| in paise
    long roundedRupees = (long) Math.floor((paise + 50) / 100.0);
    long diffPaise = roundedRupees * 100 - paise;
    long s = neg ? -1 : 1;
    RoundOff r = new RoundOff();
    r.items = s * paise / 100.0;
    r.total = s * roundedRupees;
    r.diff = s * diffPaise / 100.0;
    r.itemsPaise = paise; r.diffPaise = diffPaise;
    return r;
  }

  // ── GST split for the CGST/SGST lts ──
  /** Splits the tax into {cgst, sgst} in paise; cgst takes the odd paisa, so the halves sum back to the tax. */
  public static double[] gstHalves(double taxAmt) {
    // The sign is dropped. A tax of 0.05 is 5 paise, which gives CGST 0.03 and SGST 0.02.
    long paise = Num.jsRound(Math.abs(Double.isNaN(taxAmt) ? 0 : taxAmt) * 100);
    long half = (long) Math.ceil(paise / 2.0);
    return new double[] { half / 100.0, (paise - half) / 100.0 };
  }

  // ── per-line: mutates the record in place ───────────────────
  /** Compute item_value + line discount + GST for one line. */
  public static JSONObject line(JSONObject rec) throws Exception {
    // A non-numeric GST percent is treated as 0, so the whole line counts as base.
    int gp = Num.parseIntJs(rec.opt("gst_percent"));
    if (gp == Integer.MIN_VALUE) gp = 0; // not a number
    // Rates are tax-inclusive: namt 118 at 18% gives base 118 / 118 * 100 = 100 and tax 18.
    double gstratio = gp + 100;
    double qty = Num.d1(rec.opt("qty"));
    rec.put("qty", qty);
    double rate = Num.parse(rec.opt("rate"));
    double amt = Num.d2(rate * qty);
    rec.put("amt", amt);
    double namt; double discAmt; String discType;
    JSONObject ld = rec.optJSONObject("line_disc");
    if (ld != null && Num.parse(ld.opt("v")) > 0) {
      double v = Num.parse(ld.opt("v"));
      // Amount discounts are capped at the line amount and percent discounts at 100%, so namt
      // stays non-negative when amt is non-negative.
      if ("A".equals(ld.optString("type"))) { discType = "A"; discAmt = Num.d2(Math.min(v, amt)); }
      else                                  { discType = "P"; discAmt = Num.d2(Math.min(v, 100) / 100.0 * amt); }
      rec.put("disc_type", discType); rec.put("disc_amt", discAmt);
      namt = amt - discAmt;
    } else {
      namt = amt; rec.put("disc_amt", 0); rec.put("disc_type", "");
    }
    rec.put("namt", namt);
    double base = Num.d2(namt / gstratio * 100);
    rec.put("base_amt", base);
    // Tax is the remainder of namt, so base plus tax always equals namt.
    rec.put("tax_amt", Num.d2(namt - base));
    double pur = Num.d2(Num.parse(rec.opt("purchase_rate")) * qty);
    rec.put("purchase_amt", pur);
    rec.put("profit_amt", Num.d2(namt - pur));
    if (rec.optString("unit", "").isEmpty()) rec.put("unit", "Pcs");
    return rec;
  }

  // ── totals ────────────────────
  public static final class Totals { public double qty, amt, taxAmt, baseAmt, discAmt, namt, purchaseAmt, profitAmt; }
  public static Totals totals(List<JSONObject> items) {
    Totals t = new Totals();
    for (JSONObject r : items) {
      t.qty += r.optDouble("qty", 0); t.amt += r.optDouble("amt", 0);
      t.taxAmt += r.optDouble("tax_amt", 0); t.baseAmt += r.optDouble("base_amt", 0);
      t.discAmt += r.optDouble("disc_amt", 0); t.namt += r.optDouble("namt", 0);
      t.purchaseAmt += r.optDouble("purchase_amt", 0); t.profitAmt += r.optDouble("profit_amt", 0);
    }
    return t;   // raw sums; no rounding here
  }

  // ── the sales tr + its ledger lines ──
  public static final class Ledger { public final String name, code, parentName; public Ledger(String n, String parent) { name = n; code = hashName(n); parentName = parent; } }
  public static final Ledger CGST = new Ledger("CGST", "Duties & Taxes");
  public static final Ledger SGST = new Ledger("SGST", "Duties & Taxes");
  public static final Ledger ROUND_OFF = new Ledger("Round Off", "Indirect Expenses");

  /** Sales-to-customer tr (ttype=Sales, ledger = customer) with lts [customer (rounded total), CGST, SGST],
   *  plus a Round Off line when the total needed rounding. */
  public static JSONObject buildSalesTr(List<JSONObject> items, Totals inv, String accName, String accCode,
                                        JSONArray attrs, String comments) throws Exception {
    JSONObject tr = new JSONObject();
    tr.put("comments", comments == null ? "" : comments).put("ttype", "Sales").put("qty", inv.qty)
      .put("ledger_name", accName).put("ledger_code", accCode);
    JSONArray lts = new JSONArray(); tr.put("lts", lts); JSONArray its = new JSONArray();
    for (JSONObject r : items) its.put(r); tr.put("items", its);
    tr.put("attrs", attrs == null ? new JSONArray() : attrs);
    // Sales amounts go out negative and tax goes out positive, whatever the sign of the summed
    // inputs.
    tr.put("amt", -Math.abs(inv.amt)).put("namt", -Math.abs(inv.namt))
      .put("base_amt", -Math.abs(inv.baseAmt)).put("tax_amt", Math.abs(inv.taxAmt))
      .put("disc_type", "").put("disc_amt", inv.discAmt).put("purchase_amt", inv.purchaseAmt).put("profit_amt", inv.profitAmt);
    RoundOff ro = roundOff(inv.namt);
    double[] gst = gstHalves(Math.abs(inv.taxAmt));            // CGST, SGST
    // The customer line carries the rounded total, and the CGST and SGST lines together equal the
    // absolute tax.
    lts.put(new JSONObject().put("ledger_name", accName).put("ledger_code", accCode).put("amt", ro.total));
    lts.put(new JSONObject().put("ledger_name", CGST.name).put("ledger_code", CGST.code).put("amt", gst[0]));
    lts.put(new JSONObject().put("ledger_name", SGST.name).put("ledger_code", SGST.code).put("amt", gst[1]));
    // The Round Off line is added only when rounding changed the total, and it carries the signed
    // difference.
    if (ro.diffPaise != 0) lts.put(new JSONObject().put("ledger_name", ROUND_OFF.name).put("ledger_code", ROUND_OFF.code)
      .put("parent_name", ROUND_OFF.parentName).put("amt", ro.diff));
    return tr;
  }
}
