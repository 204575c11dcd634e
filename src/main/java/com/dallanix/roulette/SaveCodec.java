/*
 * Builds the default saved state and rebuilds any parsed state into a fresh tree of maps and
 * lists, keeping only accepted values and filling gaps with fallbacks. normalize parses raw text,
 * hands the map to normalizeState, and serializes the result. normalizeState cleans each section
 * (settings, tab, ladder, wheel, lottery and both preset lists) on its own, so a bad section falls
 * back without discarding the others. Keys not named here are dropped, because every output map is
 * built new rather than edited in place.
 */
package com.dallanix.roulette;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Versioned, defensive normalization of the saved app state. */
public final class SaveCodec {
  public static final String KEY_STATE = "state.v1";
  /**
   * Cap on entries kept per preset list; it is checked against accepted presets, so skipped or
   * duplicate entries do not use up the limit.
   */
  public static final int MAX_PRESETS = 30;
  /**
   * Maximum length of any cleaned text, counted in Java chars after whitespace is collapsed and
   * trimmed.
   */
  public static final int MAX_LABEL = 14;

  private SaveCodec() {}

  /**
   * Returns a newly built tree on every call, so callers can change it without affecting later
   * defaults; the wheel seq of 7 matches the fallback normalizeWheel uses.
   */
  public static Map<String, Object> defaults() {
    Map<String, Object> root = Json.obj();
    root.put("tab", "ladder");

    Map<String, Object> settings = Json.obj();
    settings.put("sound", true);
    settings.put("vibrate", true);
    settings.put("speed", "normal");
    root.put("settings", settings);

    Map<String, Object> ladder = Json.obj();
    ladder.put("names", listOf("철수", "영희", "민수", "지수"));
    ladder.put("results", listOf("커피쏘기", "통과", "설거지", "면제"));
    ladder.put("rungs", new ArrayList<>());
    root.put("ladder", ladder);

    Map<String, Object> wheel = Json.obj();
    wheel.put("items", defaultWheelItems());
    wheel.put("excludeLast", false);
    wheel.put("lastWin", "");
    wheel.put("rotation", 0);
    wheel.put("seq", 7);
    root.put("wheel", wheel);

    List<Object> wheelPresets = new ArrayList<>();
    wheelPresets.add(preset("점심 메뉴", listOf("짜장면", "짬뽕", "돈까스", "김치찌개", "제육볶음", "햄버거")));
    wheelPresets.add(preset("커피 내기", listOf("철수", "영희", "민수", "지수")));
    root.put("wheelPresets", wheelPresets);

    Map<String, Object> lottery = Json.obj();
    lottery.put("count", 6);
    lottery.put("wins", 1);
    lottery.put("winText", "당첨!");
    lottery.put("loseText", "통과");
    lottery.put("order", new ArrayList<>());
    lottery.put("open", new ArrayList<>());
    root.put("lottery", lottery);

    List<Object> lotteryPresets = new ArrayList<>();
    lotteryPresets.add(lotteryPreset("커피 내기", 6, 1));
    lotteryPresets.add(lotteryPreset("선물 뽑기", 8, 2));
    root.put("lotteryPresets", lotteryPresets);
    return root;
  }

  /**
   * Ids run w1 to w6 and color equals the index, 0 to 5; normalizeWheel also swaps in this list
   * when too few items survive.
   */
  private static List<Object> defaultWheelItems() {
    String[] labels = {"짜장면", "짬뽕", "돈까스", "김치찌개", "제육볶음", "햄버거"};
    List<Object> items = new ArrayList<>();
    for (int i = 0; i < labels.length; i++) {
      Map<String, Object> item = Json.obj();
      item.put("id", "w" + (i + 1));
      item.put("label", labels[i]);
      item.put("color", i);
      items.add(item);
    }
    return items;
  }

  private static List<Object> listOf(String... values) {
    List<Object> out = new ArrayList<>();
    for (String v : values) out.add(v);
    return out;
  }

