package com.norvitra.billing;

import org.json.JSONArray;
import org.json.JSONObject;

/** A sales account, as {@code accounts/list_sales.php} lists it. */
public final class Customer {
  /** The walk-in account's ledger name. */
  public static final String WALK = "Misc Sales";

  public boolean walk;
  public String name, code, dn, phone, address, id;

  /** An account row; null without a name. */
  public static Customer fromApi(JSONObject o) {
    Customer c = new Customer();
    c.name = Text.clean(Item.str(o.opt("name")));
    if (c.name.isEmpty()) return null;
    c.code = Item.str(o.opt("code"));
    if (c.code.isEmpty()) c.code = BillMath.hashName(c.name);
    c.dn = Text.clean(Item.str(o.opt("display_name")));
    if (c.dn.isEmpty()) c.dn = c.name;
    c.phone = Item.str(o.opt("phone"));
    c.address = Text.addrText(o.opt("address"));
    c.id = Item.str(o.opt("id"));
    c.walk = WALK.equalsIgnoreCase(c.name);
    return c;
  }

  /** The API-shaped row that {@link #fromApi} reads back. */
  public JSONObject toJson() throws Exception {
    return new JSONObject().put("name", name).put("code", code).put("display_name", dn)
        .put("phone", phone).put("address", address).put("id", id);
  }

  /** The local walk-in customer, for when the server's is not known. */
  public static Customer walkFallback(JSONObject org) {
    Customer c = new Customer();
    c.walk = true; c.name = WALK; c.dn = WALK; c.code = BillMath.hashName(WALK);
    c.phone = ""; c.address = ""; c.id = "";
    return c;
  }

  /** The walk-in account among the rows, else the fallback. */
  public static Customer pickWalk(JSONArray rows, JSONObject org) {
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject o = rows.optJSONObject(i);
      Customer c = o == null ? null : fromApi(o);
      if (c != null && c.walk) return c;
    }
    return walkFallback(org);
  }

  public static Customer byPhone(JSONArray rows, String phone) {
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject o = rows.optJSONObject(i);
      Customer c = o == null ? null : fromApi(o);
      if (c != null && !c.walk && samePhone(c.phone, phone)) return c;
    }
    return null;
  }

  /** One number once reduced to digits: the last 10 digits compared; false when either is empty. */
  public static boolean samePhone(String a, String b) {
    String x = Text.digits(a), y = Text.digits(b);
    if (x.isEmpty() || y.isEmpty()) return false;
    return x.substring(Math.max(0, x.length() - 10)).equals(y.substring(Math.max(0, y.length() - 10)));
  }

  /** A new customer for a phone that the server does not know; its ledger name carries the phone. */
  public static Customer forPhone(String phone, String dn) {
    Customer c = new Customer();
    c.phone = phone;
    c.dn = Text.blank(dn) ? "Customer " + phone : dn.trim();
    c.name = c.dn.contains(phone) ? c.dn : c.dn + " " + phone;
    c.code = BillMath.hashName(c.name);
    c.address = ""; c.id = "";
    return c;
  }
}
