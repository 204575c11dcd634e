/*
 * Builds random ladders as a grid of rung flags with one row per step and one slot per
 * neighbouring lane pair, traces where a starting lane ends, and converts grids to and from a
 * per-row list of slot indices. generate calls build with shifted seeds and checks each candidate
 * through solve, which runs walk once per lane, and through totalRungs. pathPoints repeats walk's
 * tracing while recording the crossing points. Each method that takes a person count clamps it to
 * 2..8 first, so all of them agree on a width of people-1 slots. No state is kept, so equal inputs
 * and seeds give equal ladders.
 */
package com.dallanix.roulette;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 사다리 생성기.
 *
 * 규칙:
 *  - 행(ROWS)마다 가로선 배치는 랜덤 (가로선 없는 행 허용 — 같은 열에서 쭉 내려감).
 *  - 같은 행에서 가로선은 인접 두 칸을 쓰지 않음(겹치는 줄 금지).
 *  - 출발 레인에서 아래로 내려가다 도착한 레인이 결과.
 *  - 모든 레인이 제자리로 가는 사다리이거나 가로선이 2개 미만이면 시드를 바꿔 재시도한다.
 */
public final class LadderGen {
    private LadderGen() {}

    /**
     * Row count for generated ladders only; fromRows accepts 1..24 rows, so walk and pathPoints go
     * by the array's own length.
     */
    public static final int ROWS = 9;
    public static final int MIN_PEOPLE = 2;
    public static final int MAX_PEOPLE = 8;

    public static int clampPeople(int n) {
        // Example: 1 becomes 2, 12 becomes 8, 5 stays 5.
        return Math.max(MIN_PEOPLE, Math.min(MAX_PEOPLE, n));
    }

    /** 한 번 무작위 생성 (검증 없음). rungs[row][레인간 슬롯], 슬롯 수 = people-1 */
    public static boolean[][] build(int people, long seed) {
        people = clampPeople(people);
        final Random rnd = new Random(seed);
        // Slot c joins lane c and lane c+1, so 4 people give 3 slots.
        final boolean[][] rungs = new boolean[ROWS][people - 1];
        for (int r = 0; r < ROWS; r++) {
            // Each slot is set with chance 0.46. With 4 people, if slot 0 is set, slot 1 is
            // skipped and slot 2 is rolled next, so no lane ever has rungs on both sides in one
            // row.
            for (int c = 0; c < people - 1; c++) {
                // 한 줄 생성 + 다음 칸 건너뛰기로 인접 가로선 방지
                if (rnd.nextDouble() < 0.46) { rungs[r][c] = true; c++; }
            }
        }
        return rungs;
    }

    /** 한 레인을 아래로 끝까지 추적 → 최종 레인 */
    public static int walk(int people, boolean[][] rungs, int start) {
        people = clampPeople(people);
        // An out-of-range start is pulled to the nearest edge lane, e.g. -3 walks from lane 0.
        int lane = Math.max(0, Math.min(people - 1, start));
        // NPE 가드: rungs 가 null 이거나 행에 null 이 끼어도 터지지 않게 null-safe.
        final int rows = (rungs == null) ? 0 : rungs.length;
        for (int r = 0; r < rows; r++) {
            boolean[] row = rungs[r];
            if (row == null || row.length < people - 1) continue; // 행 수/크기 가드
            // The right-hand slot is tested first. Example: lane 1 with row[1] set moves to lane
            // 2. Because build and fromRows never produce adjacent rungs, at most one branch can
            // match for their grids.
            if (lane < people - 1 && row[lane]) lane++;
            else if (lane > 0 && row[lane - 1]) lane--;
        }
        return lane;
    }

    /** 모든 출발 레인의 최종 도착 레인 */
    public static int[] solve(int people, boolean[][] rungs) {
        people = clampPeople(people);
        // m[s] is the end lane for start s. When no row has adjacent rungs, each row swaps
        // disjoint neighbour pairs, so m is a permutation of 0..people-1.
        int[] m = new int[people];
        for (int s = 0; s < people; s++) m[s] = walk(people, rungs, s);
        return m;
    }

