/*
 * Holds a cart of item lines and an optional customer, and turns each line into a server-shaped
 * record through BillMath. It sums and rounds those records into totals. build() adds warehouse
 * fields to the records and assembles three outputs: the transaction body, a printable invoice
 * summary (si) and payment extras. save() runs build() with a fresh client reference, queues the
 * body in the Outbox and only then marks stock sold. toJson/fromJson park and restore a cart,
 * re-resolving items from the catalog.
 */
package com.norvitra.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** A cart (the work-in-progress sale). Builds the totals + the transactions/create payload (shared BillMath).
    itemWise GST. Commits to the Outbox before marking stock sold. */
public final class Bill {
  /** A cart line: the item (with enough of it to compute totals offline) + qty + optional line discount. */
  public static final class Line {
    public Item   it;
    public double qty;
    public String discType = "";   // "amt" = amount (Rs); anything else = percent
    /**
     * A line discount applies only when this is above zero; BillMath caps a percent at 100 and an
     * amount at the line's gross amount.
     */
    public double discV;
    JSONObject toJson() throws Exception { return new JSONObject().put("it", it.toJson()).put("qty", qty).put("dt", discType).put("dv", discV); }
    /**
     * Missing fields default to qty 1 and no discount.
     */
    static Line fromJson(JSONObject o) { Line l = new Line(); l.it = Item.fromJson(o.optJSONObject("it")); l.qty = o.optDouble("qty", 1); l.discType = o.optString("dt", ""); l.discV = o.optDouble("dv", 0); return l; }
  }

  public final List<Line> lines = new ArrayList<>();
  public Customer cust;          // null / walk-in => Misc Sales
  public boolean  asked;         // one-shot gate

  /** JSON round-trip for a parked bill. Items re-resolve by id from the catalog on restore,
      so a restored bill picks up the catalog's current copy of each item. */
  public JSONObject toJson() throws Exception {
    JSONArray a = new JSONArray(); for (Line l : lines) a.put(l.toJson());
    // walk is written true when there is no customer, so a restore treats a null customer as
    // walk-in.
    return new JSONObject().put("lines", a).put("cust", cust == null ? JSONObject.NULL : cust.toJson()).put("walk", cust == null || cust.walk).put("asked", asked);
  }
  public static Bill fromJson(JSONObject o, Catalog cat) {
    Bill b = new Bill();
    // Entries without an item object are dropped; if the catalog has no item with that id, the
    // parked copy of the item is kept.
    JSONArray a = o.optJSONArray("lines"); for (int i = 0; a != null && i < a.length(); i++) { JSONObject x = a.optJSONObject(i); if (x == null || x.optJSONObject("it") == null) continue; Line l = Line.fromJson(x); Item fresh = cat.byId.get(l.it.id); if (fresh != null) l.it = fresh; b.lines.add(l); }
    // A customer is restored only when walk is explicitly false; a missing flag means walk-in.
    JSONObject c = o.optJSONObject("cust"); if (c != null && !o.optBoolean("walk", true)) { b.cust = Customer.fromApi(c); if (b.cust != null) b.cust.walk = false; }
    b.asked = o.optBoolean("asked", false);
    return b;
  }

