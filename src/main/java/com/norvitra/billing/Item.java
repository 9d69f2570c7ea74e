/*
 * Turns product rows into Item objects in two ways: fromApi reads the server's field names
 * (img_url, gst_hsn, sale_rate and so on), while toJson and fromJson share short local keys, so a
 * row written by toJson is read back by fromJson, not by fromApi. Both readers end in indexed(),
 * which builds the lower-case search text. str() turns any JSON value into trimmed text, with
 * whole numbers losing their decimals.
 */
package com.norvitra.billing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** A catalogue product, as {@code inventory/product/listxy.php} lists it. */
public final class Item {
  public String id, pn, pc, name, code, full, hsn, gst, unit;
  public double rate, mrp, pr;          // sale rate, MRP, purchase rate
  public List<String> bc = new ArrayList<>();   // barcodes
  public String hay;                    // lower-case search text: name, code, barcodes

  /** A product row; null without an id or a name. */
  public static Item fromApi(JSONObject o) {
    Item i = new Item();
    i.id = str(o.opt("id")); i.name = Text.clean(str(o.opt("name")));
    // Either field missing or blank gives null, so callers must skip null rows.
    if (i.id.isEmpty() || i.name.isEmpty()) return null;
    i.pn = str(o.opt("pn")); i.pc = str(o.opt("pc")); i.code = str(o.opt("code"));
    i.full = str(o.opt("img_url")); i.hsn = str(o.opt("gst_hsn")); i.gst = str(o.opt("gst_percent"));
    i.unit = str(o.opt("unit"));
    // Num.num gives 0 for a missing, null or non-numeric value, so an absent sale_rate becomes
    // rate 0 rather than an error.
    i.rate = Num.num(o.opt("sale_rate")); i.mrp = Num.num(o.opt("mrp")); i.pr = Num.num(o.opt("purchase_rate"));
    JSONArray b = o.optJSONArray("barcodes");
    // Null and blank barcodes are skipped; a numeric barcode such as 8901234 is kept as the text
    // "8901234".
    for (int k = 0; b != null && k < b.length(); k++) if (!str(b.opt(k)).isEmpty()) i.bc.add(str(b.opt(k)));
    return i.indexed();
  }

  public JSONObject toJson() throws Exception {
    return new JSONObject().put("id", id).put("pn", pn).put("pc", pc).put("name", name).put("code", code)
        .put("full", full).put("hsn", hsn).put("gst", gst).put("unit", unit)
        .put("rate", rate).put("mrp", mrp).put("pr", pr).put("bc", new JSONArray(bc));
  }

  public static Item fromJson(JSONObject o) {
    Item i = new Item();
    i.id = o.optString("id"); i.pn = o.optString("pn"); i.pc = o.optString("pc"); i.name = o.optString("name");
    i.code = o.optString("code"); i.full = o.optString("full"); i.hsn = o.optString("hsn");
    i.gst = o.optString("gst"); i.unit = o.optString("unit");
    i.rate = o.optDouble("rate", 0); i.mrp = o.optDouble("mrp", 0); i.pr = o.optDouble("pr", 0);
    JSONArray b = o.optJSONArray("bc");
    // Unlike fromApi, every entry is kept as optString gives it, blanks included.
    for (int k = 0; b != null && k < b.length(); k++) i.bc.add(b.optString(k));
    return i.indexed();
  }

  private Item indexed() {
    // Example: name "Soap Bar", code "SB1", barcodes "890" and "891" give "soap bar sb1 890 891";
    // Locale.ROOT keeps the result the same whatever the device's language.
    hay = (name + " " + code + " " + String.join(" ", bc)).toLowerCase(Locale.ROOT);
    return this;
  }

  /** The text of a JSON value, "" for null; whole numbers without decimals. */
  static String str(Object v) {
    if (v == null || v == JSONObject.NULL) return "";
    // Example: 18.0 gives "18" and 12.5 gives "12.5"; other values are trimmed text.
    return v instanceof Number ? Num.jsString(((Number) v).doubleValue()) : String.valueOf(v).trim();
  }
}
