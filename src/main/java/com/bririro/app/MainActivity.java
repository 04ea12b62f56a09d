package com.bririro.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the bridge that uses
        // them.
        registerPlugin(ExoPlayerPlugin.class);
        registerPlugin(ApkUpdatePlugin.class);
        registerPlugin(TvInputPlugin.class);
        registerPlugin(WireGuardPlugin.class);
        registerPlugin(DebridHttpPlugin.class);
        super.onCreate(savedInstanceState);
        // The screen stays on for the activity's whole lifetime, not only during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lock non-TV devices to portrait; TVs keep their default orientation.
        if (!isTvDevice()) {
            try {
                // If the orientation lock throws, the default orientation stays.
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception ignored) {}
        }
        applyImmersive();
        // This runs after super.onCreate because the bridge and its WebView exist only from that
        // point.
        tagTvUserAgent();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapply the system bar setup after rotation, dock or UI mode changes.
        applyImmersive();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
            android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        ExoPlayerPlugin.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    /**
     * On TV and Amazon devices, appends TV tokens to the Capacitor WebView's
     * User-Agent; on every device, sets {@code window.__nflixNativeTv} and the
     * {@code nflix-native-tv} class on the loaded page accordingly.
     */
    private void tagTvUserAgent() {
        try {
            if (getBridge() == null) return;
            android.webkit.WebView wv = getBridge().getWebView();
            if (wv == null) return;
            android.webkit.WebSettings ws = wv.getSettings();
            String ua = ws.getUserAgentString();
            if (ua == null) return;
            boolean tvFlagRaw = isTvDevice();
            boolean isAmazon = Build.MANUFACTURER != null
                    && Build.MANUFACTURER.equalsIgnoreCase("Amazon");
            // Amazon devices count as TV even when their UI mode is not television.
            boolean isTvDevice = tvFlagRaw || isAmazon;
            if (isTvDevice) {
                // The contains checks stop the tokens from being appended a second time.
                if (!ua.contains("Android TV")) ua = ua + " Android TV NflixTV/1.0 NflixBeta/1";
                if (isAmazon && !ua.contains("Fire TV")) ua = ua + " Fire TV";
            }
            // Written back on every device; on non-TV devices the string is unchanged.
            ws.setUserAgentString(ua);
            // Let the WebView take key focus for D-pad navigation.
            wv.setFocusable(true);
            wv.setFocusableInTouchMode(true);
            // On TV this gives "window.__nflixNativeTv=true;...toggle('nflix-native-tv',true);".
            // The second argument to toggle forces the class on or off instead of flipping it.
            String js = "window.__nflixNativeTv=" + (isTvDevice ? "true" : "false")
                    + ";document.documentElement.classList.toggle('nflix-native-tv',"
                    + (isTvDevice ? "true" : "false") + ");";
            // Run on each loaded page: a document that the bridge has not loaded yet would lose it.
            getBridge().addWebViewListener(new com.getcapacitor.WebViewListener() {
                @Override
                public void onPageLoaded(android.webkit.WebView view) {
                    view.evaluateJavascript(js, null);
                }
            });
        } catch (Exception ignored) {}
    }

    /** Gives the native player overlay first pick of key events, then routes
     *  D-pad and Enter keys straight into the WebView. */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Back is always consumed here; on ACTION_UP the web layer is notified
        // with an 'nflix:hwback' event unless the player handled it.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            // Back returns true on both key down and key up, so the activity's default back
            // handling never runs.
            if (ExoPlayerPlugin.handleBack(event)) return true;
            // Only key up notifies the page, so one press sends one event.
            if (event.getAction() == android.view.KeyEvent.ACTION_UP && getBridge() != null) {
                android.webkit.WebView wv = getBridge().getWebView();
                if (wv != null) wv.evaluateJavascript(
                    "window.dispatchEvent(new Event('nflix:hwback'));", null);
            }
            return true;
        }
        if (ExoPlayerPlugin.handleKey(event)) return true;
        if (getBridge() != null) {
            android.webkit.WebView wv = getBridge().getWebView();
            if (wv != null) {
                int code = event.getKeyCode();
                if (code == android.view.KeyEvent.KEYCODE_DPAD_UP
                        || code == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                        || code == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                        || code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                        || code == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                        || code == android.view.KeyEvent.KEYCODE_ENTER) {
                    // D-pad and Enter go straight to the WebView so that focus moves inside the
                    // page. The activity gets the key only when the page leaves it unhandled.
                    boolean handled = wv.dispatchKeyEvent(event);
                    if (!handled) handled = super.dispatchKeyEvent(event);
                    return handled;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can reappear while focus is away, so the setup is reapplied when focus returns.
        if (hasFocus) applyImmersive();
    }

    /** Stop the VPN tunnel when the activity is finishing for good. */
    @Override
    public void onDestroy() {
        // A rotation or other recreation must not stop the VPN; only a final finish does.
        if (!isChangingConfigurations() && isFinishing()) {
            IpvanishVpnService.requestStop(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tell the web layer that the app has resumed.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('sv:app-resume'));", null);
        }
    }

    /**
     * True when the UI mode type is television. Used to gate immersive mode
     * and to leave orientation unlocked.
     */
    private boolean isTvDevice() {
        android.content.res.Configuration cfg = getResources().getConfiguration();
        return (cfg.uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * On TV, hides the status and navigation bars. On phones and tablets the
     * system bars stay visible and transparent, with the content laid out
     * behind them.
     */
    private void applyImmersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Draw edge-to-edge before configuring the insets controller.
            getWindow().setDecorFitsSystemWindows(false);
            // A failure here leaves the old colors in place.
            try { getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT); } catch (Exception ignored) {}
            android.view.WindowInsetsController ctrl = getWindow().getInsetsController();
            if (ctrl != null) {
                if (isTvDevice()) {
                    ctrl.hide(android.view.WindowInsets.Type.systemBars());
                    ctrl.setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    ctrl.show(android.view.WindowInsets.Type.systemBars());
                    // Value 0 under a mask holding both light flags clears them, so the bar icons
                    // draw light.
                    ctrl.setSystemBarsAppearance(
                        0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
            }
        } else {
            android.view.View decor = getWindow().getDecorView();
            if (isTvDevice()) {
                // On API levels below 30 the view flags are used. IMMERSIVE_STICKY lets a swipe
                // show the bars briefly before they hide again.
                decor.setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                // Phone / tablet: keep bars visible and transparent.
                try { getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT); } catch (Exception ignored) {}
                decor.setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

}
