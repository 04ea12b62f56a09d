/*
 * Gathers decoder and display facts into a JSObject and derives a playback profile from them.
 * probe scans each non-encoder codec for HEVC, AVC, E-AC-3 and AC-3 support and records the
 * largest of 2160, 1080 or 720 that any HEVC or AVC decoder accepts. It then reads the default
 * display's real size and its HDR types. The profile is "premium" when 4K HEVC decoding meets an
 * HDR10, Dolby Vision or 2160-line display, else "hevc1080" when any HEVC decoder exists, else
 * "compat".
 */
package com.bririro.app;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

/**
 * Detects the device's playback capabilities and picks a playback profile.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {}

    public static JSObject probe(Context ctx) {
        JSObject o = new JSObject();
        boolean isTv = isTvDevice(ctx);
        o.put("isTv", isTv);

        boolean hevc = false;
        boolean hevc4k = false;
        boolean h2644k = false;
        boolean eac3 = false;
        boolean ac3 = false;
        int maxDecodeHeight = 0;

        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                // MIME types are compared lower-cased, while the original string is passed to the
                // capability queries.
                String t = type.toLowerCase();
                if (t.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    hevc = true;
                    // maxDecodeHeight is the best value over all HEVC and AVC decoders; for
                    // example, an HEVC decoder at 1080 and an AVC decoder at 2160 give 2160.
                    maxDecodeHeight = Math.max(maxDecodeHeight, maxHeightFor(info, type, 3840, 2160));
                    if (canDecodeSize(info, type, 3840, 2160)) hevc4k = true;
                } else if (t.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    maxDecodeHeight = Math.max(maxDecodeHeight, maxHeightFor(info, type, 3840, 2160));
                    if (canDecodeSize(info, type, 3840, 2160)) h2644k = true;
                } else if (t.equals(MediaFormat.MIMETYPE_AUDIO_EAC3)) {
                    eac3 = true;
                } else if (t.equals(MediaFormat.MIMETYPE_AUDIO_AC3)) {
                    ac3 = true;
                }
            }
        }

        boolean hdr10 = false;
        boolean hlg = false;
        boolean dolbyVision = false;
        int displayMaxHeight = 0;
        // Any failure reading the display leaves the HDR flags false and displayMaxHeight at 0.
        try {
            WindowManager wm =
                (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getRealMetrics(dm);
                // The shorter side is the height that video fills in landscape.
                displayMaxHeight = Math.min(dm.widthPixels, dm.heightPixels);
                // HLG support is recorded in the result but does not feed the premium decision.
                Display.HdrCapabilities hdr = display.getHdrCapabilities();
                if (hdr != null) {
                    for (int type : hdr.getSupportedHdrTypes()) {
                        if (type == Display.HdrCapabilities.HDR_TYPE_HDR10) hdr10 = true;
                        if (type == Display.HdrCapabilities.HDR_TYPE_HLG) hlg = true;
                        if (type == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) {
                            dolbyVision = true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            /* ignore */
        }

        o.put("hevc", hevc);
        o.put("hevc4k", hevc4k);
        o.put("h2644k", h2644k);
        o.put("eac3", eac3);
        o.put("ac3", ac3);
        o.put("hdr10", hdr10);
        o.put("hlg", hlg);
        o.put("dolbyVision", dolbyVision);
        o.put("maxDecodeHeight", maxDecodeHeight);
        o.put("displayMaxHeight", displayMaxHeight);

        // Premium needs 4K HEVC decoding plus an HDR-capable or 4K display.
        boolean premium =
            hevc4k && (hdr10 || dolbyVision || displayMaxHeight >= 2160);
        o.put("premium4kHdr", premium);
        // Example: HEVC decodes 4K, but the display is 1080 lines with neither HDR10 nor Dolby
        // Vision, so premium is false and the profile is "hevc1080".
        o.put("profile", premium ? "premium" : (hevc ? "hevc1080" : "compat"));
        return o;
    }

    /**
     * Masks the UI mode down to its type bits; only the television type counts as TV.
     */
    private static boolean isTvDevice(Context ctx) {
        int uiMode = ctx.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Missing video capabilities or any exception count as unsupported.
     */
    private static boolean canDecodeSize(MediaCodecInfo info, String mime, int w, int h) {
        try {
            MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime);
            if (caps == null || caps.getVideoCapabilities() == null) return false;
            return caps.getVideoCapabilities().isSizeSupported(w, h);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first height the decoder supports, trying the requested size, then 1920x1080,
     * then 1280x720, or 0 if none fit. A decoder that rejects 3840x2160 but accepts 1920x1080
     * yields 1080.
     */
    private static int maxHeightFor(MediaCodecInfo info, String mime, int w, int h) {
        if (canDecodeSize(info, mime, w, h)) return h;
        if (canDecodeSize(info, mime, 1920, 1080)) return 1080;
        if (canDecodeSize(info, mime, 1280, 720)) return 720;
        return 0;
    }
}
