/*
 * Follows a URL's HTTP redirect chain by hand on a background thread and returns the final URL to
 * JavaScript. followRedirect validates the input and hands off to followRedirects. That method
 * sends one GET per hop with automatic redirects off, reads each Location header and resolves
 * relative ones against the current URL. The last non-redirect response is checked for URL
 * substrings that mark a failed resolve, and for its status, before its URL is returned.
 */
package com.bririro.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves Torrentio play URLs to a real CDN URL using the same headers as Stremio.
 */
@CapacitorPlugin(name = "DebridHttp")
public class DebridHttpPlugin extends Plugin {

    private static final String TAG = "DebridHttp";
    /**
     * Fixed User-Agent sent on every hop.
     */
    private static final String UA = "Stremio/4.4.168";

    @PluginMethod
    public void followRedirect(PluginCall call) {
        final String raw = call.getString("url", "").trim();
        if (raw.isEmpty()) {
            call.reject("url required");
            return;
        }
        new Thread(() -> {
            try {
                String finalUrl = followRedirects(raw);
                JSObject ret = new JSObject();
                ret.put("finalUrl", finalUrl);
                call.resolve(ret);
            } catch (Exception e) {
                Log.w(TAG, "followRedirect fail", e);
                call.reject(e.getMessage() != null ? e.getMessage() : "redirect failed");
            }
        }, "debrid-http").start();
    }

    private static String followRedirects(String start) throws Exception {
        String url = start;
        // At most 12 requests are made; a longer chain ends in the "too many redirects" error.
        for (int hop = 0; hop < 12; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are handled manually so each Location can be read and relative targets
            // resolved.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Accept", "*/*");
            int code = conn.getResponseCode();
            // Lower-cased URL of the response just received; the substring checks below use it
            // after a non-redirect reply.
            String lowFinal = url.toLowerCase();

            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                drain(conn);
                conn.disconnect();
                if (loc == null || loc.isEmpty()) {
                    throw new Exception("redirect without Location HTTP " + code);
                }
                url = resolveRelative(url, loc);
                continue;
            }

            drain(conn);
            conn.disconnect();

            // A final URL still on the resolver host means the chain never left it, so it fails
            // even with a 2xx status.
            if (lowFinal.contains("torrentio.strem.fun")) {
                throw new Exception("resolve stuck on torrentio");
            }
            if (lowFinal.contains("failed_access")) {
                throw new Exception("AllDebrid access blocked — check email/API key");
            }
            // 3xx responses never reach this point, so this rejects 1xx, 4xx and 5xx codes.
            if (code < 200 || code >= 400) {
                throw new Exception("resolve HTTP " + code);
            }
            if (isDebridCdn(url)) {
                return url;
            }
            // A final non-CDN URL is returned as well.
            return url;
        }
        throw new Exception("too many redirects");
    }

    private static boolean isDebridCdn(String url) {
        String low = url.toLowerCase();
        return low.contains(".debrid.it") || low.contains("alldebrid.com");
    }

    private static String resolveRelative(String base, String loc) throws Exception {
        if (loc.startsWith("http://") || loc.startsWith("https://")) return loc.trim();
        return new URL(new URL(base), loc).toString();
    }

    /**
     * Reads roughly the first 8 KB of the body before the caller disconnects. On an error status
     * getInputStream throws, and up to 512 bytes of the error stream are read instead; every
     * failure is ignored.
     */
    private static void drain(HttpURLConnection conn) {
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            int r, total = 0;
            while ((r = in.read(buf)) >= 0 && total < 8192) total += r;
        } catch (Exception ignored) {
            try {
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    try (InputStream e = err) {
                        byte[] buf = new byte[512];
                        //noinspection ResultOfMethodCallIgnored
                        e.read(buf);
                    }
                }
            } catch (Exception ignore2) { /* ignore */ }
        }
    }
}
