/*
 * Robolectric tests that start the main activity through AppStart and check its setup: the
 * Capacitor plugins on its bridge, window flags, orientation, the WebView user agent and the
 * scripts it evaluates. Running on a television configuration or an Amazon device switches on the
 * TV user agent tokens and the true TV flag. Key handling is checked for back and d-pad, along
 * with the page event sent on resume. Scripts are matched by exact text, so the expected strings
 * must equal what the activity evaluates character for character.
 */
package com.bririro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The leading space means the tokens are appended to the existing user agent; on an Amazon
     * device " Fire TV" follows them.
     */
    private static final String TV_TOKENS = " Android TV NflixTV/1.0 NflixBeta/1";

    /**
     * Builds the exact script text, for example tvFlagScript(true) yields
     * "window.__nflixNativeTv=true;document.documentElement.classList.toggle('nflix-native-tv',true);".
     */
    private static String tvFlagScript(boolean tv) {
        return "window.__nflixNativeTv=" + tv
                + ";document.documentElement.classList.toggle('nflix-native-tv'," + tv + ");";
    }

    /**
     * Counts whole-string matches, not substrings, so each repeated evaluation of the same script
     * adds one.
     */
    private static long count(List<String> scripts, String script) {
        return scripts.stream().filter(script::equals).count();
    }

    @Test
    public void startRegistersPluginsKeepsScreenOnAndLocksPhoneToPortrait() {
        // With no television qualifier this runs as a phone.
        AppStart app = new AppStart().start();
        // Read reflectively from the bridge's private map keyed by plugin name; containsAll lets
        // further plugins exist.
        Map<String, ?> plugins = ReflectionHelpers.getField(app.activity.getBridge(), "plugins");
        assertTrue(plugins.keySet().containsAll(
                List.of("ExoPlayer", "ApkUpdate", "TvInput", "WireGuard", "DebridHttp")));
        assertTrue((app.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertEquals(0, app.activity.getWindow().getStatusBarColor());
        assertFalse(app.webView().getSettings().getUserAgentString().contains("Android TV"));
        // Exactly one flag script after the first page load.
        assertEquals(1, count(app.scripts, tvFlagScript(false)));
        // The flag goes on each page that loads, not on the document before it.
        app.webView().loadUrl("https://localhost/");
        app.pump();
        // The second load adds one more, giving 2.
        assertEquals(2, count(app.scripts, tvFlagScript(false)));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionGetsTvTokensAndFlagAndKeepsItsOrientation() {
        AppStart app = new AppStart().start();
        String ua = app.webView().getSettings().getUserAgentString();
        assertTrue(ua.endsWith(TV_TOKENS));
        assertFalse(ua.contains("Fire TV"));
        // A television is not locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());
        assertEquals(1, count(app.scripts, tvFlagScript(true)));
    }

    @Test
    public void amazonDeviceCountsAsTv() {
        // The manufacturer alone, without the television qualifier, makes the app treat the device
        // as TV.
        ShadowBuild.setManufacturer("Amazon");
        AppStart app = new AppStart().start();
        assertTrue(app.webView().getSettings().getUserAgentString().endsWith(TV_TOKENS + " Fire TV"));
        assertEquals(1, count(app.scripts, tvFlagScript(true)));
    }

    @Test
    public void backWithoutPlayerNotifiesThePageOnceOnKeyUp() {
        AppStart app = new AppStart().start();
        String hwback = "window.dispatchEvent(new Event('nflix:hwback'));";
        // The down event is consumed but must not notify the page yet.
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        app.pump();
        assertEquals(0, count(app.scripts, hwback));
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        app.pump();
        assertEquals(1, count(app.scripts, hwback));
        // Back with no player open does not finish the activity.
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void dpadGoesToTheWebView() {
        AppStart app = new AppStart().start();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_ENTER);
        // Each key code is expected twice and in order, so both events that key() produces for one
        // key must reach the WebView.
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER), AppStart.RecordingWebView.KEYS);
    }

    @Test
    public void resumeTellsThePage() {
        AppStart app = new AppStart().start();
        String resume = "window.dispatchEvent(new CustomEvent('sv:app-resume'));";
        // The first start already dispatches the resume event once.
        assertEquals(1, count(app.scripts, resume));
        app.controller.pause().resume();
        app.pump();
        assertEquals(2, count(app.scripts, resume));
    }
}
