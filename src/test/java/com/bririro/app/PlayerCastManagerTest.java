/*
 * Tests for casting from the ExoPlayer plugin. Each cast test creates a CastReceiver, starts the
 * app, plays media through the plugin's play call and then drives session start, resume and end on
 * the receiver. Assertions check the MediaLoadRequestData the receiver recorded and the local
 * player's play-when-ready flag and position. Media URLs are rewritten from the loopback address
 * to media.test so they count as reachable; an unrewritten loopback URL is never loaded on the
 * receiver. tearDown closes any receiver a test created.
 */
package com.bririro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.getcapacitor.JSObject;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Play services' Cast framework and the receiver are the start's stand-in (CastReceiver). */
@RunWith(RobolectricTestRunner.class)
public class PlayerCastManagerTest {

    /**
     * Null in tests that never create one, hence the guard in tearDown.
     */
    private CastReceiver receiver;
    private AppStart app;

    @After
    public void tearDown() {
        if (receiver != null) receiver.close();
    }

    private ExoPlayerPlugin plugin() {
        // Looks up the plugin instance registered under the name "ExoPlayer" on the bridge.
        return (ExoPlayerPlugin) app.activity.getBridge().getPlugin("ExoPlayer").getInstance();
    }

    private ExoPlayer player() {
        // Reads the plugin's private player field reflectively.
        return ReflectionHelpers.getField(plugin(), "player");
    }

    /** A media host that the receiver could reach (the hosts file points it at this machine). */
    private static String castable(LocalServer server, String file) {
        // Only the loopback address text is swapped for media.test, so port and path stay as the
        // server gave them.
        return server.url(file).replace("127.0.0.1", "media.test");
    }

    private void play(JSObject options) throws Exception {
        receiver = new CastReceiver(RuntimeEnvironment.getApplication());
        app = new AppStart().start();
        assertTrue(app.call("ExoPlayer", "play", options).getBool("success"));
        // Gives local playback 300 ms to start before any session event.
        app.advance(300);
    }

    @Test
    public void sessionStartLoadsTheMediaOnTheReceiverAndPausesTheLocalPlayer() throws Exception {
        // Port 0 lets the system pick a free port; the assertions after the block read loads
        // already recorded by the receiver.
        try (LocalServer server = new LocalServer(0, Path.of("src/test/resources/media"))) {
            play(new JSObject().put("url", castable(server, "audio.mkv")).put("kind", "mkv")
                    .put("title", "Movie").put("startMs", 420));
            receiver.start();
            app.pump();
            assertEquals(castable(server, "audio.mkv"), receiver.loads.get(0).getMediaInfo().getContentId());
        }
        MediaLoadRequestData load = receiver.loads.get(0);
        MediaInfo media = load.getMediaInfo();
        assertEquals("video/x-matroska", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals("Movie", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // At least 420 because local playback may have moved past startMs before the session
        // began.
        assertTrue(load.getCurrentTime() >= 420);
        assertTrue(load.getAutoplay());
        // Casting pauses the local player and leaves its controls hidden.
        assertFalse(player().getPlayWhenReady());
        assertFalse(((PlayerView) app.view("apk_player_view")).isControllerFullyVisible());
    }

    @Test
    public void resumedLiveSessionLoadsFromZeroAndItsEndResumesLocallyAtTheRemotePosition() throws Exception {
        try (LocalServer server = new LocalServer(0, Path.of("src/test/resources/media"))) {
            play(new JSObject().put("url", castable(server, "seg0.ts")).put("kind", "ts").put("startMs", 100));
            receiver.resume();
        }
        MediaLoadRequestData load = receiver.loads.get(0);
        assertEquals("video/mp2t", load.getMediaInfo().getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, load.getMediaInfo().getStreamType());
        // A live stream loads from 0 even though startMs was 100.
        assertEquals(0, load.getCurrentTime());
        assertFalse(player().getPlayWhenReady());

        // The local position must start below 700 so the jump to the remote position can be
        // observed.
        assertTrue(player().getCurrentPosition() < 700);
        receiver.end(700);
        app.pump();
        assertTrue(player().getPlayWhenReady());
        assertTrue(player().getCurrentPosition() >= 700);
        // The controls become fully visible once 300 ms have passed after local playback resumes.
        app.advance(300);
        assertTrue(((PlayerView) app.view("apk_player_view")).isControllerFullyVisible());
    }

    @Test
    public void loopbackMediaIsNotCastAndAShortRemotePositionKeepsTheLocalOne() throws Exception {
        try (LocalServer server = new LocalServer(0, Path.of("src/test/resources/media"))) {
            // The URL keeps the loopback address, so the session must not load it.
            play(new JSObject().put("url", server.url("master.m3u8")).put("kind", "hls"));
            receiver.start();
            assertTrue(receiver.loads.isEmpty());
            assertFalse(player().getPlayWhenReady());
            long local = player().getCurrentPosition();
            // The remote end at 400 leaves the captured local position unchanged, yet playback
            // still resumes.
            receiver.end(400);
            assertEquals(local, player().getCurrentPosition());
            assertTrue(player().getPlayWhenReady());
        }
    }

    @Test
    public void mimeForStreamKind() {
        // The kind is matched ignoring case ("MP4"), "mpegts" maps to MPEG-TS, and "dash" and null
        // both fall back to the HLS type.
        assertEquals("video/mp4", PlayerCastManager.mimeForStreamKind("MP4"));
        assertEquals("video/x-matroska", PlayerCastManager.mimeForStreamKind("mkv"));
        assertEquals("video/mp2t", PlayerCastManager.mimeForStreamKind("mpegts"));
        assertEquals("application/x-mpegURL", PlayerCastManager.mimeForStreamKind("dash"));
        assertEquals("application/x-mpegURL", PlayerCastManager.mimeForStreamKind(null));
    }

    @Test
    public void castPickerShowsTheRouteChooserWhereCastIsAvailableAndResolvesEitherWay() throws Exception {
        app = new AppStart().start();
        assertTrue(app.call("ExoPlayer", "castPicker", null).getBool("success"));
        // With no receiver the call still succeeds but shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        receiver = new CastReceiver(RuntimeEnvironment.getApplication());
        assertTrue(app.call("ExoPlayer", "castPicker", null).getBool("success"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);
    }
}
