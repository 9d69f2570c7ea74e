package com.norvitra.billing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** JavaScript's number rules, which the bill arithmetic follows. Pure Java. */
public final class Num {
  private Num() {}

  private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
  private static final Pattern INT = Pattern.compile("[+-]?\\d+");

  /** Math.round: half toward +infinity. */
  public static long jsRound(double x) { return Math.round(x); }

  /** String(number): 12, 12.5, 0.1. */
  public static String jsString(double x) {
    if (Double.isNaN(x)) return "NaN";
    if (Double.isInfinite(x)) return x > 0 ? "Infinity" : "-Infinity";
    if (x == 0) return "0";
    return new BigDecimal(Double.toString(x)).stripTrailingZeros().toPlainString();
  }

  /** A Number or numeric text as a double; NaN for null, JSON null, blank or non-numeric text. */
  public static double parse(Object v) {
    if (v instanceof Number) return ((Number) v).doubleValue();
    if (v == null || v == JSONObject.NULL) return Double.NaN;
    String s = String.valueOf(v).trim();
    return NUMBER.matcher(s).matches() ? Double.parseDouble(s) : Double.NaN;
  }

  /** {@link #parse} with 0 for NaN. */
  public static double num(Object v) { double d = parse(v); return Double.isNaN(d) ? 0 : d; }

  /** parseInt of the value's text ("18", "18.5", "12%" give 18, 18, 12); Integer.MIN_VALUE when there is none. */
  public static int parseIntJs(Object v) {
    String s = v instanceof Number ? jsString(((Number) v).doubleValue()) : String.valueOf(v);
    Matcher m = INT.matcher(s.trim());
    if (!m.lookingAt()) return Integer.MIN_VALUE;
    try { return Integer.parseInt(m.group()); } catch (NumberFormatException e) { return Integer.MIN_VALUE; }
  }

  /** Number.prototype.toFixed: the exact binary value rounded half up to n decimals. */
  public static String toFixed(double x, int n) {
    if (!Double.isFinite(x)) return jsString(x);
    return new BigDecimal(x).setScale(n, RoundingMode.HALF_UP).toPlainString();
  }

  /** A line's qty: the value as a number, 1 when missing or not a number. */
  public static double d1(Object v) { double d = parse(v); return Double.isNaN(d) ? 1 : d; }

  /** Rounded to 2 decimals as toFixed(2) does. */
  public static double d2(double x) { return Double.isFinite(x) ? Double.parseDouble(toFixed(x, 2)) : x; }

  /** Math.round(x * 100) / 100. */
  public static double r2(double x) { return Double.isFinite(x) ? Math.round(x * 100) / 100.0 : x; }

  /** r2 with the binary error corrected first: 1.005 gives 1.01. */
  public static double r2p(double x) {
    if (!Double.isFinite(x)) return x;
    return new BigDecimal(Double.toString(x))
        .setScale(2, x < 0 ? RoundingMode.HALF_DOWN : RoundingMode.HALF_UP).doubleValue();
  }
}
