/*
 * Hosts one WebView that loads a bundled HTML page and gives its JavaScript four bridge objects.
 * One stores state in SharedPreferences through SaveCodec, one drives ToneSynth and the system
 * vibrator, one sets the status bar colour, and one opens the guide in an external browser. Window
 * insets are converted to dp and passed to the page's window.__insets. They are held until
 * onPageFinished marks the page ready and are then replayed. Back presses ask window.__onBack
 * first and move the task to the background when the page does not handle them. Each onStart runs
 * an update check, and onDestroy releases the synth and tears down the WebView.
 */
package com.dallanix.roulette;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * SH 랜덤 — 단일 WebView 셸.
 *
 * 렌더링/입력 전부 assets/index.html 한 장.
 *  - 저장: AndroidRoulette.load/save = SharedPreferences
 *  - 사운드: AndroidSound.* = ToneSynth
 *  - UI: AndroidUI.setBar() = 시스템바 색
 *  - 안내서: AndroidGuide.* = 외부 브라우저
 *  - 업데이트 확인: 실행(onStart) 때 UpdateCheck.check()
 */
public class MainActivity extends ComponentActivity {

    private static final String PREFS = "roulette";
    /**
     * One key holds the whole saved state; load, save and clear all use it.
     */
    private static final String KEY_STATE = "state.v1";
    static final String GUIDE_URL = "https://blog.example/guide";

