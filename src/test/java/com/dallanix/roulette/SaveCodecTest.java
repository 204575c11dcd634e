/*
 * Feeds hand-written JSON through SaveCodec.normalize and checks, one section at a time, how
 * stored state is repaired. Unknown or mistyped values fall back to defaults, text is trimmed,
 * filled in and cut to length, lists are held to their size limits, and an invalid rungs or order
 * list becomes empty. Input that is not a JSON object gives null.
 */
package com.dallanix.roulette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SaveCodec.normalize, one group per section of the saved state. */
@RunWith(RobolectricTestRunner.class)
public class SaveCodecTest {
    /**
     * norm expects normalize to return text, so inputs that normalize rejects are checked by
     * calling normalize directly.
     */
    private static Map<String, Object> norm(String json) { return Json.map(Json.parse(SaveCodec.normalize(json))); }

    private static Object at(Map<String, Object> m, String section, String key) { return Json.child(m, section).get(key); }

    @Test
    public void settingsAndTab() {
        Map<String, Object> m = norm("{\"tab\":\"lottery\",\"settings\":{\"sound\":false,\"vibrate\":false,\"speed\":\"fast\"}}");
        assertEquals("lottery", m.get("tab"));
        assertEquals(Arrays.asList(false, false, "fast"), Arrays.asList(at(m, "settings", "sound"), at(m, "settings", "vibrate"), at(m, "settings", "speed")));
        m = norm("{\"tab\":\"dice\",\"settings\":{\"speed\":\"turbo\",\"sound\":\"no\"}}");
        // The unknown tab "dice" becomes "ladder", the unknown speed "turbo" becomes "normal", and
        // the string "no" for sound becomes true.
        assertEquals("ladder", m.get("tab"));
        assertEquals("normal", at(m, "settings", "speed"));
        assertEquals(true, at(m, "settings", "sound"));
        assertNull(SaveCodec.normalize("[]"));
        assertNull(SaveCodec.normalize("{oops"));
    }

    @Test
    public void ladder() {
        // Runs of spaces and tabs in a name collapse to one space and the ends are trimmed; a
        // missing second name becomes "참가자 2"; three results are cut to the two names; the rungs,
        // with an empty middle row, are kept as given.
        Map<String, Object> m = norm("{\"ladder\":{\"names\":[\"  김  \\t 철수 \"],\"results\":[\"a\",\"b\",\"c\"],\"rungs\":[[0],[],[0]]}}");
        assertEquals(Arrays.asList("김 철수", "참가자 2"), at(m, "ladder", "names"));
        assertEquals(Arrays.asList("a", "b"), at(m, "ladder", "results"));
        assertEquals(Arrays.asList(Arrays.asList(0), Arrays.asList(), Arrays.asList(0)), at(m, "ladder", "rungs"));
        // Nine names are cut to 8, the 15-character result is cut to its first 14 characters, and
        // the missing second result becomes "결과 2".
        m = norm("{\"ladder\":{\"names\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\"],\"results\":[\"가나다라마바사아자차카타파하거\"]}}");
        assertEquals(8, ((List<?>) at(m, "ladder", "names")).size());
        assertEquals(Arrays.asList("가나다라마바사아자차카타파하", "결과 2"), ((List<?>) at(m, "ladder", "results")).subList(0, 2));
        String names = "\"names\":[\"a\",\"b\",\"c\",\"d\"]";
        // With four names the columns run 0..2, and one bad row empties the whole rungs list:
        // adjacent [0,1], out-of-range 3, the string "1", or the bare number 5.
        for (String rungs : new String[] {"[[0,1]]", "[[3]]", "[[0],[\"1\"]]", "[[0],5]"}) {
            assertEquals(rungs, Arrays.asList(), at(norm("{\"ladder\":{" + names + ",\"rungs\":" + rungs + "}}"), "ladder", "rungs"));
        }
        // A valid row given out of order, [2,0], is kept and stored sorted as [0,2].
        assertEquals(Arrays.asList(Arrays.asList(0, 2)), at(norm("{\"ladder\":{" + names + ",\"rungs\":[[2,0]]}}"), "ladder", "rungs"));
    }

