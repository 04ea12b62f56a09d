/*
 * Wraps an HTTP source for Media3 playback so that each open builds a fresh upstream carrying
 * per-host Referer/Origin and optional cookie, authorization and guest-id headers. When a read
 * starts at position zero, open first sniffs up to 16 KiB of the response. If that head starts
 * with a PNG or JPEG wrapper, reads begin at the payload found inside it. If the head is an HLS
 * master playlist without BANDWIDTH, the whole playlist is read and rewritten with estimated
 * values. Sniffed or rewritten bytes sit in buffer and are served by read before the upstream is
 * read again.
 */
package com.bririro.app;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApkCdnDataSource implements DataSource {

    private static final String UA =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/124.0.0.0 Mobile Safari/537.36";
    /**
     * Upper bound on bytes examined for a wrapper; if no payload start is found within it, open
     * treats the stream as starting at offset zero.
     */
    private static final int SNIFF_MAX = 16 * 1024;
    /**
     * The standard eight-byte PNG file signature, compared byte for byte by startsWithPng.
     */
    private static final byte[] PNG_SIG = {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    /**
     * Stored as given; buildUpstream calls isEmpty on cookie, authorization and guestId, so these
     * must be non-null, which Factory guarantees by turning nulls into empty strings.
     */
    private final String baseReferer;
    private final String baseOrigin;
    private final String cookie;
    private final String authorization;
    private final String guestId;

    private DataSource upstream;
    private final List<TransferListener> transferListeners = new ArrayList<>();
    private boolean opened;
    /**
     * Bytes from bufferPos up to bufferLimit were already taken from upstream and must be returned
     * by read before any further upstream read; set to null once drained.
     */
    private byte[] buffer;
    private int bufferPos;
    private int bufferLimit;
    /**
     * Decremented by every read while known; C.LENGTH_UNSET means the length is unknown and it is
     * left untouched.
     */
    private long bytesRemaining;

    public ApkCdnDataSource(
            String baseReferer,
            String baseOrigin,
            String cookie,
            String authorization,
            String guestId) {
        this.baseReferer = baseReferer;
        this.baseOrigin = baseOrigin;
        this.cookie = cookie;
        this.authorization = authorization;
        this.guestId = guestId;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Kept for each upstream that a later open makes.
        transferListeners.add(transferListener);
        if (upstream != null) {
            upstream.addTransferListener(transferListener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Closing first lets the same instance be reopened without keeping the previous connection
        // alive.
        closeUpstream();
        String url = dataSpec.uri.toString();
        upstream = buildUpstream(url);
        // Listeners registered before this open must be attached to the newly built upstream,
        // since the old one is gone.
        for (TransferListener listener : transferListeners) upstream.addTransferListener(listener);
        long length = upstream.open(dataSpec);
        buffer = null;
        bufferPos = 0;
        bufferLimit = 0;
        opened = true;

        // Sniff the start of the stream to skip any disguising wrapper and patch HLS masters.
        if (dataSpec.position == 0) {
            byte[] head = new byte[SNIFF_MAX];
            // The first read loops until 512 bytes arrive or input ends, so a short first chunk
            // still gives the checks below enough bytes.
            int total = readUpstream(head, 0, 512);
            int start = unwrapOffset(head, total);
            // A PNG or JPEG head whose payload start is not visible yet keeps growing the head
            // until it is found, input ends or SNIFF_MAX is filled.
            while (start < 0 && total < head.length) {
                int n = upstream.read(head, total, head.length - total);
                if (n == C.RESULT_END_OF_INPUT) break;
                total += n;
                start = unwrapOffset(head, total);
            }
            // No start found after the whole head is read: the stream is served unchanged from
            // offset zero.
            if (start < 0) start = 0;
            // Only unwrapped data is checked as a playlist; the whole response is then read inside
            // open, and the returned length is the rewritten size rather than the upstream one.
            if (start == 0 && isMasterMissingBandwidth(head, total)) {
                byte[] full = readFullPayload(head, total, 0);
                byte[] fixed = maybeFixHlsManifest(full);
                // A BANDWIDTH past the sniffed head leaves the playlist as it was read.
                if (fixed == null) fixed = full;
                buffer = fixed;
                bufferPos = 0;
                bufferLimit = fixed.length;
                bytesRemaining = fixed.length;
                return bytesRemaining;
            }
            // Wrapper found: reads begin at start and the length shrinks by the skipped bytes,
            // e.g. length 10000 with start 300 gives 9700.
            if (start > 0) {
                buffer = head;
                bufferPos = start;
                bufferLimit = total;
                bytesRemaining = length != C.LENGTH_UNSET ? Math.max(0, length - start) : C.LENGTH_UNSET;
                return bytesRemaining;
            }
            // Plain data: the sniffed bytes were consumed from upstream, so they must be replayed
            // before reading on.
            if (total > 0) {
                buffer = head;
                bufferPos = 0;
                bufferLimit = total;
            }
        }

        // Reached for nonzero positions, which are not sniffed, and for plain data, whose replayed
        // head still counts against the upstream length.
        bytesRemaining = length;
        return length;
    }

    @Override
    public int read(byte[] target, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 without touching the buffer or upstream.
        if (readLength == 0) return 0;
        if (buffer != null && bufferPos < bufferLimit) {
            int n = Math.min(bufferLimit - bufferPos, readLength);
            System.arraycopy(buffer, bufferPos, target, offset, n);
            bufferPos += n;
            if (bufferPos >= bufferLimit) {
                buffer = null;
            }
            if (bytesRemaining != C.LENGTH_UNSET) {
                bytesRemaining -= n;
            }
            return n;
        }
        // Once the buffer is drained, reads pass straight through to upstream.
        int read = upstream.read(target, offset, readLength);
        if (read != C.RESULT_END_OF_INPUT && bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return upstream != null ? upstream.getUri() : null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream != null ? upstream.getResponseHeaders() : Collections.emptyMap();
    }

    @Override
    public void close() throws IOException {
        buffer = null;
        closeUpstream();
        opened = false;
    }

    private DataSource buildUpstream(String url) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        // Identity encoding keeps the bytes as sent, so the byte checks in unwrapOffset see the
        // raw payload.
        headers.put("Accept-Encoding", "identity");
        applyHostHeaders(url, headers, baseReferer, baseOrigin);
        if (!cookie.isEmpty()) headers.put("Cookie", cookie);
        if (!authorization.isEmpty()) headers.put("Authorization", authorization);
        if (!guestId.isEmpty()) headers.put("X-Guest-Id", guestId);

        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setUserAgent(UA)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        return factory.createDataSource();
    }

    // Picks Referer/Origin headers based on the CDN host in the URL.
    static void applyHostHeaders(String url, Map<String, String> headers, String baseReferer, String baseOrigin) {
        String u = url != null ? url.toLowerCase() : "";
        String referer = baseReferer != null ? baseReferer : "";
        String origin = baseOrigin != null && !baseOrigin.isEmpty() ? baseOrigin : referer.replaceAll("/$", "");
        // Known host substrings replace both headers; the tiktokcdn branch only fills them in when
        // no base referer was given.
        if (u.contains("horseapples.cc")) {
            referer = "https://ok.horseapples.cc/";
            origin = "https://ok.horseapples.cc";
        } else if (u.contains("qzz.io") && (u.contains("mp4-proxy") || u.contains("m3u8-proxy"))) {
            referer = "https://vares.top/";
            origin = "https://vares.top";
        } else if (u.contains("storrrrrrm") || u.contains("stormvv.") || u.contains("vodvidl.")) {
            referer = "https://vidrock.net/";
            origin = "https://vidrock.net";
        } else if (u.contains("tiktokcdn.com")) {
            if (referer.isEmpty()) {
                referer = "https://vidrock.net/";
                origin = "https://vidrock.net";
            }
        } else if (u.contains(".debrid.it") || u.contains("alldebrid.com")) {
            referer = "https://alldebrid.com/";
            origin = "https://alldebrid.com";
        }
        // When referer ends up empty, neither Referer nor Origin is sent.
        if (!referer.isEmpty()) {
            headers.put("Referer", referer);
            headers.put("Origin", origin.isEmpty() ? referer.replaceAll("/$", "") : origin);
        }
    }

    // Returns where the real payload starts, skipping a PNG/JPEG wrapper; -1 if not found yet.
    private static int unwrapOffset(byte[] data, int len) {
        // Fewer than 4 bytes is undecided, so open keeps reading.
        if (len < 4) return C.INDEX_UNSET;
        // 0x47 is the MPEG-TS sync byte, so a leading one means no wrapper.
        if (data[0] == 0x47) return 0;
        // For a PNG, the payload begins 8 bytes after "IEND": the four tag bytes plus the chunk's
        // four-byte CRC.
        if (startsWithPng(data, len)) {
            int ts = pngSkip(data, len);
            return ts >= 0 ? ts : C.INDEX_UNSET;
        }
        // A JPEG start-of-image marker (FF D8 FF) is followed by a search for TS sync bytes.
        if (len >= 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF) {
            int ts = findTsSync(data, len);
            return ts >= 0 ? ts : C.INDEX_UNSET;
        }
        // MP4 ftyp boxes, '#' playlists and any other data all return 0, so only an unresolved PNG
        // or JPEG yields -1.
        if (len >= 12 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
            return 0;
        }
        if (len >= 1 && data[0] == '#') return 0;
        return 0;
    }

    private static boolean startsWithPng(byte[] data, int len) {
        if (len < PNG_SIG.length) return false;
        for (int i = 0; i < PNG_SIG.length; i++) {
            if (data[i] != PNG_SIG[i]) return false;
        }
        return true;
    }

    private static int pngSkip(byte[] data, int len) {
        // The first IEND found wins; the i + 4 <= len bound keeps all four compared bytes inside
        // the head.
        for (int i = 0; i + 4 <= len; i++) {
            if (data[i] == 'I' && data[i + 1] == 'E' && data[i + 2] == 'N' && data[i + 3] == 'D') {
                return i + 8;
            }
        }
        // A PNG without a visible IEND falls back to searching for TS sync bytes.
        return findTsSync(data, len);
    }

    // Finds an MPEG-TS sync byte confirmed by the following packet boundaries.
    private static int findTsSync(byte[] data, int len) {
        // A 0x47 at i is accepted when the bytes one and two packets later (i + 188, i + 376) are
        // also 0x47 or lie past len, so a sync byte near the end of the head passes unchecked.
        for (int i = 0; i < len; i++) {
            if (data[i] != 0x47) continue;
            boolean ok = true;
            if (i + 188 < len && data[i + 188] != 0x47) ok = false;
            if (ok && i + 376 < len && data[i + 376] != 0x47) ok = false;
            if (ok) return i;
        }
        return C.INDEX_UNSET;
    }

    private byte[] readFullPayload(byte[] head, int headLen, int start) throws IOException {
        // Copies the head from start, then drains upstream to end of input; the whole response is
        // held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(headLen - start, 256));
        if (start > 0 && start < headLen) {
            out.write(head, start, headLen - start);
        } else if (start == 0) {
            out.write(head, 0, headLen);
        }
        byte[] chunk = new byte[8192];
        while (true) {
            int n = upstream.read(chunk, 0, chunk.length);
            if (n == C.RESULT_END_OF_INPUT) break;
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isMasterMissingBandwidth(byte[] data, int len) {
        // Judged on the sniffed head only; a BANDWIDTH beyond the head makes this true, and
        // maybeFixHlsManifest then returns null.
        if (len < 7 || data[0] != '#') return false;
        String head = new String(data, 0, len, StandardCharsets.UTF_8);
        if (!head.startsWith("#EXTM3U") || !head.contains("#EXT-X-STREAM-INF")) return false;
        return !head.toUpperCase().contains("BANDWIDTH=");
    }

    private static final Pattern RE_RESOLUTION = Pattern.compile("(?i)RESOLUTION=(\\d+)x(\\d+)");

    // Adds an estimated BANDWIDTH attribute to master playlist variants lacking one.
    private static byte[] maybeFixHlsManifest(byte[] payload) {
        // The same checks are repeated on the full payload, and null tells the caller to keep the
        // bytes unchanged.
        if (payload.length < 7 || payload[0] != '#') return null;
        String text = new String(payload, StandardCharsets.UTF_8);
        if (!text.startsWith("#EXTM3U") || !text.contains("#EXT-X-STREAM-INF")) return null;
        if (text.toUpperCase().contains("BANDWIDTH=")) return null;
        StringBuilder out = new StringBuilder(text.length() + 64);
        // Splitting with -1 keeps trailing empty strings, so blank lines survive; only rewritten
        // lines are trimmed.
        for (String line : text.split("\n", -1)) {
            String trimmed = line.trim();
            String upper = trimmed.toUpperCase();
            // E.g. "#EXT-X-STREAM-INF:RESOLUTION=1280x720" becomes
            // "#EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1280x720".
            if (upper.startsWith("#EXT-X-STREAM-INF") && !upper.contains("BANDWIDTH=")) {
                int bw = bandwidthFromStreamInf(trimmed);
                int idx = trimmed.indexOf(':');
                if (idx >= 0) {
                    out.append(trimmed, 0, idx + 1).append("BANDWIDTH=").append(bw);
                    String tail = trimmed.substring(idx + 1).trim();
                    if (!tail.isEmpty()) out.append(',').append(tail);
                } else {
                    out.append(trimmed).append(":BANDWIDTH=").append(bw);
                }
            } else {
                out.append(line);
            }
            out.append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Picks a tier by the height in RESOLUTION, e.g. 1920x1080 gives 5000000; a height below 360
     * or no RESOLUTION falls through to 4000000.
     */
    private static int bandwidthFromStreamInf(String line) {
        Matcher m = RE_RESOLUTION.matcher(line);
        if (m.find()) {
            int h = Integer.parseInt(m.group(2));
            if (h >= 1080) return 5_000_000;
            if (h >= 720) return 2_800_000;
            if (h >= 480) return 1_200_000;
            if (h >= 360) return 800_000;
        }
        return 4_000_000;
    }

    /**
     * Upstream reads may return fewer bytes than asked, so this loops until count is filled or
     * input ends, returning the bytes actually read.
     */
    private int readUpstream(byte[] target, int offset, int count) throws IOException {
        int total = 0;
        while (total < count) {
            int n = upstream.read(target, offset + total, count - total);
            if (n == C.RESULT_END_OF_INPUT) break;
            total += n;
        }
        return total;
    }

    /**
     * Nulling upstream makes a second close a no-op and makes getUri and getResponseHeaders return
     * null and an empty map afterwards.
     */
    private void closeUpstream() throws IOException {
        if (upstream != null) {
            upstream.close();
            upstream = null;
        }
    }

    /**
     * Hands each new source the same header settings, with nulls already turned into empty
     * strings.
     */
    public static final class Factory implements DataSource.Factory {
        private final String baseReferer;
        private final String baseOrigin;
        private final String cookie;
        private final String authorization;
        private final String guestId;

        public Factory(String baseReferer, String baseOrigin, String cookie, String authorization, String guestId) {
            this.baseReferer = baseReferer != null ? baseReferer : "";
            this.baseOrigin = baseOrigin != null ? baseOrigin : "";
            this.cookie = cookie != null ? cookie : "";
            this.authorization = authorization != null ? authorization : "";
            this.guestId = guestId != null ? guestId : "";
        }

        @Override
        public DataSource createDataSource() {
            return new ApkCdnDataSource(baseReferer, baseOrigin, cookie, authorization, guestId);
        }
    }
}
