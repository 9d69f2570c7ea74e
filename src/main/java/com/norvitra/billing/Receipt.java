/*
 * Turns invoice JSON, companion payment fields and a tax profile into a flat Model, lays that
 * model out as styled Row records for a receipt a given number of characters wide, and can dump
 * the rows as plain text. model() is static and sums per-item values, using JSON fields where
 * present and derived amounts otherwise. rows() and testRows() first set the instance field cur,
 * and amt(), rs() and group() read it, so money formatting follows the last layout call on the
 * same instance. wrap() and pair() fit text to the width, and plain() pads centred or
 * right-aligned rows, halving the width for double-width sizes.
 */
package com.norvitra.billing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Thermal receipt: builds the printable row layout from invoice JSON and
 *  dumps it as plain text. */
public final class Receipt {

    /**
     * Printed wrapped and centred as the last rows of both the receipt and the test print.
     */
    public static final String FOOTER = "Powered by Billy \u00b7 pos.example";

    /** Zero-decimal currencies (ISO 4217, minor unit 0). */
    private static final Set<String> NO_DECIMALS = new HashSet<>(Arrays.asList(
            "JPY", "KRW", "VND", "CLP", "ISK", "UGX", "PYG", "XOF", "XAF"));
    /** ASCII symbols printed instead of the currency code; other currencies
     *  print their code. */
    private static final Map<String, String> SAFE_SYMBOL = new HashMap<>();

    static {
        // Filled once at class load. A currency missing here prints its code instead, so 10 in EUR
        // becomes "EUR 10.00".
        SAFE_SYMBOL.put("INR", "Rs.");
        SAFE_SYMBOL.put("USD", "$");
        SAFE_SYMBOL.put("CAD", "CA$");
        SAFE_SYMBOL.put("AUD", "A$");
        SAFE_SYMBOL.put("NZD", "NZ$");
        SAFE_SYMBOL.put("SGD", "S$");
        SAFE_SYMBOL.put("HKD", "HK$");
    }

    /**
     * Currency read by group(), amt() and rs(). It is overwritten by rows() and testRows(), and
     * until then INR grouping and the Rs. symbol apply.
     */
    private String cur = "INR";

    // ---- formatting (no Locale; Indian grouping for INR, groups of three otherwise) ----

