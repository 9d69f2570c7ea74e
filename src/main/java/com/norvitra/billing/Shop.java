package com.norvitra.billing;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the signed-in business (org) and user JSON that {@link Session} keeps; README shows their shape. */
public final class Shop {
  private Shop() {}

  public static long oid(JSONObject org) { return org == null ? 0 : org.optLong("id", 0); }
  public static long uid(JSONObject user) { return user == null ? 0 : user.optLong("id", 0); }
  public static String name(JSONObject org) { return org.optString("name", ""); }
  /** The business's tax id (GSTIN in India). */
  public static String tax(JSONObject org) { return org.optString("tax", ""); }
  public static String address(JSONObject org) { return Text.addrText(org.opt("address")); }
  public static String phone(JSONObject org) { return org.optString("phone", ""); }

  /** ISO currency code; INR when unset. */
  public static String currency(JSONObject org) {
    String c = curCode(org.opt("currency"));
    return c.isEmpty() ? "INR" : c;
  }

  /** The value of the business attribute of that name; null when absent. */
  public static String attr(JSONObject org, String name) {
    JSONArray a = org.optJSONArray("attrs");
    for (int i = 0; a != null && i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o != null && name.equals(o.optString("name")) && o.has("value")) return String.valueOf(o.opt("value"));
    }
    return null;
  }

  /** A 3-letter code upper-cased; "" for anything else. */
  public static String curCode(Object v) {
    String s = v instanceof String ? ((String) v).trim() : "";
    return s.matches("[A-Za-z]{3}") ? s.toUpperCase(Locale.ROOT) : "";
  }

  /** How the business's country names and splits its sales tax. */
  public static final class TaxProfile {
    public final String country, taxName, idLabel;
    public final String[] split;

    private TaxProfile(String country, String taxName, String idLabel, String... split) {
      this.country = country; this.taxName = taxName; this.idLabel = idLabel; this.split = split;
    }

    public boolean splitTax() { return split.length == 2; }

    /** India (the default): GST with its GSTIN, split into CGST and SGST; elsewhere a plain tax. */
    public static TaxProfile of(JSONObject org) {
      String c = org.optString("country", "IN").toUpperCase(Locale.ROOT);
      return c.equals("IN") ? new TaxProfile(c, "GST", "GSTIN", "CGST", "SGST") : new TaxProfile(c, "Tax", "Tax ID");
    }
  }
}
