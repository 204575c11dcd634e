/*
 * Angle math for a wheel with N segments, N clamped to 2..12 and angles in degrees. Segment i
 * covers [i*seg, (i+1)*seg), and the item under the pointer at rotation r is the one whose range
 * holds mod360(-r). targetRotation and winnerAt use this same mapping in opposite directions, so a
 * spin that ends at targetRotation's result reads back as the target item.
 */
package com.dallanix.roulette;

/** Pure, deterministic helpers for the wheel. */
public final class WheelMath {
  public static final int MIN_ITEMS = 2;
  public static final int MAX_ITEMS = 12;

  private WheelMath() {}

  public static int clampItems(int n) { return Math.max(MIN_ITEMS, Math.min(MAX_ITEMS, n)); }

  /**
   * Java % keeps the sign of the dividend, so negative results are shifted up into [0, 360).
   */
  public static double mod360(double v) { double m = v % 360; return m < 0 ? m + 360 : m; }

  public static double segment(int items) { return 360.0 / clampItems(items); }

  public static double centerAngle(int i, int items) {
    double seg = segment(items);
    return (Math.max(0, Math.min(clampItems(items) - 1, i)) + .5) * seg;
  }

  /** Rotation that lands the target item under the pointer after at least the given number of full turns. */
  public static double targetRotation(double current, int target, int items, int turns) {
    // Example with 4 items, target 1, current 10 and 3 turns: seg is 90 and the centre is 135, so
    // the target is 225 and extra is 215; the result is 1305, and winnerAt(1305, 4) gives 1.
    int n = clampItems(items);
    int t = Math.max(0, Math.min(n - 1, target));
    double targetAngle = mod360(-centerAngle(t, n));
    double cur = mod360(current);
    double extra = mod360(targetAngle - cur);
    // A gap under one degree is pushed out by a full turn, so the extra part always adds movement.
    if (extra < 1.0) extra += 360.0;
    return current + Math.max(1, turns) * 360.0 + extra;
  }

  public static int winnerAt(double rotation, int items) {
    int n = clampItems(items);
    double seg = segment(n);
    int idx = (int) Math.floor(mod360(-rotation) / seg);
    if (idx < 0) idx = 0;
    // Keeps a floating-point edge from giving an index of n.
    if (idx > n - 1) idx = n - 1;
    return idx;
  }

  /** Number of segment separators crossed by an increasing rotation move. */
  public static int boundariesBetween(double from, double to, int items) {
    double seg = segment(items);
    // The inputs are not wrapped, so crossings over several turns all count: with seg 90, moving
    // from 10 to 1305 gives 14 - 0 = 14.
    int a = (int) Math.floor(from / seg);
    int b = (int) Math.floor(to / seg);
    return b - a;
  }

  public static double normalizeRotation(double rotation) { return mod360(rotation); }
}
