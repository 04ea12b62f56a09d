/*
 * Listens to Cast session events for the native player and loads the media stored by setMedia onto
 * the receiver when a session starts or resumes. init registers this listener with the shared
 * CastContext, release removes it, and bindRouteButton calls init on demand. On start or resume it
 * loads the media remotely, pauses the local ExoPlayer and calls Host.onCastStarted; on end it
 * reads the approximate remote position and passes it to onCastEnded. setMedia must be called
 * before a session begins for anything to load, since loadRemote skips empty, loopback and
 * non-http URLs.
 */
package com.bririro.app;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Google Cast (Chromecast) support for the native player.
 * <p>
 * When a cast session starts or resumes, the current media URL loads on the
 * receiver and the local player pauses. On session end, the remote playback
 * position is handed back to the host.
 */
public final class PlayerCastManager implements SessionManagerListener<CastSession> {

    private static final String TAG = "PlayerCast";

    /**
     * Callbacks into the player screen; callers here null-check getPlayer and getHostActivity.
     */
    public interface Host {
        ExoPlayer getPlayer();

        /** Called when a receiver session has started or resumed. */
        void onCastStarted();

        /**
         * @param positionMs remote playback position in milliseconds when the session ended
         */
        void onCastEnded(long positionMs);

        Activity getHostActivity();
    }

    private final Host host;
    private CastContext castContext;
    /**
     * An empty URL means nothing is castable; the MIME type defaults to HLS.
     */
    private String contentUrl = "";
    private String contentTitle = "";
    private String contentMime = "application/x-mpegURL";
    private boolean liveStream;

    public PlayerCastManager(Host host) {
        this.host = host;
    }

    public void init(Activity activity) {
        try {
            // If getSharedInstance throws, castContext stays null and isCasting reports false.
            castContext = CastContext.getSharedInstance(activity);
            castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
        } catch (Exception e) {
            Log.w(TAG, "Cast init failed", e);
        }
    }

    public void release() {
        if (castContext != null) {
            try {
                castContext.getSessionManager().removeSessionManagerListener(this, CastSession.class);
            } catch (Exception ignored) {}
        }
        castContext = null;
    }

    /** Stores the media that a cast session loads on the receiver. */
    public void setMedia(String playbackUrl, String title, String mimeType, boolean live) {
        this.contentUrl = playbackUrl != null ? playbackUrl : "";
        this.contentTitle = title != null ? title : "";
        // An empty MIME type also falls back to the HLS default.
        this.contentMime = mimeType != null && !mimeType.isEmpty() ? mimeType : "application/x-mpegURL";
        this.liveStream = live;
    }

    public void bindRouteButton(MediaRouteButton button) {
        Activity act = host.getHostActivity();
        if (act == null || button == null) return;
        try {
            // Initialises on demand when init was never called.
            if (castContext == null) {
                init(act);
            }
            CastButtonFactory.setUpMediaRouteButton(act, button);
        } catch (Exception e) {
            Log.w(TAG, "Cast button setup failed", e);
            // The cast button is hidden when setup fails.
            button.setVisibility(android.view.View.GONE);
        }
    }

    public boolean isCasting() {
        if (castContext == null) return false;
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    public boolean canCastCurrentMedia() {
        if (contentUrl.isEmpty()) return false;
        String lower = contentUrl.toLowerCase();
        // Loopback URLs are not reachable from the receiver.
        if (lower.startsWith("http://127.0.0.1") || lower.startsWith("http://localhost")) {
            return false;
        }
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public void onSessionStarting(@NonNull CastSession session) {}

    @Override
    public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
        // The remote load runs before the pause, so it picks up the local position at the moment
        // the session starts.
        loadRemote(session);
        ExoPlayer player = host.getPlayer();
        if (player != null) {
            player.pause();
        }
        host.onCastStarted();
    }

    @Override
    public void onSessionStartFailed(@NonNull CastSession session, int error) {
        Log.w(TAG, "Cast session start failed: " + error);
    }

    @Override
    public void onSessionEnding(@NonNull CastSession session) {}

    @Override
    public void onSessionEnded(@NonNull CastSession session, int error) {
        // Stays 0 when there is no media client or reading the position fails.
        long pos = 0L;
        try {
            RemoteMediaClient client = session.getRemoteMediaClient();
            if (client != null) {
                pos = client.getApproximateStreamPosition();
            }
        } catch (Exception ignored) {}
        // The host is notified even when the session ended with an error code.
        host.onCastEnded(pos);
    }

    @Override
    public void onSessionResuming(@NonNull CastSession session, @NonNull String sessionId) {}

    @Override
    public void onSessionResumed(@NonNull CastSession session, boolean wasSuspended) {
        loadRemote(session);
        ExoPlayer player = host.getPlayer();
        if (player != null) {
            player.pause();
        }
        host.onCastStarted();
    }

    @Override
    public void onSessionResumeFailed(@NonNull CastSession session, int error) {}

    @Override
    public void onSessionSuspended(@NonNull CastSession session, int reason) {}

    private void loadRemote(@NonNull CastSession session) {
        // Returns silently, so a session can start with nothing loaded.
        if (!canCastCurrentMedia()) return;
        RemoteMediaClient client = session.getRemoteMediaClient();
        if (client == null) return;

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, contentTitle);

        // Live streams use the live stream type; everything else is buffered.
        MediaInfo media = new MediaInfo.Builder(contentUrl)
                .setStreamType(liveStream ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentMime)
                .setMetadata(metadata)
                .build();

        long startMs = 0L;
        ExoPlayer player = host.getPlayer();
        // Live streams always start at 0; a buffered stream at 93500 ms starts the receiver at
        // 93500, and negative positions clamp to 0.
        if (player != null && !liveStream) {
            startMs = Math.max(0L, player.getCurrentPosition());
        }
        MediaLoadRequestData load = new MediaLoadRequestData.Builder()
                .setMediaInfo(media)
                .setCurrentTime(startMs)
                .setAutoplay(true)
                .build();
        // The load result is not observed here, so receiver load failures go unreported.
        client.load(load);
    }

    /**
     * Matches the stream kind case-insensitively, e.g. "MKV" gives "video/x-matroska"; null, "hls"
     * and unknown kinds give the HLS type.
     */
    static String mimeForStreamKind(String kind) {
        if (kind == null) return "application/x-mpegURL";
        switch (kind.toLowerCase()) {
            case "mp4":
                return "video/mp4";
            case "mkv":
                return "video/x-matroska";
            case "ts":
            case "mpegts":
                return "video/mp2t";
            case "hls":
            default:
                return "application/x-mpegURL";
        }
    }
}