    /** 항등 매핑이 아니고 가로선이 2개 이상인 사다리가 나올 때까지 최대 60번 재시도 */
    public static boolean[][] generate(int people, long seed) {
        people = clampPeople(people);
        // Attempt t uses seed + t*7919, e.g. seed 5 tries 5, 7924, 15843 and so on, up to 60
        // candidates.
        for (int t = 0; t < 60; t++) {
            boolean[][] rungs = build(people, t * 7919L + seed);
            boolean identity = true;
            int[] m = solve(people, rungs);
            // Identity means every lane ends where it started, e.g. the same slot set in two
            // consecutive rows cancels out.
            for (int s = 0; s < people; s++) if (m[s] != s) { identity = false; break; }
            // 줄이 최소 2개 이상 있어야 함
            if (!identity && totalRungs(rungs) >= 2) return rungs;
        }
        // Attempt 0 already used the plain seed, so this returns the same grid as the first
        // candidate, unchecked.
        return build(people, seed); // 폴백
    }

    public static int totalRungs(boolean[][] rungs) {
        // A null grid or null rows count as zero rungs.
        if (rungs == null) return 0;
        int c = 0;
        for (boolean[] row : rungs) {
            if (row == null) continue; // null 행 방어
            for (boolean b : row) if (b) c++;
        }
        return c;
    }

    /** 행별 가로선 슬롯 인덱스 목록 (저장 포맷) */
    public static List<List<Integer>> toRows(boolean[][] rungs) {
        List<List<Integer>> rows = new ArrayList<>();
        for (boolean[] row : rungs) {
            List<Integer> cols = new ArrayList<>();
            // Slots come out ascending, e.g. {false,true,false,true} gives [1,3]. A row without
            // rungs gives an empty list, so the row count is kept.
            for (int c = 0; c < row.length; c++) if (row[c]) cols.add(c);
            rows.add(cols);
        }
        return rows;
    }

    /** 저장된 행 목록을 rungs[행 수][people-1] 로 복원.
     *  행 수가 1..24 밖이거나 좌표가 격자 밖·중복·인접(겹치는) 가로선이면 null 을 돌려준다. */
    public static boolean[][] fromRows(int people, List<List<Integer>> rows) {
        people = clampPeople(people);
        if (rows == null || rows.size() < 1 || rows.size() > 24) return null;
        // Width comes from the clamped person count, not from the stored data. A row saved for 5
        // people and decoded with 3 has only indices 0..1 valid, so 2 is rejected.
        boolean[][] rungs = new boolean[rows.size()][people - 1];
        for (int r = 0; r < rows.size(); r++) {
            List<Integer> cols = rows.get(r);
            // A null row list decodes as a row without rungs rather than as a failure.
            if (cols == null) continue;
            boolean[] row = rungs[r];
            for (Integer v : cols) {
                if (v == null) return null;                       // null 요소(→언박싱 NPE) 방어
                int c = v;
                if (c < 0 || c > people - 2) return null;         // 격자 밖 좌표
                if (row[c]) return null;                          // 같은 열 중복
                row[c] = true;
            }
            // Runs after the whole row is filled, so the order within the list does not matter:
            // [2,1] is rejected just like [1,2].
            for (int c = 0; c + 1 < people - 1; c++) {            // 인접 가로선(겹침) 금지 — 슬롯 수 기준
                if (row[c] && row[c + 1]) return null;
            }
        }
        return rungs;
    }

    /**
     * 출발 레인의 경로 좌표 목록 {레인, 행}.
     * 첫 행 위(-1)에서 시작해, 가로선을 건널 때마다 양 끝점을 넣고, 마지막 행 아래(rows)에서 끝난다.
     */
    public static List<int[]> pathPoints(int people, boolean[][] rungs, int start) {
        people = clampPeople(people);
        int lane = Math.max(0, Math.min(people - 1, start));
        // NPE 가드: walk 와 동일하게 null-safe 로 처리.
        int rows = (rungs == null) ? 0 : rungs.length;
        // 시작점: 첫 행 위
        List<int[]> pts = new ArrayList<>();
        // Points are {lane,row}, with -1 and rows as rows above and below the grid. Example: 3
        // people, start 0, and only row 2 with slot 0 set gives {0,-1},{0,2},{1,2},{1,rows}.
        pts.add(new int[]{lane, -1});
        for (int r = 0; r < rows; r++) {
            boolean[] row = rungs[r];
            // The skip rule matches walk, so the last point's lane always equals walk's result for
            // the same input.
            if (row == null || row.length < people - 1) continue;
            if (lane < people - 1 && row[lane]) { pts.add(new int[]{lane, r}); pts.add(new int[]{lane + 1, r}); lane++; }
            else if (lane > 0 && row[lane - 1]) { pts.add(new int[]{lane, r}); pts.add(new int[]{lane - 1, r}); lane--; }
        }
        pts.add(new int[]{lane, rows}); // 마지막 행 아래
        return pts;
    }
}
