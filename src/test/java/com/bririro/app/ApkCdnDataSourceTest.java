/*
 * Checks, under Robolectric, the data source made by ApkCdnDataSource.Factory against a
 * LocalServer that serves a temporary folder. Each test writes its files, starts the server on a
 * free port and reads through a fresh source. The tests check that an image header in front of
 * MPEG-TS is dropped, that a master playlist lacking BANDWIDTH gains one by resolution, and that a
 * transfer listener hears every byte. They also check which Referer and Origin go out for each CDN
 * host, calling the static applyHostHeaders directly with a plain map.
 */
package com.bririro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkCdnDataSourceTest {

    /**
     * Gives each test a fresh folder, removed after it, which the server uses as its root.
     */
    @Rule
    public TemporaryFolder web = new TemporaryFolder();

    /**
     * Opens a new source for the URL, reads it to the end and closes it in finally, so the source
     * is closed even when reading fails. The fixed cookie, authorization and guest id values are
     * the ones sendsCookieAuthorizationGuestIdAndRefererWithOrigin expects on the wire.
     */
    private static byte[] read(String url, String referer) throws Exception {
        DataSource source = new ApkCdnDataSource.Factory(referer, "", "c=1", "Bearer t", "guest-7")
                .createDataSource();
        source.open(new DataSpec(Uri.parse(url)));
        try {
            return DataSourceUtil.readToEnd(source);
        } finally {
            source.close();
        }
    }

    /**
     * Builds three 188-byte MPEG-TS packets, each starting with the sync byte 0x47. Every other
     * byte holds its index cast to a byte, so a shifted, dropped or extra byte changes the
     * content.
     */
    private static byte[] tsPackets() {
        byte[] ts = new byte[188 * 3];
        for (int i = 0; i < ts.length; i++) ts[i] = (byte) (i % 188 == 0 ? 0x47 : i);
        return ts;
    }

    /**
     * Joins the arrays in order. The tests use it to put an image header in front of the packets.
     */
    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    @Test
    public void skipsPngOrJpegWrapperBeforeMpegTs() throws Exception {
        Path dir = web.getRoot().toPath();
        // Reads a real PNG from the app's resources by a path relative to the working directory,
        // so the test has to run from the module folder.
        byte[] png = Files.readAllBytes(Path.of("src/main/res/drawable/apk_ic_play.png"));
        // Only a short JPEG start with a JFIF marker, not a full image.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};
        Files.write(dir.resolve("a.png"), concat(png, tsPackets()));
        Files.write(dir.resolve("b.jpg"), concat(jpeg, tsPackets()));
        Files.write(dir.resolve("c.ts"), tsPackets());
        try (LocalServer server = new LocalServer(0, dir)) {
            for (String name : new String[] {"a.png", "b.jpg", "c.ts"}) {
                // Each file, wrapped or not, must come back as exactly the bare packets, so c.ts
                // also checks that plain TS passes through unchanged.
                assertArrayEquals(name, tsPackets(), read(server.url(name), ""));
            }
        }
    }

    @Test
    public void addsBandwidthByResolutionToAMasterPlaylistWithout() throws Exception {
        Path dir = web.getRoot().toPath();
        // Three variants carry only a resolution and the last only codecs; none has BANDWIDTH.
        Files.writeString(dir.resolve("master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1920x1080\nhi.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\nmid.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:CODECS=\"avc1.4d401f\"\nany.m3u8\n");
        // A playlist that already names a bandwidth must come back byte for byte.
        String withBandwidth = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360\nlow.m3u8\n";
        Files.writeString(dir.resolve("kept.m3u8"), withBandwidth);
        // Its first BANDWIDTH lies past the sniffed head: the whole playlist is still served.
        String lateBandwidth = "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=640x360\n" + "a".repeat(600) + ".m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000\nlow.m3u8\n";
        Files.writeString(dir.resolve("late.m3u8"), lateBandwidth);
        try (LocalServer server = new LocalServer(0, dir)) {
            assertEquals(lateBandwidth, new String(read(server.url("late.m3u8"), ""), StandardCharsets.UTF_8));
            // The expected rewrite maps 1920x1080 to 5000000, 1280x720 to 2800000 and 640x360 to
            // 800000. A variant with no resolution gets 4000000. BANDWIDTH goes first in each
            // attribute list, and the text gains one trailing newline.
            assertEquals("#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080\nhi.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1280x720\nmid.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=4000000,CODECS=\"avc1.4d401f\"\nany.m3u8\n\n",
                    new String(read(server.url("master.m3u8"), ""), StandardCharsets.UTF_8));
            assertEquals(withBandwidth, new String(read(server.url("kept.m3u8"), ""), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aTransferListenerAddedBeforeOpenHearsTheTransfer() throws Exception {
        Files.write(web.getRoot().toPath().resolve("c.ts"), tsPackets());
        // Every header value is empty because only the transfer callbacks matter here.
        DataSource source = new ApkCdnDataSource.Factory("", "", "", "", "").createDataSource();
        // A one-element array lets the anonymous listener add to a count the test can read.
        long[] bytes = {0};
        // Added before open, so the count has to cover the whole transfer.
        source.addTransferListener(new TransferListener() {
            @Override
            public void onTransferInitializing(DataSource s, DataSpec spec, boolean network) {}

            @Override
            public void onTransferStart(DataSource s, DataSpec spec, boolean network) {}

            @Override
            public void onBytesTransferred(DataSource s, DataSpec spec, boolean network, int n) {
                bytes[0] += n;
            }

            @Override
            public void onTransferEnd(DataSource s, DataSpec spec, boolean network) {}
        });
        try (LocalServer server = new LocalServer(0, web.getRoot().toPath())) {
            source.open(new DataSpec(Uri.parse(server.url("c.ts"))));
            DataSourceUtil.readToEnd(source);
            source.close();
        }
        // Checked after close: the listener must have counted all 564 served bytes, no more and no
        // fewer.
        assertEquals(tsPackets().length, bytes[0]);
    }

    @Test
    public void sendsCookieAuthorizationGuestIdAndRefererWithOrigin() throws Exception {
        // A one-byte body, because only the request headers matter.
        Files.writeString(web.getRoot().toPath().resolve("v.ts"), "x");
        try (LocalServer server = new LocalServer(0, web.getRoot().toPath())) {
            read(server.url("v.ts"), "https://site.example/watch/");
            // The file is served directly, so the first recorded request is the only one.
            Headers h = server.requests.get(0).getValue();
            assertEquals("c=1", h.getFirst("Cookie"));
            assertEquals("Bearer t", h.getFirst("Authorization"));
            assertEquals("guest-7", h.getFirst("X-Guest-Id"));
            assertEquals("https://site.example/watch/", h.getFirst("Referer"));
            // The expected Origin is the Referer without its trailing slash.
            assertEquals("https://site.example/watch", h.getFirst("Origin"));
        }
    }

    @Test
    public void picksRefererAndOriginByCdnHost() {
        // Each key is "url|referer", with nothing after the bar when no referer is given. Each
        // value is the expected Referer, or null when none must be set.
        Map<String, String> expected = new HashMap<>();
        expected.put("https://ok.horseapples.cc/v.m3u8|", "https://ok.horseapples.cc/");
        expected.put("https://a.qzz.io/m3u8-proxy?u=1|https://b.example/", "https://vares.top/");
        expected.put("https://a.qzz.io/other|https://b.example/", "https://b.example/");
        expected.put("https://x.vodvidl.site/v|", "https://vidrock.net/");
        expected.put("https://v.tiktokcdn.com/v|", "https://vidrock.net/");
        expected.put("https://v.tiktokcdn.com/v|https://b.example/", "https://b.example/");
        expected.put("https://f.debrid.it/dl/v.mkv|https://b.example/", "https://alldebrid.com/");
        expected.put("https://cdn.example/v.mp4|", null);
        expected.forEach((key, referer) -> {
            // The -1 limit keeps the empty part after a trailing bar, so parts[1] is "" rather
            // than out of range.
            String[] parts = key.split("\\|", -1);
            Map<String, String> headers = new HashMap<>();
            ApkCdnDataSource.applyHostHeaders(parts[0], headers, parts[1], "");
            assertEquals(key, referer, headers.get("Referer"));
            assertEquals(key, referer == null ? null : referer.replaceAll("/$", ""), headers.get("Origin"));
        });
        Map<String, String> headers = new HashMap<>();
        // With an explicit origin as the last argument, Origin must equal it exactly.
        ApkCdnDataSource.applyHostHeaders("https://cdn.example/v.mp4", headers, "https://b.example/", "https://o.example");
        assertEquals("https://o.example", headers.get("Origin"));
    }
}