    @Test
    public void wheel() {
        StringBuilder items = new StringBuilder();
        // Fourteen items, where item 2 repeats the id w1 and item 1 has colour -1.
        for (int i = 0; i < 14; i++) items.append(i == 0 ? "" : ",").append("{\"id\":\"" + (i == 2 ? "w1" : "w" + (i + 1)) + "\",\"label\":\"L" + i + "\",\"color\":" + (i == 1 ? -1 : i) + "}");
        Map<String, Object> w = Json.child(norm("{\"wheel\":{\"items\":[" + items + "],\"lastWin\":\"w2\",\"rotation\":725,\"seq\":0}}"), "wheel");
        List<Object> list = Json.arr(w, "items");
        // The list is cut to 12, the repeated id becomes "w3x2", colour -1 becomes 11, rotation
        // 725 wraps to 5, and seq 0 becomes 1.
        assertEquals(12, list.size());
        assertEquals("w3x2", Json.s(Json.map(list.get(2)), "id", ""));
        assertEquals(11, Json.i(Json.map(list.get(1)), "color", 0));
        assertEquals("w2", w.get("lastWin"));
        assertEquals(5.0, ((Number) w.get("rotation")).doubleValue(), 1e-9);
        assertEquals(1, Json.i(w, "seq", 0));

        // A single item is not enough, so the items fall back to the defaults, and lastWin "z", no
        // longer among them, becomes "".
        w = Json.child(norm("{\"wheel\":{\"items\":[{\"id\":\"z\",\"label\":\"혼자\"}],\"lastWin\":\"z\"}}"), "wheel");
        assertEquals(Json.stringify(Json.arr(Json.child(SaveCodec.defaults(), "wheel"), "items")), Json.stringify(w.get("items")));
        assertEquals("", w.get("lastWin"));
    }

    @Test
    public void presets() {
        // Missing preset lists get the defaults, while lists given as empty stay empty.
        Map<String, Object> m = norm("{}");
        assertEquals(Json.stringify(SaveCodec.defaults().get("wheelPresets")), Json.stringify(m.get("wheelPresets")));
        assertEquals(Json.stringify(SaveCodec.defaults().get("lotteryPresets")), Json.stringify(m.get("lotteryPresets")));
        m = norm("{\"wheelPresets\":[],\"lotteryPresets\":[]}");
        assertEquals(Arrays.asList(), m.get("wheelPresets"));
        assertEquals(Arrays.asList(), m.get("lotteryPresets"));

        // The first A preset, with a blank and a number among its items, is dropped, the second is
        // kept, and the third, repeating a kept name, is dropped; lottery B's count 20 becomes 12
        // and wins 30 becomes 11, and the repeated B is dropped.
        m = norm("{\"wheelPresets\":[{\"name\":\"A\",\"items\":[\"x\",\" \",5]},{\"name\":\"A\",\"items\":[\"p\",\"q\"]},{\"name\":\"A\",\"items\":[\"r\",\"s\"]}],"
                + "\"lotteryPresets\":[{\"name\":\"B\",\"count\":20,\"wins\":30},{\"name\":\"B\",\"count\":3}]}");
        assertEquals("[{\"name\":\"A\",\"items\":[\"p\",\"q\"]}]", Json.stringify(m.get("wheelPresets")));
        assertEquals("[{\"name\":\"B\",\"count\":12,\"wins\":11}]", Json.stringify(m.get("lotteryPresets")));

        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 40; i++) many.append(i == 0 ? "" : ",").append("{\"name\":\"P" + i + "\"}");
        // Forty presets are cut to MAX_PRESETS.
        assertEquals(SaveCodec.MAX_PRESETS, Json.arr(norm("{\"lotteryPresets\":[" + many + "]}"), "lotteryPresets").size());
    }

    @Test
    public void lottery() {
        // count 1 becomes 2 and wins 5 becomes 1; the blank winText becomes "당첨!"; order [1,0] is
        // a valid shuffle for 2 and kept; in open, cards 1..2 are valid, so the repeated 2, 0 and
        // 3 are dropped and 1.2 becomes 1.
        Map<String, Object> l = Json.child(norm("{\"lottery\":{\"count\":1,\"wins\":5,\"winText\":\" \",\"order\":[1,0],\"open\":[2,2,0,3,1.2]}}"), "lottery");
        assertEquals(Arrays.asList(2, 1, "당첨!"), Arrays.asList(l.get("count"), l.get("wins"), l.get("winText")));
        assertEquals(Arrays.asList(1, 0), l.get("order"));
        assertEquals(Arrays.asList(2, 1), l.get("open"));
        // For count 3 each order is emptied: a repeat, a value out of range, too short, too long,
        // and a string element.
        for (String order : new String[] {"[0,1,1]", "[0,1,3]", "[0,1]", "[0,1,2,3]", "[0,\"1\",2]"}) {
            assertEquals(order, Arrays.asList(), at(norm("{\"lottery\":{\"count\":3,\"order\":" + order + "}}"), "lottery", "order"));
        }
        // count 30 becomes 12 and wins 0 is raised to 1.
        l = Json.child(norm("{\"lottery\":{\"count\":30,\"wins\":0}}"), "lottery");
        assertEquals(Arrays.asList(12, 1), Arrays.asList(l.get("count"), l.get("wins")));
    }
}
