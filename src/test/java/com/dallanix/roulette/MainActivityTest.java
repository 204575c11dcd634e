package com.dallanix.roulette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app's start and teardown, as a user opens and leaves it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String[] BRIDGES = {"AndroidRoulette", "AndroidSound", "AndroidUI", "AndroidGuide"};

    /** Calls a bridge method by name, as the page's JavaScript does. */
    static Object call(Object bridge, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object bridge(MainActivity activity, String name) {
        WebView web = activity.findViewById(R.id.webview);
        return shadowOf(web).getJavascriptInterface(name);
    }

    @Test
    public void startsWithPageAndFourBridgesAndTearsThemDown() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = c.get().findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(web);
        assertEquals("file:///android_asset/index.html", sw.getLastLoadedUrl());
        for (String name : BRIDGES) assertNotNull(name, sw.getJavascriptInterface(name));

        c.pause().stop().destroy();
        for (String name : BRIDGES) assertNull(name, sw.getJavascriptInterface(name));
        assertEquals("about:blank", sw.getLastLoadedUrl());
    }
}
