/*
 * Draws and drives a custom control bar over a Media3 PlayerView, plus a full-screen episode
 * picker panel added to an overlay FrameLayout. The host calls attach to hand over the ExoPlayer,
 * views and Callbacks, then wire with a title and an episode-context JSObject; wire parses the
 * episodes into EpisodeRow entries and binds every control's click handler, and release drops the
 * references again. Playback actions act on the shared player directly, while leaving the player,
 * choosing another episode and moving to the next episode go out through Callbacks. Public wrapper
 * methods and handlePanelKey let the host trigger the same pickers, panel and episode navigation
 * from key events.
 */
package com.bririro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;
import androidx.mediarouter.app.MediaRouteButton;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StremioPlayerChrome {

    /**
     * Host-side hooks: onNextEpisode and onSelectEpisode receive episode navigation, and onClose
     * is invoked by the back button.
     */
    public interface Callbacks {
        void onNextEpisode();

        void onSelectEpisode(int season, int episode);

        void notify(String type, JSObject payload);

        void onClose();
    }

    /**
     * Indexed by speedIdx, whose default of 2 points at 1f; the picker labels 1f as "Normal (1x)"
     * and the others by float text, so 2f shows as "2.0x".
     */
    private static final float[] SPEEDS = { 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f };
    /**
     * Parallel to RESIZE_MODES by index, so "Crop" is the label for RESIZE_MODE_ZOOM; resizeIdx
     * selects from both arrays.
     */
    private static final String[] RESIZE_LABELS = { "Fit", "Fill", "Crop" };
    private static final int[] RESIZE_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
    };

    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout overlay;
    private Callbacks callbacks;
    private AudioManager audioManager;
    private PlayerCastManager castManager;

    private View episodePanelRoot;
    private LinearLayout episodeList;
    private TextView seasonLabel;
    /**
     * Read only inside wirePip, so setPipHandler has to be called before wire for the button's
     * visibility to reflect it.
     */
    private Runnable pipHandler;
    private boolean showPipButton;
    /**
     * Index into episodeList's children of the row drawn with the focus background; it is kept by
     * hand rather than through Android view focus.
     */
    private int panelFocusIndex = 0;

    /**
     * Season currently shown in the panel, which the season arrows can move away from
     * currentSeason; currentSeason and currentEpisode mark the playing episode's row.
     */
    private int panelSeason = 1;
    private int currentSeason = 1;
    private int currentEpisode = 1;
    private boolean hasNextEpisode = false;
    private boolean showEpisodesButton;
    /**
     * True when rows were parsed or the context flagged a TV series; it and showEpisodesButton
     * decide whether the episodes button is visible.
     */
    private boolean hasEpisodeList;
    private final List<EpisodeRow> allEpisodes = new ArrayList<>();

    private int resizeIdx = 0;
    /**
     * Unlike resizeIdx, wire never resets this, so the last chosen speed stays preselected in the
     * picker across episodes.
     */
    private int speedIdx = 2;
    private Player.Listener playerListener;
    /**
     * Set true only around the programmatic setProgress in wireVolume.
     */
    private boolean wiringVolume = false;

    /**
     * wireCast reads this at wire time, so the cast manager must be set before wire for the route
     * button to appear.
     */
    public void setCastManager(PlayerCastManager cast) {
        castManager = cast;
    }

    public void setPipHandler(Runnable handler, boolean show) {
        pipHandler = handler;
        showPipButton = show;
    }

    /**
     * Removes the listener from any previously attached player first, so an old player stops
     * driving the icon. The episode panel is inflated only on the first attach with an overlay;
     * later attaches keep that same panel view.
     */
    public void attach(ExoPlayer player, PlayerView playerView, FrameLayout overlay, Callbacks callbacks) {
        detachPlayerListener();
        this.player = player;
        this.playerView = playerView;
        this.overlay = overlay;
        this.callbacks = callbacks;
        this.audioManager = (AudioManager) playerView.getContext().getSystemService(Context.AUDIO_SERVICE);
        ensureEpisodePanel();
        bindPlayerListener();
    }

    /**
     * Both callbacks resync the icon, so it follows play, pause, buffering and end-of-stream
     * transitions without the host calling syncPlayPause.
     */
    private void bindPlayerListener() {
        if (player == null) return;
        playerListener = new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                syncPlayPauseIcon();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                syncPlayPauseIcon();
            }
        };
        player.addListener(playerListener);
    }

    private void detachPlayerListener() {
        if (player != null && playerListener != null) {
            player.removeListener(playerListener);
        }
        playerListener = null;
    }

    /**
     * The panel view is hidden rather than removed and episodePanelRoot is kept, so a later attach
     * reuses it; audioManager, castManager and the PiP settings also survive.
     */
    public void release() {
        detachPlayerListener();
        if (episodePanelRoot != null) episodePanelRoot.setVisibility(View.GONE);
        allEpisodes.clear();
        player = null;
        playerView = null;
        overlay = null;
        callbacks = null;
    }

    /**
     * parseEpisodeContext must run before the wire* calls because wireNext and wireEpisodeButton
     * read the flags it sets. Each call resets the resize mode to Fit and replaces the click
     * listeners, so wire can run again for each new episode.
     */
    public void wire(String title, JSObject episodeContext) {
        if (playerView == null) return;
        parseEpisodeContext(episodeContext);
        resizeIdx = 0;
        if (playerView != null) playerView.setResizeMode(RESIZE_MODES[0]);

        TextView titleView = playerView.findViewById(R.id.apk_title);
        if (titleView != null) titleView.setText(title != null ? title : "");

        ImageButton back = playerView.findViewById(R.id.apk_back);
        if (back != null) back.setOnClickListener(v -> {
            if (callbacks != null) callbacks.onClose();
        });

        wirePlayPause();
        wireSeekButtons();
        wireProgressScrub();
        wireVolume();
        wireAspect();
        wireSpeed();
        wireSubtitles();
        wireAudio();
        wireCast();
        wireNext();
        wireEpisodeButton();
        wirePip();
        rebuildEpisodePanel();
        syncPlayPauseIcon();
        syncAspectLabel();
    }

    /**
     * Makes each listed control focusable, including in touch mode, so D-pad navigation can reach
     * it; ids absent from the layout are skipped.
     */
    public void wireTvFocus() {
        if (playerView == null) return;
        int[] ids = {
                R.id.apk_back,
                androidx.media3.ui.R.id.exo_progress,
                R.id.apk_rewind,
                R.id.apk_play_pause,
                R.id.apk_forward,
                R.id.apk_next,
                R.id.apk_volume_btn,
                R.id.apk_volume,
                R.id.apk_speed,
                R.id.apk_cast,
                R.id.apk_audio,
                R.id.apk_episodes_btn,
                R.id.apk_aspect,
                androidx.media3.ui.R.id.exo_subtitle,
        };
        for (int id : ids) {
            View v = playerView.findViewById(id);
            if (v != null) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.setClickable(true);
            }
        }
    }

    /**
     * delta is in seek-bar units, which wireVolume sets to 0–100. Example: max 100, progress 50,
     * delta +10 gives 60; with a stream maximum of 15 the volume becomes round(60 × 15 / 100) = 9.
     * The result is clamped to the bar's range first, and flag 0 means no system volume UI is
     * shown.
     */
    public void adjustVolumeDelta(int delta) {
        SeekBar bar = playerView != null ? playerView.findViewById(R.id.apk_volume) : null;
        if (bar == null || audioManager == null) return;
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxVol <= 0) return;
        int next = Math.max(0, Math.min(bar.getMax(), bar.getProgress() + delta));
        bar.setProgress(next);
        int vol = Math.round((next * (float) maxVol) / bar.getMax());
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        if (playerView != null) playerView.showController();
    }

    public void syncPlayPause() {
        syncPlayPauseIcon();
    }

    /**
     * The icon follows isPlaying, not playWhenReady, so while buffering with playWhenReady true
     * the play icon is shown.
     */
    public void syncPlayPauseIcon() {
        if (playerView == null || player == null) return;
        ImageButton btn = playerView.findViewById(R.id.apk_play_pause);
        if (btn == null) return;
        boolean playing = player.isPlaying();
        btn.setImageResource(playing ? R.drawable.apk_ic_pause : R.drawable.apk_ic_play);
        btn.setContentDescription(playing ? "Pause" : "Play");
    }

    public void togglePlayPauseFromRemote() {
        togglePlayPause();
    }

    /**
     * The resume decision is taken before seeking, because the seek can move the player into
     * buffering where isPlaying is false; checking playWhenReady as well keeps a buffering player
     * resuming. A paused player stays paused after the seek.
     */
    public void seekAndResume(long positionMs) {
        if (player == null) return;
        boolean resume = player.isPlaying() || player.getPlayWhenReady();
        player.seekTo(positionMs);
        if (resume) resumePlayback();
        syncPlayPauseIcon();
        if (playerView != null) playerView.showController();
    }

    private void resumePlayback() {
        if (player == null) return;
        player.setPlayWhenReady(true);
        player.play();
    }

    private void pausePlayback() {
        if (player == null) return;
        player.setPlayWhenReady(false);
        player.pause();
    }

    /**
     * The branch uses isPlaying, so a player that is buffering with playWhenReady true is treated
     * as not playing and goes through resumePlayback.
     */
    private void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) pausePlayback();
        else resumePlayback();
        syncPlayPauseIcon();
        if (playerView != null) playerView.showController();
    }

    /**
     * One listener serves the custom button and Media3's exo_play and exo_pause if the layout has
     * them, so every play/pause tap goes through togglePlayPause.
     */
    private void wirePlayPause() {
        View.OnClickListener listener = v -> togglePlayPause();
        ImageButton btn = playerView.findViewById(R.id.apk_play_pause);
        if (btn != null) {
            btn.setClickable(true);
            btn.setFocusable(true);
            btn.setOnClickListener(listener);
        }
        ImageButton exoPlay = playerView.findViewById(androidx.media3.ui.R.id.exo_play);
        ImageButton exoPause = playerView.findViewById(androidx.media3.ui.R.id.exo_pause);
        if (exoPlay != null) exoPlay.setOnClickListener(listener);
        if (exoPause != null) exoPause.setOnClickListener(listener);
        syncPlayPauseIcon();
    }

    /**
     * Both buttons move by 10 s through seekAndResume. Rewind clamps at 0, so from 3 s it goes to
     * 0. Forward clamps to the duration only when it is positive, since getDuration returns a
     * negative C.TIME_UNSET when unknown; from 95 s of 100 s it goes to 100 s.
     */
    private void wireSeekButtons() {
        ImageButton rewind = playerView.findViewById(R.id.apk_rewind);
        if (rewind != null) {
            rewind.setClickable(true);
            rewind.setFocusable(true);
            rewind.setOnClickListener(v -> {
                if (player == null) return;
                seekAndResume(Math.max(0, player.getCurrentPosition() - 10_000));
            });
        }
        ImageButton forward = playerView.findViewById(R.id.apk_forward);
        if (forward != null) {
            forward.setClickable(true);
            forward.setFocusable(true);
            forward.setOnClickListener(v -> {
                if (player == null) return;
                long dur = player.getDuration();
                long next = player.getCurrentPosition() + 10_000;
                if (dur > 0) next = Math.min(next, dur);
                seekAndResume(next);
            });
        }
    }

    /**
     * This listener does not seek. It records at scrub start whether playback was active and,
     * unless the scrub was cancelled, resumes it at scrub stop.
     */
    private void wireProgressScrub() {
        if (playerView == null) return;
        View progress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (!(progress instanceof DefaultTimeBar)) return;
        DefaultTimeBar bar = (DefaultTimeBar) progress;
        bar.addListener(new TimeBar.OnScrubListener() {
            // Per-listener state carried from onScrubStart to onScrubStop.
            boolean resumeAfter;

            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                resumeAfter = player != null && (player.isPlaying() || player.getPlayWhenReady());
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                if (!canceled && resumeAfter) resumePlayback();
                syncPlayPauseIcon();
            }
        });
    }

    /**
     * Builds dialogs with the player view's context, or the overlay's if the view is gone, using
     * the AppCompat alert dialog theme.
     */
    private AlertDialog.Builder dialogBuilder() {
        Context ctx = playerView != null ? playerView.getContext() : overlay.getContext();
        return new AlertDialog.Builder(ctx, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
    }

    /**
     * The bar is a 0–100 percent scale while the stream has its own maximum; maxVol is captured
     * once here and used by both listeners. Example: volume 7 of 15 gives an initial progress of
     * 700 / 15 = 46 by integer division.
     */
    private void wireVolume() {
        SeekBar bar = playerView.findViewById(R.id.apk_volume);
        if (bar == null || audioManager == null) return;
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        wiringVolume = true;
        bar.setMax(100);
        bar.setProgress(maxVol > 0 ? (curVol * 100 / maxVol) : 0);
        wiringVolume = false;

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignoring non-user changes keeps the setProgress calls from the mute button and
                // adjustVolumeDelta from writing the volume a second time. Example: progress 46
                // with maxVol 15 gives round(6.9) = 7.
                if (!fromUser || audioManager == null || maxVol <= 0) return;
                int vol = Math.round(maxVol * progress / 100f);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The mute check reads the live stream volume rather than the bar, so a volume changed by
        // hardware keys is respected.
        ImageButton muteBtn = playerView.findViewById(R.id.apk_volume_btn);
        if (muteBtn != null) {
            muteBtn.setOnClickListener(v -> {
                if (audioManager == null || maxVol <= 0) return;
                int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (cur > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    bar.setProgress(0);
                } else {
                    // Unmute to half of the maximum volume
                    int restore = Math.max(1, maxVol / 2);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restore, 0);
                    bar.setProgress(restore * 100 / maxVol);
                }
            });
        }
    }

    private void wireAspect() {
        ImageButton aspect = playerView.findViewById(R.id.apk_aspect);
        if (aspect != null) aspect.setOnClickListener(v -> cycleResizeMode());
    }

    /**
     * Cycles Fit → Fill → Crop → Fit, and shows the controller so the changed label is visible.
     */
    private void cycleResizeMode() {
        if (playerView == null) return;
        resizeIdx = (resizeIdx + 1) % RESIZE_MODES.length;
        playerView.setResizeMode(RESIZE_MODES[resizeIdx]);
        syncAspectLabel();
        playerView.showController();
    }

    private void syncAspectLabel() {
        TextView label = playerView.findViewById(R.id.apk_aspect_label);
        if (label != null) label.setText(RESIZE_LABELS[resizeIdx]);
    }

    private void wireSpeed() {
        ImageButton btn = playerView.findViewById(R.id.apk_speed);
        if (btn == null) return;
        btn.setOnClickListener(v -> showSpeedPicker());
    }

    /**
     * The dialog preselects speedIdx. A choice stores its index, applies that speed through new
     * PlaybackParameters and closes the dialog.
     */
    private void showSpeedPicker() {
        if (player == null) return;
        CharSequence[] labels = new CharSequence[SPEEDS.length];
        for (int i = 0; i < SPEEDS.length; i++) {
            labels[i] = SPEEDS[i] == 1f ? "Normal (1x)" : SPEEDS[i] + "x";
        }
        dialogBuilder()
                .setTitle("Playback speed")
                .setSingleChoiceItems(labels, speedIdx, (d, which) -> {
                    speedIdx = which;
                    player.setPlaybackParameters(new PlaybackParameters(SPEEDS[which]));
                    d.dismiss();
                    playerView.showController();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void wireSubtitles() {
        ImageButton cc = playerView.findViewById(androidx.media3.ui.R.id.exo_subtitle);
        if (cc != null) cc.setOnClickListener(v -> showSubtitlePicker());
    }

    /**
     * Entry 0 is "Off" with the sentinel {-1, -1}, and each supported text track adds {group
     * index, track index}; labels and picks stay parallel, so the dialog's which indexes both.
     * Unnamed tracks fall back to their language, then to "Subtitle n" with n counting listed
     * tracks from 1. checked stays 0 unless a track is selected, and if several are selected the
     * last one wins.
     */
    private void showSubtitlePicker() {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<String> labels = new ArrayList<>();
        List<int[]> picks = new ArrayList<>();
        labels.add("Off");
        picks.add(new int[]{ -1, -1 });

        int checked = 0;

        int idx = 1;
        List<Tracks.Group> groups = tracks.getGroups();
        for (int gi = 0; gi < groups.size(); gi++) {
            Tracks.Group group = groups.get(gi);
            if (group.getType() != C.TRACK_TYPE_TEXT || !group.isSupported()) continue;
            for (int i = 0; i < group.length; i++) {
                Format fmt = group.getTrackFormat(i);
                String lab = fmt.label != null ? fmt.label : (fmt.language != null ? fmt.language : "Subtitle " + idx);
                labels.add(lab);
                picks.add(new int[]{ gi, i });
                if (group.isTrackSelected(i)) checked = idx;
                idx++;
            }
        }

        // A size of one means only the "Off" entry was added.
        if (labels.size() <= 1) {
            dialogBuilder()
                    .setTitle("Subtitles")
                    .setMessage("No subtitle tracks available")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        dialogBuilder()
                .setTitle("Subtitles")
                .setSingleChoiceItems(labels.toArray(new CharSequence[0]), checked, (d, which) -> {
                    applySubtitlePick(picks.get(which));
                    d.dismiss();
                    playerView.showController();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Off disables the text type and clears its overrides. Otherwise the text type is re-enabled
     * and the current tracks are re-read, with a range check, because the group list may have
     * changed since the dialog opened. setOverrideForType replaces any existing text override.
     */
    private void applySubtitlePick(int[] pick) {
        if (player == null) return;
        TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
        if (pick[0] < 0) {
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            b.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        } else {
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            Tracks tracks = player.getCurrentTracks();
            if (pick[0] >= 0 && pick[0] < tracks.getGroups().size()) {
                Tracks.Group group = tracks.getGroups().get(pick[0]);
                b.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), pick[1]));
            }
        }
        player.setTrackSelectionParameters(b.build());
    }

    private void wireAudio() {
        ImageButton btn = playerView.findViewById(R.id.apk_audio);
        if (btn == null) return;
        btn.setOnClickListener(v -> showAudioPicker());
    }

    /**
     * Unlike the subtitle picker there is no "Off" entry, so indices start at 0, checked equals
     * idx directly, and the fallback label uses idx + 1. A stream with no supported audio groups
     * gets the message dialog instead.
     */
    private void showAudioPicker() {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<String> labels = new ArrayList<>();
        List<int[]> picks = new ArrayList<>();

        int checked = 0;

        int idx = 0;
        List<Tracks.Group> groups = tracks.getGroups();
        for (int gi = 0; gi < groups.size(); gi++) {
            Tracks.Group group = groups.get(gi);
            if (group.getType() != C.TRACK_TYPE_AUDIO || !group.isSupported()) continue;
            for (int i = 0; i < group.length; i++) {
                Format fmt = group.getTrackFormat(i);
                String lab = fmt.label != null ? fmt.label : (fmt.language != null ? fmt.language : "Audio " + (idx + 1));
                labels.add(lab);
                picks.add(new int[]{ gi, i });
                if (group.isTrackSelected(i)) checked = idx;
                idx++;
            }
        }

        if (labels.isEmpty()) {
            dialogBuilder()
                    .setTitle("Audio")
                    .setMessage("No alternate audio tracks for this stream")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        dialogBuilder()
                .setTitle("Audio")
                .setSingleChoiceItems(labels.toArray(new CharSequence[0]), checked, (d, which) -> {
                    int[] pick = picks.get(which);
                    // Tracks are re-read at selection time and the group index is range-checked,
                    // as in applySubtitlePick; an out-of-range pick just closes the dialog.
                    Tracks currentTracks = player.getCurrentTracks();
                    if (pick[0] >= 0 && pick[0] < currentTracks.getGroups().size()) {
                        Tracks.Group selectedGroup = currentTracks.getGroups().get(pick[0]);
                        TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
                        b.setOverrideForType(new TrackSelectionOverride(selectedGroup.getMediaTrackGroup(), pick[1]));
                        player.setTrackSelectionParameters(b.build());
                    }
                    d.dismiss();
                    playerView.showController();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The route button is shown and bound only when a cast manager was set before wire; otherwise
     * it is hidden.
     */
    private void wireCast() {
        MediaRouteButton cast = playerView.findViewById(R.id.apk_cast);
        if (cast == null) return;
        if (castManager != null) {
            cast.setVisibility(View.VISIBLE);
            castManager.bindRouteButton(cast);
        } else {
            cast.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility follows the context's hasNext flag at wire time; triggerNextEpisode sends the
     * same callback without the button.
     */
    private void wireNext() {
        ImageButton next = playerView.findViewById(R.id.apk_next);
        if (next == null) return;
        next.setVisibility(hasNextEpisode ? View.VISIBLE : View.GONE);
        next.setOnClickListener(v -> {
            if (callbacks != null) callbacks.onNextEpisode();
        });
    }

    private void wirePip() {
        ImageButton pip = playerView.findViewById(R.id.apk_pip);
        if (pip == null) return;
        // Shown only when setPipHandler supplied both a handler and show set to true.
        pip.setVisibility(showPipButton && pipHandler != null ? View.VISIBLE : View.GONE);
        pip.setOnClickListener(v -> pipHandler.run());
    }

    private void wireEpisodeButton() {
        ImageButton btn = playerView.findViewById(R.id.apk_episodes_btn);
        if (btn == null) return;
        // The button can be visible for a series with no parsed rows; tapping it then shows the
        // "not available" dialog from toggleEpisodePanel.
        btn.setVisibility(showEpisodesButton || hasEpisodeList ? View.VISIBLE : View.GONE);
        btn.setOnClickListener(v -> toggleEpisodePanel());
    }

    /**
     * Every field is reset first, so a null context leaves season 1, episode 1, no next episode
     * and no episodes button instead of values from the previous title.
     */
    private void parseEpisodeContext(JSObject ctx) {
        allEpisodes.clear();
        showEpisodesButton = false;
        hasEpisodeList = false;
        currentSeason = 1;
        currentEpisode = 1;
        hasNextEpisode = false;
        panelSeason = 1;
        if (ctx == null) return;

        currentSeason = ctx.getInteger("season", 1);
        currentEpisode = ctx.getInteger("episode", 1);
        hasNextEpisode = ctx.getBoolean("hasNext", false);
        showEpisodesButton = ctx.getBoolean("isTvSeries", false);
        panelSeason = currentSeason;

        try {
            JSONArray arr = ctx.getJSONArray("episodes");
            if (arr == null) {
                // This early return gives the same hasEpisodeList as the final line would with an
                // empty list.
                hasEpisodeList = showEpisodesButton;
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                EpisodeRow row = new EpisodeRow();
                // Fallbacks per element: season defaults to panelSeason, which here equals
                // currentSeason; the number tries "number", then "episode", then the 1-based
                // position, so a third element with neither becomes 3 titled "Episode 3". progress
                // is treated as a percentage and clamped to 0–100 when drawn.
                row.season = o.optInt("season", panelSeason);
                row.number = o.optInt("number", o.optInt("episode", i + 1));
                row.title = o.optString("title", "Episode " + row.number);
                row.airDate = o.optString("airDate", "");
                row.thumb = o.optString("thumb", "");
                row.progress = o.optInt("progress", 0);
                allEpisodes.add(row);
            }
        } catch (Exception ignored) {
        }
        hasEpisodeList = !allEpisodes.isEmpty() || showEpisodesButton;
    }

    /**
     * Runs only once per panel: it inflates into the overlay at full size, hidden, with elevation
     * 32 so it draws above the controller. The full-size root serves as the tap-outside area that
     * hides the panel.
     */
    private void ensureEpisodePanel() {
        if (overlay == null || episodePanelRoot != null) return;
        LayoutInflater inflater = LayoutInflater.from(overlay.getContext());
        episodePanelRoot = inflater.inflate(R.layout.apk_player_episodes_panel, overlay, false);
        overlay.addView(episodePanelRoot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        episodePanelRoot.setElevation(32f);
        episodePanelRoot.setVisibility(View.GONE);

        episodeList = episodePanelRoot.findViewById(R.id.apk_episode_list);
        seasonLabel = episodePanelRoot.findViewById(R.id.apk_episode_season_label);

        // Tapping outside the sheet closes the panel; taps on the sheet itself are swallowed
        episodePanelRoot.setOnClickListener(v -> hideEpisodePanel());
        View sheet = ((ViewGroup) episodePanelRoot).getChildAt(0);
        if (sheet != null) sheet.setOnClickListener(v -> {
        });

        ImageButton prev = episodePanelRoot.findViewById(R.id.apk_episode_prev_season);
        ImageButton next = episodePanelRoot.findViewById(R.id.apk_episode_next_season);
        if (prev != null) prev.setOnClickListener(v -> changePanelSeason(-1));
        if (next != null) next.setOnClickListener(v -> changePanelSeason(1));
    }

    /**
     * Builds the sorted distinct seasons from the rows and steps through them with clamping, not
     * wrapping. Example: seasons [1, 2, 4] from 2 with +1 go to 4, and another +1 stays at 4. If
     * panelSeason is not among them (say 3), the index is taken as 0, so +1 lands on 2.
     */
    private void changePanelSeason(int delta) {
        List<Integer> seasons = new ArrayList<>();
        for (EpisodeRow r : allEpisodes) {
            if (!seasons.contains(r.season)) seasons.add(r.season);
        }
        if (seasons.isEmpty()) return;
        seasons.sort(Integer::compareTo);
        int idx = seasons.indexOf(panelSeason);
        if (idx < 0) idx = 0;
        idx = Math.max(0, Math.min(seasons.size() - 1, idx + delta));
        panelSeason = seasons.get(idx);
        rebuildEpisodePanel();
    }

    /**
     * Recreates the rows for panelSeason only, sizing padding, margins and thumbnails in dp
     * through the display metrics. The row matching the playing season and episode is marked
     * selected, and the highlight then starts on that row, or on row 0 if none matches.
     */
    private void rebuildEpisodePanel() {
        if (episodeList == null) return;
        episodeList.removeAllViews();
        if (seasonLabel != null) seasonLabel.setText("Season " + panelSeason);

        Context ctx = episodeList.getContext();
        for (EpisodeRow ep : allEpisodes) {
            if (ep.season != panelSeason) continue;
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ctx.getResources().getDisplayMetrics());
            row.setLayoutParams(lp);
            boolean selected = ep.season == currentSeason && ep.number == currentEpisode;
            row.setSelected(selected);
            row.setBackgroundResource(R.drawable.apk_episode_row_bg);

            FrameLayout thumbWrap = new FrameLayout(ctx);
            int thumbW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, ctx.getResources().getDisplayMetrics());
            int thumbH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, ctx.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(thumbW, thumbH);
            thumbWrap.setLayoutParams(thumbLp);
            ImageView thumb = new ImageView(ctx);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(0xFF1E2230);
            FrameLayout.LayoutParams thumbImgLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            thumb.setLayoutParams(thumbImgLp);
            thumbWrap.addView(thumb);
            // Loaded on a background thread; if the panel is rebuilt first, the bitmap is applied
            // to a row no longer in the list.
            loadEpisodeThumb(thumb, ep.thumb);

            ProgressBar progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgress(Math.max(0, Math.min(100, ep.progress)));
            progress.setProgressDrawable(ctx.getDrawable(R.drawable.apk_episode_progress));
            FrameLayout.LayoutParams progLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, ctx.getResources().getDisplayMetrics()));
            progLp.gravity = Gravity.BOTTOM;
            progress.setLayoutParams(progLp);
            // The bar appears only for episodes with progress or for the playing one, where it can
            // show 0.
            if (ep.progress > 0 || selected) thumbWrap.addView(progress);

            LinearLayout meta = new LinearLayout(ctx);
            meta.setOrientation(LinearLayout.VERTICAL);
            meta.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            meta.setPadding(pad, 0, 0, 0);
            TextView t = new TextView(ctx);
            t.setText(ep.number + ". " + ep.title);
            t.setTextColor(Color.WHITE);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            meta.addView(t);
            if (ep.airDate != null && !ep.airDate.isEmpty()) {
                TextView d = new TextView(ctx);
                d.setText(ep.airDate);
                d.setTextColor(ctx.getColor(R.color.stremio_text_dim));
                d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                meta.addView(d);
            }

            row.addView(thumbWrap);
            row.addView(meta);

            row.setFocusable(true);
            row.setClickable(true);
            row.setOnClickListener(v -> {
                // The panel is hidden before the callback, so it is not left open over the episode
                // the host switches to.
                hideEpisodePanel();
                if (callbacks != null) callbacks.onSelectEpisode(ep.season, ep.number);
            });
            episodeList.addView(row);
        }

        // Relies on the setSelected call made while building each row; the first selected child
        // wins.
        int startIdx = 0;
        for (int i = 0; i < episodeList.getChildCount(); i++) {
            if (episodeList.getChildAt(i).isSelected()) {
                startIdx = i;
                break;
            }
        }
        panelFocusIndex = startIdx;
        applyPanelHighlight();
    }

    /**
     * The host forwards key codes here while the panel is open. Up and down move the highlight
     * with clamping, left and right change season (which rebuilds and resets the highlight), and
     * the confirm keys, including media play/pause, click the highlighted row. When the shown
     * season has no rows every key is ignored, including season changes.
     */
    public void handlePanelKey(int code) {
        if (episodeList == null || episodeList.getChildCount() == 0) return;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                focusPanelRow(panelFocusIndex - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                focusPanelRow(panelFocusIndex + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                changePanelSeason(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                changePanelSeason(1);
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                View row = episodeList.getChildAt(panelFocusIndex);
                if (row != null) row.performClick();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clamps to the existing rows: with 5 rows, -1 becomes 0 and 5 becomes 4.
     */
    private void focusPanelRow(int idx) {
        int count = episodeList.getChildCount();
        if (count == 0) return;
        panelFocusIndex = Math.max(0, Math.min(count - 1, idx));
        applyPanelHighlight();
    }

    /**
     * The highlight is a background swap that overrides the row background set while building.
     * requestRectangleOnScreen asks the enclosing scroll container to bring the row into view,
     * using the row's measured size.
     */
    private void applyPanelHighlight() {
        if (episodeList == null) return;
        for (int i = 0; i < episodeList.getChildCount(); i++) {
            View child = episodeList.getChildAt(i);
            child.setBackgroundResource(i == panelFocusIndex ? R.drawable.apk_episode_row_bg_focus : R.drawable.apk_episode_row_bg);
        }
        View focused = episodeList.getChildAt(panelFocusIndex);
        if (focused != null && focused.getParent() instanceof View) {
            focused.requestRectangleOnScreen(new Rect(0, 0, focused.getWidth(), focused.getHeight()), false);
        }
    }

    /**
     * Opening always returns the panel to the playing season, rebuilds it and raises it above the
     * overlay's other children. The highlight is posted so the scroll request runs after layout,
     * when rows have a real width and height.
     */
    private void toggleEpisodePanel() {
        if (episodePanelRoot == null) return;
        if (episodePanelRoot.getVisibility() == View.VISIBLE) {
            hideEpisodePanel();
        } else {
            if (allEpisodes.isEmpty()) {
                dialogBuilder()
                        .setTitle("Episodes")
                        .setMessage("Episode list is not available for this title")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            panelSeason = currentSeason;
            rebuildEpisodePanel();
            if (overlay != null) overlay.bringChildToFront(episodePanelRoot);
            episodePanelRoot.setVisibility(View.VISIBLE);
            episodePanelRoot.bringToFront();
            episodePanelRoot.post(this::applyPanelHighlight);
        }
    }

    /**
     * Each call starts its own thread with 5 s connect and read timeouts and decodes the stream
     * into a bitmap; results are posted back to the view's thread. Any failure or undecodable
     * image leaves the dark placeholder background, and nothing is cached, so each rebuild fetches
     * again.
     */
    private void loadEpisodeThumb(ImageView target, String url) {
        if (url == null || url.isEmpty()) return;
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "NflixMovies/2.5");
                Bitmap bmp;
                try (InputStream in = conn.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                if (bmp != null) {
                    target.post(() -> target.setImageBitmap(bmp));
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void hideEpisodePanel() {
        if (episodePanelRoot != null) episodePanelRoot.setVisibility(View.GONE);
    }

    /**
     * Lets the host decide whether to send key events to handlePanelKey.
     */
    public boolean isEpisodePanelOpen() {
        return episodePanelRoot != null && episodePanelRoot.getVisibility() == View.VISIBLE;
    }

    /**
     * These public wrappers let callers outside this class run the same private actions that the
     * control buttons trigger.
     */
    public void hideEpisodePanelPublic() {
        hideEpisodePanel();
    }

    public void showSubtitlePickerPublic() {
        showSubtitlePicker();
    }

    public void showAudioPickerPublic() {
        showAudioPicker();
    }

    public void showSpeedPickerPublic() {
        showSpeedPicker();
    }

    public void toggleEpisodePanelPublic() {
        toggleEpisodePanel();
    }

    public void cycleResizeModePublic() {
        cycleResizeMode();
    }

    public void triggerNextEpisode() {
        if (callbacks != null) callbacks.onNextEpisode();
    }

    /**
     * One parsed episode entry; airDate and thumb are empty strings when absent, and an empty
     * thumb skips the image fetch.
     */
    private static final class EpisodeRow {
        int season;
        int number;
        String title;
        String airDate;
        String thumb;
        int progress;
    }
}
