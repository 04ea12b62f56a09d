/*
 * Tests DebridHttp.followRedirect against a LocalServer serving src/test/resources, whose
 * .redirect files set each status and Location. One test follows a chain to its final URL and
 * checks the User-Agent sent on every hop. The other maps each bad case to its exact error text.
 */
package com.bririro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebridHttpPluginTest {

    private static JSObject follow(AppStart app, String url) {
        return app.call("DebridHttp", "followRedirect", new JSObject().put("url", url));
    }

    @Test
    public void followsAbsoluteAndRelativeRedirectsWithItsUserAgent() throws Exception {
        try (LocalServer server = new LocalServer(0, Path.of("src/test/resources"))) {
            AppStart app = new AppStart().start();
            // The result's finalUrl must be the chain's last stop, reached through more than one
            // hop.
            JSObject res = follow(app, server.url("redirect/a.redirect"));
            assertEquals(server.url("redirect/final.bin"), res.getJSObject("data").getString("finalUrl"));
            // Four recorded requests, including the one for the final file, each of which must
            // carry the same User-Agent.
            assertEquals(4, server.requests.size());
            assertTrue(server.requests.stream().allMatch(
                    r -> "Stremio/4.4.168".equals(r.getValue().getFirst("User-Agent"))));
        }
    }

    @Test
    public void rejectsWhatDoesNotEndOnAPlayableUrl() throws Exception {
        try (LocalServer server = new LocalServer(0, Path.of("src/test/resources"))) {
            AppStart app = new AppStart().start();
            // The empty URL fails before any request is made. Map.of needs distinct keys, so each
            // case is a different URL.
            Map<String, String> refusals = Map.of(
                    "", "url required",
                    server.url("redirect/nolocation.redirect"), "redirect without Location HTTP 302",
                    server.url("redirect/torrentio.redirect"), "resolve stuck on torrentio",
                    server.url("redirect/failed_access.bin"), "AllDebrid access blocked — check email/API key",
                    server.url("redirect/missing.bin"), "resolve HTTP 404",
                    server.url("redirect/loop.redirect"), "too many redirects");
            // The error text must match exactly, not just by prefix.
            refusals.forEach((url, message) ->
                    assertEquals(url, message, AppStart.error(follow(app, url))));
        }
    }
}
