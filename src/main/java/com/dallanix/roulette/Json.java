/*
 * Small JSON helper over the platform's org.json. Parsed text becomes plain Java values: Map
 * (insertion-ordered), List, String, Boolean, Number or null. The typed getters never throw: a
 * null map, a missing key or a value of another type gives the caller's default.
 */
package com.dallanix.roulette;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Plain-value JSON: parse to maps and lists, and back to text. */
public final class Json {
  private Json() {}

  public static Map<String, Object> obj() { return new LinkedHashMap<>(); }

  /** Throws IllegalArgumentException on text that is not one whole JSON value. */
  public static Object parse(String text) {
    try {
      JSONTokener t = new JSONTokener(text);
      Object v = t.nextValue();
      if (t.nextClean() != 0) throw new JSONException("trailing text");
      return plain(v);
    } catch (JSONException | RuntimeException e) {
      throw new IllegalArgumentException("bad JSON", e);
    }
  }

  /** Null for null or bad text. */
  public static Object tryParse(String text) {
    if (text == null) return null;
    try { return parse(text); } catch (IllegalArgumentException e) { return null; }
  }

  public static String stringify(Object v) {
    try {
      return v == null ? "null" : v instanceof String ? JSONObject.quote((String) v) : String.valueOf(json(v));
    } catch (JSONException e) {
      throw new IllegalArgumentException("not representable in JSON", e);
    }
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> map(Object v) { return v instanceof Map ? (Map<String, Object>) v : null; }

  @SuppressWarnings("unchecked")
  public static List<Object> list(Object v) { return v instanceof List ? (List<Object>) v : null; }

  public static Map<String, Object> child(Map<String, Object> m, String key) { return m == null ? null : map(m.get(key)); }

  public static List<Object> arr(Map<String, Object> m, String key) { return m == null ? null : list(m.get(key)); }

  public static String s(Map<String, Object> m, String key, String def) {
    Object v = m == null ? null : m.get(key);
    return v instanceof String ? (String) v : def;
  }

  public static boolean b(Map<String, Object> m, String key, boolean def) {
    Object v = m == null ? null : m.get(key);
    return v instanceof Boolean ? (Boolean) v : def;
  }

  /** Numbers are rounded: 2.6 gives 3. */
  public static int i(Map<String, Object> m, String key, int def) {
    Object v = m == null ? null : m.get(key);
    return v instanceof Number ? (int) Math.round(((Number) v).doubleValue()) : def;
  }

  private static Object plain(Object v) throws JSONException {
    if (v == JSONObject.NULL) return null;
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      Map<String, Object> m = obj();
      for (Iterator<String> it = o.keys(); it.hasNext(); ) {
        String k = it.next();
        m.put(k, plain(o.get(k)));
      }
      return m;
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      List<Object> l = new ArrayList<>();
      for (int k = 0; k < a.length(); k++) l.add(plain(a.get(k)));
      return l;
    }
    return v;
  }

  private static Object json(Object v) throws JSONException {
    if (v == null) return JSONObject.NULL;
    if (v instanceof Map) {
      JSONObject o = new JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), json(e.getValue()));
      return o;
    }
    if (v instanceof List) {
      JSONArray a = new JSONArray();
      for (Object x : (List<?>) v) a.put(json(x));
      return a;
    }
    return v;
  }
}
