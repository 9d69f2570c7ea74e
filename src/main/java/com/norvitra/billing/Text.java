package com.norvitra.billing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/** Text clean-up for receipts and phone numbers. Pure Java. */
public final class Text {
  private Text() {}

  /** "" for null; control characters dropped, runs of whitespace made one space, trimmed. */
  public static String clean(String s) {
    return s == null ? "" : s.replaceAll("[\\p{Cntrl}&&[^\\s]]", "").replaceAll("\\s+", " ").trim();
  }

  public static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

  public static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

  /** The text of a string, a JSON object of address parts or an array: non-blank parts joined with ", ". */
  public static String addrText(Object v) {
    if (v == null || v == JSONObject.NULL) return "";
    StringBuilder sb = new StringBuilder();
    if (v instanceof JSONObject) {
      for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) join(sb, ((JSONObject) v).opt(k.next()));
    } else if (v instanceof JSONArray) {
      for (int i = 0; i < ((JSONArray) v).length(); i++) join(sb, ((JSONArray) v).opt(i));
    } else {
      return String.valueOf(v).trim();
    }
    return sb.toString();
  }

  private static void join(StringBuilder sb, Object part) {
    String s = addrText(part);
    if (s.isEmpty()) return;
    if (sb.length() > 0) sb.append(", ");
    sb.append(s);
  }
}
