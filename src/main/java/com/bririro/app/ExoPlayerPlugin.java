/*
 * Plays video natively with Media3 ExoPlayer in an overlay above the Capacitor web view, and
 * reports playback events back to JavaScript. play() works out the stream kind, tears down any
 * previous session, then builds the overlay, player, platform media session and listeners on the
 * UI thread; the listeners forward ready, ended, error and audioTracksChanged events. Track
 * selection happens in phases: fast-start caps go in before prepare, a one-shot finalize step runs
 * at the first READY state, and HLS can get a delayed quality upgrade. A static instance lets the
 * activity forward back, key and picture-in-picture events. Per-playback flags are reset by
 * releasePlayer, which must run before a new player is built.
 */
package com.bririro.app;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouteSelector;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "ExoPlayer")
public class ExoPlayerPlugin extends Plugin implements PlayerCastManager.Host {

    /**
     * Replaced on every play call and set back to null by releasePlayer, so every path that
     * touches it first checks for null.
     */
    private ExoPlayer player;
    /**
     * Created lazily by ensureOverlay and reused for later plays. Its visibility is what
     * isOverlayActive tests, and back and key handling depend on that.
     */
    private FrameLayout overlay;
    private TextView qualityBadgeView;
    /**
     * Posted 3 s after the badge is shown. It is kept as a field so that showQualityBadge and
     * releasePlayer can remove the pending instance before they post it again or hide the badge.
     */
    private final Runnable hideQualityBadge = () -> {
        if (qualityBadgeView != null) qualityBadgeView.setVisibility(View.GONE);
    };
    private PlayerView playerView;
    /**
     * Set in load and cleared in handleOnDestroy only if it still points at this object. The
     * static entry points read it, and they do nothing when it is null.
     */
    private static ExoPlayerPlugin instance;
    /**
     * A new session is created for each play call, and releasePlayer deactivates and releases it.
     */
    private MediaSession mediaSession;
    private PlayerCastManager castManager;
    /**
     * Used by applyFastStartTrackSelection to check the URL for the debrid host substrings. It is
     * also passed to the cast manager.
     */
    private String currentPlayUrl = "";
    private String currentPlayTitle = "";
    /**
     * True when the layout is "live" or the stream kind is TS or MPEG-TS. It is computed in play
     * and passed to the cast manager.
     */
    private boolean currentLiveStream;
    /**
     * Created in wireControls and set to null by releasePlayer. While it exists, play/pause,
     * seeking and most focused actions are delegated to it instead of being done directly on the
     * player.
     */
    private StremioPlayerChrome stremioChrome;
    /**
     * Holds the activity's picture-in-picture state as reported through
     * onPictureInPictureModeChanged.
     */
    private boolean inPipMode;
    /**
     * Copied from play's phoneFullscreen argument. showPipForLayout falls back to it when it
     * cannot read the UI mode.
     */
    private boolean phoneLayout;

    /** Cast lifecycle — hide local controls while casting, resume locally on disconnect */
    @Override
    public void load() {
        // Runs once when Capacitor registers the plugin. It publishes the instance for the static
        // hooks and creates the cast manager before any play call can reach it.
        super.load();
        instance = this;
        castManager = new PlayerCastManager(this);
        Activity act = getActivity();
        if (act != null) {
            // Cast initialization needs an activity. Without one the manager still exists, but
            // init is skipped.
            castManager.init(act);
        }
    }

    /**
     * Part of the PlayerCastManager.Host interface. It gives the cast manager the current local
     * player, which may be null between plays.
     */
    @Override
    public ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Hides the local controls while a remote device is playing.
     */
    @Override
    public void onCastStarted() {
        if (playerView != null) playerView.hideController();
    }

    /**
     * Resumes local playback after casting ends. A resume position of 500 ms or less is treated as
     * the start and not sought: 400 ms leaves the position unchanged, while 90_000 ms seeks to
     * 1:30 before play.
     */
    @Override
    public void onCastEnded(long resumePositionMs) {
        if (player != null) {
            if (resumePositionMs > 500) player.seekTo(resumePositionMs);
            player.play();
        }
        if (playerView != null) playerView.showController();
    }