  /** Server-shaped line record: gross→line-disc→namt→base→tax. */
  public static JSONObject lineRec(Line l) throws Exception {
    Item it = l.it;
    JSONObject rec = new JSONObject()
      .put("id", numericId(it.id)).put("pn", it.pn).put("pc", it.pc).put("name", it.name).put("code", it.code)
      .put("img_url", it.full != null && !it.full.isEmpty() ? it.full : BillMath.NO_IMG)
      .put("gst_hsn", it.hsn).put("gst_percent", it.gst).put("sale_rate", it.rate).put("rate", it.rate).put("mrp", it.mrp)
      .put("unit", it.unit).put("qty", l.qty).put("me", true).put("purchase_rate", it.pr).put("attachments", new JSONObject());
    // "amt" maps to A (rupee amount), anything else to P (percent). For example, rate 50, qty 2
    // and P 10 give amt 100, disc_amt 10, namt 90.
    if (l.discV > 0) rec.put("line_disc", new JSONObject().put("type", "amt".equals(l.discType) ? "A" : "P").put("v", l.discV));
    // BillMath.line treats namt as tax-inclusive: base is namt*100/(100+gst) and tax is namt minus
    // base.
    return BillMath.line(rec);
  }
  /** The id as an int when it parses as one, otherwise the original string. */
  private static Object numericId(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return s; } }

  /** Cart totals (pure, offline); net/round/total come from rounding the summed namt. */
  public static final class Totals { public List<JSONObject> recs = new ArrayList<>(); public BillMath.Totals inv; public double qty, gross, disc, gst, net, round, total; }
  public Totals totals() {
    // Checked exceptions from record building are rethrown unchecked, so callers of totals() need
    // no throws clause.
    Totals t = new Totals(); try { for (Line l : lines) t.recs.add(lineRec(l)); } catch (Exception e) { throw new RuntimeException(e); }
    // Rounding is to whole rupees, half up on the magnitude: a summed namt of 104.50 gives net
    // 104.5, round 0.5 and total 105, while 104.49 gives round -0.49 and total 104.
    t.inv = BillMath.totals(t.recs); BillMath.RoundOff ro = BillMath.roundOff(t.inv.namt);
    t.qty = t.inv.qty; t.gross = t.inv.amt; t.disc = t.inv.discAmt; t.gst = t.inv.taxAmt; t.net = ro.items; t.round = ro.diff; t.total = ro.total; return t;
  }

  /** Save locally (Outbox); the payload is published to the server from there. Returns the saved-bill summary. */
  public Saved save(Context ctx, Catalog cat, JSONObject org, JSONObject user, Pay pay) throws Exception {
    // This random UUID becomes the tr's client_ref and is passed to the Outbox entry.
    String clientRef = UUID.randomUUID().toString();
    Built b = build(cat.walk, cat.whId, cat.whName, org, user, pay, clientRef, System.currentTimeMillis());
    String number = Outbox.add(ctx, Shop.oid(org), clientRef, "bill", "/api/org/transactions/create/standardxy.php",
                               b.body.toString(), b.si, b.extra);
    // Runs only after Outbox.add returns, so a failed enqueue leaves catalog stock untouched.
    cat.markSold(lines);   // optimistic stock
    Saved s = new Saved(); s.clientRef = clientRef; s.number = number; s.si = b.si; s.extra = b.extra;
    // Uses the customer build() picked, so a null cart customer is labelled through the catalog's
    // walk-in customer.
    s.total = b.ro.total; s.change = pay.change; s.mode = pay.mode; s.customer = b.cust.walk ? "Misc Sales" : b.cust.dn;
    return s;
  }

  /** Build the transactions/create payload, the printable SI and the payment extras. */
  public Built build(Customer walk, String whId, String whName, JSONObject org, JSONObject user, Pay pay, String clientRef, long now) throws Exception {
    // A missing or walk-in cart customer falls back to the catalog's walk-in customer.
    Customer c = (cust == null || cust.walk) ? walk : cust;
    Totals t = totals();
    List<JSONObject> items = t.recs;
    // A non-numeric or non-positive warehouse id leaves gid off the records.
    long wid = 0; try { wid = Long.parseLong(whId); } catch (Exception ignored) {}
    // line_disc was only input to BillMath.line, and disc_amt and disc_type already hold its
    // result. Each record gets the warehouse name, defaulting to Main Location.
    for (JSONObject rec : items) { rec.remove("line_disc"); if (wid > 0) rec.put("gid", wid); rec.put("gname", (whName == null || whName.isEmpty()) ? "Main Location" : whName); rec.put("item_form", "structured"); }
    // Re-summed from the same records; the edits above touch no amount fields, so these sums match
    // t.inv.
    BillMath.Totals inv = BillMath.totals(items);

    JSONArray attrs = new JSONArray();
    attrs.put(new JSONObject().put("name", "billto_address").put("category", "sales_invoice").put("value", c.address == null ? "" : c.address));
    attrs.put(new JSONObject().put("name", "shipto_address").put("category", "sales_invoice").put("value", c.address == null ? "" : c.address));
    attrs.put(new JSONObject().put("name", "source").put("category", "pos").put("value", "pos"));
    attrs.put(new JSONObject().put("name", "payment_mode").put("category", "pos").put("value", pay.mode));
    // Cash received and change are recorded only for cash; other modes carry just the optional
    // reference.
    if ("cash".equals(pay.mode)) {
      attrs.put(new JSONObject().put("name", "cash_received").put("category", "pos").put("value", Num.jsString(pay.recv)));
      attrs.put(new JSONObject().put("name", "change_returned").put("category", "pos").put("value", Num.jsString(pay.change)));
    }
    if (pay.ref != null && !pay.ref.isEmpty())
      attrs.put(new JSONObject().put("name", "payment_ref").put("category", "pos").put("value", pay.ref));

    // The tr's ledger lines are the customer at the rounded total plus CGST and SGST halves, with
    // the odd paisa going to CGST. For example, tax 13.73 splits into 6.87 and 6.86. A Round Off
    // line is added when the rounding differs from zero.
    JSONObject tr = BillMath.buildSalesTr(items, inv, c.name, c.code, attrs, pay.note);
    BillMath.RoundOff ro = BillMath.roundOff(inv.namt);
    // tdate uses the same timestamp as the si's invoice_date.
    tr.put("currency", Shop.currency(org)).put("client_ref", clientRef).put("tdate", now);
    attrs.put(new JSONObject().put("name", "client_ref").put("category", "pos").put("value", clientRef));

    long oid = Shop.oid(org), uid = Shop.uid(user);
    JSONObject body = new JSONObject().put("oid", oid).put("uid", uid).put("tr", tr);
    // A walk-in sends a walk flag. A named customer is sent as a party only when a phone is
    // present; otherwise the body carries no party.
    if (c.walk) body.put("party", new JSONObject().put("walk", true).put("name", c.name));
    else if (c.phone != null && !c.phone.isEmpty()) body.put("party", new JSONObject().put("phone", c.phone).put("name", c.name).put("dn", c.dn));

    JSONArray sitems = new JSONArray();
    // recs were built one per line in cart order, so index i pairs each line with its record.
    for (int i = 0; i < lines.size(); i++) { Line l = lines.get(i); JSONObject r = items.get(i);
      sitems.put(new JSONObject().put("item_name", l.it.name).put("item_qty", l.qty).put("item_rate", l.it.rate)
        .put("item_value", r.opt("amt")).put("namt", r.opt("namt")).put("damt", r.opt("disc_amt"))
        .put("tax_amt", r.opt("tax_amt")).put("base_amt", r.opt("base_amt")).put("item_unit", l.it.unit)
        .put("item_tax", r.opt("gst_percent"))); }
    JSONObject sorg = new JSONObject().put("tax", Shop.tax(org)).put("address", Shop.address(org)).put("phone", Shop.phone(org));
    // net and tax come from the first totals pass, and round_off and bill_amt come from inv; both
    // sum the same records.
    JSONObject si = new JSONObject()
      .put("seller", new JSONObject().put("name", Shop.name(org)).put("org", sorg))
      .put("buyer", new JSONObject().put("display_name", c.walk ? "Misc Sales" : c.dn))
      .put("billing_info", new JSONObject().put("phone", c.phone == null ? "" : c.phone))
      .put("items", sitems).put("namt", Num.r2p(t.net)).put("tax_amt", Num.r2p(t.gst))
      .put("base_amt", Num.r2p(t.inv.baseAmt)).put("round_off", ro.diff).put("bill_amt", ro.total)
      .put("invoice_date", now).put("currency", Shop.currency(org));
    // Mirrors the payment for the receipt, with recv and change present only for cash.
    JSONObject extra = new JSONObject().put("mode", pay.mode).put("currency", Shop.currency(org)).put("ref", pay.ref == null ? "" : pay.ref);
    if ("cash".equals(pay.mode)) extra.put("recv", pay.recv).put("change", pay.change);
    Built out = new Built();
    out.body = body; out.si = si; out.extra = extra; out.ro = ro; out.cust = c; return out;
  }
  /**
   * A new Pay defaults to cash with an empty reference and note.
   */
  public static final class Pay { public String mode = "cash"; public double recv, change; public String ref = "", note = ""; }
  public static final class Built { public JSONObject body, si, extra; public BillMath.RoundOff ro; public Customer cust; }
  public static final class Saved { public String clientRef, number, customer, mode; public double total, change; public JSONObject si, extra; }
}
