package com.bririro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The receiver's session and media client come from the device's Cast framework: mocked. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCastManagerTest {

    private final CastSession session = mock(CastSession.class);
    private final RemoteMediaClient client = mock(RemoteMediaClient.class);
    private AppStart app;

    private ExoPlayerPlugin plugin() {
        return (ExoPlayerPlugin) app.activity.getBridge().getPlugin("ExoPlayer").getInstance();
    }

    private PlayerCastManager cast() {
        return ReflectionHelpers.getField(plugin(), "castManager");
    }

    private ExoPlayer player() {
        return ReflectionHelpers.getField(plugin(), "player");
    }

    /** A media host that the receiver could reach (the hosts file points it at this machine). */
    private static String castable(LocalServer server, String file) {
        return server.url(file).replace("127.0.0.1", "media.test");
    }

    private void play(JSObject options) {
        app = new AppStart().start();
        when(session.getRemoteMediaClient()).thenReturn(client);
        assertTrue(app.call("ExoPlayer", "play", options).getBool("success"));
        app.advance(300);
    }

    private MediaLoadRequestData loaded() {
        ArgumentCaptor<MediaLoadRequestData> load = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        verify(client).load(load.capture());
        return load.getValue();
    }

    @Test
    public void sessionStartLoadsTheMediaOnTheReceiverAndPausesTheLocalPlayer() throws Exception {
        try (LocalServer server = new LocalServer(0, Path.of("src/test/resources/media"))) {
            play(new JSObject().put("url", castable(server, "audio.mkv")).put("kind", "mkv")
                    .put("title", "Movie").put("startMs", 420));
            cast().onSessionStarted(session, "s1");
            app.pump();
            assertEquals(castable(server, "audio.mkv"), loaded().getMediaInfo().getContentId());
        }
        MediaLoadRequestData load = loaded();
        MediaInfo media = load.getMediaInfo();
        assertEquals("video/x-matroska", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals("Movie", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(load.getCurrentTime() >= 420);
        assertTrue(load.getAutoplay());
        assertFalse(player().getPlayWhenReady());
        assertFalse(((PlayerView) app.view("apk_player_view")).isControllerFullyVisible());
    }

    @Test
    public void resumedLiveSessionLoadsFromZeroAndItsEndResumesLocallyAtTheRemotePosition() throws Exception {
        try (LocalServer server = new LocalServer(0, Path.of("src/test/resources/media"))) {
            play(new JSObject().put("url", castable(server, "seg0.ts")).put("kind", "ts").put("startMs", 300));
            cast().onSessionResumed(session, false);
        }
        MediaLoadRequestData load = loaded();
        assertEquals("video/mp2t", load.getMediaInfo().getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, load.getMediaInfo().getStreamType());
        assertEquals(0, load.getCurrentTime());
        assertFalse(player().getPlayWhenReady());

        assertTrue(player().getCurrentPosition() < 700);
        when(client.getApproximateStreamPosition()).thenReturn(700L);
        cast().onSessionEnded(session, 0);
        app.pump();
        assertTrue(player().getPlayWhenReady());
        assertTrue(player().getCurrentPosition() >= 700);
        app.advance(300);
        assertTrue(((PlayerView) app.view("apk_player_view")).isControllerFullyVisible());
    }

    @Test
    public void loopbackMediaIsNotCastAndAShortRemotePositionKeepsTheLocalOne() throws Exception {
        try (LocalServer server = new LocalServer(0, Path.of("src/test/resources/media"))) {
            play(new JSObject().put("url", server.url("master.m3u8")).put("kind", "hls"));
            cast().onSessionStarted(session, "s1");
            verify(client, never()).load(any(MediaLoadRequestData.class));
            assertFalse(player().getPlayWhenReady());
            long local = player().getCurrentPosition();
            when(client.getApproximateStreamPosition()).thenReturn(400L);
            cast().onSessionEnded(session, 0);
            assertEquals(local, player().getCurrentPosition());
            assertTrue(player().getPlayWhenReady());
        }
    }

    @Test
    public void mimeForStreamKind() {
        assertEquals("video/mp4", PlayerCastManager.mimeForStreamKind("MP4"));
        assertEquals("video/x-matroska", PlayerCastManager.mimeForStreamKind("mkv"));
        assertEquals("video/mp2t", PlayerCastManager.mimeForStreamKind("mpegts"));
        assertEquals("application/x-mpegURL", PlayerCastManager.mimeForStreamKind("dash"));
        assertEquals("application/x-mpegURL", PlayerCastManager.mimeForStreamKind(null));
    }

    @Test
    public void castPickerResolvesWithoutPlayServices() {
        app = new AppStart().start();
        assertTrue(app.call("ExoPlayer", "castPicker", null).getBool("success"));
    }
}
