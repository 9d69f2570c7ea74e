package com.norvitra.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receipt-printer settings.
 *
 *   business policy   <- the shop's billy.printer.settings attribute, cached
 *                        locally and read-only here
 *   per-phone paper   <- local override only (""/"58"/"80")
 *   printer device    <- local only (address and name)
 *
 * A4 paper prints as 80 mm on the phone.
 */
public final class PrinterPrefs {

    public static final String NAME = "billy.printer.settings";
    public static final String FILE_DEVICE = "FILE";

    private static final String PREFS = "billy.printer";

    private PrinterPrefs() {}

    public static final class Settings {
        public String paper = "80";   // "58" | "80" | "a4"
        public int cols = 42;
        public boolean cut = true;
        public boolean drawer = false;
        public int feed = 4;
        /**
         * A4 counts as 80 mm when printing.
         */
        public int paperMm() { return "58".equals(paper) ? 58 : 80; }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Normalise the stored settings shape, filling in defaults. */
    public static Settings norm(JSONObject raw) {
        JSONObject j = raw == null ? new JSONObject() : raw;
        Settings s = new Settings();
        Object pv = j.opt("paper");
        String p = pv == null || pv == JSONObject.NULL
                ? "" : String.valueOf(pv).toLowerCase(Locale.ROOT);
        // Matching ignores case; any other value, or none, becomes "80".
        s.paper = p.equals("a4") ? "a4" : p.equals("58") ? "58" : "80";
        int cols = Num.parseIntJs(j.opt("cols"));
        // 58 mm always gets 32 columns. Otherwise only 48 is kept, and every other value becomes
        // 42.
        s.cols = "58".equals(s.paper) ? 32 : cols == 48 ? 48 : 42;
        // Only a boolean false turns cutting off; a string "false" leaves it on.
        s.cut = !Boolean.FALSE.equals(j.opt("cut"));
        Object dv = j.opt("drawer");
        // A boolean is used as is. null, "", "0" and "false" mean off; any other value, such as 1
        // or "yes", means on.
        s.drawer = dv instanceof Boolean ? (Boolean) dv
                : dv != null && dv != JSONObject.NULL && !"".equals(dv)
                        && !"0".equals(String.valueOf(dv)) && !"false".equals(String.valueOf(dv));
        int feed = Num.parseIntJs(j.opt("feed"));
        // Integer.MIN_VALUE from parseIntJs falls back to 4. Other values are clamped to 0..10,
        // e.g. 15 becomes 10 and -2 becomes 0.
        s.feed = feed == Integer.MIN_VALUE ? 4 : Math.max(0, Math.min(10, feed));
        return s;
    }

    /** This shop's raw billy.printer.settings, local cache first. Null when unset or unreadable. */
    public static JSONObject businessRaw(Context c) {
        String v = prefs(c).getString("business", null);
        // The session's attribute is read only when nothing is cached. A cached "" means "read and
        // absent", so it yields null without that fallback.
        if (v == null) v = Shop.attr(Session.org(c), NAME);
        try { return v == null || v.isEmpty() ? null : new JSONObject(v); }
        catch (Exception e) { return null; }
    }

    /** The inherited business policy (defaults when the shop never set it). */
    public static Settings business(Context c) { return norm(businessRaw(c)); }

    public static boolean businessSet(Context c) { return businessRaw(c) != null; }

    /**
     * Pull this shop's attribute and cache it, empty when the shop has none.
     * Best-effort: a failure keeps the last value. Call off the UI thread.
     */
    public static void refreshBusiness(Context c, long oid) {
        try {
            Api.Reply r = Api.post("/api/org/self/list_attributes.php",
                    new JSONObject().put("oid", oid), 8000);
            JSONArray rows = r.arr();
            if (rows == null) return;   // failed read: keep the cached policy
            for (int i = 0; i < rows.length(); i++) {
                JSONObject a = rows.optJSONObject(i);
                if (a == null) continue;
                // Accepts either the name/value or the attr_name/attr_value row shape.
                String n = a.optString("name", a.optString("attr_name", ""));
                if (NAME.equals(n)) {
                    // A row with no value stores "{}". That counts as set and yields all defaults.
                    String raw = a.optString(a.has("value") ? "value" : "attr_value", "{}");
                    prefs(c).edit().putString("business", raw).apply();
                    return;
                }
            }
            // The empty string marks the attribute as absent, so businessRaw will not fall back to
            // the session copy.
            prefs(c).edit().putString("business", "").apply();   // read, and not there
        } catch (Exception ignored) { }
    }

    // The paper override is stored on this phone only.
    public static String phonePaper(Context c) { return prefs(c).getString("paper", ""); }

    public static void setPhonePaper(Context c, String p) {
        prefs(c).edit().putString("paper", p == null ? "" : p).apply();
    }

    /**
     * What printing actually uses: policy from the shop, paper = this phone's
     * override or the inherited value (A4 prints as 80).
     */
    public static Settings effective(Context c) {
        Settings biz = business(c), eff = new Settings();
        eff.cut = biz.cut; eff.drawer = biz.drawer; eff.feed = biz.feed;
        String over = phonePaper(c);
        // Only a 58 or 80 override wins; anything else inherits the shop's paper.
        eff.paper = "58".equals(over) || "80".equals(over) ? over
                : "a4".equals(biz.paper) ? "80" : biz.paper;
        // 58 mm gets 32 columns, and 48 survives only when the shop itself uses 80 mm with 48
        // columns. For example, a shop on 58 mm with this phone set to 80 prints 42 columns.
        eff.cols = "58".equals(eff.paper) ? 32
                : "80".equals(biz.paper) ? (biz.cols == 48 ? 48 : 42) : 42;
        return eff;
    }

    // --- device -------------------------------------------------------------

    public static String deviceAddress(Context c) { return prefs(c).getString("device", ""); }
    public static String deviceName(Context c) { return prefs(c).getString("device_name", ""); }
    public static void setDevice(Context c, String address, String name) {
        prefs(c).edit()
                .putString("device", address == null ? "" : address)
                .putString("device_name", name == null ? "" : name)
                .apply();
    }

    /** Drop the cached business policy. */
    public static void clear(Context c) {
        // Only the shop policy is dropped; the device and paper override stay. The next read falls
        // back to the session's attribute.
        prefs(c).edit().remove("business").apply();
    }
}