  private static Map<String, Object> preset(String name, List<Object> items) {
    Map<String, Object> p = Json.obj();
    p.put("name", name);
    p.put("items", items);
    return p;
  }

  private static Map<String, Object> lotteryPreset(String name, int count, int wins) {
    Map<String, Object> p = Json.obj();
    p.put("name", name);
    p.put("count", count);
    p.put("wins", wins);
    return p;
  }

  /**
   * Returns null when the parsed value is not a map, so a caller can tell an unusable save from
   * one that was only repaired.
   */
  public static String normalize(String raw) {
    Object parsed = Json.tryParse(raw);
    Map<String, Object> m = Json.map(parsed);
    if (m == null) return null;
    return Json.stringify(normalizeState(m));
  }

  /**
   * speed and tab are checked against fixed allowed values, and any other string falls back to
   * normal or ladder.
   */
  public static Map<String, Object> normalizeState(Map<String, Object> in) {
    Map<String, Object> out = Json.obj();

    Map<String, Object> settingsIn = Json.child(in, "settings");
    Map<String, Object> settings = Json.obj();
    String speed = Json.s(settingsIn, "speed", "normal");
    if (!"slow".equals(speed) && !"normal".equals(speed) && !"fast".equals(speed)) speed = "normal";
    settings.put("sound", Json.b(settingsIn, "sound", true));
    settings.put("vibrate", Json.b(settingsIn, "vibrate", true));
    settings.put("speed", speed);
    out.put("settings", settings);

    String tab = Json.s(in, "tab", "ladder");
    if (!"ladder".equals(tab) && !"wheel".equals(tab) && !"lottery".equals(tab)) tab = "ladder";
    out.put("tab", tab);
    out.put("ladder", normalizeLadder(Json.child(in, "ladder")));
    out.put("wheel", normalizeWheel(Json.child(in, "wheel")));
    out.put("wheelPresets", normalizeWheelPresets(Json.arr(in, "wheelPresets")));
    out.put("lottery", normalizeLottery(Json.child(in, "lottery")));
    out.put("lotteryPresets", normalizeLotteryPresets(Json.arr(in, "lotteryPresets")));
    return out;
  }

  private static Map<String, Object> normalizeLadder(Map<String, Object> in) {
    List<Object> namesIn = Json.arr(in, "names");
    List<Object> resultsIn = Json.arr(in, "results");
    // The ladder width comes from the names list, clamped to 2..8, and results are padded or cut
    // to that same width; for example, one name gives width 2 with a numbered placeholder second
    // name, and five results are cut to two.
    int count = namesIn == null ? 4 : namesIn.size();
    count = LadderGen.clampPeople(count);
    List<Object> names = new ArrayList<>();
    List<Object> results = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      names.add(text(namesIn == null ? null : pick(namesIn, i), "참가자 " + (i + 1)));
      results.add(text(resultsIn == null ? null : pick(resultsIn, i), "결과 " + (i + 1)));
    }
    Map<String, Object> ladder = Json.obj();
    ladder.put("names", names);
    ladder.put("results", results);

