/*
 * Exercises the AndroidRoulette bridge of a real MainActivity as the page uses it: load returns
 * the stored state as JSON text, save normalizes and stores what the page sends and returns the
 * stored text, and clear brings back the defaults. saveAndReload builds a second activity and
 * checks that its load gives exactly the text save returned, so each round trip goes through a
 * fresh activity and bridge. The state field is replaced at each reload.
 */
package com.dallanix.roulette;

import static com.dallanix.roulette.MainActivityTest.bridge;
import static com.dallanix.roulette.MainActivityTest.call;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AndroidRoulette as the page uses it: load, change, save, load again. */
@RunWith(RobolectricTestRunner.class)
public class StateBridgeTest {
    private Object state;

    @Before
    public void start() {
        state = bridge(Robolectric.buildActivity(MainActivity.class).setup().get(), "AndroidRoulette");
    }

    private Map<String, Object> load() throws Exception { return Json.map(Json.parse((String) call(state, "load"))); }

    /** Saves the state as the page does, checks the returned text and a new activity's load(). */
    private Map<String, Object> saveAndReload(Map<String, Object> s) throws Exception {
        // save's return value is the text that was stored, which a new activity's load must give
        // back unchanged.
        String saved = (String) call(state, "save", Json.stringify(s));
        state = bridge(Robolectric.buildActivity(MainActivity.class).setup().get(), "AndroidRoulette");
        assertEquals(saved, call(state, "load"));
        return load();
    }

    @Test
    public void defaultsSaveRejectAndClear() throws Exception {
        Map<String, Object> s = load();
        assertEquals("ladder", s.get("tab"));
        assertEquals(Arrays.asList("철수", "영희", "민수", "지수"), Json.arr(Json.child(s, "ladder"), "names"));
        assertEquals(6, Json.arr(Json.child(s, "wheel"), "items").size());
        assertEquals(6, Json.i(Json.child(s, "lottery"), "count", 0));
        assertEquals(1, Json.i(Json.child(s, "lottery"), "wins", 0));
        // This bridge's version is the bare "1.0", unlike the labelled string from AndroidUI.
        assertEquals("1.0", call(state, "version"));

        s.put("tab", "wheel");
        s.put("extra", 1);
        Map<String, Object> back = saveAndReload(s);
        assertEquals("wheel", back.get("tab"));
        // The unknown key extra is not kept by save.
        assertEquals(null, back.get("extra"));

        // Input that is not an object, or not JSON at all, leaves the stored state as it was, and
        // save returns that stored text.
        assertEquals(Json.stringify(back), call(state, "save", "[1,2]"));
        assertEquals(Json.stringify(back), call(state, "save", "{bad"));

        call(state, "clear");
        // After clear, load gives the defaults exactly as SaveCodec.defaults stringifies them.
        assertEquals(Json.stringify(SaveCodec.defaults()), call(state, "load"));
    }

    @Test
    public void ladderComesBackUnchanged() throws Exception {
        Map<String, Object> s = load();
        Map<String, Object> ladder = Json.child(s, "ladder");
        ladder.put("names", Arrays.asList("가", "나", "다", "라", "마"));
        ladder.put("results", Arrays.asList("1등", "2등", "3등", "4등", "꽝"));
        // Rows from the generator for 5 people must pass normalize's rung checks and come back
        // unchanged with names and results.
        List<List<Integer>> rows = LadderGen.toRows(LadderGen.generate(5, 42));
        ladder.put("rungs", rows);
        String expected = Json.stringify(ladder);
        assertEquals(expected, Json.stringify(Json.child(saveAndReload(s), "ladder")));
    }

    @Test
    public void wheelAfterSpinKeepsItemsAndWrapsRotation() throws Exception {
        Map<String, Object> s = load();
        Map<String, Object> wheel = Json.child(s, "wheel");
        wheel.put("lastWin", "w2");
        wheel.put("excludeLast", true);
        wheel.put("rotation", 1305);
        wheel.put("seq", 9);
        Map<String, Object> preset = Json.obj();
        preset.put("name", "간식");
        preset.put("items", Arrays.asList("과자", "빵"));
        Json.arr(s, "wheelPresets").add(preset);

        Map<String, Object> back = saveAndReload(s);
        Map<String, Object> w = Json.child(back, "wheel");
        // Rotation 1305 wraps to 225, which is 1305 less 3 full turns of 360.
        assertEquals(225.0, ((Number) w.get("rotation")).doubleValue(), 1e-9);
        wheel.remove("rotation");
        w.remove("rotation");
        // Every other wheel field, excludeLast, lastWin and seq included, must come back as set;
        // the expected side is parsed from text so both maps hold the value types Json.parse
        // produces.
        assertEquals(Json.parse(Json.stringify(wheel)), w);
        assertEquals(Json.stringify(Json.arr(s, "wheelPresets")), Json.stringify(Json.arr(back, "wheelPresets")));
    }

    @Test
    public void lotteryRoundKeptAndDroppedWhenCountChanges() throws Exception {
        Map<String, Object> s = load();
        Map<String, Object> lottery = Json.child(s, "lottery");
        lottery.put("count", 8);
        lottery.put("wins", 2);
        lottery.put("order", Arrays.asList(3, 0, 7, 5, 1, 6, 2, 4));
        lottery.put("open", Arrays.asList(2, 5));
        // A valid 8-card order and its open cards are kept exactly.
        assertEquals(Json.stringify(lottery), Json.stringify(Json.child(saveAndReload(s), "lottery")));

        lottery.put("count", 6);
        // With count now 6, the 8-long order no longer fits and is emptied, while open [2, 5] is
        // kept since both cards are within 1..6.
        Map<String, Object> l = Json.child(saveAndReload(s), "lottery");
        assertEquals(6, Json.i(l, "count", 0));
        assertEquals(0, Json.arr(l, "order").size());
        assertEquals(Arrays.asList(2, 5), Json.arr(l, "open"));
    }
}
