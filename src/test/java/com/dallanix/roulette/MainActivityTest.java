/*
 * Runs MainActivity under Robolectric and drives it the way its page does. Bridge objects are
 * taken from the WebView shadow by their JavaScript names, and their methods are called by
 * reflection by name and argument count. The tests cover start and teardown of the page and its
 * four bridges, tone writes and vibration through AndroidSound, bar colours through AndroidUI,
 * browser intents through AndroidGuide, insets sent to the page, and back handling. JUnit makes a
 * new test instance for each method, so controller is fresh per test, while
 * ShadowShortAudioTrack.WRITES is static and shared.
 */
package com.dallanix.roulette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.VibratorManager;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

/** The app's start, its bridges as the page calls them, insets, back and teardown. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String[] BRIDGES = {"AndroidRoulette", "AndroidSound", "AndroidUI", "AndroidGuide"};

    /** Calls a bridge method by name, as the page's JavaScript does. */
    static Object call(Object bridge, String method, Object... args) throws Exception {
        // getMethods lists public methods only, inherited ones included, and the first one whose
        // name and argument count match is invoked, so two overloads that differ only by parameter
        // type could not be told apart. Boxed arguments such as 2 or false are unboxed by invoke.
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // setAccessible lets invoke reach the method even when the bridge's own class is
                // not public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object bridge(MainActivity activity, String name) {
        WebView web = activity.findViewById(R.id.webview);
        // The shadow keeps each object the activity registered with addJavascriptInterface, keyed
        // by the JavaScript name.
        return shadowOf(web).getJavascriptInterface(name);
    }

    @Test
    public void startsWithPageAndFourBridgesAndTearsThemDown() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = c.get().findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(web);
        // The page comes from the app's assets; after destroy, every bridge must be gone and the
        // view must be pointed at about:blank.
        assertEquals("file:///android_asset/index.html", sw.getLastLoadedUrl());
        for (String name : BRIDGES) assertNotNull(name, sw.getJavascriptInterface(name));

        c.pause().stop().destroy();
        for (String name : BRIDGES) assertNull(name, sw.getJavascriptInterface(name));
        assertEquals("about:blank", sw.getLastLoadedUrl());
    }

    /**
     * Built but not started: each test calls setup() itself, and the sound test also drives pause,
     * stop and destroy on it.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    /** ShadowAudioTrack sees only byte writes; ToneSynth writes 16-bit samples. */
    @Implements(AudioTrack.class)
    public static class ShadowShortAudioTrack extends ShadowAudioTrack {
        /**
         * Static, so it is shared by every test that uses this shadow; each poll takes the oldest
         * write, and the five-second wait lets a write that arrives after the bridge call still be
         * seen.
         */
        static final BlockingQueue<Integer> WRITES = new LinkedBlockingQueue<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Returning size reports every sample as written; size here is the sample count of the
            // tone.
            WRITES.add(size);
            return size;
        }
    }

    @Test
    @Config(shadows = ShadowShortAudioTrack.class)
    public void soundWritesEachToneUnlessOffOrDestroyed() throws Exception {
        MainActivity activity = controller.setup().get();
        Object sound = bridge(activity, "AndroidSound");
        BlockingQueue<Integer> writes = ShadowShortAudioTrack.WRITES;
        Object[][] calls = {{"tick", 2}, {"step"}, {"flip"}, {"win"}, {"tap"}};
        for (Object[] c : calls) {
            // copyOfRange strips the method name, so tick gets the single argument 2 and the other
            // tones get none.
            call(sound, (String) c[0], Arrays.copyOfRange(c, 1, c.length));
            assertNotNull((String) c[0], writes.poll(5, TimeUnit.SECONDS));
        }

        call(sound, "setEnabled", false);
        assertFalse((Boolean) call(sound, "isEnabled"));
        // With sound off, win must write nothing at all; otherwise its samples would be the next
        // entry in the queue instead of the tap's.
        call(sound, "win");
        call(sound, "setEnabled", true);
        call(sound, "tap");
        assertEquals(617, (int) writes.poll(5, TimeUnit.SECONDS)); // the tap, not the win

        controller.pause().stop().destroy();
        // After destroy every tone call must still return without throwing, and setEnabled(true)
        // no longer takes effect, as isEnabled stays false.
        for (Object[] c : calls) call(sound, (String) c[0], Arrays.copyOfRange(c, 1, c.length));
        call(sound, "setEnabled", true);
        assertFalse((Boolean) call(sound, "isEnabled"));
    }

    @Test
    public void vibrateIsClampedAndCanBeTurnedOff() throws Exception {
        MainActivity activity = controller.setup().get();
        Object sound = bridge(activity, "AndroidSound");
        // The shadow records the last requested duration: 5 ms is raised to 10 and 500 ms is cut
        // to 120, so requests are held to 10..120 ms.
        ShadowVibrator v = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        call(sound, "vibrate", 5);
        assertEquals(10, v.getMilliseconds());
        call(sound, "vibrate", 500);
        assertEquals(120, v.getMilliseconds());
        assertTrue(v.isVibrating());

        call(sound, "setVibrate", false);
        assertFalse((Boolean) call(sound, "isVibrate"));
        // With vibration turned off, a 50 ms request is ignored and the recorded duration stays at
        // 120.
        call(sound, "vibrate", 50);
        assertEquals(120, v.getMilliseconds());
    }

    @Test
    public void statusBarTakesThePageColour() throws Exception {
        MainActivity activity = controller.setup().get();
        Window w = activity.getWindow();
        // At start the status bar is white and the navigation bar is #F4F6FA.
        assertEquals(Color.WHITE, w.getStatusBarColor());
        assertEquals(Color.parseColor("#F4F6FA"), w.getNavigationBarColor());
        Object ui = bridge(activity, "AndroidUI");
        assertEquals("SH 랜덤복불복 v1.0", call(ui, "version"));

        // setBar also sets the icon appearance from the colour: black clears the light-status-bar
        // flag and white sets it.
        call(ui, "setBar", "#000000");
        assertEquals(Color.BLACK, w.getStatusBarColor());
        assertFalse(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());
        call(ui, "setBar", "#FFFFFF");
        assertEquals(Color.WHITE, w.getStatusBarColor());
        assertTrue(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());
        // Text that does not parse as a colour changes nothing, so the bar stays white.
        call(ui, "setBar", "nope");
        assertEquals(Color.WHITE, w.getStatusBarColor());
    }

    @Test
    public void guideOpensTheBrowserOrSaysItCannot() throws Exception {
        MainActivity activity = controller.setup().get();
        Object guide = bridge(activity, "AndroidGuide");
        assertEquals(MainActivity.GUIDE_URL, call(guide, "guideUrl"));
        for (String open : new String[] {"openGuide", "openBrand"}) {
            // openGuide and openBrand both send the same view intent for GUIDE_URL, browsable and
            // in a new task.
            call(guide, open);
            Intent in = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, in.getAction());
            assertEquals(MainActivity.GUIDE_URL, in.getDataString());
            assertTrue(in.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        // checkActivities(true) makes startActivity fail when no activity can take the intent, so
        // openGuide must fall back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call(guide, "openGuide");
        assertEquals("브라우저를 열 수 없습니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsWaitForThePageThenGoInDp() {
        MainActivity activity = controller.setup().get();
        View root = activity.findViewById(R.id.root);
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
        // At xxhdpi the density is 3, so the pixel insets 96 and 48 become 32 and 16 dp; later 72
        // becomes 24.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48)).build());
        // Insets that arrive before the page has finished loading are held back, so no script has
        // run yet.
        assertNull(web.getLastEvaluatedJavascript());

        web.getWebViewClient().onPageFinished(activity.findViewById(R.id.webview), web.getLastLoadedUrl());
        // Finishing the page sends the held insets; the script calls window.__insets only if the
        // page defines it.
        assertEquals("window.__insets&&window.__insets(32,16);", web.getLastEvaluatedJavascript());
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 0)).build());
        // Once the page is loaded, new insets are sent straight away.
        assertEquals("window.__insets&&window.__insets(24,0);", web.getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksThePageFirst() {
        MainActivity activity = controller.setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
        // Back does not leave at once: it asks the page through evaluateJavascript and acts on the
        // reply.
        activity.onBackPressed();
        assertEquals("(window.__onBack&&window.__onBack())?1:0", web.getLastEvaluatedJavascript());
        ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
        // A reply of "1" means the page handled back and the task stays; "0" moves the task to the
        // back.
        callback.onReceiveValue("1");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        callback.onReceiveValue("0");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