    List<Object> rungs = new ArrayList<>();
    List<Object> rowsIn = Json.arr(in, "rungs");
    if (rowsIn != null) {
      List<List<Integer>> rows = new ArrayList<>();
      boolean bad = false;
      // One non-list row or non-number cell throws out every rung, not just the bad one; numbers
      // are rounded, so 2.6 becomes 3.
      for (Object rowObj : rowsIn) {
        List<Object> row = Json.list(rowObj);
        if (row == null) { bad = true; break; }
        List<Integer> cols = new ArrayList<>();
        for (Object c : row) {
          if (!(c instanceof Number)) { bad = true; break; }
          cols.add((int) Math.round(((Number) c).doubleValue()));
        }
        if (bad) break;
        rows.add(cols);
      }
      if (!bad) {
        // Rungs are kept only if LadderGen accepts them for this width, and they are rebuilt
        // through toRows; a null grid leaves the ladder with no rungs.
        boolean[][] parsed = LadderGen.fromRows(count, rows);
        if (parsed != null) {
          for (List<Integer> row : LadderGen.toRows(parsed)) rungs.add(new ArrayList<>(row));
        }
      }
    }
    ladder.put("rungs", rungs);
    return ladder;
  }

  private static Map<String, Object> normalizeWheel(Map<String, Object> in) {
    List<Object> itemsIn = Json.arr(in, "items");
    List<Object> items = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    if (itemsIn != null) {
      for (Object raw : itemsIn) {
        // Input past MAX_ITEMS is ignored, and fallback labels and ids are numbered from the count
        // of items kept so far.
        if (items.size() >= WheelMath.MAX_ITEMS) break;
        Map<String, Object> itemIn = Json.map(raw);
        String label = text(itemIn == null ? null : Json.s(itemIn, "label", null), "항목 " + (items.size() + 1));
        String id = text(itemIn == null ? null : Json.s(itemIn, "id", null), "w" + (items.size() + 1));
        // An empty or repeated id is replaced by a position-based one; for example, a repeated id
        // on the third kept item becomes w3x2.
        if (id.isEmpty() || ids.contains(id)) id = "w" + (items.size() + 1) + "x" + items.size();
        ids.add(id);
        // Color is wrapped into 0..11 and defaults to the item's position; -1 % 12 is -1 in Java,
        // so the next line turns it into 11.
        int color = Json.i(itemIn, "color", items.size()) % 12;
        if (color < 0) color += 12;
        Map<String, Object> item = Json.obj();
        item.put("id", id);
        item.put("label", label);
        item.put("color", color);
        items.add(item);
      }
    }
    // With fewer than MIN_ITEMS left, the whole list becomes the defaults, and lastWin below is
    // then checked against the default ids.
    if (items.size() < WheelMath.MIN_ITEMS) items = defaultWheelItems();

    Map<String, Object> wheel = Json.obj();
    wheel.put("items", items);
    String lastWin = Json.s(in, "lastWin", "");
    boolean found = false;
    // lastWin survives only if it matches the id of an item that was kept; otherwise it is
    // cleared.
    for (Object item : items) if (lastWin.equals(Json.s(Json.map(item), "id", ""))) found = true;
    wheel.put("lastWin", found ? lastWin : "");
    wheel.put("excludeLast", Json.b(in, "excludeLast", false));
    Object rot = in == null ? null : in.get("rotation");
    // Rotation is wrapped into [0, 360): 725 becomes 5 and -30 becomes 330, and a non-number gives
    // 0.
    double rotation = rot instanceof Number ? WheelMath.mod360(((Number) rot).doubleValue()) : 0;
    wheel.put("rotation", rotation);
    wheel.put("seq", Math.max(1, Json.i(in, "seq", 7)));
    return wheel;
  }

  /**
   * A missing list gives the default presets, but a present list that is empty or fully rejected
   * stays empty. The first preset with a given name wins. A preset with fewer than MIN_ITEMS
   * non-blank string labels is skipped without taking its name, so a later preset with that name
   * can still be kept.
   */
  private static List<Object> normalizeWheelPresets(List<Object> list) {
    List<Object> out = new ArrayList<>();
    if (list == null) {
      List<Object> presetDefaults = Json.arr(defaults(), "wheelPresets");
      return presetDefaults == null ? out : presetDefaults;
    }
    Set<String> names = new HashSet<>();
    for (Object raw : list) {
      if (out.size() >= MAX_PRESETS) break;
      Map<String, Object> p = Json.map(raw);
      String name = text(Json.s(p, "name", null), "");
      if (name.isEmpty() || names.contains(name)) continue;
      List<Object> itemsIn = Json.arr(p, "items");
      List<Object> items = new ArrayList<>();
      if (itemsIn != null) {
        for (Object v : itemsIn) {
          if (items.size() >= WheelMath.MAX_ITEMS) break;
          if (!(v instanceof String)) continue;
          String label = text((String) v, "");
          if (!label.isEmpty()) items.add(label);
        }
      }
      if (items.size() < WheelMath.MIN_ITEMS) continue;
      names.add(name);
      out.add(preset(name, items));
    }
    return out;
  }

  private static Map<String, Object> normalizeLottery(Map<String, Object> in) {
    // The people count is clamped first because the win limit depends on it.
    int count = DrawMath.clampPeople(Json.i(in, "count", 6));
    int wins = DrawMath.clampWins(count, Json.i(in, "wins", 1));
    Map<String, Object> lottery = Json.obj();
    lottery.put("count", count);
    lottery.put("wins", wins);
    lottery.put("winText", text(Json.s(in, "winText", null), "당첨!"));
    lottery.put("loseText", text(Json.s(in, "loseText", null), "통과"));

    List<Object> order = new ArrayList<>();
    List<Object> orderIn = Json.arr(in, "order");
    // order is kept only when it has exactly count numbers that DrawMath accepts as a permutation;
    // in every other case it is left empty.
    if (orderIn != null && orderIn.size() == count) {
      int[] arr = new int[count];
      boolean bad = false;
      for (int i = 0; i < count; i++) {
        Object v = orderIn.get(i);
        if (!(v instanceof Number)) { bad = true; break; }
        arr[i] = (int) Math.round(((Number) v).doubleValue());
      }
      if (!bad && DrawMath.isPermutation(arr, count)) for (int v : arr) order.add(v);
    }
    lottery.put("order", order);

    List<Object> open = new ArrayList<>();
    List<Object> openIn = Json.arr(in, "open");
    if (openIn != null) {
      Set<Integer> seen = new HashSet<>();
      for (Object v : openIn) {
        if (!(v instanceof Number)) continue;
        int idx = (int) Math.round(((Number) v).doubleValue());
        // Open slots are 1-based; values outside 1..count and repeats are dropped, and first-seen
        // order is kept, so [3, 3, 0, 7] with count 6 gives [3].
        if (idx >= 1 && idx <= count && !seen.contains(idx)) {
          seen.add(idx);
          open.add(idx);
        }
      }
    }
    lottery.put("open", open);
    return lottery;
  }

  private static List<Object> normalizeLotteryPresets(List<Object> list) {
    List<Object> out = new ArrayList<>();
    // Same missing-versus-present rule as the wheel presets; count and wins for each preset are
    // clamped the same way as the live lottery.
    if (list == null) {
      List<Object> presetDefaults = Json.arr(defaults(), "lotteryPresets");
      return presetDefaults == null ? out : presetDefaults;
    }
    Set<String> names = new HashSet<>();
    for (Object raw : list) {
      if (out.size() >= MAX_PRESETS) break;
      Map<String, Object> p = Json.map(raw);
      String name = text(Json.s(p, "name", null), "");
      if (name.isEmpty() || names.contains(name)) continue;
      int count = DrawMath.clampPeople(Json.i(p, "count", 6));
      int wins = DrawMath.clampWins(count, Json.i(p, "wins", 1));
      names.add(name);
      out.add(lotteryPreset(name, count, wins));
    }
    return out;
  }

  /**
   * Indexes past the end give null, which makes text use its numbered fallback.
   */
  private static Object pick(List<Object> list, int i) { return i < list.size() ? list.get(i) : null; }

  /**
   * Turns each whitespace run into one space, trims, and cuts to MAX_LABEL; non-strings and blank
   * strings give the fallback, and "  a \t b " gives "a b".
   */
  static String text(Object raw, String fallback) {
    if (!(raw instanceof String)) return fallback;
    String s = ((String) raw).replaceAll("\\s+", " ").trim();
    if (s.isEmpty()) return fallback;
    if (s.length() > MAX_LABEL) s = s.substring(0, MAX_LABEL);
    return s;
  }

  /**
   * Both methods copy through a serialize and parse round trip, so the result only holds what Json
   * can represent and shares no objects with its source.
   */
  public static Map<String, Object> readDefaultsCopy() { return Json.map(Json.parse(Json.stringify(defaults()))); }
  public static Map<String, Object> copy(Map<String, Object> m) { return Json.map(Json.parse(Json.stringify(m))); }
}
