package com.norvitra.billing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON over HTTP to the shop's server. */
public final class Api {
  private Api() {}

  /** The system property that points the app at another server (a stand-in on localhost). */
  public static final String BASE_PROPERTY = "billy.api.base";

  public static String base() { return System.getProperty(BASE_PROPERTY, BuildConfig.API_BASE); }

  /** One answer: code 0 when none came. */
  public static final class Reply {
    public int code;
    public String text = "";
    public boolean ok() { return code >= 200 && code < 300; }
    /** The parsed object or array; null when the answer is not JSON. */
    public Object json() {
      try { Object j = new JSONTokener(text).nextValue(); return j instanceof JSONObject || j instanceof JSONArray ? j : null; }
      catch (Exception e) { return null; }
    }
    public JSONObject obj() { Object j = json(); return j instanceof JSONObject ? (JSONObject) j : null; }
    public JSONArray arr() { Object j = json(); return j instanceof JSONArray ? (JSONArray) j : null; }
  }

  /** POSTs the body (a JSONObject, or JSON text) to the API base + path. Call off the UI thread. */
  public static Reply post(String path, Object body, int timeoutMs) {
    Reply r = new Reply();
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(base() + path).openConnection();
      c.setConnectTimeout(timeoutMs);
      c.setReadTimeout(timeoutMs);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream o = c.getOutputStream()) { o.write(String.valueOf(body).getBytes(StandardCharsets.UTF_8)); }
      int code = c.getResponseCode();
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      if (in != null) try (InputStream i = in) {
        byte[] b = new byte[8192];
        for (int n; (n = i.read(b)) > 0; ) buf.write(b, 0, n);
      }
      r.text = buf.toString("UTF-8");
      r.code = code;
    } catch (Exception e) {
      r.code = 0;
    } finally {
      if (c != null) c.disconnect();
    }
    return r;
  }
}
