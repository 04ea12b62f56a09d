package com.bririro.app;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;

import com.getcapacitor.JSObject;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

import org.mockito.MockedStatic;

/**
 * Stand-in for Google Play services' Cast framework and one Cast receiver, which these machines
 * lack (-Dcast=receiver). While it is open, CastContext.getSharedInstance (and the framework's own
 * way in, which CastButtonFactory takes) gives a Cast context that, like the framework, asks the
 * OptionsProvider that the app's manifest names for its options: their receiver application id
 * makes the merged route selector's category. The context keeps the CastSession listeners that the
 * app registers; start, resume and end play the receiver's session to them. That session is
 * connected while it lasts; its media client keeps each load that it gets and reports the stream
 * position that the session ended at.
 */
public final class CastReceiver implements AutoCloseable {

    public final List<MediaLoadRequestData> loads = new ArrayList<>();
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private final CastSession session = mock(CastSession.class);
    private final MockedStatic<CastContext> framework;
    private boolean connected;
    private long positionMs;

    @SuppressWarnings("unchecked")
    public CastReceiver(Context app) throws Exception {
        String providerName = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
        CastOptions options = ((OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance())
                .getCastOptions(app);
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()))
                .build();
        CastContext context = mock(CastContext.class);
        SessionManager sessions = mock(SessionManager.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class);
        when(context.getCastOptions()).thenReturn(options);
        when(context.getMergedSelector()).thenReturn(selector);
        when(context.getSessionManager()).thenReturn(sessions);
        doAnswer(call -> listeners.add(call.getArgument(0)))
                .when(sessions).addSessionManagerListener(any(), eq(CastSession.class));
        doAnswer(call -> listeners.remove(call.getArgument(0)))
                .when(sessions).removeSessionManagerListener(any(), eq(CastSession.class));
        when(sessions.getCurrentCastSession()).thenAnswer(call -> connected ? session : null);
        when(session.isConnected()).thenAnswer(call -> connected);
        when(session.getRemoteMediaClient()).thenReturn(client);
        when(client.load(any(MediaLoadRequestData.class))).thenAnswer(call -> {
            loads.add(call.getArgument(0));
            return null;
        });
        when(client.getApproximateStreamPosition()).thenAnswer(call -> positionMs);
        framework = mockStatic(CastContext.class,
                call -> call.getMethod().getReturnType() == CastContext.class ? context : null);
    }

    /** The user picked this receiver and its session started. */
    public void start() {
        connected = true;
        new ArrayList<>(listeners).forEach(l -> l.onSessionStarted(session, "receiver-session"));
    }

    /** The session with this receiver resumed. */
    public void resume() {
        connected = true;
        new ArrayList<>(listeners).forEach(l -> l.onSessionResumed(session, false));
    }

    /** The session ended with the receiver at this position. */
    public void end(long positionMs) {
        this.positionMs = positionMs;
        connected = false;
        new ArrayList<>(listeners).forEach(l -> l.onSessionEnded(session, 0));
    }

    /** A load as one JSON line: content URL and type, stream type, start position, autoplay, title. */
    static JSObject describe(MediaLoadRequestData load) {
        MediaInfo media = load.getMediaInfo();
        return new JSObject().put("castLoad", new JSObject()
                .put("url", media.getContentId())
                .put("contentType", media.getContentType())
                .put("streamType", media.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? "live" : "buffered")
                .put("startMs", load.getCurrentTime())
                .put("autoplay", load.getAutoplay())
                .put("title", media.getMetadata().getString(MediaMetadata.KEY_TITLE)));
    }

    @Override
    public void close() {
        framework.close();
    }
}