    /** Called when the activity enters or leaves picture-in-picture. */
    public static void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, android.content.res.Configuration newConfig) {
        // Called statically by the activity. It records the mode even when no player view exists
        // yet, and toggles the controls only when the view is present.
        ExoPlayerPlugin p = instance;
        if (p == null) return;
        p.inPipMode = isInPictureInPictureMode;
        if (p.playerView == null) return;
        if (isInPictureInPictureMode) {
            p.playerView.hideController();
        } else {
            p.playerView.showController();
        }
    }

    /**
     * Picture-in-picture needs API 26 or later, and it is refused while casting. The aspect ratio
     * is fixed at 16:9 whatever the video shape, and seamless resize is only turned on for API 31
     * and later.
     */
    private void enterPictureInPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (castManager != null && castManager.isCasting()) return;
        Activity act = getActivity();
        if (act == null || player == null) return;
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
            .setAspectRatio(new android.util.Rational(16, 9));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSeamlessResizeEnabled(true);
        }
        act.enterPictureInPictureMode(builder.build());
    }

    /**
     * Offers the PiP button on every non-television UI mode from API 26. If the configuration
     * cannot be read, the phone layout flag from the last play call decides.
     */
    private boolean showPipForLayout() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            int uiMode = getContext().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK;
            return uiMode != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            return phoneLayout;
        }
    }

    /** Static check - overlay currently visible and player active */
    public static boolean isOverlayActive() {
        // Needs both a live player and a visible overlay. A hidden overlay after hide(), or an
        // overlay with a released player, counts as inactive.
        ExoPlayerPlugin p = instance;
        if (p == null || p.player == null || p.overlay == null) return false;
        return p.overlay.getVisibility() == View.VISIBLE;
    }

    /** Handles the back key while the player is shown; returns true to consume it. */
    public static boolean handleBack(KeyEvent event) {
        // Consumes both the down and the up event of the back key, but acts only on the up event.
        // One press therefore closes once, and the web view never sees either half.
        if (!isOverlayActive() || instance == null) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) return true;
        // handleBack may be called off the UI thread, so teardown is posted to the UI thread.
        instance.getActivity().runOnUiThread(() -> instance.exitFromBack());
        return true;
    }

    /**
     * Back works in two steps: if the episode panel is open, back only closes it and shows the
     * controls again; otherwise the player is closed. The "close" event is sent before
     * releasePlayer, so listeners are told before the player goes away. The web layer is then
     * unblocked and fullscreen is left.
     */
    private void exitFromBack() {
        if (stremioChrome != null && stremioChrome.isEpisodePanelOpen()) {
            stremioChrome.hideEpisodePanelPublic();
            if (playerView != null) playerView.showController();
            return;
        }
        JSObject data = new JSObject();
        notifyListeners("close", data);
        releasePlayer();
        if (overlay != null) overlay.setVisibility(View.GONE);
        setWebLayerBlocked(false);
        exitFullscreen();
    }

    /**
     * Lets the activity check whether keys should go to the episode panel rather than the player.
     */
    public static boolean isEpisodePanelActive() {
        ExoPlayerPlugin p = instance;
        return p != null && p.stremioChrome != null && p.stremioChrome.isEpisodePanelOpen();
    }

    /** Handles remote and d-pad keys while the player is shown; returns true to consume the event. */
    public static boolean handleKey(KeyEvent event) {
        // Only the listed remote, D-pad and media keys are claimed, and only while the overlay is
        // active. Anything else returns false so the activity's normal handling runs.
        if (!isOverlayActive()) return false;
        int code = event.getKeyCode();
        boolean ours = code == KeyEvent.KEYCODE_DPAD_CENTER
            || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER
            || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || code == KeyEvent.KEYCODE_MEDIA_PLAY
            || code == KeyEvent.KEYCODE_MEDIA_PAUSE
            || code == KeyEvent.KEYCODE_DPAD_LEFT
            || code == KeyEvent.KEYCODE_DPAD_RIGHT
            || code == KeyEvent.KEYCODE_DPAD_UP
            || code == KeyEvent.KEYCODE_DPAD_DOWN
            || code == KeyEvent.KEYCODE_MEDIA_REWIND
            || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        if (!ours) return false;

        // Actions run on the down event. With the episode panel open, every claimed key goes to
        // the panel handler instead of seeking or moving focus.
        if (event.getAction() == KeyEvent.ACTION_DOWN && instance != null) {
            if (instance.stremioChrome != null && instance.stremioChrome.isEpisodePanelOpen()) {
                instance.getActivity().runOnUiThread(() -> {
                    if (instance.stremioChrome != null) instance.stremioChrome.handlePanelKey(code);
                });
                return true;
            }
            instance.actOnKey(code);
            return true;
        }
        // For claimed keys the matching up event is also consumed, so the web view does not
        // receive a stray key release. Other actions, such as multiple-repeat events, are not
        // consumed.
        return event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * Identifiers for the controls that D-pad navigation can highlight. They are compared by value
     * only, and rowIndexOf and the row arrays give them their layout positions.
     */
    private static final int FOCUS_BACK = 0;
    private static final int FOCUS_PROGRESS = 1;
    private static final int FOCUS_REWIND = 2;
    private static final int FOCUS_PLAY = 3;
    private static final int FOCUS_FORWARD = 4;
    private static final int FOCUS_NEXT = 5;
    private static final int FOCUS_VOLUME_BTN = 6;
    private static final int FOCUS_VOLUME = 7;
    private static final int FOCUS_SPEED = 8;
    private static final int FOCUS_CAST = 9;
    private static final int FOCUS_SUB = 10;
    private static final int FOCUS_AUDIO = 11;
    private static final int FOCUS_EPISODES = 12;
    private static final int FOCUS_ASPECT = 13;

    /**
     * Delay before upgradeToMaxQualitySeamless runs after play starts.
     */
    private static final long QUALITY_UPGRADE_DELAY_MS = 6000L;

    /**
     * Left-to-right order within each row. moveChromeFocus walks these arrays, and firstVisibleIn
     * returns the earliest visible entry. Back, progress and the volume slider belong to neither
     * array.
     */
    private static final int[] FOCUS_CENTER_ROW = {FOCUS_REWIND, FOCUS_PLAY, FOCUS_FORWARD};
    private static final int[] FOCUS_BOTTOM_ROW = {
        FOCUS_NEXT, FOCUS_VOLUME_BTN, FOCUS_SPEED, FOCUS_CAST, FOCUS_SUB, FOCUS_AUDIO, FOCUS_EPISODES, FOCUS_ASPECT
    };

    /**
     * While chromeNav is false, left and right seek and down enters navigation. While it is true,
     * left and right move or adjust the control named by chromeFocus.
     */
    private int chromeFocus = FOCUS_PLAY;
    private boolean chromeNav = false;
    /**
     * One-shot gate for finalizeVideoTrackSelection. It also decides whether onTracksChanged runs
     * the subtitle and audio-list updates. releasePlayer resets it.
     */
    private boolean tracksConfigured = false;
    /**
     * Set once the user chooses an audio track, so automatic audio selection never overrides that
     * choice during the same playback.
     */
    private boolean userAudioPicked = false;
    /** Whether the one-shot HLS quality upgrade has run. */
    private boolean qualityUpgraded = false;
    /**
     * Once true, ensureSubtitlesEnabled does nothing, so automatic enabling happens at most once
     * per playback and never undoes a manual toggle.
     */
    private boolean subtitlesAutoApplied = false;
    /** Stream kind of the current play call; the quality upgrade only applies to HLS. */
    private String currentStreamKind = "hls";

    /**
     * A single runnable instance, so removeCallbacks in cancelQualityUpgrade matches what
     * scheduleQualityUpgrade posted.
     */
    private final Runnable qualityUpgradeRunnable = this::upgradeToMaxQualitySeamless;

    /**
     * Every action runs on the UI thread and first shows the controller, so any key press makes
     * the controls visible. Seeks go through the chrome's seekAndResume when the chrome exists,
     * otherwise straight to the player.
     */
    private void actOnKey(int code) {
        getActivity().runOnUiThread(() -> {
            if (player == null) return;
            if (playerView != null) playerView.showController();
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // In navigation mode, left on the volume slider lowers the volume by 8 and
                    // left on the progress bar seeks back 30 s; any other focus moves the
                    // highlight left. Outside navigation, left seeks back 10 s. Seeks are clamped
                    // at 0, so 25_000 minus 30_000 gives 0.
                    if (chromeNav) {
                        if (chromeFocus == FOCUS_VOLUME && stremioChrome != null) {
                            stremioChrome.adjustVolumeDelta(-8);
                        } else if (chromeFocus == FOCUS_PROGRESS) {
                            if (stremioChrome != null) {
                                stremioChrome.seekAndResume(Math.max(0, player.getCurrentPosition() - 30000));
                            } else {
                                player.seekTo(Math.max(0, player.getCurrentPosition() - 30000));
                            }
                        } else {
                            moveChromeFocus(-1);
                        }
                    } else {
                        if (stremioChrome != null) {
                            stremioChrome.seekAndResume(Math.max(0, player.getCurrentPosition() - 10000));
                        } else {
                            player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Forward seeks are clamped to the duration only when it is known and
                    // positive. With an unknown duration the target is position + 30_000 (or +
                    // 10_000) unclamped: at 3_590_000 in a 3_600_000 stream, +30 s gives
                    // 3_600_000.
                    if (chromeNav) {
                        if (chromeFocus == FOCUS_VOLUME && stremioChrome != null) {
                            stremioChrome.adjustVolumeDelta(8);
                        } else if (chromeFocus == FOCUS_PROGRESS) {
                            long dur = player.getDuration();
                            long next = player.getCurrentPosition() + 30000;
                            if (dur > 0) next = Math.min(next, dur);
                            if (stremioChrome != null) stremioChrome.seekAndResume(next);
                            else player.seekTo(next);
                        } else {
                            moveChromeFocus(1);
                        }
                    } else {
                        long dur = player.getDuration();
                        long next = player.getCurrentPosition() + 10000;
                        if (dur > 0) next = Math.min(next, dur);
                        if (stremioChrome != null) stremioChrome.seekAndResume(next);
                        else player.seekTo(next);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (chromeNav) {
                        // Moves one visible row up. If no row is above, moveChromeRow turns
                        // navigation off.
                        moveChromeRow(-1);
                        // Up past the back row left chrome navigation and cleared the highlight.
                        if (chromeNav) highlightChromeFocus();
                    } else if (playerView != null) playerView.showController();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // The first down press enters navigation on the first visible control of the
                    // center row, or FOCUS_PLAY if none is visible. Later presses move down a row.
                    if (!chromeNav) {
                        chromeNav = true;
                        chromeFocus = firstVisibleIn(FOCUS_CENTER_ROW, FOCUS_PLAY);
                    } else {
                        moveChromeRow(1);
                    }
                    highlightChromeFocus();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // In navigation mode, Enter-type keys and play/pause activate the focused
                    // control. Otherwise they toggle playback; setPlayWhenReady(true) is set
                    // before play so playback starts even after a pause.
                    if (chromeNav) activateChromeFocus();
                    else if (stremioChrome != null) {
                        stremioChrome.togglePlayPauseFromRemote();
                    } else {
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.setPlayWhenReady(true);
                            player.play();
                        }
                    }
                    break;
                // Dedicated play and pause media keys act on the player directly, even in
                // navigation mode or when the chrome exists.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    player.setPlayWhenReady(true);
                    player.play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    player.setPlayWhenReady(false);
                    player.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (stremioChrome != null) {
                        stremioChrome.seekAndResume(Math.max(0, player.getCurrentPosition() - 10000));
                    } else {
                        player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    long dur = player.getDuration();
                    long next = player.getCurrentPosition() + 10000;
                    if (dur > 0) next = Math.min(next, dur);
                    if (stremioChrome != null) stremioChrome.seekAndResume(next);
                    else player.seekTo(next);
                    break;
            }
            // Runs after every key so the play/pause icon matches the player's state after a
            // toggle or a seek.
            syncPlayPauseUi();
        });
    }

    /**
     * Only the center and bottom rows support horizontal movement. Back, progress and the volume
     * slider return null, so moveChromeFocus does nothing for them; left and right on progress and
     * volume are handled in actOnKey instead.
     */
    private int[] rowFor(int focus) {
        for (int f : FOCUS_CENTER_ROW) if (f == focus) return FOCUS_CENTER_ROW;
        for (int f : FOCUS_BOTTOM_ROW) if (f == focus) return FOCUS_BOTTOM_ROW;
        return null;
    }

    /** 0=top (back), 1=center, 2=progress, 3=bottom */
    private int rowIndexOf(int focus) {
        // The volume slider counts as the bottom row, so moving up or down from it follows the
        // same row walk, after moveChromeRow's slider special cases.
        if (focus == FOCUS_BACK) return 0;
        if (focus == FOCUS_PROGRESS) return 2;
        if (focus == FOCUS_VOLUME) return 3;
        for (int f : FOCUS_CENTER_ROW) if (f == focus) return 1;
        return 3;
    }

    /**
     * Steps in the direction of delta, skips hidden controls and stops at the row edge without
     * wrapping. Example: focus on FOCUS_SPEED (bottom index 2), delta -1, volume button hidden,
     * next visible: focus lands on FOCUS_NEXT. From index 0 with delta -1 the focus stays where it
     * is.
     */
    private void moveChromeFocus(int delta) {
        int[] row = rowFor(chromeFocus);
        if (row == null) return;
        int idx = -1;
        for (int i = 0; i < row.length; i++) {
            if (row[i] == chromeFocus) { idx = i; break; }
        }
        if (idx < 0) return;
        for (int step = 0; step < row.length; step++) {
            idx += delta;
            if (idx < 0 || idx >= row.length) return;
            if (!isChromeFocusVisible(row[idx])) continue;
            chromeFocus = row[idx];
            highlightChromeFocus();
            return;
        }
    }

    private void moveChromeRow(int delta) {
        // The volume slider sits as a sub-level under the volume button. Any vertical move from
        // the slider returns to the button, and down from the button goes to the slider when it is
        // visible.
        if (chromeFocus == FOCUS_VOLUME) {
            chromeFocus = FOCUS_VOLUME_BTN;
            return;
        }
        if (delta > 0 && chromeFocus == FOCUS_VOLUME_BTN && isChromeFocusVisible(FOCUS_VOLUME)) {
            chromeFocus = FOCUS_VOLUME;
            return;
        }
        // Walks rows 0 to 3 in the direction of delta and skips rows with no visible control.
        // Example: from FOCUS_PLAY (row 1) down, a visible progress bar gets focus; if it is
        // hidden, the first visible bottom-row control does.
        int row = rowIndexOf(chromeFocus);
        int target = row + delta;
        while (target >= 0 && target <= 3) {
            int candidate = focusForRow(target);
            if (candidate >= 0) {
                chromeFocus = candidate;
                return;
            }
            target += delta;
        }
        // Going above row 0 leaves navigation and clears the highlight. Going past row 3 leaves
        // the focus unchanged.
        if (target < 0) {
            chromeNav = false;
            clearChromeFocus();
        }
    }

    /**
     * Returns -1 when the row has no visible control, which tells moveChromeRow to try the next
     * row.
     */
    private int focusForRow(int row) {
        switch (row) {
            case 0: return isChromeFocusVisible(FOCUS_BACK) ? FOCUS_BACK : -1;
            case 1: return firstVisibleIn(FOCUS_CENTER_ROW, -1);
            case 2: return isChromeFocusVisible(FOCUS_PROGRESS) ? FOCUS_PROGRESS : -1;
            case 3: return firstVisibleIn(FOCUS_BOTTOM_ROW, -1);
            default: return -1;
        }
    }

    private int firstVisibleIn(int[] row, int fallback) {
        for (int f : row) if (isChromeFocusVisible(f)) return f;
        return fallback;
    }

    /**
     * Visibility is read live from the inflated layout, so controls that the chrome or layout has
     * hidden are skipped without extra bookkeeping. A missing view counts as hidden.
     */
    private boolean isChromeFocusVisible(int focus) {
        if (playerView == null) return false;
        switch (focus) {
            case FOCUS_BACK: return isViewVisible(R.id.apk_back);
            case FOCUS_PROGRESS: return isViewVisible(androidx.media3.ui.R.id.exo_progress);
            case FOCUS_REWIND: return isViewVisible(R.id.apk_rewind);
            case FOCUS_PLAY: return isViewVisible(R.id.apk_play_pause);
            case FOCUS_FORWARD: return isViewVisible(R.id.apk_forward);
            case FOCUS_NEXT: return isViewVisible(R.id.apk_next);
            case FOCUS_VOLUME_BTN: return isViewVisible(R.id.apk_volume_btn);
            case FOCUS_VOLUME: return isViewVisible(R.id.apk_volume);
            case FOCUS_SPEED: return isViewVisible(R.id.apk_speed);
            case FOCUS_CAST: return isViewVisible(R.id.apk_cast);
            case FOCUS_SUB: return isViewVisible(androidx.media3.ui.R.id.exo_subtitle);
            case FOCUS_AUDIO: return isViewVisible(R.id.apk_audio);
            case FOCUS_EPISODES: return isViewVisible(R.id.apk_episodes_btn);
            case FOCUS_ASPECT: return isViewVisible(R.id.apk_aspect);
            default: return false;
        }
    }

    /**
     * Assumes playerView is non-null; isChromeFocusVisible checks that before calling it.
     */
    private boolean isViewVisible(int id) {
        View v = playerView.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /**
     * The focused control is scaled to 118% at full opacity. Unfocused controls keep normal size
     * but are dimmed to 75% opacity, so the focused one stands out.
     */
    private void applyChromeHighlight(View v, boolean on) {
        if (v == null) return;
        float scale = on ? 1.18f : 1f;
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setAlpha(on ? 1f : 0.75f);
    }

    private void highlightChromeFocus() {
        if (playerView == null) return;
        // Clears first, then sets every control to focused or dimmed, so exactly one control, the
        // one matching chromeFocus, is enlarged.
        clearChromeFocus();
        ImageButton back = playerView.findViewById(R.id.apk_back);
        View progress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        ImageButton rewind = playerView.findViewById(R.id.apk_rewind);
        ImageButton playPause = playerView.findViewById(R.id.apk_play_pause);
        ImageButton forward = playerView.findViewById(R.id.apk_forward);
        ImageButton next = playerView.findViewById(R.id.apk_next);
        ImageButton volumeBtn = playerView.findViewById(R.id.apk_volume_btn);
        SeekBar volumeBar = playerView.findViewById(R.id.apk_volume);
        ImageButton speed = playerView.findViewById(R.id.apk_speed);
        ImageButton sub = playerView.findViewById(androidx.media3.ui.R.id.exo_subtitle);
        ImageButton episodes = playerView.findViewById(R.id.apk_episodes_btn);
        View cast = playerView.findViewById(R.id.apk_cast);
        ImageButton aspect = playerView.findViewById(R.id.apk_aspect);
        ImageButton audio = playerView.findViewById(R.id.apk_audio);

        applyChromeHighlight(back, chromeFocus == FOCUS_BACK);
        applyChromeHighlight(progress, chromeFocus == FOCUS_PROGRESS);
        applyChromeHighlight(rewind, chromeFocus == FOCUS_REWIND);
        applyChromeHighlight(playPause, chromeFocus == FOCUS_PLAY);
        applyChromeHighlight(forward, chromeFocus == FOCUS_FORWARD);
        applyChromeHighlight(next, chromeFocus == FOCUS_NEXT);
        applyChromeHighlight(volumeBtn, chromeFocus == FOCUS_VOLUME_BTN);
        applyChromeHighlight(volumeBar, chromeFocus == FOCUS_VOLUME);
        applyChromeHighlight(speed, chromeFocus == FOCUS_SPEED);
        applyChromeHighlight(cast, chromeFocus == FOCUS_CAST);
        applyChromeHighlight(sub, chromeFocus == FOCUS_SUB);
        applyChromeHighlight(audio, chromeFocus == FOCUS_AUDIO);
        applyChromeHighlight(episodes, chromeFocus == FOCUS_EPISODES);
        applyChromeHighlight(aspect, chromeFocus == FOCUS_ASPECT);
    }

    /**
     * Unlike applyChromeHighlight(false), this restores full opacity, so controls return to their
     * normal look once navigation ends.
     */
    private void clearChromeFocus() {
        if (playerView == null) return;
        ImageButton back = playerView.findViewById(R.id.apk_back);
        View progress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        ImageButton rewind = playerView.findViewById(R.id.apk_rewind);
        ImageButton playPause = playerView.findViewById(R.id.apk_play_pause);
        ImageButton forward = playerView.findViewById(R.id.apk_forward);
        ImageButton next = playerView.findViewById(R.id.apk_next);
        ImageButton volumeBtn = playerView.findViewById(R.id.apk_volume_btn);
        SeekBar volumeBar = playerView.findViewById(R.id.apk_volume);
        ImageButton speed = playerView.findViewById(R.id.apk_speed);
        ImageButton sub = playerView.findViewById(androidx.media3.ui.R.id.exo_subtitle);
        ImageButton audio = playerView.findViewById(R.id.apk_audio);
        ImageButton episodes = playerView.findViewById(R.id.apk_episodes_btn);
        View cast = playerView.findViewById(R.id.apk_cast);
        ImageButton aspect = playerView.findViewById(R.id.apk_aspect);
        for (View v : new View[]{ back, progress, rewind, playPause, forward, next,
            volumeBtn, volumeBar, speed, cast, sub, audio, episodes, aspect }) {
            applyChromeHighlight(v, false);
            if (v != null) v.setAlpha(1f);
        }
    }

    /**
     * Clicks only visible controls, so activating a control hidden since it was focused does
     * nothing.
     */
    private void performChromeClick(int id) {
        if (playerView == null) return;
        View v = playerView.findViewById(id);
        if (v != null && v.getVisibility() == View.VISIBLE) v.performClick();
    }

    /**
     * Progress and the volume slider have no case, so Enter on them does nothing. Speed works only
     * through the chrome, while next, subtitles, audio, episodes and aspect fall back to the
     * layout's own buttons or the local audio dialog.
     */
    private void activateChromeFocus() {
        if (player == null) return;
        switch (chromeFocus) {
            case FOCUS_BACK: performChromeClick(R.id.apk_back); break;
            case FOCUS_REWIND: performChromeClick(R.id.apk_rewind); break;
            case FOCUS_PLAY: performChromeClick(R.id.apk_play_pause); break;
            case FOCUS_FORWARD: performChromeClick(R.id.apk_forward); break;
            case FOCUS_NEXT:
                if (stremioChrome != null) stremioChrome.triggerNextEpisode();
                else performChromeClick(R.id.apk_next);
                break;
            case FOCUS_VOLUME_BTN: performChromeClick(R.id.apk_volume_btn); break;
            case FOCUS_SPEED:
                if (stremioChrome != null) stremioChrome.showSpeedPickerPublic();
                break;
            case FOCUS_CAST: performChromeClick(R.id.apk_cast); break;
            case FOCUS_SUB:
                if (stremioChrome != null) stremioChrome.showSubtitlePickerPublic();
                else performChromeClick(androidx.media3.ui.R.id.exo_subtitle);
                break;
            case FOCUS_AUDIO:
                if (stremioChrome != null) stremioChrome.showAudioPickerPublic();
                else showAudioTrackPicker();
                break;
            case FOCUS_EPISODES:
                if (stremioChrome != null) stremioChrome.toggleEpisodePanelPublic();
                else performChromeClick(R.id.apk_episodes_btn);
                break;
            case FOCUS_ASPECT:
                if (stremioChrome != null) stremioChrome.cycleResizeModePublic();
                else performChromeClick(R.id.apk_aspect);
                break;
        }
    }

    /**
     * If any text group is selected, text is disabled and text overrides cleared; otherwise a
     * default subtitle is enabled. Both branches set subtitlesAutoApplied, so the automatic step
     * will not override the manual choice.
     */
    private void toggleSubtitles() {
        if (player == null) return;
        try {
            Tracks tracks = player.getCurrentTracks();
            boolean selected = false;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_TEXT) continue;
                if (group.isSelected()) {
                    selected = true;
                    break;
                }
            }
            if (selected) {
                TrackSelectionParameters.Builder off = player.getTrackSelectionParameters().buildUpon();
                off.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                off.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                player.setTrackSelectionParameters(off.build());
                subtitlesAutoApplied = true;
            } else {
                enableDefaultSubtitles(tracks);
                subtitlesAutoApplied = true;
            }
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void play(PluginCall call) {
        // The URL is the only required argument. Every other option defaults to an empty string,
        // zero or false.
        String url = call.getString("url", "").trim();
        if (url.isEmpty()) {
            call.reject("url required");
            return;
        }

        String referer = call.getString("referer", "").trim();
        String origin = call.getString("origin", "").trim();
        String cookie = call.getString("cookie", "").trim();
        String authorization = call.getString("authorization", "").trim();
        String guestId = call.getString("guestId", "").trim();
        // The stream kind defaults to "mkv". When the caller gives "mp4" but the URL contains
        // ".mkv", Matroska wins. An empty kind or "direct" is inferred from URL substrings,
        // checked in order with the first match winning: for example ".../index.m3u8?token=1"
        // becomes "hls".
        String kind = call.getString("kind", "mkv").trim().toLowerCase();
        if ("mp4".equals(kind)) {
            String lowUrl = url.toLowerCase();
            if (lowUrl.contains(".mkv")) kind = "mkv";
        } else if (kind.isEmpty() || "direct".equals(kind)) {
            String lowUrl = url.toLowerCase();
            if (lowUrl.contains(".m3u8")) kind = "hls";
            else if (lowUrl.contains(".mkv")) kind = "mkv";
            else if (lowUrl.contains(".ts") || lowUrl.contains(".mpegts")) kind = "ts";
            else if (lowUrl.contains(".mp4") || lowUrl.contains(".m4v")) kind = "mp4";
            else if (lowUrl.contains(".debrid.it") || lowUrl.contains("alldebrid.com")) {
                // Debrid-hosted URLs with none of the known extensions end up as "mkv", the same
                // as the final fallback.
                if (kind.isEmpty() || "direct".equals(kind)) kind = "mkv";
            } else {
                kind = "mkv";
            }
        }
        // Any kind outside the five accepted values is forced to "mkv", so a caller value such as
        // "webm" plays through the Matroska path.
        if (!"hls".equals(kind) && !"ts".equals(kind) && !"mpegts".equals(kind) && !"mp4".equals(kind) && !"mkv".equals(kind)) {
            kind = "mkv";
        }
        final String streamKind = kind;

        // Set on the calling thread before the UI work is posted. The track-selection helpers read
        // it through isDirectFileStream.
        currentStreamKind = streamKind;

        // All call arguments are read here, before the UI-thread hop, and captured by the lambda.
        int topPx = call.getInt("topPx", 0);
        int heightPx = call.getInt("heightPx", 0);
        long startMs = call.getLong("startMs", 0L);
        String layout = call.getString("layout", "watch").trim().toLowerCase();
        boolean phoneFullscreen = call.getBoolean("phoneFullscreen", false);
        phoneLayout = phoneFullscreen;
        String title = call.getString("title", "");
        String qualityLabel = call.getString("qualityLabel", "").trim();
        JSObject episodeContext = call.getObject("episodeContext");
        JSArray subtitles = call.getArray("subtitles", null);

        getActivity().runOnUiThread(() -> {
            try {
                currentPlayUrl = url;
                currentPlayTitle = title != null ? title : "";
                // Live treatment drives the cast media description. TS streams count as live even
                // when the layout is not "live".
                currentLiveStream = "live".equals(layout) || "ts".equals(streamKind) || "mpegts".equals(streamKind);
                // The cast manager gets the new media before the local player is rebuilt, so a
                // running cast session can switch to the same URL.
                if (castManager != null) {
                    castManager.setMedia(url, currentPlayTitle, PlayerCastManager.mimeForStreamKind(streamKind), currentLiveStream);
                }
                // Releases the previous player, media session and chrome, and resets the one-shot
                // flags, before anything new is built. Without this, old listeners and flags would
                // carry over into the new playback.
                releasePlayer();

                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                int screenW = dm.widthPixels;
                int screenH = dm.heightPixels;
                boolean fullscreen = "fullscreen".equals(layout);
                // Fullscreen ignores topPx and uses the full height. Otherwise an explicit
                // heightPx wins over the computed height.
                int effectiveTop = fullscreen ? 0 : topPx;
                int playerH;
                if (fullscreen) {
                    playerH = ViewGroup.LayoutParams.MATCH_PARENT;
                } else if (heightPx > 0) {
                    playerH = heightPx;
                } else {
                    playerH = computePlayerHeight(screenW, screenH, layout, topPx);
                }
                // Builds or repositions the overlay. It leaves the overlay hidden until setup
                // below finishes.
                ensureOverlay(effectiveTop, playerH, layout);

                // One data source factory, built from the request values, serves both the default
                // and the HLS media source factories, so progressive and HLS requests both go
                // through it.
                DataSource.Factory streamFactory = new ApkCdnDataSource.Factory(referer, origin, cookie, authorization, guestId);
                // Decoder fallback lets Media3 try another decoder when the preferred one fails to
                // initialize.
                DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(getContext()).setEnableDecoderFallback(true);
                AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
                // Buffers between 15 s and 50 s, starts playback after 600 ms of media and resumes
                // after a rebuffer at 1.5 s. Time thresholds take priority over byte-size limits.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15_000, 50_000, 600, 1_500)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
                // Seek increments match the 10 s D-pad seeks. Passing true with the audio
                // attributes lets the player manage audio focus, and the noisy flag pauses
                // playback when audio output becomes noisy, such as a headphone unplug.
                player = new ExoPlayer.Builder(getContext(), renderersFactory)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(streamFactory))
                    .setLoadControl(loadControl)
                    .setSeekBackIncrementMs(10_000)
                    .setSeekForwardIncrementMs(10_000)
                    .setAudioAttributes(audioAttr, true)
                    .setHandleAudioBecomingNoisy(true)
                    .build();

                if (mediaSession != null) {
                    mediaSession.release();
                    mediaSession = null;
                }
                // Platform media session, starts out buffering until the player reports state.
                mediaSession = new MediaSession(getContext(), "BririRoPlayer");
                mediaSession.setActive(true);
                // Sets the actions the platform session advertises. updateMediaSessionState
                // republishes the same set with every state change.
                long mediaActions = PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_SEEK_TO
                    | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_FAST_FORWARD
                    | PlaybackState.ACTION_REWIND;
                PlaybackState.Builder psb = new PlaybackState.Builder().setActions(mediaActions);
                psb.setState(PlaybackState.STATE_BUFFERING, 0, 1f);
                mediaSession.setPlaybackState(psb.build());

                // Applied before the media is set, so the first track selection already uses the
                // fast-start caps.
                applyFastStartTrackSelection();

                // With chunkless preparation off, the HLS source loads media chunks during
                // preparation to learn track formats instead of relying only on playlist
                // attributes.
                HlsMediaSource.Factory hlsFactory =
                    new HlsMediaSource.Factory(streamFactory)
                        .setAllowChunklessPreparation(false);

                // Phone layout fills the view and may crop. Fullscreen and other layouts fit the
                // whole frame.
                int resizeMode;
                if (fullscreen) {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                } else if ("phone".equals(layout)) {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                } else {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                }
                playerView.setResizeMode(resizeMode);

                playerView.setPlayer(player);
                playerView.setShowSubtitleButton(true);
                if (playerView.getSubtitleView() != null) {
                    playerView.getSubtitleView().setApplyEmbeddedStyles(true);
                    playerView.getSubtitleView().setApplyEmbeddedFontSizes(true);
                }

                // Posted to the view's message queue, so the chrome is wired after the current
                // block has attached the new player to the view.
                playerView.post(() -> {
                    wireControls(title, episodeContext);
                    syncPlayPauseUi();
                });
                if (!qualityLabel.isEmpty()) showQualityBadge(qualityLabel);
                // Each play starts outside D-pad navigation with focus on play/pause.
                chromeNav = false;
                chromeFocus = FOCUS_PLAY;
                syncPlayPauseUi();

                MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
                String lowUrl = url.toLowerCase();
                boolean debridCdn = lowUrl.contains(".debrid.it") || lowUrl.contains("alldebrid.com");
                // MIME hints: TS and HLS are always set. Progressive types are set only when the
                // URL and kind agree. Debrid URLs get only the MP4 hint, so a debrid "mkv" stream
                // is left for Media3 to detect, as is a non-debrid "mp4" whose URL lacks ".mp4" or
                // ".m4v".
                if ("ts".equals(streamKind) || "mpegts".equals(streamKind)) {
                    item.setMimeType(MimeTypes.VIDEO_MP2T);
                } else if ("hls".equals(streamKind)) {
                    item.setMimeType(MimeTypes.APPLICATION_M3U8);
                } else if (!debridCdn) {
                    if ("mp4".equals(streamKind) && (lowUrl.contains(".mp4") || lowUrl.contains(".m4v"))) {
                        item.setMimeType(MimeTypes.VIDEO_MP4);
                    } else if ("mkv".equals(streamKind)) {
                        item.setMimeType(MimeTypes.VIDEO_MATROSKA);
                    }
                    // otherwise leave the MIME type unset so Media3 sniffs the container
                } else if ("mp4".equals(streamKind) && (lowUrl.contains(".mp4") || lowUrl.contains(".m4v"))) {
                    item.setMimeType(MimeTypes.VIDEO_MP4);
                }

                // Subtitle files from the caller are attached as sideloaded tracks on the media
                // item.
                List<MediaItem.SubtitleConfiguration> subs = buildSubtitles(subtitles);
                if (!subs.isEmpty()) item.setSubtitleConfigurations(subs);

                MediaItem mediaItem = item.build();
                // HLS uses the explicitly configured HLS factory. Other kinds go through the
                // DefaultMediaSourceFactory given to the builder.
                if ("hls".equals(streamKind)) {
                    player.setMediaSource(hlsFactory.createMediaSource(mediaItem));
                } else {
                    player.setMediaItem(mediaItem);
                }
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                // Seeking before prepare makes the first load start at startMs instead of at zero.
                if (startMs > 0) player.seekTo(startMs);
                player.prepare();
                player.play();
                // finalizeVideoTrackSelection marks qualityUpgraded at the first READY state, so
                // this delayed upgrade only acts on HLS streams that have not reached READY within
                // 6 s.
                scheduleQualityUpgrade();

                // Captured so this listener always updates the session created together with this
                // player.
                MediaSession ms = mediaSession;
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        // READY can occur many times, after seeks or rebuffering, so "ready" is
                        // sent each time. The finalize step inside is one-shot.
                        if (state == Player.STATE_READY) {
                            finalizeVideoTrackSelection();
                            notifyListeners("ready", buildReadyPayload());
                        }
                        if (state == Player.STATE_ENDED) {
                            notifyListeners("ended", new JSObject());
                        }
                        updateMediaSessionState(ms, state);
                    }

                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                        syncPlayPauseUi();
                        updateMediaSessionState(ms, player != null ? player.getPlaybackState() : Player.STATE_IDLE);
                    }

                    @Override
                    public void onTracksChanged(Tracks tracks) {
                        // Before finalizing, track changes only trigger finalize once the player
                        // is READY. After that, they keep subtitles armed and republish the audio
                        // list.
                        if (!tracksConfigured) {
                            if (player.getPlaybackState() == Player.STATE_READY) {
                                finalizeVideoTrackSelection();
                            }
                            return;
                        }
                        ensureSubtitlesEnabled(tracks);
                        if (tracksConfigured) notifyAudioTracksChanged();
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        // Errors are logged with the kind and URL. The JavaScript payload carries
                        // a readable message plus a codec flag when the failure looks like a
                        // decoder or audio-format problem.
                        Log.e("ExoPlayerPlugin", "playback error kind=" + streamKind + " url=" + url, error);
                        JSObject err = new JSObject();
                        err.put("message", playbackErrorMessage(error));
                        if (isCodecPlaybackError(error)) {
                            err.put("codec", true);
                        }
                        notifyListeners("error", err);
                    }
                });

                // The overlay is raised above the web view, shown, and the web layer's input is
                // blocked so touches and focus stay with the player.
                overlay.bringToFront();
                overlay.setVisibility(View.VISIBLE);
                setWebLayerBlocked(true);
                if (fullscreen) enterFullscreen(phoneFullscreen);
                // The call resolves once setup has finished, not when playback starts. Later
                // failures reach JavaScript as "error" events.
                call.resolve();
            } catch (Exception e) {
                // Any exception during setup rejects the call with its message, or with a generic
                // text when there is none.
                call.reject(e.getMessage() != null ? e.getMessage() : "exo play failed");
            }
        });
    }

    /**
     * The chrome keeps its own play/pause button in sync. Without the chrome, the stock exo_play
     * and exo_pause buttons are swapped so only one shows.
     */
    private void syncPlayPauseUi() {
        if (stremioChrome != null) {
            stremioChrome.syncPlayPause();
            return;
        }
        if (playerView == null || player == null) return;
        try {
            ImageButton play = playerView.findViewById(androidx.media3.ui.R.id.exo_play);
            ImageButton pause = playerView.findViewById(androidx.media3.ui.R.id.exo_pause);
            boolean playing = player.isPlaying();
            if (play != null) play.setVisibility(playing ? View.GONE : View.VISIBLE);
            if (pause != null) pause.setVisibility(playing ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {}
    }

    /** True for progressive file streams (MP4/MKV/TS). */
    private boolean isDirectFileStream() {
        // "mpegts" counts as a direct file here even though play only produces it when the caller
        // passes it.
        return "mp4".equals(currentStreamKind) || "mkv".equals(currentStreamKind)
            || "ts".equals(currentStreamKind) || "mpegts".equals(currentStreamKind);
    }

    /** Set from the capabilities probe; lets direct files use 4K HEVC. */
    private static boolean devicePremiumPlayback = false;

    /**
     * Premium 4K HEVC selection applies only to progressive files, never to HLS.
     */
    private boolean preferPremiumDirectVideo() {
        return devicePremiumPlayback && isDirectFileStream();
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // The capabilities probe runs on the UI thread. A missing premium4kHdr key leaves premium
        // playback off.
        getActivity().runOnUiThread(() -> {
            try {
                JSObject caps = DeviceCapabilities.probe(getContext());
                devicePremiumPlayback = caps.has("premium4kHdr") && caps.getBool("premium4kHdr");
                call.resolve(caps);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "capabilities failed");
            }
        });
    }

    /**
     * Initial track selection: up to 1080p / 12 Mbps, with codec preferences depending
     * on stream kind; premium devices may use 4K HEVC for non-debrid direct files.
     */
    private void applyFastStartTrackSelection() {
        // Every kind starts with caps of 1920x1080, 60 fps and 12 Mbps, no minimum size, and no
        // pinned video override, so playback can start on a modest track. Audio prefers AAC,
        // English, at most 320 kbps and 6 channels.
        if (player == null) return;
        try {
            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                .setMinVideoSize(0, 0)
                .setMaxVideoSize(1920, 1080)
                .setMaxVideoFrameRate(60);
            TrackSelectionParameters.Builder b = builder.setMaxVideoBitrate(12_000_000)
                .setForceHighestSupportedBitrate(false)
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            if (isDirectFileStream()) {
                // Debrid direct files are held to H.264 at 1080p/12 Mbps. Other premium direct
                // files prefer HEVC up to 3840x2160 and 40 Mbps. Remaining direct files prefer
                // H.264 under the default caps, and HLS lists H.264 before HEVC.
                boolean debridFile = currentPlayUrl != null && (
                    currentPlayUrl.toLowerCase().contains(".debrid.it")
                    || currentPlayUrl.toLowerCase().contains("alldebrid.com"));
                if (debridFile) {
                    b.setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_MP4);
                    b.setMaxVideoSize(1920, 1080);
                    b.setMaxVideoBitrate(12_000_000);
                } else if (preferPremiumDirectVideo()) {
                    // Premium devices: prefer HEVC and allow 4K.
                    b.setPreferredVideoMimeTypes(MimeTypes.VIDEO_H265, MimeTypes.VIDEO_H264, MimeTypes.VIDEO_MP4);
                    b.setMaxVideoSize(3840, 2160);
                    b.setMaxVideoBitrate(40_000_000);
                } else {
                    b.setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_MP4);
                }
            } else {
                b.setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265, MimeTypes.VIDEO_MP4);
            }
            b.setPreferredAudioMimeTypes(MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_MP4)
                    .setPreferredAudioLanguage("en")
                    .setMaxAudioBitrate(320_000)
                    .setMaxAudioChannelCount(6);
            player.setTrackSelectionParameters(b.build());
        } catch (Exception ignored) {}
    }

    private void cancelQualityUpgrade() {
        // Removal is keyed on the single runnable field, so it cancels whatever
        // scheduleQualityUpgrade posted.
        if (playerView != null) playerView.removeCallbacks(qualityUpgradeRunnable);
    }

    private void scheduleQualityUpgrade() {
        // Cancels first, so repeated scheduling leaves exactly one pending upgrade.
        cancelQualityUpgrade();
        if (playerView != null) playerView.postDelayed(qualityUpgradeRunnable, QUALITY_UPGRADE_DELAY_MS);
    }

    /**
     * One-shot switch of an HLS stream to the highest quality, then reports the new height.
     */
    private void upgradeToMaxQualitySeamless() {
        // Runs only once per playback and only for HLS. Setting the flag before the work means a
        // failure inside is not retried.
        if (player == null || qualityUpgraded || !"hls".equals(currentStreamKind)) return;
        qualityUpgraded = true;
        cancelQualityUpgrade();
        try {
            // applyBestVideoTrack first replaces these parameters with
            // applyCompatibleTrackSelection's, then pins one track. The net result is the
            // compatible caps plus a video override on the highest-scoring track.
            applyMaxQualityTrackSelection();
            applyBestVideoTrack(player.getCurrentTracks());
            Tracks after = player.getCurrentTracks();
            // The badge and the "qualityUpgraded" payload report the height read from the current
            // tracks right after the new parameters are set.
            String label = selectedVideoQualityLabel(after);
            if (!label.isEmpty()) showQualityBadge(label);
            JSObject payload = buildReadyPayload();
            notifyListeners("qualityUpgraded", payload);
        } catch (Exception ignored) {}
    }

    /**
     * Conservative defaults: HLS requires at least 720p and the highest bitrate,
     * direct files have no minimum size.
     */
    private void applyCompatibleTrackSelection() {
        // Both kinds are capped at 1080p, 60 fps and 12 Mbps. HLS also requires at least 1280x720
        // and forces the highest supported bitrate. Audio language preference and existing
        // overrides carry over because the builder starts from the current parameters.
        if (player == null) return;
        try {
            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                .setMinVideoSize(isDirectFileStream() ? 0 : 1280, isDirectFileStream() ? 0 : 720)
                .setMaxVideoSize(1920, 1080)
                .setMaxVideoFrameRate(60);
            TrackSelectionParameters.Builder b = builder.setMaxVideoBitrate(12_000_000)
                .setForceHighestSupportedBitrate(!isDirectFileStream());
            if (isDirectFileStream()) {
                if (preferPremiumDirectVideo()) {
                    b.setPreferredVideoMimeTypes(MimeTypes.VIDEO_H265, MimeTypes.VIDEO_H264, MimeTypes.VIDEO_MP4);
                } else {
                    b.setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_MP4);
                }
            } else {
                b.setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265, MimeTypes.VIDEO_MP4);
            }
            b.setPreferredAudioMimeTypes(MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_MP4)
                    .setMaxAudioBitrate(320_000)
                    .setMaxAudioChannelCount(6);
            player.setTrackSelectionParameters(b.build());
        } catch (Exception ignored) {}
    }

    private void applyMaxQualityTrackSelection() {
        // The most permissive profile: 20 Mbps but still at most 1080p, with the highest supported
        // bitrate forced and video overrides cleared.
        if (player == null) return;
        try {
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon()
                .setMinVideoSize(0, 0)
                .setMaxVideoSize(1920, 1080)
                .setMaxVideoFrameRate(60)
                .setMaxVideoBitrate(20_000_000)
                .setForceHighestSupportedBitrate(true)
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265, MimeTypes.VIDEO_MP4)
                .setPreferredAudioMimeTypes(MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_MP4)
                .setMaxAudioBitrate(320_000)
                .setMaxAudioChannelCount(6);
            player.setTrackSelectionParameters(b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Overrides the video selection with the highest-scoring supported track,
     * preferring 720p and up (or unknown height) and falling back to any track.
     */
    private void applyBestVideoTrack(Tracks tracks) {
        // Applies the compatible caps first, then pins one track. Tracks with a known height below
        // 720 can only win through the fallback, which is used when no 720p-or-better or
        // unknown-height track exists.
        if (player == null) return;
        applyCompatibleTrackSelection();
        TrackGroup bestGroup = null;
        int bestIndex = -1;
        int bestScore = Integer.MIN_VALUE;
        TrackGroup anyGroup = null;
        int anyIndex = -1;
        int anyScore = Integer.MIN_VALUE;
        try {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_VIDEO || !group.isSupported()) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSupported(i)) continue;
                    Format fmt = group.getTrackFormat(i);
                    int h = fmt.height > 0 ? fmt.height : 0;
                    int w = fmt.width > 0 ? fmt.width : 0;
                    int br = fmt.bitrate > 0 ? fmt.bitrate : 0;
                    // Height dominates the score, then width, then bitrate in kbps, plus a bonus
                    // of 50_000 for 1080p and up or 10_000 for 720p and up. Example: 1920x1080 at
                    // 5 Mbps scores 10_800_000 + 19_200 + 5_000 + 50_000 = 10_874_200, while
                    // 1280x720 at 3 Mbps scores 7_225_800.
                    int score = h * 10_000 + w * 10 + br / 1000;
                    if (h >= 1080) score += 50_000;
                    else if (h >= 720) score += 10_000;
                    if (score > anyScore) {
                        anyScore = score;
                        anyGroup = group.getMediaTrackGroup();
                        anyIndex = i;
                    }
                    // Tracks of unknown height (0) are not skipped here, so they compete for best
                    // on width and bitrate alone.
                    if (h > 0 && h < 720) {
                        continue;
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        bestGroup = group.getMediaTrackGroup();
                        bestIndex = i;
                    }
                }
            }
            if (bestGroup == null) {
                bestGroup = anyGroup;
                bestIndex = anyIndex;
            }
            if (bestGroup == null || bestIndex < 0) return;
            TrackSelectionParameters.Builder tb = player.getTrackSelectionParameters().buildUpon();
            // Clears earlier video overrides so only the chosen track is pinned.
            tb.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            tb.setOverrideForType(new TrackSelectionOverride(bestGroup, bestIndex));
            player.setTrackSelectionParameters(tb.build());
        } catch (Exception ignored) {}
    }

    /** Selects the best-scoring audio track unless the user already picked one. */
    private void applyBestAudioTrack(Tracks tracks) {
        // Skipped entirely once the user has picked a track. It otherwise pins the highest-scoring
        // supported audio track; ties keep the first one found.
        if (player == null || userAudioPicked) return;
        TrackGroup bestGroup = null;
        int bestIndex = -1;
        int bestScore = Integer.MIN_VALUE;
        try {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_AUDIO || !group.isSupported()) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSupported(i)) continue;
                    Format fmt = group.getTrackFormat(i);
                    int score = audioTrackScore(fmt);
                    if (score > bestScore) {
                        bestScore = score;
                        bestGroup = group.getMediaTrackGroup();
                        bestIndex = i;
                    }
                }
            }
            if (bestGroup == null || bestIndex < 0) return;
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            // setOverrideForType replaces any existing audio override, so no separate clear is
            // needed.
            b.setOverrideForType(new TrackSelectionOverride(bestGroup, bestIndex));
            player.setTrackSelectionParameters(b.build());
        } catch (Exception ignored) {}
    }

    private static int audioTrackScore(Format fmt) {
        // English is worth 500, AAC 100, a sample rate of 48 kHz or less 50 (above that costs
        // 200), and mono or stereo 10. Example: English AAC 48 kHz stereo scores 660, English 48
        // kHz 5.1 in another codec 550, and non-English AAC at 96 kHz -100.
        int score = 0;
        String lang = fmt.language != null ? fmt.language.toLowerCase() : "";
        String label = fmt.label != null ? fmt.label.toLowerCase() : "";
        if (lang.startsWith("en") || label.contains("english") || label.contains(" eng")) score += 500;
        String mime = fmt.sampleMimeType != null ? fmt.sampleMimeType.toLowerCase() : "";
        String codecs = fmt.codecs != null ? fmt.codecs.toLowerCase() : "";
        if (mime.contains("aac") || mime.contains("mp4a") || codecs.contains("mp4a.40.2")) score += 100;
        int sr = fmt.sampleRate;
        if (sr > 0 && sr <= 48_000) score += 50;
        else if (sr > 48_000) score -= 200;
        if (fmt.channelCount > 0 && fmt.channelCount <= 2) score += 10;
        return score;
    }

    /**
     * A flattened view of one supported audio track. The id is its position in the list
     * collectAudioRows builds, so ids only stay meaningful while the track list is unchanged.
     */
    private static final class AudioRow {
        int id;
        String label;
        String language;
        boolean selected;
        TrackGroup group;
        int trackIndex;
    }

    private List<AudioRow> collectAudioRows(Tracks tracks) {
        List<AudioRow> rows = new ArrayList<>();
        // Ids run from 0 across all supported audio tracks in group order. Unsupported tracks are
        // left out and do not use up an id.
        int id = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO || !group.isSupported()) continue;
            TrackGroup tg = group.getMediaTrackGroup();
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                AudioRow row = new AudioRow();
                row.group = tg;
                row.trackIndex = i;
                row.id = id++;
                Format fmt = group.getTrackFormat(i);
                row.language = fmt.language != null ? fmt.language : "";
                row.label = formatAudioLabel(fmt, i);
                row.selected = group.isTrackSelected(i);
                rows.add(row);
            }
        }
        return rows;
    }

    private static String formatAudioLabel(Format fmt, int index) {
        // Label order: the track's own label, then the language ("en..." becomes "English",
        // anything else is shown uppercased, e.g. "fr" gives "FR"), then "Track n" with a 1-based
        // index inside its group, so two groups can both show "Track 1".
        String label = fmt.label != null ? fmt.label.trim() : "";
        String lang = fmt.language != null ? fmt.language.trim() : "";
        if (!label.isEmpty()) return label;
        if (!lang.isEmpty()) {
            if (lang.toLowerCase().startsWith("en")) return "English";
            return lang.toUpperCase();
        }
        return "Track " + (index + 1);
    }

    private void selectAudioTrackInternal(TrackGroup group, int trackIndex) {
        // Pins the chosen track, marks the choice as the user's so automatic audio selection
        // stops, and republishes the track list to JavaScript.
        if (player == null || group == null || trackIndex < 0) return;
        try {
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            b.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
            b.setOverrideForType(new TrackSelectionOverride(group, trackIndex));
            player.setTrackSelectionParameters(b.build());
            userAudioPicked = true;
            notifyAudioTracksChanged();
        } catch (Exception ignored) {}
    }

    /**
     * Returns an empty array when no player exists. The ids match those selectAudioTrack resolves.
     */
    private JSArray buildAudioTracksArray() {
        JSArray arr = new JSArray();
        if (player == null) return arr;
        for (AudioRow row : collectAudioRows(player.getCurrentTracks())) {
            JSObject o = new JSObject();
            o.put("id", row.id);
            o.put("label", row.label);
            o.put("language", row.language);
            o.put("selected", row.selected);
            arr.put(o);
        }
        return arr;
    }

    private void notifyAudioTracksChanged() {
        JSObject payload = new JSObject();
        payload.put("tracks", buildAudioTracksArray());
        notifyListeners("audioTracksChanged", payload);
    }

    private void showAudioTrackPicker() {
        if (player == null) return;
        List<AudioRow> rows = collectAudioRows(player.getCurrentTracks());
        // The dialog is shown only when there is more than one choice. The checked row is the last
        // selected one, or the first row when none is selected.
        if (rows.size() <= 1) return;
        String[] labels = new String[rows.size()];
        int checked = 0;
        for (int i = 0; i < rows.size(); i++) {
            labels[i] = rows.get(i).label;
            if (rows.get(i).selected) checked = i;
        }
        new AlertDialog.Builder(getActivity())
            .setTitle("Audio")
            .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                AudioRow row = rows.get(which);
                selectAudioTrackInternal(row.group, row.trackIndex);
                dialog.dismiss();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private static boolean isCodecPlaybackError(PlaybackException error) {
        // Decoder init, decoding, unsupported-format and exceeds-capabilities codes count as codec
        // errors, as does any error whose message chain names an audio codec.
        if (error == null) return false;
        int code = error.errorCode;
        if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || code == PlaybackException.ERROR_CODE_DECODING_FAILED
            || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
            || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) {
            return true;
        }
        return errorChainMentionsAudioCodec(error);
    }

    private static boolean errorChainMentionsAudioCodec(Throwable error) {
        // Walks the whole cause chain and matches case-insensitive substrings, so a wrapped
        // renderer exception is still recognized.
        for (Throwable t = error; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (msg == null) continue;
            String lower = msg.toLowerCase();
            if (lower.contains("mp4a-latm") || lower.contains("mp4a.40")
                || lower.contains("mediacodecaudiorenderer")
                || lower.contains("samplequeuemappingexception")
                || lower.contains("audio/mp4a")) {
                return true;
            }
        }
        return false;
    }

    private static String playbackErrorMessage(PlaybackException error) {
        if (error == null) return "playback error";
        // The audio check comes first, so an audio decoder failure gets the audio message even
        // when its error code is a generic decoding code.
        if (errorChainMentionsAudioCodec(error)) {
            return "Audio format not supported (mp4a) — trying next source";
        }
        if (isCodecPlaybackError(error)) {
            return "Video codec not supported on this device";
        }
        return error.getMessage() != null ? error.getMessage() : "playback error";
    }

    private void enableDefaultSubtitles(Tracks tracks) {
        if (player == null) return;
        // Picks the first supported text track whose language starts with "en" or is empty. The
        // search stops after the first text group that has any supported track, so that group's
        // first track is used when none of its tracks match.
        TrackGroup pickGroup = null;
        int pickIndex = 0;
        try {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_TEXT || !group.isSupported()) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSupported(i)) continue;
                    Format fmt = group.getTrackFormat(i);
                    String lang = fmt.language != null ? fmt.language.toLowerCase() : "";
                    if (lang.startsWith("en") || lang.isEmpty()) {
                        pickGroup = group.getMediaTrackGroup();
                        pickIndex = i;
                        break;
                    }
                    if (pickGroup == null) {
                        pickGroup = group.getMediaTrackGroup();
                        pickIndex = i;
                    }
                }
                if (pickGroup != null) break;
            }
            if (pickGroup == null) return;
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            // Re-enables the text type because toggleSubtitles may have disabled it, and then pins
            // the chosen track.
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            b.setOverrideForType(new TrackSelectionOverride(pickGroup, pickIndex));
            player.setTrackSelectionParameters(b.build());
        } catch (Exception ignored) {}
    }

    private void showQualityBadge(String label) {
        // Each call restarts the 3 s hide timer, so showing a new label keeps it visible for a
        // full 3 s.
        if (qualityBadgeView == null || label == null || label.isEmpty()) return;
        qualityBadgeView.setText(label);
        qualityBadgeView.setVisibility(View.VISIBLE);
        qualityBadgeView.bringToFront();
        qualityBadgeView.removeCallbacks(hideQualityBadge);
        qualityBadgeView.postDelayed(hideQualityBadge, 3000);
    }

    private static String formatHeightLabel(int h) {
        // Heights are rounded down to ladder labels: 2160 gives "4K", 1000 and 1080 give "1080p",
        // 800 gives "720p", 540 gives "480p". Below 200 the raw height is used, such as "150p".
        // Zero or negative gives an empty label.
        if (h <= 0) return "";
        if (h >= 2000) return "4K";
        // Map heights to common ladder labels.
        if (h >= 900) return "1080p";
        if (h >= 850) return "960p";
        if (h >= 650) return "720p";
        if (h >= 580) return "640p";
        if (h >= 450) return "480p";
        if (h >= 330) return "360p";
        if (h >= 200) return "240p";
        return h + "p";
    }

    private void finalizeVideoTrackSelection() {
        // Runs once per playback, at the first READY state. Audio is picked before
        // tracksConfigured is set.
        if (player == null || tracksConfigured) return;
        Tracks tracks = player.getCurrentTracks();
        applyBestAudioTrack(tracks);
        // Set before new video parameters are applied, so the track change they cause goes down
        // the configured path in onTracksChanged instead of re-entering here.
        tracksConfigured = true;
        // Marks the one-shot quality upgrade as done.
        qualityUpgraded = true;
        // HLS keeps adaptive video selection. Direct files are pinned to the best-scoring video
        // track.
        if (!"hls".equals(currentStreamKind)) {
            applyBestVideoTrack(tracks);
        }
        String fromTrack = selectedVideoQualityLabel(tracks);
        if (!fromTrack.isEmpty()) showQualityBadge(fromTrack);
        ensureSubtitlesEnabled(tracks);
        notifyAudioTracksChanged();
    }

    /**
     * Turns on a default subtitle track once, if text tracks exist and none is selected.
     */
    private void ensureSubtitlesEnabled(Tracks tracks) {
        // If text tracks exist and none is selected, a default is enabled. If one is already
        // selected it is simply marked done. With no text tracks the step stays armed, so a later
        // track change can still enable subtitles.
        if (player == null || subtitlesAutoApplied) return;
        try {
            boolean hasText = false;
            boolean selected = false;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_TEXT || !group.isSupported()) continue;
                if (group.length > 0) hasText = true;
                if (group.isSelected()) selected = true;
            }
            if (hasText && !selected) {
                enableDefaultSubtitles(tracks);
                subtitlesAutoApplied = true;
            } else if (selected) {
                subtitlesAutoApplied = true;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the largest height among selected, supported video tracks, falling back to the
     * player's current video format. It returns 0 when neither is known or reading fails.
     */
    private int selectedVideoHeight(Tracks tracks) {
        if (player == null) return 0;
        int bestH = 0;
        try {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_VIDEO || !group.isSupported()) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSelected(i) || !group.isTrackSupported(i)) continue;
                    Format fmt = group.getTrackFormat(i);
                    if (fmt.height > bestH) bestH = fmt.height;
                }
            }
            if (bestH <= 0 && player.getVideoFormat() != null) {
                bestH = player.getVideoFormat().height;
            }
            return bestH;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * videoHeight is included only when a positive height is known, so JavaScript must handle a
     * "ready" payload without it.
     */
    private JSObject buildReadyPayload() {
        JSObject ready = new JSObject();
        if (player != null) {
            int h = selectedVideoHeight(player.getCurrentTracks());
            if (h > 0) ready.put("videoHeight", h);
        }
        return ready;
    }

    /**
     * Same height lookup as selectedVideoHeight, turned into a ladder label through
     * formatHeightLabel.
     */
    private String selectedVideoQualityLabel(Tracks tracks) {
        if (player == null) return "";
        int bestH = 0;
        try {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_VIDEO || !group.isSupported()) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSelected(i) || !group.isTrackSupported(i)) continue;
                    Format fmt = group.getTrackFormat(i);
                    if (fmt.height > bestH) bestH = fmt.height;
                }
            }
            if (bestH <= 0 && player.getVideoFormat() != null) {
                bestH = player.getVideoFormat().height;
            }
            return formatHeightLabel(bestH);
        } catch (Exception ignored) {}
        return "";
    }

    private void wireControls(String title, JSObject episodeContext) {
        if (playerView == null || overlay == null) return;
        // releasePlayer sets the chrome to null, so each play call attaches a new chrome to the
        // new player. Its callbacks send close through exitFromBack and episode actions and other
        // events to JavaScript listeners.
        if (stremioChrome == null) {
            stremioChrome = new StremioPlayerChrome();
        }
        try {
            stremioChrome.attach(player, playerView, overlay, new StremioPlayerChrome.Callbacks() {
            @Override
            public void onClose() {
                exitFromBack();
            }

            @Override
            public void onNextEpisode() {
                JSObject payload = new JSObject();
                notifyListeners("nextEpisode", payload);
            }

            @Override
            public void onSelectEpisode(int season, int episode) {
                JSObject payload = new JSObject();
                payload.put("season", season);
                payload.put("episode", episode);
                notifyListeners("selectEpisode", payload);
            }

            @Override
            public void notify(String event, JSObject payload) {
                notifyListeners(event, payload);
            }
            });
            stremioChrome.setCastManager(castManager);
            stremioChrome.setPipHandler(
                () -> enterPictureInPicture(),
                showPipForLayout()
            );
            // Any exception while attaching or wiring the chrome is swallowed, so playback
            // continues without it.
            stremioChrome.wire(title, episodeContext);
            // TV-specific focus wiring is applied only in television UI mode.
            if (isTvDevice()) stremioChrome.wireTvFocus();
        } catch (Exception ignored) {}
    }

    private void setWebLayerBlocked(boolean blocked) {
        try {
            if (getBridge() == null) return;
            WebView webView = getBridge().getWebView();
            if (webView == null) return;
            // Disabling the web view and its clicks while the overlay is up keeps taps from
            // reaching the page underneath. Focus then moves to the overlay.
            webView.setEnabled(!blocked);
            webView.setClickable(!blocked);
            if (blocked && overlay != null) overlay.requestFocus();
        } catch (Exception ignored) {}
    }

    private List<MediaItem.SubtitleConfiguration> buildSubtitles(JSArray arr) {
        List<MediaItem.SubtitleConfiguration> out = new ArrayList<>();
        if (arr == null) return out;
        boolean first = true;
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject so = arr.getJSONObject(i);
                String subUrl = so.optString("url", "").trim();
                // Entries without a URL beginning with "http" are skipped, as are malformed
                // entries.
                if (subUrl.isEmpty() || !subUrl.startsWith("http")) continue;
                String lang = so.optString("lang", "");
                String label = so.optString("label", lang);
                String mime = so.optString("mime", "");
                // When no MIME type is given it is guessed from the URL: ".srt" gives SubRip,
                // ".ass" or ".ssa" gives SSA, anything else WebVTT.
                if (mime.isEmpty()) {
                    String low = subUrl.toLowerCase();
                    if (low.contains(".srt")) mime = MimeTypes.APPLICATION_SUBRIP;
                    else if (low.contains(".ass") || low.contains(".ssa")) mime = MimeTypes.TEXT_SSA;
                    else mime = MimeTypes.TEXT_VTT;
                }
                MediaItem.SubtitleConfiguration.Builder b =
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                        .setMimeType(mime)
                        .setLanguage(lang.isEmpty() ? null : lang)
                        .setLabel(label.isEmpty() ? null : label);
                // Only the first valid subtitle gets the default selection flag, and the label
                // falls back to the language.
                if (first) {
                    b.setSelectionFlags(C.SELECTION_FLAG_DEFAULT);
                    first = false;
                }
                out.add(b.build());
            } catch (Exception ignored) {}
        }
        return out;
    }

    private void enterFullscreen(boolean phonePortraitOk) {
        try {
            // TV and non-phone fullscreen lock to sensor landscape. Phone layouts that allow
            // portrait leave orientation to the system. System bars are hidden in every case.
            if (isTvDevice()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (phonePortraitOk) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            applyImmersiveBars(true);
        } catch (Exception ignored) {}
    }

    private boolean isTvDevice() {
        try {
            int uiMode = getContext().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK;
            // Television is detected from the UI mode type. Any failure reading it counts as not a
            // TV.
            return uiMode == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            return false;
        }
    }

    private void exitFullscreen() {
        try {
            if (isTvDevice()) {
                // On leaving fullscreen, TVs return to unspecified orientation while other devices
                // are locked to portrait, whatever they were using before.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            applyImmersiveBars(false);
        } catch (Exception ignored) {}
    }

    private void updateMediaSessionState(MediaSession ms, int exoState) {
        // Inactive or missing sessions are ignored. Playing maps to PLAYING at speed 1. Not
        // playing while buffering maps to BUFFERING, and every other case, including ENDED and
        // IDLE, maps to PAUSED at speed 0.
        if (ms == null || !ms.isActive()) return;
        try {
            boolean playing = player != null && player.isPlaying();
            long pos = player != null ? player.getCurrentPosition() : 0;
            int state = playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            if (!playing && exoState == Player.STATE_BUFFERING) state = PlaybackState.STATE_BUFFERING;
            PlaybackState.Builder psb = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO
                    | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND)
                .setState(state, pos, playing ? 1f : 0f);
            ms.setPlaybackState(psb.build());
        } catch (Exception ignored) {}
    }

    private void applyImmersiveBars(boolean immersive) {
        getActivity().runOnUiThread(() -> {
            try {
                // API 30 and later uses the insets controller, with bars coming back briefly on
                // swipe. Older versions use the legacy immersive-sticky flags, and leaving
                // immersive mode keeps only the stable-layout flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController ctrl = getActivity().getWindow().getInsetsController();
                    if (ctrl == null) return;
                    if (immersive) {
                        ctrl.hide(WindowInsets.Type.systemBars());
                        ctrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    } else {
                        ctrl.show(WindowInsets.Type.systemBars());
                    }
                    return;
                }
                View decor = getActivity().getWindow().getDecorView();
                if (immersive) {
                    decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                } else {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            } catch (Exception ignored) {}
        });
    }

    private int computePlayerHeight(int screenW, int screenH, String layout, int topPx) {
        // Height is the 16:9 height of the screen width, at least 200 dp. Example on a 1080x2340
        // screen at density 3: aspect 607, minimum 600, so 607. A "live" layout with topPx 300
        // gets max(607, min(2340-300-187, 1170)) = 1170. A "phone" layout is capped at 78% of the
        // screen, here 1825, giving 607.
        int aspectH = (int) (screenW * 9f / 16f);
        int minH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
            getContext().getResources().getDisplayMetrics());
        aspectH = Math.max(aspectH, minH);

        if ("live".equals(layout)) {
            int avail = screenH - topPx - (int) (screenH * 0.08f);
            return Math.max(aspectH, Math.min(avail, (int) (screenH * 0.5f)));
        }
        if ("phone".equals(layout)) {
            int maxH = (int) (screenH * 0.78f);
            return Math.min(Math.max(aspectH, minH), maxH);
        }
        return Math.max(aspectH, minH);
    }

    @PluginMethod
    public void getAudioTracks(PluginCall call) {
        // Runs on the UI thread because the player's track state is read there. With no player it
        // resolves with an empty list.
        getActivity().runOnUiThread(() -> {
            JSObject res = new JSObject();
            res.put("tracks", buildAudioTracksArray());
            call.resolve(res);
        });
    }

    @PluginMethod
    public void selectAudioTrack(PluginCall call) {
        // The id refers to the list from getAudioTracks or audioTracksChanged. The default -1
        // never matches, because ids start at 0, so a missing id rejects with "track not found".
        int id = call.getInt("id", -1);
        getActivity().runOnUiThread(() -> {
            if (player == null) {
                call.reject("no player");
                return;
            }
            for (AudioRow row : collectAudioRows(player.getCurrentTracks())) {
                if (row.id == id) {
                    selectAudioTrackInternal(row.group, row.trackIndex);
                    call.resolve();
                    return;
                }
            }
            call.reject("track not found");
        });
    }

    @PluginMethod
    public void showAudioPicker(PluginCall call) {
        // Resolves whether or not the dialog appeared; with one audio track or none, nothing is
        // shown.
        getActivity().runOnUiThread(() -> {
            showAudioTrackPicker();
            call.resolve();
        });
    }

    @PluginMethod
    public void castPicker(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Shows the route chooser for the cast context's merged selector. The call
                // resolves even when no selector is available or cast setup throws.
                CastContext castCtx = CastContext.getSharedInstance(getActivity());
                MediaRouteSelector selector = castCtx.getMergedSelector();
                if (selector != null) {
                    MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(getActivity());
                    dialog.setRouteSelector(selector);
                    dialog.show();
                }
            } catch (Exception ignored) {}
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Same teardown as closing with back, but no "close" event is sent.
        getActivity().runOnUiThread(() -> {
            releasePlayer();
            if (overlay != null) overlay.setVisibility(View.GONE);
            setWebLayerBlocked(false);
            exitFullscreen();
            call.resolve();
        });
    }

    @PluginMethod
    public void position(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject res = new JSObject();
            long pos = 0;
            long dur = 0;
            if (player != null) {
                // Position is clamped at 0, and an unknown or negative duration is reported as 0.
                pos = Math.max(0, player.getCurrentPosition());
                long d = player.getDuration();
                dur = d > 0 ? d : 0;
            }
            res.put("positionMs", pos);
            res.put("durationMs", dur);
            call.resolve(res);
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        // Hides only the overlay. The player keeps running, and the web layer stays blocked.
        getActivity().runOnUiThread(() -> {
            if (overlay != null) overlay.setVisibility(View.GONE);
            call.resolve();
        });
    }

    @PluginMethod
    public void show(PluginCall call) {
        // Makes an existing overlay visible again without touching the player. Before the first
        // play, it does nothing.
        getActivity().runOnUiThread(() -> {
            if (overlay != null) overlay.setVisibility(View.VISIBLE);
            call.resolve();
        });
    }

    private void ensureOverlay(int topPx, int playerH, String layoutName) {
        // The overlay and its children are built once and reused. Later calls only reapply the
        // player view's layout.
        FrameLayout root = getActivity().findViewById(android.R.id.content);
        if (overlay == null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            overlay = new FrameLayout(getContext());
            overlay.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            root.addView(overlay, olp);

            View playerRoot = null;
            try {
                playerRoot = LayoutInflater.from(getContext())
                    .inflate(R.layout.apk_player_view, overlay, false);
            } catch (Exception ignored) {
            }
            // Falls back to a plain PlayerView when inflation fails or the layout root is not a
            // PlayerView, so the chrome's custom control ids may be absent.
            playerView = (playerRoot instanceof PlayerView) ? (PlayerView) playerRoot : new PlayerView(getContext());
            playerView.setUseController(true);
            playerView.setControllerHideOnTouch(false);
            // Controls hide after 5 s on TV and 8 s elsewhere. Touch does not hide them, and
            // player resets keep the last frame on screen.
            playerView.setControllerShowTimeoutMs(isTvDevice() ? 5000 : 8000);
            playerView.setControllerAutoShow(true);
            playerView.setKeepContentOnPlayerReset(true);
            playerView.setShutterBackgroundColor(Color.BLACK);
            playerView.setBackgroundColor(Color.BLACK);
            playerView.setClickable(true);
            playerView.setFocusable(true);

            final android.view.GestureDetector tapDetector = new android.view.GestureDetector(getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    /** PlayerView shows hidden controls on the tap's up, before it is confirmed. */
                    private boolean controlsShownAtDown;

                    @Override
                    public boolean onDown(android.view.MotionEvent e) {
                        // Recorded at touch-down, before PlayerView reacts to the tap, so the
                        // confirmed tap knows whether the controls were already up.
                        controlsShownAtDown = playerView != null && playerView.isControllerFullyVisible();
                        return false;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(android.view.MotionEvent e) {
                        if (playerView == null) return false;
                        try {
                            // A tap on visible controls toggles play/pause. A tap while they are
                            // hidden only shows them.
                            if (controlsShownAtDown) {
                                if (stremioChrome != null) stremioChrome.togglePlayPauseFromRemote();
                                else if (player != null) {
                                    if (player.isPlaying()) player.pause();
                                    else { player.setPlayWhenReady(true); player.play(); }
                                }
                            } else {
                                playerView.showController();
                            }
                        } catch (Exception ignored) {}
                        return true;
                    }
                });
            playerView.setOnTouchListener((v, event) -> {
                tapDetector.onTouchEvent(event);
                // Returning false lets PlayerView still handle the touch itself, so its own
                // control taps keep working.
                return false;
            });
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setFocusableInTouchMode(true);

            overlay.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                playerH,
                Gravity.TOP
            ));

            // The quality badge sits at the top-right, 36 dp down and 16 dp in, bold white on a
            // translucent black background. It starts hidden.
            qualityBadgeView = new TextView(getContext());
            qualityBadgeView.setTextColor(Color.WHITE);
            qualityBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            qualityBadgeView.setTypeface(qualityBadgeView.getTypeface(), android.graphics.Typeface.BOLD);
            qualityBadgeView.setBackgroundColor(0xCC000000);
            qualityBadgeView.setPadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm));
            qualityBadgeView.setVisibility(View.GONE);
            FrameLayout.LayoutParams qlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
            qlp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, dm);
            qlp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
            overlay.addView(qualityBadgeView, qlp);
        }

        // Without a player view the overlay is removed and reset, so a later call rebuilds both.
        // The exception reaches play's catch block, which rejects the call.
        if (playerView == null) {
            if (overlay != null) {
                root.removeView(overlay);
                overlay = null;
            }
            throw new IllegalStateException("player view unavailable");
        }

        // Reapplied on every call so a reused overlay picks up the new top offset and height. A
        // negative top is clamped to 0.
        FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        if (plp == null) {
            plp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                playerH,
                Gravity.TOP
            );
        }
        plp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        plp.height = playerH;
        plp.gravity = Gravity.TOP;
        plp.topMargin = Math.max(0, topPx);
        plp.leftMargin = 0;
        plp.rightMargin = 0;
        plp.bottomMargin = 0;
        playerView.setLayoutParams(plp);

        // Left hidden. play makes the overlay visible only after the player is fully set up.
        overlay.setVisibility(View.GONE);
    }

    private void releasePlayer() {
        // Hides the badge and cancels pending timers, then resets every per-playback flag so the
        // next play starts with fresh track selection.
        if (qualityBadgeView != null) {
            qualityBadgeView.removeCallbacks(hideQualityBadge);
            qualityBadgeView.setVisibility(View.GONE);
        }
        cancelQualityUpgrade();
        tracksConfigured = false;
        userAudioPicked = false;
        qualityUpgraded = false;
        subtitlesAutoApplied = false;
        if (stremioChrome != null) {
            stremioChrome.release();
            stremioChrome = null;
        }
        if (playerView != null) {
            // The view is detached before the player is released, so it never holds a released
            // player.
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            // The session is deactivated before release, so the system stops routing media buttons
            // to it.
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Teardown order: the local player first, then the cast manager, then fullscreen. The
        // static instance is cleared only if it still points here.
        releasePlayer();
        if (castManager != null) castManager.release();
        exitFullscreen();
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }
}