    private static boolean has(Object v) {
        // True only for a non-null, non-blank value whose parsed number is neither NaN nor
        // infinite. model() uses it to decide whether a JSON field overrides a derived amount.
        if (v == null || v == JSONObject.NULL) return false;
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) return false;
        double n = Num.parse(v);
        return !Double.isNaN(n) && !Double.isInfinite(n);
    }

    private static double num(Object v) { return Num.num(v); }

    private static double r2(double n) { return Num.r2(n); }

    /**
     * Takes only the integer digits, with no sign or decimals. Other currencies get commas every
     * three digits, so 1234567 becomes 1,234,567. For INR the last three digits stay together and
     * the rest is grouped in pairs: rest "1234" becomes "12,34", giving 12,34,567.
     */
    private String group(String s) {
        if (s.length() <= 3) return s;
        if (!"INR".equals(cur)) {
            return s.replaceAll("\\B(?=(\\d{3})+(?!\\d))", ",");
        }
        String last = s.substring(s.length() - 3);
        String rest = s.substring(0, s.length() - 3);
        return rest.replaceAll("\\B(?=(\\d{2})+(?!\\d))", ",") + "," + last;
    }

    /**
     * Rounds to two places first, formats the absolute value with 0 or 2 decimals depending on
     * NO_DECIMALS, groups the integer part and then puts the sign back. In INR, -1234.5 becomes
     * "1234.50", then "-1,234.50".
     */
    public String amt(double n) {
        double r2 = r2(n);
        boolean neg = r2 < 0;
        String abs = Num.toFixed(Math.abs(r2), NO_DECIMALS.contains(cur) ? 0 : 2);
        String[] p = abs.split("\\.");
        return (neg ? "-" : "") + group(p[0]) + (p.length > 1 ? "." + p[1] : "");
    }

    /** Money with the safe symbol (or currency code) in front. */
    public String rs(double n) {
        // For example, 5 in USD gives "$ 5.00". The amount carries no symbol when amt() is called
        // directly, as for item rates.
        String sym = SAFE_SYMBOL.get(cur);
        return (sym != null ? sym : cur) + " " + amt(n);
    }

    /** Qty/percent rounded to 2dp, whole numbers without decimals. */
    static String qtyText(double q) {
        // A value that is whole after rounding prints with no decimal part, so 2.0 gives "2".
        // Other values go through jsString, so 1.5 stays "1.5".
        double r = r2(q);
        if (Math.abs(r % 1) < 0.005) return String.valueOf(Num.jsRound(r));
        return Num.jsString(r);
    }

    /** Two-way tax split that always reconstitutes the total in paise. */
    private static double[] paiseSplit(double total) {
        // Works in whole hundredths of the absolute amount and gives the rounded-up half first, so
        // the two parts always add back to the rounded total. For 10.05 that is 1005, split into
        // 503 and 502, which gives 5.03 and 5.02. The sign of the total is applied to both parts.
        long paise = Num.jsRound(Math.abs(total) * 100);
        long c = (long) Math.ceil(paise / 2.0);
        long s = paise - c;
        int sgn = total < 0 ? -1 : 1;
        return new double[]{sgn * c / 100.0, sgn * s / 100.0};
    }

    private static String two(int n) { return (n < 10 ? "0" : "") + n; }

    /** DD-MM-YYYY HH:MM AM/PM. */
    public static String fmtDate(double ms) {
        // Zero or NaN gives an empty string. The Calendar uses the default time zone.
        if (ms == 0 || Double.isNaN(ms)) return "";
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis((long) ms);
        int h = d.get(Calendar.HOUR_OF_DAY);
        String ap = h < 12 ? "AM" : "PM";
        // Converts to 12-hour time, so hour 0 shows as 12 AM and hour 13 as 01 PM.
        h %= 12; if (h == 0) h = 12;
        // One is added to the month because Calendar months are zero-based.
        return two(d.get(Calendar.DATE)) + "-"
                + two(d.get(Calendar.MONTH) + 1) + "-"
                + d.get(Calendar.YEAR) + " "
                + two(h) + ":" + two(d.get(Calendar.MINUTE)) + " " + ap;
    }

    // ---- data model ----

    public static final class Line {
        /**
         * For each item, amt is the gross value, disc is the discount and net is the amount after
         * the discount.
         */
        public String name; public double qty, rate, amt, disc, net; public String unit;
    }

    /**
     * Filled by model() and read by rows(); every field is plain and can be changed.
     */
    public static final class Model {
        public Double payRecv, payChange;
        public String payRef, payMode;
        public String number;
        public double at;          // invoice_date (epoch ms)
        public String currency;
        public String shopName, shopGst, shopAddress, shopPhone;
        public String customer, phone;
        public String taxCountry, taxName, idLabel;
        /**
         * Holds the two tax component names when the profile splits tax, else an empty array.
         * rows() checks its length to choose the split breakdown and the "GST" label.
         */
        public String[] split;

        public final List<Line> lines = new ArrayList<>();
        public double qty, gross, disc, payable, roundOff, total;
        public double tax, taxable;
        public double cgst, sgst;      // the two halves of the tax amount
        public double gstRate;         // the single rate across all lines, else 0
        public String unit;
    }

    private static String strOf(Object v) {
        return (v == null || v == JSONObject.NULL) ? "" : String.valueOf(v);
    }

    /**
     * Returns the value of key a unless it is missing or JSON null. Otherwise it returns whatever
     * b holds, which may itself be null.
     */
    private static Object first(JSONObject o, String a, String b) {
        Object v = o.opt(a);
        return (v != null && v != JSONObject.NULL) ? v : o.opt(b);
    }

    /** Flatten the invoice JSON + companion fields + tax profile into the
     *  receipt model. */
    public static Model model(JSONObject si, JSONObject extra, Shop.TaxProfile tp) {
        // Null inputs, and missing nested objects below, become empty objects, so the later opt
        // calls just miss.
        if (si == null) si = new JSONObject();
        if (extra == null) extra = new JSONObject();
        JSONObject seller = si.optJSONObject("seller"); if (seller == null) seller = new JSONObject();
        JSONObject sorg = seller.optJSONObject("org"); if (sorg == null) sorg = new JSONObject();
        JSONObject buyer = si.optJSONObject("buyer"); if (buyer == null) buyer = new JSONObject();
        JSONObject info = si.optJSONObject("billing_info"); if (info == null) info = new JSONObject();
        JSONArray itsArr = si.optJSONArray("items");

        Model m = new Model();
        double qty = 0, gross = 0, disc = 0, net = 0, tax = 0, base = 0;
        Map<String, Boolean> rates = new LinkedHashMap<>();
        Map<String, String> units = new LinkedHashMap<>();

        // Non-object entries are skipped. Each amount comes from JSON when has() accepts it and is
        // derived otherwise. For example, qty 2, rate 50 and namt 90 with no damt or tax give
        // a=100, n=90, d=10, t=0 and b=90.
        for (int i = 0; itsArr != null && i < itsArr.length(); i++) {
            JSONObject it = itsArr.optJSONObject(i); if (it == null) continue;
            double q = num(first(it, "item_qty", "qty"));
            double rt = num(first(it, "item_rate", "rate"));
            double a = has(it.opt("item_value")) ? num(it.opt("item_value")) : r2(rt * q);
            double n = has(it.opt("namt")) ? num(it.opt("namt")) : a;
            double d = has(it.opt("damt")) ? num(it.opt("damt")) : r2(a - n);
            double t = has(it.opt("tax_amt")) ? num(it.opt("tax_amt")) : 0;
            double b = has(it.opt("base_amt")) ? num(it.opt("base_amt")) : r2(n - t);
            String rawUnit = strOf(it.opt("item_unit"));
            if (rawUnit.isEmpty()) rawUnit = strOf(it.opt("unit"));
            String unit = Text.clean(rawUnit);
            double g = num(first(it, "item_tax", "gst_percent"));

            Line l = new Line();
            String nm = strOf(it.opt("item_name"));
            if (nm.isEmpty()) nm = strOf(it.opt("name"));
            l.name = Text.clean(nm); l.qty = q; l.unit = unit;
            l.rate = rt; l.amt = a; l.disc = d; l.net = n;
            m.lines.add(l);

            qty += q; gross += a; disc += d; net += n; tax += t; base += b;
            // Rates are keyed by their string form, so lines with equal rates collapse into one
            // key. A single key afterwards means the whole bill carries one rate.
            rates.put(Num.jsString(g), true);
            // Units are keyed in lower case, with a blank unit counted as Pcs, so "kg" and "KG"
            // count as one unit. put keeps the spelling that was seen last.
            String uk = unit.isEmpty() ? "Pcs" : unit;
            units.put(uk.toLowerCase(Locale.ROOT), uk);
        }

        // Bill-level JSON amounts override the item sums, so a bill can show totals that differ
        // from its lines.
        double payable = has(si.opt("namt")) ? num(si.opt("namt")) : r2(net);
        double taxAmt = has(si.opt("tax_amt")) ? num(si.opt("tax_amt")) : r2(tax);
        double taxable = has(si.opt("base_amt")) ? num(si.opt("base_amt")) : r2(base);
        double ro = r2(num(si.opt("round_off")));
        // Without bill_amt, the total is payable plus round-off; for example, 99.60 + 0.40 gives
        // 100.00.
        double total = has(si.opt("bill_amt")) ? num(si.opt("bill_amt")) : r2(payable + ro);
        // Always computed, but only printed when the profile splits tax.
        double[] sp = paiseSplit(taxAmt);

        m.taxCountry = tp.country; m.taxName = tp.taxName; m.idLabel = tp.idLabel;
        m.split = tp.splitTax() ? new String[]{tp.split[0], tp.split[1]} : new String[0];

        // Currency comes from the companion fields first, then from the invoice, and falls back to
        // INR.
        String c = Shop.curCode(extra.opt("currency"));
        if (c.isEmpty()) c = Shop.curCode(si.opt("currency"));
        m.currency = c.isEmpty() ? "INR" : c;

        m.number = Text.clean(strOf(si.opt("number")));
        String sname = Text.addrText(seller.opt("name"));
        if (sname.isEmpty()) sname = Text.addrText(sorg.opt("name"));
        m.shopName = Text.clean(sname);
        m.shopGst = Text.blank(Text.addrText(sorg.opt("tax"))) ? ""
                : Text.clean(Text.addrText(sorg.opt("tax")));
        m.shopAddress = Text.blank(Text.addrText(sorg.opt("address"))) ? ""
                : Text.clean(Text.addrText(sorg.opt("address")));
        m.shopPhone = Text.blank(Text.addrText(sorg.opt("phone"))) ? ""
                : Text.clean(Text.addrText(sorg.opt("phone")));

        String cust = Text.addrText(buyer.opt("display_name"));
        if (cust.isEmpty()) cust = Text.addrText(buyer.opt("name"));
        m.customer = Text.clean(cust);
        String ph = strOf(info.opt("phone"));
        m.phone = Text.blank(ph) ? "" : Text.clean(ph);
        m.at = num(si.opt("invoice_date"));

        m.qty = r2(qty);
        // The unit is kept only when every line shares it. Mixed units, or no lines at all, give
        // "Pcs".
        m.unit = units.size() == 1 ? units.values().iterator().next() : "Pcs";
        m.gross = r2(gross); m.disc = r2(disc); m.payable = payable; m.roundOff = ro; m.total = total;
        m.tax = taxAmt; m.taxable = taxable; m.cgst = sp[0]; m.sgst = sp[1];
        // gstRate stays 0 unless exactly one rate was seen, and a non-positive single rate also
        // gives 0.
        if (rates.size() == 1) {
            double only = Num.num(rates.keySet().iterator().next());
            m.gstRate = only > 0 ? only : 0;
        }
        // Lower-cased here so the switch in rows() matches "cash", "upi" and "card" regardless of
        // input case.
        m.payMode = strOf(extra.opt("mode")).toLowerCase(Locale.ROOT);
        // Left null when absent, so rows() can tell "not given" from zero.
        m.payRecv = has(extra.opt("recv")) ? num(extra.opt("recv")) : null;
        m.payChange = has(extra.opt("change")) ? num(extra.opt("change")) : null;
        m.payRef = Text.clean(strOf(extra.opt("ref")));
        return m;
    }

    // ---- layout ----

    /** One printable row. {@code s}: n (normal) | dwh (double width and
     *  height) | dh (double height); plain() also treats dw as double width. */
    public static final class Row {
        public String t = "";     // text (empty for a divider rule)
        public char a = 'l';      // l | c | r
        public boolean b;         // bold
        public String s = "n";    // size tier
        public boolean line;      // full-width solid divider

        static Row text(String t) { Row r = new Row(); r.t = t; return r; }
        static Row rule() { Row r = new Row(); r.line = true; return r; }
        /**
         * Sets the fields on this same row and returns it, so a factory call can be chained.
         */
        Row with(char a, boolean b, String s) { this.a = a; this.b = b; this.s = s; return this; }
    }

    /** Word wrap to width: first line bare, continuation lines indented;
     *  words longer than a line are hard-split. */
    static List<String> wrap(String text, int width, String indent) {
        // Cleans the text and splits it on single spaces, skipping empty pieces. lim is the width
        // less the indent on continuation lines, and never below 1. With width 10, indent of 2
        // spaces and "alpha beta gamma", "alpha beta" fills line one and "gamma" goes on line two,
        // giving "alpha beta" and "  gamma".
        text = Text.clean(text);
        if (indent == null) indent = "";
        List<String> out = new ArrayList<>();
        String cur = "";
        for (String w : text.split(" ", -1)) {
            if (w.isEmpty()) continue;
            int lim = Math.max(1, width - (out.isEmpty() ? 0 : indent.length()));
            if (!cur.isEmpty() && cur.length() + 1 + w.length() <= lim) {
                cur += " " + w;
            } else {
                if (!cur.isEmpty()) out.add(cur);
                cur = w;
                // Recomputed because the flush above may have made this the first continuation
                // line, which has less room.
                lim = Math.max(1, width - (out.isEmpty() ? 0 : indent.length()));
                // A word longer than the line is cut into lim-sized chunks, and the leftover piece
                // becomes the current line.
                while (w.length() > lim) {
                    out.add(w.substring(0, lim));
                    w = w.substring(lim);
                    cur = w;
                    lim = Math.max(1, width - (out.isEmpty() ? 0 : indent.length()));
                }
            }
        }
        // Empty input still yields one empty line, so callers always get at least one row.
        if (!cur.isEmpty() || out.isEmpty()) out.add(cur);
        for (int i = 0; i < out.size(); i++) out.set(i, (i > 0 ? indent : "") + out.get(i));
        return out;
    }

    private static String spaces(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(' ');
        return sb.toString();
    }

    /** Right-align a "label …… value" pair to the full width, wrapping the
     *  label then putting the value on its own right-aligned line if the pair
     *  won't fit. */
    static List<String> pair(String label, String value, int width) {
        // Leading spaces of the label are counted and put back in front of the cleaned label,
        // which keeps the indent of item sub-rows.
        int i = 0;
        while (i < label.length() && label.charAt(i) == ' ') i++;
        String lead = label.substring(0, i);
        String lab = lead + Text.clean(label);
        String val = Text.clean(value);
        List<String> out = new ArrayList<>();
        // With width 20, "Amount" (6) and "Rs. 100.00" (10) fit because 6+10+1 ≤ 20, so they print
        // with 4 spaces between them.
        if (lab.length() + val.length() + 1 <= width) {
            out.add(lab + spaces(width - lab.length() - val.length()) + val);
        } else {
            // The label wraps to the width less its indent, each line gets the indent back, and
            // the value goes on its own right-aligned line.
            List<String> ls = wrap(lab, width - lead.length(), "");
            for (int k = 0; k < ls.size(); k++) out.add(lead + ls.get(k));
            out.add(spaces(width - val.length()) + val);
        }
        return out;
    }

    private static void addAll(List<Row> out, List<String> ls, char a, boolean b, String s) {
        for (String x : ls) out.add(Row.text(x).with(a, b, s));
    }

    private static void addAll(List<Row> out, List<String> ls) { addAll(out, ls, 'l', false, "n"); }

    /** The receipt template. Returns the layout rows. */
    public List<Row> rows(Model m, int cols) {
        // A non-positive column count falls back to 42. The currency is set before any amount is
        // formatted, and half is the line width for double-width text.
        if (cols <= 0) cols = 42;
        this.cur = Shop.curCode(m.currency).isEmpty() ? "INR" : Shop.curCode(m.currency);
        int half = cols / 2;
        List<Row> out = new ArrayList<>();

        // 1 title
        addAll(out, wrap("TAX INVOICE", half, ""), 'c', true, "dwh");
        if (!m.number.isEmpty()) out.add(Row.text("#" + m.number).with('c', true, "n"));
        // 2 shop
        if (!m.shopName.isEmpty())
            addAll(out, wrap(m.shopName, cols, ""), 'c', true, "dh");
        // Split-tax profiles label the shop's tax id "GST", and all others use the profile's id
        // label.
        if (!m.shopGst.isEmpty())
            out.add(Row.text((m.split.length > 0 ? "GST" : m.idLabel) + " : " + m.shopGst)
                    .with('c', false, "n"));
        if (!m.shopAddress.isEmpty())
            addAll(out, wrap(m.shopAddress, cols, ""), 'c', false, "n");
        if (!m.shopPhone.isEmpty())
            out.add(Row.text("Phone : " + m.shopPhone).with('c', false, "n"));
        out.add(Row.rule());
        // 3 billed to + date
        addAll(out, wrap("Billed to : " + (m.customer.isEmpty() ? "Customer" : m.customer),
                cols, "            "));
        if (!m.phone.isEmpty()) out.add(Row.text("Phone : " + m.phone));
        // An invoice date of zero prints no date row.
        if (m.at != 0) out.add(Row.text("Date : " + fmtDate(m.at)));
        out.add(Row.rule());
        // 4 items
        for (int i = 0; i < m.lines.size(); i++) {
            Line l = m.lines.get(i);
            // Continuation lines of the name are indented by the width of the "n. " prefix, so
            // they line up under the name.
            String head = (i + 1) + ". ";
            addAll(out, wrap(head + l.name, cols, spaces(head.length())));
            // Gives a row such as "   Qty 2 Pcs x 50.00" with the line amount right-aligned. The
            // rate is printed without a symbol.
            addAll(out, pair("   Qty " + qtyText(l.qty) + " " + (l.unit.isEmpty() ? "Pcs" : l.unit)
                    + " x " + amt(l.rate), rs(l.amt), cols));
            // The discount row is skipped when its magnitude is below half a hundredth, which
            // covers rounding noise.
            if (Math.abs(l.disc) >= 0.005) addAll(out, pair("   Discount", "-" + rs(l.disc), cols));
        }
        out.add(Row.rule());
        // 5 totals
        addAll(out, pair("Items", qtyText(m.qty) + " " + m.unit + ".", cols));
        addAll(out, pair("Amount", rs(m.gross), cols));
        addAll(out, pair("Discount", rs(m.disc), cols));
        addAll(out, pair("Payable", rs(m.payable), cols));
        // Prints an explicit + or - and passes the absolute value to rs(), so the sign is never
        // printed twice.
        if (Math.abs(m.roundOff) >= 0.005)
            addAll(out, pair("Round Off",
                    (m.roundOff > 0 ? "+" : "-") + rs(Math.abs(m.roundOff)), cols));
        addAll(out, pair("Bill Total", rs(m.total), cols), 'l', true, "dh");
        // 6 tax breakdown
        if (Math.abs(m.tax) >= 0.005 && m.split.length > 0) {
            out.add(Row.rule());
            out.add(Row.text(m.taxName + " summary (included in price)"));
            addAll(out, pair("Taxable value", rs(m.taxable), cols));
            // Half-rate suffix appears when the bill carries a single GST rate.
            String hr = m.gstRate != 0 ? " @ " + qtyText(m.gstRate / 2) + "%" : "";
            addAll(out, pair(m.split[0] + hr, rs(m.cgst), cols));
            addAll(out, pair(m.split[1] + hr, rs(m.sgst), cols));
            addAll(out, pair("Total " + m.taxName, rs(m.tax), cols));
        } else if (Math.abs(m.tax) >= 0.005) {
            out.add(Row.rule());
            addAll(out, pair(m.taxName, rs(m.tax), cols));
        }
        // 7 payment mode
        if (m.payMode != null && !m.payMode.isEmpty()) {
            out.add(Row.rule());
            String mode;
            switch (m.payMode) {
                case "cash": mode = "Cash"; break;
                case "upi": mode = "UPI"; break;
                case "card": mode = "Card"; break;
                // Any other mode gets its first letter upper-cased, so "wallet" prints "Wallet".
                default: mode = m.payMode.substring(0, 1).toUpperCase(Locale.ROOT)
                        + m.payMode.substring(1); break;
            }
            addAll(out, pair("Paid by", mode, cols));
            // The received and change rows appear only for cash with a received amount. A missing
            // change value prints as 0.
            if ("cash".equals(m.payMode) && m.payRecv != null) {
                addAll(out, pair("Cash received", rs(m.payRecv), cols));
                addAll(out, pair("Change", rs(m.payChange == null ? 0 : m.payChange), cols));
            }
            if (m.payRef != null && !m.payRef.isEmpty())
                addAll(out, pair("Reference", m.payRef, cols));
        }
        // 8 thanks + copy + footer
        out.add(Row.rule());
        out.add(Row.text("Thank you. Please visit again.").with('c', false, "n"));
        out.add(Row.rule());
        out.add(Row.text("CUSTOMER COPY").with('c', true, "n"));
        out.add(Row.rule());
        addAll(out, wrap(FOOTER, cols, ""), 'c', false, "n");
        return out;
    }

    /** Test print: width ruler + sample money row. */
    public List<Row> testRows(int cols, String shop, int paper, String printer, String currency) {
        // Uses the same column default and currency setup as rows().
        if (cols <= 0) cols = 42;
        this.cur = Shop.curCode(currency).isEmpty() ? "INR" : Shop.curCode(currency);
        List<Row> out = new ArrayList<>();
        StringBuilder ruler = new StringBuilder();
        // The digit for each column is i % 10, so 12 columns print "123456789012" and show where
        // the printer wraps.
        for (int i = 1; i <= cols; i++) ruler.append((char) ('0' + i % 10));
        out.add(Row.text("TEST PRINT").with('c', true, "dwh"));
        if (shop != null && !shop.isEmpty()) addAll(out, wrap(shop, cols, ""), 'c', true, "n");
        out.add(Row.rule());
        addAll(out, wrap("If this line and the ruler below fit on one line each, the paper width is right.",
                cols, ""));
        out.add(Row.text(ruler.toString()));
        // A non-positive paper width is reported as 80 mm.
        addAll(out, pair("Paper", (paper <= 0 ? 80 : paper) + " mm, " + cols + " characters", cols));
        if (printer != null && !printer.isEmpty()) addAll(out, pair("Printer", printer, cols));
        addAll(out, pair("Printed", fmtDate(System.currentTimeMillis()), cols));
        // The sample amount shows the chosen currency's symbol, grouping and decimals in the bold
        // double-height style of a real total.
        addAll(out, pair("Bill Total", rs(1234.5), cols), 'l', true, "dh");
        out.add(Row.rule());
        addAll(out, wrap(FOOTER, cols, ""), 'c', false, "n");
        return out;
    }

    /** Plain-text dump of rows (divider => full dashes; c/r alignment). */
    public static String plain(List<Row> rows, int cols) {
        // Static, so it does not depend on the instance currency. Each row ends with a newline,
        // and a divider becomes cols dashes.
        StringBuilder sb = new StringBuilder();
        for (Row r : rows) {
            if (r.line) {
                for (int i = 0; i < cols; i++) sb.append('-');
            } else {
                String t = r.t;
                // Double-width rows have half as many characters per line. With 42 columns, a
                // centred "TEST PRINT" in dwh gets (21 - 10) / 2 = 5 leading spaces. Rows that are
                // left-aligned, or at least as long as the width, print unchanged.
                int width = ("dwh".equals(r.s) || "dw".equals(r.s)) ? cols / 2 : cols;
                if (r.a == 'c' && t.length() < width)
                    t = spaces((width - t.length()) / 2) + t;
                else if (r.a == 'r' && t.length() < width)
                    t = spaces(width - t.length()) + t;
                sb.append(t);
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
