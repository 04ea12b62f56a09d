/*
 * Drives the ExoPlayer plugin end to end under Robolectric. Each test starts a fresh AppStart and
 * a LocalServer over src/test/resources/media, calls plugin methods, then checks the player, the
 * views, the recorded events and the simulated time of the main looper. Helpers read the plugin's
 * private player and currentStreamKind fields by reflection, find views by resource name and wait
 * for events by advancing the clock. The server is closed after every test.
 */
package com.bririro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerPluginTest {

    /**
     * A new server per test on a free port, stopped in tearDown.
     */
    private LocalServer server;
    private AppStart app;

    @Before
    public void setUp() throws Exception {
        // Set by getCapabilities, static in the plugin: a premium device of an earlier test is none here.
        ReflectionHelpers.setStaticField(ExoPlayerPlugin.class, "devicePremiumPlayback", false);
        server = new LocalServer(0, Path.of("src/test/resources/media"));
        app = new AppStart().start();
    }

    @After
    public void tearDown() {
        // Only the server is stopped; the next setUp replaces the app.
        server.close();
    }

    private ExoPlayerPlugin plugin() {
        // Looks the plugin up through the activity's Capacitor bridge. The cast fails if a
        // different class is registered under that name.
        return (ExoPlayerPlugin) app.activity.getBridge().getPlugin("ExoPlayer").getInstance();
    }

    private ExoPlayer player() {
        // Reads the private field, so it gives null once stop or back has released the player,
        // which some tests assert.
        return ReflectionHelpers.getField(plugin(), "player");
    }

    private PlayerView playerView() {
        return (PlayerView) app.view("apk_player_view");
    }

    private void play(String file, JSObject options) {
        // Adds the served URL to the given options, then fails the test unless the call reports
        // success.
        JSObject res = app.call("ExoPlayer", "play", options.put("url", server.url(file)));
        assertTrue(res.toString(), res.getBool("success"));
    }

    /**
     * Sets the current episode to season 1, episode 2, with three entries across seasons 1 and 3.
     * Entry two has progress, and hasNext turns on the next button. The unquoted keys and single
     * quotes are accepted by the lenient org.json parser behind JSObject.
     */
    private static JSObject episodes() throws Exception {
        return new JSObject("{season: 1, episode: 2, hasNext: true, isTvSeries: true, episodes: ["
                + "{season: 1, number: 1, title: 'One'}, {season: 1, number: 2, title: 'Two', progress: 50},"
                + "{season: 3, number: 1, title: 'Three-One'}]}");
    }

    private void await(String event) {
        // Takes up to 200 steps of 50 ms, at most 10 seconds of simulated time, and stops early
        // once the event has arrived.
        for (int i = 0; i < 200 && app.events(event).isEmpty(); i++) app.advance(50);
        assertFalse(event, app.events(event).isEmpty());
    }

    private JSObject data(String method, JSObject options) {
        // Fails the test on an error result, so callers only get the data of a success.
        JSObject res = app.call("ExoPlayer", method, options);
        assertTrue(res.toString(), res.getBool("success"));
        return res.getJSObject("data");
    }

    /** A seek to the duration lands on its last millisecond. */
    private void assertAtEnd() {
        assertTrue(player().getDuration() - player().getCurrentPosition() <= 1);
    }

    private int icon(String id) {
        // Gives the resource id the button's drawable was made from, so the icon shown can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) app.view(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private LinearLayout episodeRows() {
        return (LinearLayout) app.view("apk_episode_list");
    }

    @Test
    public void playsServedHlsThenPositionHideShowAndStop() throws Exception {
        app.listen("ExoPlayer", "ready");
        app.listen("ExoPlayer", "error");
        play("master.m3u8", new JSObject().put("kind", "hls").put("title", "Sample"));
        // play shows the player view at once, before the stream is ready.
        assertTrue(playerView().isShown());
        // While the player is up the web view is disabled; stop enables it again.
        assertFalse(app.webView().isEnabled());
        assertEquals("Sample", text("apk_title"));
        await("ready");
        assertEquals(36, app.events("ready").get(0).getInt("videoHeight"));
        app.advance(1000);
        JSObject pos = data("position", null);
        assertTrue(pos.toString(), pos.getLong("positionMs") > 0);
        // The served playlist lasts exactly 2 seconds.
        assertEquals(2000, pos.getLong("durationMs"));
        assertTrue(app.events("error").toString(), app.events("error").isEmpty());

        // hide and show change only visibility; the player keeps running between them.
        app.call("ExoPlayer", "hide", null);
        assertFalse(playerView().isShown());
        app.call("ExoPlayer", "show", null);
        assertTrue(playerView().isShown());
        app.call("ExoPlayer", "stop", null);
        // stop releases the player, so the reflected field is null.
        assertNull(player());
        assertFalse(playerView().isShown());
        assertTrue(app.webView().isEnabled());
    }

    @Test
    public void playRequiresAUrlAndGuessesTheStreamKind() {
        // A URL of only a space counts as missing.
        assertEquals("url required", AppStart.error(app.call("ExoPlayer", "play", new JSObject().put("url", " "))));
        Map<String, String> kinds = new LinkedHashMap<>();
        // Each key is "kind|file". The file name wins over the kinds direct and mp4, and a query
        // is ignored. The expected kinds give mkv for .mpd, .bin and unknown names. A given kind
        // is kept, lowered to mpegts, for a file without an extension.
        kinds.put("direct|a.m3u8", "hls");
        kinds.put("|a.mkv?x=.ts", "mkv");
        kinds.put("direct|b.ts", "ts");
        kinds.put("|c.mp4", "mp4");
        kinds.put("mp4|d.mkv", "mkv");
        kinds.put("dash|e.mpd", "mkv");
        kinds.put("|f.bin", "mkv");
        kinds.put("MPEGTS|g", "mpegts");
        kinds.forEach((given, kind) -> {
            // No -1 limit is needed because the file part is never empty.
            String[] parts = given.split("\\|");
            play(parts[1], new JSObject().put("kind", parts[0]));
            assertEquals(given, kind, ReflectionHelpers.getField(plugin(), "currentStreamKind"));
        });
    }

    @Test
    public void audioTracksPickEnglishUntilTheUserPicks() throws Exception {
        // Before play there is no player to take a track.
        assertEquals("no player", AppStart.error(app.call("ExoPlayer", "selectAudioTrack", new JSObject().put("id", 0))));
        app.listen("ExoPlayer", "audioTracksChanged");
        play("audio.mkv", new JSObject().put("kind", "mkv"));
        await("audioTracksChanged");
        JSONArray tracks = data("getAudioTracks", null).getJSONArray("tracks");
        // The served audio.mkv has two audio tracks: French listed first, and English second and
        // picked by default.
        assertEquals(2, tracks.length());
        JSONObject fr = tracks.optJSONObject(0);
        JSONObject en = tracks.optJSONObject(1);
        assertEquals("FR", fr.optString("label"));
        assertFalse(fr.optBoolean("selected"));
        assertEquals("English", en.optString("label"));
        assertTrue(en.optBoolean("selected"));

        // Choosing id 0, the first listed track, overrides the English default.
        assertTrue(app.call("ExoPlayer", "selectAudioTrack", new JSObject().put("id", 0)).getBool("success"));
        // Gives the new selection time to apply before it is read back.
        app.advance(300);
        assertTrue(data("getAudioTracks", null).getJSONArray("tracks").optJSONObject(0).optBoolean("selected"));
        // An id past the two tracks fails.
        assertEquals("track not found", AppStart.error(app.call("ExoPlayer", "selectAudioTrack", new JSObject().put("id", 5))));

        app.call("ExoPlayer", "showAudioPicker", null);
        // The picker dialog lists the same two tracks.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void controlsDriveThePlayer() throws Exception {
        app.listen("ExoPlayer", "ready");
        app.listen("ExoPlayer", "nextEpisode");
        JSONArray subs = new JSONArray().put(new JSObject().put("url", server.url("subs.vtt")).put("lang", "en"));
        // One English subtitle from the server, plus the episode context so the next and episodes
        // buttons have data.
        play("audio.mkv", new JSObject().put("kind", "mkv").put("subtitles", subs).put("episodeContext", episodes()));
        await("ready");
        assertEquals(R.drawable.apk_ic_pause, icon("apk_play_pause"));
        // Playback starts with play-when-ready on, so the first click pauses and turns the icon
        // and its description to Play.
        app.click("apk_play_pause");
        assertFalse(player().getPlayWhenReady());
        assertEquals(R.drawable.apk_ic_play, icon("apk_play_pause"));
        assertEquals("Play", app.view("apk_play_pause").getContentDescription());

        // On this short clip, rewind lands at 0 and forward at the end, while playback stays
        // paused.
        app.click("apk_rewind");
        assertEquals(0, player().getCurrentPosition());
        app.click("apk_forward");
        assertAtEnd();
        assertFalse(player().getPlayWhenReady());

        assertEquals("Fit", text("apk_aspect_label"));
        // The label cycles from Fit to Fill, and two more clicks bring it back to Fit, so the
        // cycle has three modes.
        app.click("apk_aspect");
        assertEquals("Fill", text("apk_aspect_label"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView().getResizeMode());
        app.click("apk_aspect");
        app.click("apk_aspect");
        assertEquals("Fit", text("apk_aspect_label"));

        app.click("apk_speed");
        // Picks the fifth entry of the speed dialog, which must give 1.5x.
        app.choose(4);
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0f);

        app.click("exo_subtitle");
        // Two entries for one subtitle: an off entry and the served English track. Choosing entry
        // 0 turns the text track type off entirely.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        app.choose(0);
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

        AudioManager audio = app.activity.getSystemService(AudioManager.class);
        // From volume 5 the button mutes to 0 and moves the slider too. Pressed again, it restores
        // half the maximum, not the earlier 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.click("apk_volume_btn");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, ((SeekBar) app.view("apk_volume")).getProgress());
        app.click("apk_volume_btn");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        app.click("apk_next");
        // The button sends exactly one nextEpisode event.
        assertEquals(1, app.events("nextEpisode").size());

        // A tap on the video shows hidden controls and leaves playback alone; one on the controls
        // showing plays or pauses.
        playerView().hideController();
        // Lets the hide finish before the first tap.
        app.advance(500);
        tapVideo();
        assertTrue(playerView().isControllerFullyVisible());
        assertFalse(player().getPlayWhenReady());
        tapVideo();
        assertTrue(player().getPlayWhenReady());
    }

    private void tapVideo() {
        long t = SystemClock.uptimeMillis();
        // Sends a down and an up 50 ms apart at x 5 and half the view's height. The advance
        // afterwards lets the tap handling run.
        int y = playerView().getHeight() / 2;
        playerView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        playerView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
        app.advance(500);
    }

    @Test
    public void episodePanelPicksAndBackClosesItBeforeThePlayer() throws Exception {
        app.listen("ExoPlayer", "selectEpisode");
        app.listen("ExoPlayer", "close");
        play("master.m3u8", new JSObject().put("kind", "hls").put("episodeContext", episodes()));
        // Gives the player time to attach before its buttons are clicked.
        app.advance(100);
        app.click("apk_episodes_btn");
        assertTrue(app.view("apk_episode_panel_root").isShown());
        assertEquals("Season 1", text("apk_episode_season_label"));
        // Season 1 has two episodes. The second, the current one, is drawn with the focus
        // background.
        assertEquals(2, episodeRows().getChildCount());
        assertEquals(R.drawable.apk_episode_row_bg_focus,
                shadowOf(episodeRows().getChildAt(1).getBackground()).getCreatedFromResId());
        // There is no season before 1, so prev leaves the label alone.
        app.click("apk_episode_prev_season");
        assertEquals("Season 1", text("apk_episode_season_label"));
        app.click("apk_episode_next_season");
        // Season 2 has no entries, so two clicks are needed to reach season 3.
        app.click("apk_episode_next_season");
        assertEquals("Season 3", text("apk_episode_season_label"));
        episodeRows().getChildAt(0).performClick();
        // Runs the posted event delivery before the event list is read.
        app.pump();
        assertEquals("{\"season\":3,\"episode\":1}", app.events("selectEpisode").get(0).toString());
        assertFalse(app.view("apk_episode_panel_root").isShown());

        app.click("apk_episodes_btn");
        // The first back closes only the panel; the second closes the player and sends close.
        app.key(KeyEvent.KEYCODE_BACK);
        assertFalse(app.view("apk_episode_panel_root").isShown());
        assertTrue(playerView().isShown());
        assertTrue(app.events("close").isEmpty());
        app.key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, app.events("close").size());
        assertFalse(playerView().isShown());
        assertNull(player());
    }

    @Test
    public void remoteKeysSeekNavigateTheChromeAndTheEpisodePanel() throws Exception {
        app.listen("ExoPlayer", "ready");
        app.listen("ExoPlayer", "selectEpisode");
        play("master.m3u8", new JSObject().put("kind", "hls").put("episodeContext", episodes()));
        await("ready");
        // Media pause and the left and right arrows act on the player while the controls are
        // hidden. None of them reach the web view, whose key record stays empty.
        app.key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().getPlayWhenReady());
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertAtEnd();
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, player().getCurrentPosition());
        assertTrue(AppStart.RecordingWebView.KEYS.isEmpty());

        // Down moves into the controls and highlights rewind by scaling it to 1.18. Right moves
        // the highlight to play/pause and scales rewind back to 1.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1.18f, app.view("apk_rewind").getScaleX(), 0f);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1.18f, app.view("apk_play_pause").getScaleX(), 0f);
        assertEquals(1f, app.view("apk_rewind").getScaleX(), 0f);
        // Enter presses the highlighted play/pause, resuming after the earlier media pause.
        app.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(player().getPlayWhenReady());
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1.18f, app.view("apk_back").getScaleX(), 0f);
        // Up past the back row leaves the chrome with no control highlighted or dimmed.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1f, app.view("apk_back").getScaleX(), 0f);
        assertEquals(1f, app.view("apk_play_pause").getAlpha(), 0f);

        app.click("apk_episodes_btn");
        // The panel opens on the current episode 2, so up moves to episode 1 and enter selects it.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("{\"season\":1,\"episode\":1}", app.events("selectEpisode").get(0).toString());
    }

    @Test
    public void pipButtonEntersPictureInPictureAndThePipChangeHidesTheControls() {
        // The phone layout shows the picture-in-picture button.
        play("master.m3u8", new JSObject().put("kind", "hls").put("layout", "phone"));
        app.advance(100);
        assertTrue(app.view("apk_pip").isShown());
        app.click("apk_pip");
        assertTrue(app.activity.isInPictureInPictureMode());
        // In picture-in-picture the controls are hidden.
        app.advance(500);
        assertFalse(playerView().isControllerFullyVisible());
        // Leaving picture-in-picture brings the controls back.
        app.pip(false);
        app.advance(500);
        assertTrue(playerView().isControllerFullyVisible());
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionOffersNoPip() {
        play("master.m3u8", new JSObject().put("kind", "hls"));
        app.advance(100);
        // GONE rather than INVISIBLE, so the button also takes no space.
        assertEquals(View.GONE, app.view("apk_pip").getVisibility());
    }

    @Test
    public void hlsUpgradesItsQualityOnceIfNotReadyWithinSixSeconds() throws Exception {
        app.listen("ExoPlayer", "qualityUpgraded");
        app.listen("ExoPlayer", "ready");
        // The first segment's second half comes late: the tracks are known, too little is buffered.
        play("slow.m3u8", new JSObject().put("kind", "hls").put("qualityLabel", "HD"));
        // Uses real sleeps, not simulated time, because the server's stall runs on its own
        // threads. The loop waits at most 5 seconds for the tracks to be known.
        for (int i = 0; i < 100 && player().getCurrentTracks().isEmpty(); i++) {
            Thread.sleep(50);
            app.pump();
        }
        // Jumps the main looper six seconds ahead, so the upgrade check runs while the player is
        // still not ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        app.pump();
        assertEquals(36, app.events("qualityUpgraded").get(0).getInt("videoHeight"));
        await("ready");
        app.advance(500);
        // Even after ready and more time there is still only one upgrade.
        assertEquals(1, app.events("qualityUpgraded").size());
    }

    @Test
    public void capabilitiesProfileFollowsCodecsAndDisplayAndPremiumPrefersHevc() throws Exception {
        // With no extra decoders the profile is compat. A 1080p HEVC decoder gives hevc1080, and a
        // 2160p one reports 4K decoding but stays hevc1080 on this display.
        assertEquals("compat", data("getCapabilities", null).getString("profile"));
        AppStart.addVideoDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080);
        assertEquals("hevc1080", data("getCapabilities", null).getString("profile"));
        AppStart.addVideoDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160);
        JSObject caps = data("getCapabilities", null);
        assertTrue(caps.getBool("hevc4k"));
        assertEquals(2160, caps.getInt("maxDecodeHeight"));
        assertEquals("hevc1080", caps.getString("profile"));
        // A tall phone screen is no 4K display; a 3840x2160 one is.
        RuntimeEnvironment.setQualifiers("w411dp-h914dp-xxhdpi");
        assertEquals("hevc1080", data("getCapabilities", null).getString("profile"));
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-xhdpi");
        assertEquals("premium", data("getCapabilities", null).getString("profile"));
        RuntimeEnvironment.setQualifiers("w411dp-h914dp-xxhdpi");

        // Adds HDR10 to the default display. With it, the phone screen is also given premium.
        shadowOf(app.activity.getWindowManager().getDefaultDisplay()).setDisplayHdrCapabilities(
                Display.DEFAULT_DISPLAY, 1000f, 500f, 0f, Display.HdrCapabilities.HDR_TYPE_HDR10);
        caps = data("getCapabilities", null);
        assertTrue(caps.getBool("hdr10"));
        assertEquals("premium", caps.getString("profile"));
        // Only the start of playback matters; the preferences are read right after the play call.
        play("audio.mkv", new JSObject().put("kind", "mkv"));
        // Once ready the limits go back to 1080p; the HEVC-first order is what stays of premium.
        assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC,
                player().getTrackSelectionParameters().preferredVideoMimeTypes.get(0));
    }
}
