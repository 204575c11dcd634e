/*
 * Rules of the card lottery: how many people draw, how many of their cards win, and whether a
 * drawn order is a valid shuffle. Card k (1-based, as lottery.open stores it) wins when
 * order[k-1] < wins.
 */
package com.dallanix.roulette;

/** Pure helpers for the card lottery. */
public final class DrawMath {
  public static final int MIN_PEOPLE = 2;
  public static final int MAX_PEOPLE = 12;

  private DrawMath() {}

  public static int clampPeople(int n) { return Math.max(MIN_PEOPLE, Math.min(MAX_PEOPLE, n)); }

  /** At least one card wins and at least one loses: 1..count-1. */
  public static int clampWins(int count, int wins) { return Math.max(1, Math.min(clampPeople(count) - 1, wins)); }

  /** True when a holds each of 0..count-1 exactly once. */
  public static boolean isPermutation(int[] a, int count) {
    if (a == null || a.length != count) return false;
    boolean[] seen = new boolean[count];
    for (int v : a) {
      if (v < 0 || v >= count || seen[v]) return false;
      seen[v] = true;
    }
    return true;
  }
}