    private WebView webView;
    /** Volatile, and read once into a local by each bridge method, as onDestroy nulls it. */
    private volatile ToneSynth synth;
    private Vibrator vibrator;
    /**
     * Volatile because bridge methods run on a WebView thread rather than the main thread, yet
     * read and write this flag.
     */
    private volatile boolean vibrateOn = true;
    /**
     * Last insets received, kept so they can be replayed once the page has loaded.
     */
    private int lastTop = 0, lastBottom = 0;
    /**
     * Set only in onPageFinished; until then pushInsets only records values.
     */
    private boolean pageReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);

        // Initial bar colours; setBar later changes only the status bar.
        getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        getWindow().setNavigationBarColor(Color.parseColor("#F4F6FA"));
        setLightStatusBar(true);

        // 인셋(노치/상태바) → JS에 dp로 전달
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Display cutouts are included so notch areas count toward the padding.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            float d = getResources().getDisplayMetrics().density;
            // Pixels to dp, e.g. 96 px at density 3.0 becomes 32.
            int top = Math.round(bars.top / d), bottom = Math.round(bars.bottom / d);
            pushInsets(top, bottom);
            // Returning CONSUMED keeps views below root from applying the insets again; the page
            // does its own padding.
            return WindowInsetsCompat.CONSUMED;
        });

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Returning true consumes long presses, so the WebView's own long-press handling does not
        // run.
        webView.setOnLongClickListener(v -> true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Fixed at 100 so the system font-size setting does not rescale the page.
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(true);          // index.html 은 file:///android_asset 에서 로드
        s.setGeolocationEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // 네트워크 자원 전면 차단.
        s.setBlockNetworkLoads(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Each name becomes a global object in the page's JavaScript.
        webView.addJavascriptInterface(new StateBridge(), "AndroidRoulette");
        webView.addJavascriptInterface(new SoundBridge(), "AndroidSound");
        webView.addJavascriptInterface(new UiBridge(), "AndroidUI");
        webView.addJavascriptInterface(new GuideBridge(), "AndroidGuide");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String u) {
                pageReady = true;
                // Sends insets that arrived before the page could receive them.
                pushInsets(lastTop, lastBottom);
            }
        });
        webView.loadUrl("file:///android_asset/index.html");

        // Bridge methods check synth for null, so calls that arrive before this line or after
        // onDestroy do nothing.
        synth = new ToneSynth();
        synth.init();
        try {
            // API 31 and newer use VibratorManager; older versions use the legacy service. Any
            // failure leaves vibrator null, and vibrate() then returns early.
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = (vm == null) ? null : vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
        } catch (Exception ignored) { vibrator = null; }
    }

    private void pushInsets(int top, int bottom) {
        lastTop = top; lastBottom = bottom;
        if (webView == null || !pageReady) return;
        webView.evaluateJavascript(
                "window.__insets&&window.__insets(" + top + "," + bottom + ");", null);
    }

    private void setLightStatusBar(boolean light) {
        try {
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(
                    getWindow(), getWindow().getDecorView());
            c.setAppearanceLightStatusBars(light);
        } catch (Exception ignored) { } // 상태바 아이콘 밝기만 — 실패해도 동작엔 영향 없음
    }

    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // The script yields 1 only when __onBack returns a truthy value, and the callback receives
        // that result as a string. Anything else, including a page without __onBack, sends the
        // task to the background instead of finishing the activity.
        webView.evaluateJavascript("(window.__onBack&&window.__onBack())?1:0", value -> {
            if (!"1".equals(value)) moveTaskToBack(true);
        });
    }

    @Override
    protected void onDestroy() {
        // Nulling synth makes any later sound bridge call a no-op.
        if (synth != null) { synth.release(); synth = null; }
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidRoulette");
            webView.removeJavascriptInterface("AndroidSound");
            webView.removeJavascriptInterface("AndroidUI");
            webView.removeJavascriptInterface("AndroidGuide");
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * BROWSABLE limits the match to apps that accept browsable links. A failure such as no
     * matching app shows a toast instead of crashing.
     */
    private void openExternal(String url) {
        try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            in.addCategory(Intent.CATEGORY_BROWSABLE);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        } catch (Exception e) {
            Toast.makeText(this, "브라우저를 열 수 없습니다", Toast.LENGTH_SHORT).show();
        }
    }

    /** 앱이 화면에 뜰 때마다 새 버전을 확인한다. */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including each return from the background, not only on first
        // launch.
        UpdateCheck.check(this);
    }

    // ── AndroidUI: 시스템바 색 제어 ───────────────────────────────
    private class UiBridge {
        @JavascriptInterface
        public String version() { return "SH 랜덤복불복 v1.0"; }

        @JavascriptInterface
        public void setBar(String hex) {
            // Window calls must run on the main thread, and bridge calls arrive on another thread.
            runOnUiThread(() -> {
                try {
                    int c = Color.parseColor(hex);
                    getWindow().setStatusBarColor(c);
                    // Weighted brightness 0..255: white gives 255, above 165, so the icons turn
                    // dark; black gives 0, so they stay light. An unparsable hex is swallowed and
                    // changes nothing.
                    double lum = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
                    setLightStatusBar(lum > 165);
                } catch (Exception ignored) { }
            });
        }
    }

    // ── AndroidRoulette: 상태 영속 ────────────────────────────────
    private class StateBridge {
        @JavascriptInterface
        public String load() {
            SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
            String raw = p.getString(KEY_STATE, null);
            // 저장값도 정규화
            String fixed = (raw != null) ? SaveCodec.normalize(raw) : null;
            if (fixed == null) fixed = Json.stringify(SaveCodec.defaults());
            return fixed;
        }

        @JavascriptInterface
        public String save(String json) {
            String fixed = SaveCodec.normalize(json);
            if (fixed == null) return load();   // 기형 입력: 저장 안 함 + 현재 상태 반환
            // apply() writes in the background. The normalized string is returned so the page can
            // adopt any corrections.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATE, fixed).apply();
            return fixed;
        }

        @JavascriptInterface
        public String version() { return "1.0"; }

        @JavascriptInterface
        public void clear() {
            // After this, load returns the defaults.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_STATE).apply();
        }
    }

    // ── AndroidSound: 합성 톤 ─────────────────────────────────────
    private class SoundBridge {
        @JavascriptInterface public void setEnabled(boolean on) { ToneSynth s = synth; if (s != null) s.setEnabled(on); }
        @JavascriptInterface public boolean isEnabled() { ToneSynth s = synth; return s != null && s.isEnabled(); }
        @JavascriptInterface public void tick(int intensity) { ToneSynth s = synth; if (s != null) s.tick(intensity); }
        @JavascriptInterface public void step() { ToneSynth s = synth; if (s != null) s.step(); }
        @JavascriptInterface public void flip() { ToneSynth s = synth; if (s != null) s.flip(); }
        @JavascriptInterface public void win() { ToneSynth s = synth; if (s != null) s.win(); }
        @JavascriptInterface public void tap() { ToneSynth s = synth; if (s != null) s.tap(); }
        /**
         * Not persisted, so a new activity starts with vibration on.
         */
        @JavascriptInterface public void setVibrate(boolean on) { vibrateOn = on; }
        @JavascriptInterface public boolean isVibrate() { return vibrateOn; }
        @JavascriptInterface
        public void vibrate(int ms) {
            if (!vibrateOn) return;
            // Length is clamped to 10..120 ms, e.g. 5 becomes 10 and 500 becomes 120.
            final int len = Math.max(10, Math.min(120, ms));
            runOnUiThread(() -> {
                // Read once into a local so the null check and the call use the same object.
                Vibrator v = vibrator;
                if (v == null || !v.hasVibrator()) return;
                try {
                    // API 26 and newer take a VibrationEffect; older versions use the plain
                    // millisecond call.
                    if (Build.VERSION.SDK_INT >= 26)
                        v.vibrate(VibrationEffect.createOneShot(len,
                                VibrationEffect.DEFAULT_AMPLITUDE));
                    else
                        v.vibrate(len);
                } catch (Exception ignored) { }
            });
        }
    }

    // ── AndroidGuide: 외부 브라우저로 안내서 열기 ──
    private class GuideBridge {
        @JavascriptInterface
        public void openGuide() {
            runOnUiThread(() -> openExternal(GUIDE_URL));
        }

        @JavascriptInterface
        public void openBrand() {
            // Opens the same address as openGuide.
            runOnUiThread(() -> openExternal(GUIDE_URL));
        }

        @JavascriptInterface
        public String guideUrl() { return GUIDE_URL; }
    }
}
